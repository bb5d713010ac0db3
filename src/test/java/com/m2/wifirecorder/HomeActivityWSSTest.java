/*
 * Drives HomeActivityWSS with a Microphone that feeds seconds of tone, then checks what StandIn's
 * dictation service received: audio frames, two-byte zero keep-alive frames and recognised texts.
 * Capture and the socket run on other threads, so waitFor polls, and every read of service state
 * holds the StandIn.dictation lock. The main looper's clock moves only when a test idles it. A
 * ping posted for later therefore runs only when a test idles past its time, which lets
 * keep-alives be counted exactly.
 */
package com.m2.wifirecorder;

import static com.m2.wifirecorder.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.wifirecorder.Pages.HomeActivityWSS;
import com.m2.wifirecorder.Tools.InterruptBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DictationService.Dictation;
import standin.StandIn;

/** Dictation over the WebSocket on the main screen, macros and phone calls. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityWSSTest {
    Microphone microphone;
    HomeActivityWSS home;
    TextView status;

    @Before
    public void signIn() throws Exception {
        StandIn.start();
        grantPermissions();
        microphone = new Microphone();
        // Set before sign-in so pings are scheduled 500 ms apart, the step by which the tests idle
        // the clock.
        RecApplication.mPingingInterval = 500;
        home = Screens.signIn("amarsh", "ward7");
        status = home.findViewById(R.id.txtStatus);
    }

    @After
    public void stopStandIn() throws Exception {
        StandIn.stop();
        // mWebSocket is static, so each test waits until its socket is closed or cleared before
        // the next test begins.
        waitFor(() -> RecApplication.mWebSocket == null || RecApplication.mWebSocket.isClosed());
    }

    /** Record, and wait for the service's answer. */
    Dictation record() {
        home.findViewById(R.id.btnRecord).performClick();
        // The status changes on the tap itself; Recording follows only after the service answers.
        assertEquals("Initializing Dictation...", status.getText().toString());
        waitFor(() -> "Recording".contentEquals(status.getText()));
        // The service adds dictations from its own threads, so the map is read under its lock: one
        // entry gives 1001, two give 1002.
        synchronized (StandIn.dictation) {
            // The newest: ids count up from 1001.
            return StandIn.dictation.dictations.get(String.valueOf(1000 + StandIn.dictation.dictations.size()));
        }
    }

    /** The audio the service has, keep-alive frames left out. */
    static int audio(Dictation dictation) {
        synchronized (StandIn.dictation) {
            int bytes = 0;
            for (byte[] frame : dictation.frames) {
                // Any two-byte frame counts as a keep-alive and is skipped: frames of 3200, 2 and
                // 3200 bytes give 6400.
                bytes += frame.length == 2 ? 0 : frame.length;
            }
            return bytes;
        }
    }

    /** The capture thread pings, then schedules the next ping: the clock runs on once it has. */
    static void secondPing(Dictation dictation) {
        waitFor(() -> keepAlives(dictation) == 1);
        // The next ping must already be posted before the clock moves, or idling would run nothing
        // and the second ping would never come; it is due no earlier than now plus one interval.
        long due = SystemClock.uptimeMillis() + RecApplication.mPingingInterval;
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= due);
        // Moving the clock one interval then runs that ping on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecApplication.mPingingInterval));
        waitFor(() -> keepAlives(dictation) >= 2);
    }

    static int keepAlives(Dictation dictation) {
        synchronized (StandIn.dictation) {
            int frames = 0;
            for (byte[] frame : dictation.frames) {
                // Only a frame of exactly two zero bytes counts; a two-byte frame with a nonzero
                // byte is neither a keep-alive here nor audio there.
                frames += frame.length == 2 && frame[0] == 0 && frame[1] == 0 ? 1 : 0;
            }
            return frames;
        }
    }

    /** Stop: AUDIODONE goes 6 s later (the clock runs on here), the service's close resets the screen. */
    void stop() {
        home.findViewById(R.id.btnStop).performClick();
        assertEquals("Sending Data...", status.getText().toString());
        waitFor(() -> {
            // Each poll moves the clock a second, so the delayed AUDIODONE runs within about six
            // polls; the loop ends once the service has closed the socket and the status is
            // cleared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return RecApplication.mWebSocket.isClosed() && status.getText().length() == 0;
        });
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void dictationStreamsAudioAndSavesEachStableText() {
        // give returns the bytes it queued, which are compared below with the audio bytes the
        // service holds.
        int sent = microphone.give(2.5);
        Dictation dictation = record();
        assertEquals(View.VISIBLE, home.findViewById(R.id.seekBar_levelmeter).getVisibility());
        waitFor(() -> audio(dictation) == sent && dictation.texts.size() == 2);
        // The tone's peak is 8000; each sample is doubled.
        assertTrue(dictation.texts.get(0), dictation.texts.get(0).endsWith("peak level 16000"));

        home.findViewById(R.id.btnRecord).performClick();
        assertEquals("Paused", status.getText().toString());
        // Audio given while paused must never reach the service: the later check expects only sent
        // plus more.
        microphone.give(0.25);
        secondPing(dictation);
        home.findViewById(R.id.btnRecord).performClick();
        assertEquals("Recording", status.getText().toString());
        int more = microphone.give(0.25);
        waitFor(() -> audio(dictation) == sent + more);
        // After resuming, three intervals pass with no new keep-alive, so the pinger stops when
        // recording resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * RecApplication.mPingingInterval));
        assertEquals(2, keepAlives(dictation));

        stop();
        assertTrue(dictation.done);
        assertEquals(3, dictation.texts.size());
        waitFor(() -> StandIn.practice.savedTexts.size() == 3);
        // Each saved entry holds the dictation id at index 1; all three texts are stored under
        // doctor 18329 and that id.
        String dictationId = StandIn.practice.savedTexts.get(0)[1];
        assertEquals(dictation.texts, StandIn.practice.textsOf("18329", dictationId));
        // The output field gets each text with a space before it: texts a and b give " a b".
        assertEquals(" " + String.join(" ", dictation.texts),
                ((EditText) home.findViewById(R.id.txtOut)).getText().toString());
    }

    @Test
    public void macroListNeedsTheWebService() throws Exception {
        // With the service down the macro request fails, and the progress dialog must be
        // dismissed, not left showing.
        StandIn.stop();
        home.findViewById(R.id.btnMacro).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Stopped while paused: the next dictation's pause has one pinger, not two. */
    @Test
    public void stopWhilePausedEndsThePinger() {
        // If the first dictation's pinger outlived its stop, the second pause would show three
        // keep-alives, not two.
        for (int i = 0; i < 2; i++) {
            int sent = microphone.give(0.5);
            Dictation dictation = record();
            waitFor(() -> audio(dictation) == sent);
            home.findViewById(R.id.btnRecord).performClick();
            microphone.give(0.25);
            secondPing(dictation);
            // Running whatever is now due must add no further keep-alive.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, keepAlives(dictation));
            stop();
        }
    }

    /** A macro list without macros resumes the dictation. */
    @Test
    public void noMacrosResumesTheDictation() {
        // Doctor 7720 gets no macros from StandIn, so the request ends in the toast; audio given
        // afterwards must still arrive, showing that capture went on.
        RecApplication.loginData.setDoctorId("7720");
        int sent = microphone.give(0.5);
        Dictation dictation = record();
        waitFor(() -> audio(dictation) == sent);
        home.findViewById(R.id.btnMacro).performClick();
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        int more = microphone.give(0.5);
        waitFor(() -> audio(dictation) == sent + more);
        stop();
    }

    @Test
    public void macroIsAppliedToTheDictation() {
        int sent = microphone.give(1);
        Dictation dictation = record();
        // Waiting for the first saved text makes sure a dictation id exists, since the applied
        // macro is sent with it.
        waitFor(() -> StandIn.practice.savedTexts.size() == 1);
        home.findViewById(R.id.btnMacro).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "Select Macro".contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        Dialog list = ShadowDialog.getLatestDialog();
        ListView macros = list.findViewById(R.id.listview);
        assertEquals("1. Normal chest X-ray", macros.getAdapter().getItem(0));
        assertEquals("2. Follow-up in two weeks", macros.getAdapter().getItem(1));

        // Item 1 is the second entry; a negative answer must leave the list open for another
        // choice.
        shadowOf(macros).performItemClick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to use this macro?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(list.isShowing());
        shadowOf(macros).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Macro applied".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Recording", status.getText().toString());
        // The applied macro carries the doctor id, the second macro's id 102 and the id of the
        // saved dictation text.
        assertArrayEquals(new String[]{"18329", "102", StandIn.practice.savedTexts.get(0)[1]},
                StandIn.practice.appliedMacros.get(0));

        int more = microphone.give(0.5);
        waitFor(() -> audio(dictation) == sent + more);
        stop();
    }

    /**
     * Android hands a receiver the context it was registered on, the screen here, where
     * Robolectric would hand it its ContextImpl; so the broadcast goes to the screen's receivers
     * as Android delivers it.
     */
    void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(intent)) {
            receiver.onReceive(home, intent);
        }
    }

    @Test
    public void phoneCallPausesDictationAndPingServiceKeepsTheSocket() {
        int sent = microphone.give(0.5);
        Dictation dictation = record();
        waitFor(() -> audio(dictation) == sent);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        waitFor(() -> "Paused".contentEquals(status.getText()));
        // Robolectric records a started service without running it, so the test builds and starts
        // PingService itself to check its notification and pings.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        ServiceController<PingService> service = Robolectric.buildService(PingService.class, started)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Dictation Service", shadowOf(notification).getContentTitle());
        assertEquals("Dictation paused", shadowOf(notification).getContentText());
        // While paused, the service keeps the socket alive: one ping, then another once the clock
        // moves one interval.
        waitFor(() -> keepAlives(dictation) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecApplication.mPingingInterval));
        waitFor(() -> keepAlives(dictation) == 2);
        // Tone given during the call is read from the microphone but, as the final audio check
        // shows, never sent.
        microphone.give(0.25);
        waitFor(microphone::drained);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(() -> "Recording".contentEquals(status.getText()));
        // A screen's new receiver, after the call, reaches its screen.
        new InterruptBroadcastReceiver().onReceive(home, new Intent(Intent.ACTION_SCREEN_ON));
        // The idle state stops PingService.
        assertEquals(PingService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Once the service is destroyed, three intervals pass with no new keep-alive and no audio
        // from the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * RecApplication.mPingingInterval));
        assertEquals(2, keepAlives(dictation));
        assertEquals(sent, audio(dictation));
        // Sound given after the call streams again.
        int more = microphone.give(0.5);
        waitFor(() -> audio(dictation) == sent + more);
        stop();
    }
}
