/*
 * Drives sign-in, settings, the about screen and sign-out through the Screens helpers against
 * StandIn, which each test starts before it runs and stops after. A successful sign-in must store
 * the dictation credentials the service returns alongside the app's own. Each failure must show
 * its toast and open nothing, and a password change must take effect at the service.
 */
package com.m2.wifirecorder;

import static com.m2.wifirecorder.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.m2.wifirecorder.Pages.AboutActivity;
import com.m2.wifirecorder.Pages.HomeActivityWSS;
import com.m2.wifirecorder.Pages.SettingsActivity;
import com.m2.wifirecorder.Pages.SignInActivity;
import com.m2.wifirecorder.Tools.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Sign-in, settings, about and sign-out, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
        grantPermissions();
    }

    @After
    public void stopStandIn() throws Exception {
        StandIn.stop();
    }

    @Test
    public void signInSavesTheSettingsAndOpensHome() {
        HomeActivityWSS home = signIn("amarsh", "ward7");
        // The doctor id comes from the service's sign-in reply, and the dictation credentials it
        // returns are stored apart from the app login typed in.
        assertEquals("18329", RecApplication.loginData.getDoctorId());
        assertEquals("amarsh.dictation", Utility.loadAppData(home, RecApplication.NV_USER));
        assertEquals("dict-7781", Utility.loadAppData(home, RecApplication.NV_PWD));
        assertEquals("amarsh", Utility.loadAppData(home, RecApplication.APP_USER));
    }

    @Test
    public void signInRefusesEmptyAndWrongCredentials() {
        SignInActivity signIn = signInScreen("amarsh", "");
        // No waitFor here: the empty password is refused on the tap itself, before any network
        // call.
        assertEquals("Please enter valid credentials!", ShadowToast.getTextOfLatestToast());
        signIn = signInScreen("amarsh", "wrong");
        // A wrong password reaches the service, so its toast arrives later and must be polled for.
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        // a doctor without a dictation account
        signIn = signInScreen("clund", "desk4");
        // This account's refusal gets a different message from a wrong password.
        waitFor(() -> "Invalid credentials!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void settingsChangeThePassword() {
        HomeActivityWSS home = signIn("amarsh", "ward7");
        tapMenu(home, R.id.settings, R.id.button);
        SettingsActivity settings = (SettingsActivity) follow(home);
        assertEquals("amarsh", ((EditText) settings.findViewById(R.id.input_userid)).getText().toString());
        assertEquals("ward7", ((EditText) settings.findViewById(R.id.input_password)).getText().toString());
        // The new password holds characters that XML reserves; the final sign-in shows they reach
        // the service intact.
        assertTrue(savePassword(settings, "ward<8>&") instanceof HomeActivityWSS);
        assertEquals("ward<8>&", Utility.loadAppData(settings, RecApplication.APP_PWD));

        signInScreen("amarsh", "ward7");
        // The old password now fails, so the change was made at the service and not only in the
        // preferences.
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        signIn("amarsh", "ward<8>&");
    }

    @Test
    public void menuOpensAboutAndSignsOut() {
        HomeActivityWSS home = signIn("amarsh", "ward7");
        tapMenu(home, R.id.about, R.id.aboutbutton);
        assertTrue(follow(home) instanceof AboutActivity);
        tapMenu(home, R.id.signout, R.id.button);
        assertTrue(follow(home) instanceof SignInActivity);
        assertTrue(home.isFinishing());
        // Sign-out clears the saved credentials, and loadAppData gives an empty string for cleared
        // keys.
        assertEquals("", Utility.loadAppData(home, RecApplication.NV_USER));
        assertEquals("", Utility.loadAppData(home, RecApplication.APP_PWD));
    }
}
