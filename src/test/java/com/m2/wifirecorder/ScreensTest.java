/*
 * Robolectric tests that check the app's screens open and hand on to each other as the manifest
 * and menus wire them. The first test starts from the launcher intent and steps the main looper's
 * clock to time the splash screen's hand-off to sign-in. The second opens each screen with no
 * intent, then taps each home screen's menu entries through Screens and checks which screen each
 * tap starts. Started screens are read from the shadow's queue of intents rather than run, except
 * the sign-in screen at the end of the first test.
 */
package com.m2.wifirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.m2.wifirecorder.Pages.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherShowsSplashThenSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RecApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the intent the package manager gives, so this follows the manifest's launcher
        // entry instead of naming the splash class.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(splash instanceof SplashActivity);
        // Idling 2900 ms and then 100 ms more puts the hand-off between 2.9 and 3 seconds of
        // looper time: nothing started at 2900, the sign-in intent there by 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlike the peek above, this removes the intent it returns.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Sign-in must set up from the very intent the splash sent without throwing.
        Robolectric.buildActivity(SignInActivity.class, next).setup();
    }

    @Test
    public void everyScreenOpensWithItsLayoutAndMenu() {
        // Granted first, so every screen below opens with the app's permissions already held.
        Screens.grantPermissions();
        for (Class<?> screen : new Class<?>[]{SettingsActivity.class, SettingsActivityNew.class,
                AboutActivity.class, SignInActivity.class}) {
            Activity activity = Screens.open(screen.asSubclass(Activity.class), null);
            // One child in the content frame shows the screen set a layout there.
            assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
        // Each home screen, then each menu entry it wires: item, button in its action view, and
        // the screen that it opens.
        Object[][] homes = {
                {HomeActivityWSS.class, R.id.about, R.id.aboutbutton, AboutActivity.class,
                        R.id.settings, R.id.button, SettingsActivity.class, R.id.signout, R.id.button, SignInActivity.class},
                {HomeActivity.class, R.id.settings, R.id.button, SettingsActivity.class,
                        R.id.about, R.id.aboutbutton, AboutActivity.class},
                {HomeActivity1.class, R.id.settings, R.id.button, SettingsActivity.class},
                {HomeActivityNew.class, R.id.settings, R.id.button, SettingsActivity.class},
                {HomeActivityNew1.class, R.id.settings, R.id.button, SettingsActivity.class,
                        R.id.signout, R.id.button, SignInActivity.class},
                {HomeActivityWSSOld.class, R.id.settings, R.id.button, SettingsActivity.class,
                        R.id.signout, R.id.button, SignInActivity.class}};
        for (Object[] home : homes) {
            Activity activity = Screens.open(((Class<?>) home[0]).asSubclass(Activity.class), null);
            assertNotNull(activity.findViewById(R.id.btnRecord));
            // Entries start at index 1 and take three slots each; HomeActivityWSS's row of 10
            // gives i = 1, 4 and 7, its about, settings and sign-out entries.
            for (int i = 1; i < home.length; i += 3) {
                Screens.tapMenu(activity, (Integer) home[i], (Integer) home[i + 1]);
                // Taking the intent off the queue means each tap is checked against the one it
                // started, not one left by an earlier tap.
                assertEquals(((Class<?>) home[i + 2]).getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
