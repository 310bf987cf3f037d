/*
 * Drives the launcher flow through Host. MainActivity creates the notification channel and hands
 * over to SplashScreen, which sets urls.baseURL from the running gateway. The splash then routes
 * to LoginScreen, PendingRequests or ProcessRequest, depending on the saved session preferences
 * and a reqId extra.
 */
package com.lormelix.rss.mobile.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.lormelix.rss.mobile.app.screens.LoginScreen;
import com.lormelix.rss.mobile.app.screens.PendingRequests;
import com.lormelix.rss.mobile.app.screens.ProcessRequest;
import com.lormelix.rss.mobile.app.screens.SplashScreen;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsLoginWithServiceUrlVersionAndSavedLanguage() {
        // The expected URL is built from the port Host.boot returns, so the assertions below hold
        // whichever port the gateway got.
        String baseUrl = "http://127.0.0.1:" + Host.boot().port();
        SharedPreferencesUtils.saveData(app, "lang", "tr");
        Host.launch(MainActivity.class, new Intent());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("lormeLix"));
        Activity splash = Host.next();
        assertTrue(splash instanceof SplashScreen);
        assertEquals(baseUrl, urls.baseURL);
        Activity login = Host.next();
        assertTrue(login instanceof LoginScreen);
        assertTrue(splash.isFinishing());
        assertEquals(baseUrl, ((TextView) login.findViewById(R.id.service_url)).getText().toString());
        // The version label reads in Turkish because "tr" was saved as the language before launch.
        assertEquals("Sürüm 1.0", ((TextView) login.findViewById(R.id.versionTxt)).getText().toString());
    }

    /**
     * Polls with Host.until until Robolectric records a started activity. The one-element array
     * lets the lambda hand the intent out.
     */
    private Intent next() {
        Intent[] next = new Intent[1];
        assertTrue(Host.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * Launches MainActivity, passes over the splash, and returns the class name of the screen the
     * splash starts next.
     */
    private String route() {
        Host.launch(MainActivity.class, new Intent());
        assertTrue(Host.next() instanceof SplashScreen);
        return next().getComponent().getClassName();
    }

    @Test
    public void splashRoutesBySessionAndRequestIdOpensProcessRequest() {
        SharedPreferencesUtils.saveData(app, "keepMeLoggedIn", "true");
        // keepMeLoggedIn alone is not enough: without an access token the splash still goes to
        // login.
        assertEquals(LoginScreen.class.getName(), route());
        SharedPreferencesUtils.saveData(app, "accessToken", "h.p.s");
        assertEquals(PendingRequests.class.getName(), route());

        Intent push = new Intent().putExtra("reqId", "7");
        // The same reqId push must open ProcessRequest from either entry point, with the string
        // "7" arriving as the int extra id 7.
        for (Class<? extends Activity> screen : new Class[] {MainActivity.class, SplashScreen.class}) {
            Host.launch(screen, push);
            Intent open = next();
            assertEquals(ProcessRequest.class.getName(), open.getComponent().getClassName());
            assertEquals(7, open.getIntExtra("id", -1));
        }
    }
}
