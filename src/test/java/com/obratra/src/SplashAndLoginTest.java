/*
 * Exercises start-up and login. SplashScreen must fetch the reset-page and service addresses and
 * open MainActivity, or wait three seconds when the connection check fails. LoginActivity must
 * check credentials, store the session, show one alert per failure, open the reset page, clear its
 * scheduled focus scrolling and leave the app on back. Failures are produced by pointing the
 * system property addresses at service paths that do not answer as the app expects.
 */
package com.obratra.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashAndLoginTest extends AppTest {

    private static String opened(Intent intent) {
        // The short class name is relative to the package, for example ".MainActivity".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void splashFetchesBothUrlsThenOpensMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        runTasks();

        SessionManager session = new SessionManager(splash);
        // Both fetched addresses are saved in the session.
        assertEquals(service.resetPageURL(), session.getPasswordForgetURL());
        assertEquals(service.serviceURL(), session.getServiceAddressURL());
        assertEquals(".MainActivity", opened(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineSplashOpensMainAfterThreeSeconds() {
        // The /offline path makes the connection check fail. No address is stored, and
        // MainActivity opens only after the three-second delay.
        System.setProperty("connectionCheckURL", service.base() + "/offline");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        runTasks();
        // Nothing has been started before the delay runs out.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(".MainActivity", opened(shadowOf(splash).getNextStartedActivity()));
        assertNull(new SessionManager(splash).getServiceAddressURL());
    }

    private LoginActivity logInWith(String name, String password) {
        // Each call builds a new LoginActivity, types both fields, clicks login and runs the
        // resulting work.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        runTasks();
        return login;
    }

    @Test
    public void goodCredentialsStoreTheSession() {
        LoginActivity login = logInWith("ayse", "gizli");

        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertEquals("ayse", session.getUserName());
        assertEquals("1", session.getUserID());
        assertEquals("gizli", session.getUserPassword());
        // A successful login finishes the login screen.
        assertTrue(login.isFinishing());

        // a trailing space, as the keyboard leaves it, still logs in
        session.logoutUser();
        // "ayse " logs in, so the name is trimmed before it is checked.
        assertTrue(new SessionManager(logInWith("ayse ", "gizli")).isLoggedIn());
    }

    @Test
    public void theFocusScrollStopsWhenTheFieldsLoseFocusAndAtDestroy() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // Focuses the fields one after another, advancing one second each time so that any
        // scheduled focus work runs.
        for (int id : new int[] {R.id.txtUsername, R.id.txtPassword, R.id.txtUsername}) {
            login.findViewById(id).requestFocus();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        login.findViewById(R.id.btnLogin).requestFocus(); // the fields lose focus
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next task time of zero means nothing is left scheduled on the main looper.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        login.findViewById(R.id.txtPassword).requestFocus(); // focused until the screen goes
        // Destroying the screen while a field still has focus must also leave nothing scheduled.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void eachLoginFailureShowsItsAlert() {
        // An unknown path for the address service gives the restart alert. startsWith allows more
        // text after the message.
        System.setProperty("urlServiceURL", service.base() + "/missing");
        logInWith("ayse", "gizli");
        assertTrue(alert().startsWith("Internete bağlanıp uygulamayı tekrar başlatın"));

        System.setProperty("urlServiceURL", service.urlServiceURL());
        // A blank password is refused with its own alert.
        logInWith("ayse", " ");
        assertEquals("Kullanıcı Adı/Şifre boş bırakılamaz!", alert());
        LoginActivity login = logInWith("ayse", "yanlis");
        assertEquals("Kullanıcı Adı/Şifre doğru değil!", alert());
        // A wrong password leaves the user logged out.
        assertFalse(new SessionManager(login).isLoggedIn());

        // Runs last with a failing connection check, since the earlier cases need it to pass.
        System.setProperty("connectionCheckURL", service.base() + "/offline");
        logInWith("ayse", "gizli");
        assertEquals("Internete bağlanıp tekrar deneyin!", alert());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // downloadUrls is called directly, so the reset page address is known before the link is
        // clicked.
        login.downloadUrls(100);
        login.findViewById(R.id.textViewPassword).performClick();

        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(service.resetPageURL(), view.getDataString());
    }

    @Test
    public void backOnLoginLeavesTheApp() {
        // With no stored login, MainActivity starts LoginActivity for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(".LoginActivity", opened(loginIntent));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // The login result is passed back to main by hand. Back sets RESULT_OK, and main then
        // starts ExitActivity.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(".ExitActivity", opened(shadowOf(app).getNextStartedActivity()));
    }
}
