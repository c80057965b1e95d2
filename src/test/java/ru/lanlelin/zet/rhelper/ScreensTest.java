/*
 * Robolectric tests fill in and click the sign-in screen, then check which screen it opens next
 * and what it writes to the login preferences. They also open the help and text screens. fill
 * starts a fresh LoginActivity with the given fields, and nextScreen waits and then returns the
 * class name of the started screen. Accounts registered early in a test are reused by its later
 * steps, so the step order matters.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** The sign-in screen and the plain screens that the menus open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppFixture {

    SharedPreferences login() {
        return app.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    LoginActivity fill(String user, String password, String year) {
        LoginActivity screen = start(LoginActivity.class);
        screen.login.setText(user);
        screen.password.setText(password);
        screen.year.setText(year);
        return screen;
    }

    static String nextScreen(LoginActivity screen) throws Exception {
        // The wait ends on either condition, but the name is read from a started activity, so the
        // screen under test must have started one.
        waitFor(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserRegistersAndLandsOnTheMap() throws Exception {
        LoginActivity screen = fill("driver1", "secret", "1985");
        screen.findViewById(R.id.register_button).performClick();
        // Registering also signs in: it opens MainActivity, turns autologin on and keeps the login
        // name.
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        assertTrue(login().getBoolean("autologin", false));
        assertEquals("driver1", login().getString("login", ""));
        // Autologin is switched off so that the next sign-in screen waits for input instead of
        // moving on by itself.
        login().edit().putBoolean("autologin", false).commit();

        // Registering again with the taken name must neither open a screen nor close the sign-in
        // screen within a second.
        LoginActivity taken = fill("driver1", "other", "1990");
        taken.findViewById(R.id.register_button).performClick();
        settle(1000);
        assertNull(shadowOf(taken).getNextStartedActivity());
        assertFalse(taken.isFinishing());
    }

    @Test
    public void signInChecksThePasswordAndAutologinSignsInAlone() throws Exception {
        LoginActivity register = fill("driver2", "pass2", "1970");
        register.findViewById(R.id.register_button).performClick();
        nextScreen(register);
        // Clearing the login preferences removes autologin, so each later screen in this test
        // needs its own input.
        login().edit().clear().commit();

        // A wrong password opens nothing and leaves autologin off, and empty fields also open
        // nothing.
        LoginActivity wrong = fill("driver2", "nope", "");
        wrong.findViewById(R.id.login_button).performClick();
        settle(1000);
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(login().getBoolean("autologin", false));

        LoginActivity empty = fill("", "", "");
        empty.findViewById(R.id.login_button).performClick();
        settle(500);
        assertNull(shadowOf(empty).getNextStartedActivity());

        // The right password opens the map and turns autologin on. A bare new sign-in screen then
        // moves to the map without input, while one started with autologin off stays.
        LoginActivity right = fill("driver2", "pass2", "");
        right.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(right));

        LoginActivity alone = start(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), nextScreen(alone));

        login().edit().putBoolean("autologin", false).commit();
        LoginActivity waits = start(LoginActivity.class);
        settle(1000);
        assertNull(shadowOf(waits).getNextStartedActivity());
    }

    @Test
    public void helpOpensTheSponsorLinkAndTextScreensShowText() throws Exception {
        // The help screen opens a browser on WebService.DEFAULT_SPONSOR_LINK by itself, without
        // any click; the learning and about screens fill screen_text with their texts.
        HelpActivity help = start(HelpActivity.class);
        waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WebService.DEFAULT_SPONSOR_LINK, browser.getDataString());

        assertTrue(((TextView) start(LearningActivity.class).findViewById(R.id.screen_text)).getText().toString().contains("ДПС"));
        assertTrue(((TextView) start(AboutActivity.class).findViewById(R.id.screen_text)).getText().toString().contains("АвтоХак"));
    }
}
