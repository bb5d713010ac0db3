/*
 * Opens the remaining dictation screens by intent and runs one record, pause, resume and stop
 * script over each. The result is judged by the raw audio StandIn's dictation service holds,
 * counted in whole seconds of non-silent sound. The screens differ in which buttons pause and
 * stop, whether the service must first see a key release, and what they show afterwards, so the
 * script takes these as arguments. Failure tests stop StandIn partway through and start it again.
 */
package com.m2.wifirecorder;

import static com.m2.wifirecorder.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.m2.wifirecorder.Pages.HomeActivity;
import com.m2.wifirecorder.Pages.HomeActivity1;
import com.m2.wifirecorder.Pages.HomeActivityNew;
import com.m2.wifirecorder.Pages.HomeActivityNew1;
import com.m2.wifirecorder.Pages.HomeActivityWSSOld;
import com.m2.wifirecorder.Pages.SettingsActivityNew;
import com.m2.wifirecorder.Tools.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.DictationService.Dictation;
import standin.StandIn;

/** The other dictation screens, opened by intent, and SettingsActivityNew. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    Microphone microphone;

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
        grantPermissions();
        microphone = new Microphone();
    }

    @After
    public void stopStandIn() throws Exception {
        StandIn.stop();
    }

    static Dictation dictation() {
        // Reads under the service's lock; callers use it while only one dictation exists, so the
        // lone entry is the one meant.
        synchronized (StandIn.dictation) {
            return StandIn.dictation.dictations.values().iterator().next();
        }
    }

    /** Seconds of sound the service has, silence left out. */
    static int secondsOfSound(Dictation dictation) {
        synchronized (StandIn.dictation) {
            byte[] audio = dictation.audio.toByteArray();
            int seconds = 0;
            // Whole 32000-byte blocks are checked, and an all-zero block counts as silence; a
            // block mixing tone and zeros counts as sound. A trailing partial block is ignored, so
            // 80000 bytes give two blocks checked and 16000 bytes left over.
            for (int i = 0; i + 32000 <= audio.length; i += 32000) {
                seconds += Arrays.equals(Arrays.copyOfRange(audio, i, i + 32000), new byte[32000]) ? 0 : 1;
            }
            return seconds;
        }
    }

    /**
     * Records, pauses (until the service knows it) and goes on, then stops a dictation with these
     * buttons: all the sound reaches the service.
     */
    Dictation dictate(Activity home, int pause, BooleanSupplier paused, int stop) {
        TextView status = home.findViewById(R.id.txtStatus);
        // The two seconds are queued before Record, so the wait below sees both arrive.
        microphone.give(2);
        home.findViewById(R.id.btnRecord).performClick();
        assertEquals("Initializing Dictation...", status.getText().toString());
        waitFor(() -> "Recording".contentEquals(status.getText()));
        waitFor(() -> secondsOfSound(dictation()) == 2);
        home.findViewById(pause).performClick();
        assertEquals("Paused", status.getText().toString());
        // paused lets a screen wait until the service has seen the pause; screens whose pause the
        // service need not see pass a supplier that is always true.
        waitFor(paused);
        // No sound goes out while paused.
        long settled = System.currentTimeMillis() + 300, later = settled + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        int size = dictation().audio.size();
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(size, dictation().audio.size());
        home.findViewById(pause).performClick();
        assertEquals("Recording", status.getText().toString());
        home.findViewById(stop).performClick();
        assertEquals("Sending Data...", status.getText().toString());
        // The completed status comes some time after the tap, so it is polled.
        waitFor(() -> "Dictation completed".contentEquals(status.getText()));
        Dictation dictation = dictation();
        assertTrue(dictation.done);
        assertEquals("pcm-16khz", dictation.format);
        // Only the two seconds given before Record count, since blocks of zeros are left out.
        assertEquals(2, secondsOfSound(dictation));
        // The tone's peak is 8000; each sample is doubled.
        assertTrue(dictation.texts.get(0), dictation.texts.get(0).endsWith("peak level 16000"));
        return dictation;
    }

    @Test
    public void homeActivityDictatesOverRest() {
        // HomeActivity pauses with its own button and stops with Record.
        dictate(open(HomeActivity.class, null), R.id.btnPause, () -> true, R.id.btnRecord);
    }

    /** Record while the service is down: "Please try again!", and Record can be tapped again. */
    static void recordWithoutTheService(Activity home) throws Exception {
        StandIn.stop();
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed setup must leave Record enabled; StandIn is then started again for the rest
        // of the test.
        assertTrue(home.findViewById(R.id.btnRecord).isEnabled());
        StandIn.start();
    }

    /**
     * A setup call that fails gives the record button back, and a macro list without macros
     * resumes the dictation.
     */
    @Test
    public void homeActivityRecoversFromFailures() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        recordWithoutTheService(home);
        // Cleared so the macro failure's toast is a new one, not the earlier record failure's.
        ShadowToast.reset();
        // Doctor 7720 gets no macros, so the macro request ends in the toast, and sound given
        // after it must still arrive.
        RecApplication.loginData.setDoctorId("7720");
        microphone.give(1);
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> "Recording".contentEquals(((TextView) home.findViewById(R.id.txtStatus)).getText()));
        waitFor(() -> secondsOfSound(dictation()) == 1);
        home.findViewById(R.id.btnMacro).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        microphone.give(1);
        waitFor(() -> secondsOfSound(dictation()) == 2);
        // On this screen a second Record tap ends the dictation.
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> dictation().done);
    }

    @Test
    public void homeActivity1ShowsTheTranscript() {
        Utility.saveAppData(app(), RecApplication.NV_USER, "amarsh.dictation");
        HomeActivity1 home = open(HomeActivity1.class, null);
        assertEquals("amarsh.dictation", Utility.loadAppData(home, RecApplication.NV_USER));
        TextView text = home.findViewById(R.id.txtOut);
        // Before any dictation there is no transcript: a few tries, then "..".
        text.performClick();
        waitFor(() -> "..".contentEquals(text.getText()));
        Dictation dictation = dictate(home, R.id.btnRecord, () -> true, R.id.btnStop);
        // After the dictation the field shows exactly the first recognised text.
        assertEquals(dictation.texts.get(0), text.getText().toString());

        // Clearing the field and tapping it fetches the transcript again.
        text.setText("");
        text.performClick();
        waitFor(() -> text.getText().length() > 0);
        assertEquals(dictation.texts.get(0), text.getText().toString());
    }

    /** An events dictation: a registered destination, and key-released on pause. */
    Dictation dictateEvents(Activity home) {
        // This screen's pause waits until the service counts one key release, and the dictation's
        // destination must be one the service registered.
        Dictation dictation = dictate(home, R.id.btnRecord, () -> dictation().releases == 1, R.id.btnStop);
        assertTrue(StandIn.dictation.destinations.containsKey(dictation.destinationId));
        return dictation;
    }

    @Test
    public void homeActivityNewDictatesWithEvents() {
        HomeActivityNew home = open(HomeActivityNew.class, null);
        dictateEvents(home);
        // Stopped while paused: the next dictation records.
        TextView status = home.findViewById(R.id.txtStatus);
        // The first dictation was 1001, so these are the next two. Each is paused with Record and
        // stopped while paused, and the next one must still record a second of sound.
        for (String id : new String[]{"1002", "1003"}) {
            microphone.give(1);
            home.findViewById(R.id.btnRecord).performClick();
            waitFor(() -> {
                synchronized (StandIn.dictation) {
                    return StandIn.dictation.dictations.containsKey(id) && secondsOfSound(StandIn.dictation.dictations.get(id)) == 1;
                }
            });
            home.findViewById(R.id.btnRecord).performClick();
            home.findViewById(R.id.btnStop).performClick();
            waitFor(() -> "Dictation completed".contentEquals(status.getText()));
        }
    }

    @Test
    public void homeActivityNew1LogsTheRepliesAndSendsThem() throws Exception {
        HomeActivityNew1 home = open(HomeActivityNew1.class, null);
        recordWithoutTheService(home);
        Dictation dictation = dictateEvents(home);
        String log = ((TextView) home.findViewById(R.id.txtOut)).getText().toString();
        // The log must hold each reply, with the audio-complete one followed by the recognised
        // text on its own line.
        for (String step : new String[]{"Destination Registration", "Key Pressed", "Key Released",
                "Audio Complete\n" + dictation.texts.get(0)}) {
            assertTrue(log, log.contains(step));
        }
        // Send opens a chooser wrapping a message/rfc822 intent whose text is the whole log.
        home.findViewById(R.id.btnSend).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeActivityWSSOldShowsAndSavesStableText() {
        // Signing in first gives the screen login data with doctor 18329, under which its texts
        // are saved.
        signIn("amarsh", "ward7");
        HomeActivityWSSOld home = open(HomeActivityWSSOld.class, null);
        TextView status = home.findViewById(R.id.txtStatus);
        TextView text = home.findViewById(R.id.txtOut);
        microphone.give(1.5);
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> "Recording".contentEquals(status.getText()));
        // This screen saves texts with an empty dictation id.
        waitFor(() -> StandIn.practice.textsOf("18329", "").size() == 1);
        // The output shows the text followed by a space.
        assertEquals(dictation().texts.get(0) + " ", text.getText().toString());
        // The tone's peak is 8000; each sample is doubled.
        assertTrue(dictation().texts.get(0), dictation().texts.get(0).endsWith("peak level 16000"));
        home.findViewById(R.id.btnStop).performClick();
        waitFor(() -> dictation().done && RecApplication.mWebSocket.isClosed() && status.getText().length() == 0);
        // 48000 bytes is the 1.5 s given, at the 32000 bytes a second that secondsOfSound reckons
        // with.
        assertEquals(48000, dictation().audio.size());
        // The last half second's text comes after Stop, and is saved too.
        waitFor(() -> StandIn.practice.textsOf("18329", "").size() == 2);
        assertEquals(dictation().texts.get(1), StandIn.practice.textsOf("18329", "").get(1));

        // Stopped while paused: the next dictation streams.
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> "Recording".contentEquals(status.getText()));
        // Dictation 1002 is paused by this tap and stopped while paused.
        home.findViewById(R.id.btnRecord).performClick();
        home.findViewById(R.id.btnStop).performClick();
        waitFor(() -> RecApplication.mWebSocket.isClosed() && status.getText().length() == 0);
        // Dictation 1003 must then stream at least 16000 bytes of the half second given.
        microphone.give(0.5);
        home.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> {
            synchronized (StandIn.dictation) {
                return StandIn.dictation.dictations.containsKey("1003") && StandIn.dictation.dictations.get("1003").audio.size() >= 16000;
            }
        });
        home.findViewById(R.id.btnStop).performClick();
        waitFor(() -> RecApplication.mWebSocket.isClosed() && status.getText().length() == 0);
    }

    @Test
    public void settingsActivityNewRegistersAndSaves() {
        signIn("bokafor", "clinic2");
        SettingsActivityNew settings = open(SettingsActivityNew.class, null);
        type(settings, R.id.input_destid, "ward-7-desk");
        type(settings, R.id.input_destname, "Ward 7 desk");
        settings.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "Destination registered".equals(ShadowToast.getTextOfLatestToast()));
        // The service stores the destination's name under its id.
        assertEquals("Ward 7 desk", StandIn.dictation.destinations.get("ward-7-desk"));

        // savePassword returns the screen that saving leads to, HomeActivity here; signing in with
        // the new password shows the service took it.
        assertTrue(savePassword(settings, "clinic3") instanceof HomeActivity);
        signIn("bokafor", "clinic3");
    }

    /** A password change without login data, and a registration without the service, end the wait. */
    @Test
    public void settingsActivityNewFailuresEndTheProgress() throws Exception {
        signIn("bokafor", "clinic2");
        SettingsActivityNew settings = open(SettingsActivityNew.class, null);
        // Without login data the save fails, and it must show the toast and dismiss the progress
        // dialog.
        RecApplication.loginData = null;
        type(settings, R.id.input_password, "clinic3");
        settings.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Cleared so the wait sees the registration's own toast, not the one from the password
        // failure.
        ShadowToast.reset();
        // With the service stopped, registration fails the same way and must also end the
        // progress.
        StandIn.stop();
        type(settings, R.id.input_destid, "ward-7-desk");
        settings.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
