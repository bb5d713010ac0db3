package com.m2.wifirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.m2.wifirecorder.Pages.HomeActivityWSS;
import com.m2.wifirecorder.Pages.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, and waits for what its worker threads do. */
final class Screens {
    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"};

    /**
     * The microphone under Robolectric: a 440 Hz tone at 16 kHz, mono, 16-bit, of which it gives
     * only what the test has let it give; past that, a read takes as long as the sound it asked
     * for and gives nothing.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private int left;
        private int sample;

        Microphone() {
            ShadowAudioRecord.setSource(this);
        }

        /** Lets it give this much more sound; returns the bytes. */
        synchronized int give(double seconds) {
            int bytes = (int) Math.round(seconds * 32000);
            left += bytes;
            return bytes;
        }

        synchronized boolean drained() {
            return left == 0;
        }

        @Override
        public int readInByteArray(byte[] audio, int offset, int size, boolean isBlocking) {
            synchronized (this) {
                int read = Math.min(size, left);
                for (int i = 0; i < read; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    audio[offset + i] = (byte) value;
                    audio[offset + i + 1] = (byte) (value >> 8);
                }
                left -= read;
                if (read > 0) {
                    return read;
                }
            }
            try {
                Thread.sleep(size / 32);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main thread's tasks until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen this one starts next, opened as Android would. */
    static Activity follow(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the button in a menu item's action view. */
    static void tapMenu(Activity activity, int item, int button) {
        shadowOf(activity).getOptionsMenu().findItem(item).getActionView().findViewById(button).performClick();
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Save on a settings screen: an empty password is refused, then this one is saved; gives the
     * screen it opens.
     */
    static Activity savePassword(Activity settings, String password) {
        type(settings, R.id.input_password, "");
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter valid data!", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.input_password, password);
        settings.findViewById(R.id.btnSave).performClick();
        return follow(settings);
    }

    static SignInActivity signInScreen(String loginId, String password) {
        SignInActivity signIn = open(SignInActivity.class, null);
        type(signIn, R.id.input_email, loginId);
        type(signIn, R.id.input_password, password);
        signIn.findViewById(R.id.btnLogin).performClick();
        return signIn;
    }

    /** Signs in through the sign-in screen and opens the home screen it hands on to. */
    static HomeActivityWSS signIn(String loginId, String password) {
        return (HomeActivityWSS) follow(signInScreen(loginId, password));
    }
}
