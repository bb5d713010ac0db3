package com.m2.wifirecorder;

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

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, and waits for what its worker threads do. */
final class Screens {
    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"};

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
