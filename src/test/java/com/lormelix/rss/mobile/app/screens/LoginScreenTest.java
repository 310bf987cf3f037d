/*
 * Runs LoginScreen against GatewayStub through the real launcher path. open boots the gateway, can
 * point the saved baseUrl at a closed port, and steps past the splash. Tests act through views and
 * read back preferences, urls.baseURL, toasts, dialogs and started intents. They cover the opening
 * health check and client authentication, routing by auth type, login errors, QR and dialog URL
 * updates that are health-checked before saving, and the Turkish restart. Most waits go through
 * Host.until because the network work finishes off the test thread.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lormelix.rss.mobile.app.MainActivity;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.GatewayStub;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * Port 1 on loopback is expected to refuse connections, so any health check against it fails.
     */
    private static final String DOWN = "http://127.0.0.1:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStub gateway;
    /**
     * Base URL of the gateway booted by the latest open. It is the value a passing health check
     * saves.
     */
    private String live;

    /** Starts the app from its launcher with the gateway stand-in up, or with baseUrl at a closed port. */
    private LoginScreen open(boolean up) {
        gateway = Host.boot();
        live = "http://127.0.0.1:" + gateway.port();
        if (!up) {
            // Saved before launch, so the opening health check targets the closed port, as the
            // first test's bad-health dialog shows.
            SharedPreferencesUtils.saveData(app, "baseUrl", DOWN);
        }
        Host.launch(MainActivity.class, new Intent());
        // The first started activity is the splash; the second is LoginScreen.
        Host.next();
        return (LoginScreen) Host.next();
    }

    private String pref(String key) {
        // DefaultValue marks a missing key, which several assertions use to show that a preference
        // was cleared.
        return SharedPreferencesUtils.getData(app, key, "DefaultValue");
    }

    /**
     * Collects the text of every visible TextView, depth first and one per line, so a caller can
     * search a whole dialog with contains.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean dialogShows(int text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns false instead of failing when no dialog exists yet, which lets it be polled
        // inside Host.until.
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(app.getString(text));
    }

    private boolean toastIs(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private Intent started() {
        Intent[] next = new Intent[1];
        // The result of until is not asserted, so this returns null when nothing starts, and the
        // caller's getComponent call then fails.
        Host.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void login(LoginScreen screen, String user) {
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        screen.findViewById(R.id.loginToPass).performClick();
    }

    /** Taps the scan icon and answers the capture screen the way it does: a result carrying the text. */
    private static void scan(LoginScreen screen, String url, String user) {
        screen.findViewById(R.id.qrscan).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // Both checks pin down the capture launch that the receiveResult below answers.
        assertEquals(QRCodeCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, capture.requestCode);
        // With no user, the raw text is returned, as in the wrong-code case. Otherwise the text is
        // the URL-safe Base64 of a JSON object holding serviceUrl and userName.
        String text = user == null ? url : Base64.getUrlEncoder().encodeToString(
                ("{\"serviceUrl\":\"" + url + "\",\"userName\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8));
        // SCAN_RESULT is the extra IntentIntegrator reads the decoded text from.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private static void updateInDialog(LoginScreen screen, String url) {
        screen.findViewById(R.id.service_url).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.dialogEditText);
        // The dialog must open prefilled with the URL currently shown on the screen.
        assertEquals(shown(screen, R.id.service_url), input.getText().toString());
        input.setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean badHealthClosed() {
        // Assumes the latest dialog is the bad-health one raised by opening against the closed
        // port.
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void openingChecksHealthThenAuthenticatesTheClient() {
        open(false);
        assertTrue(Host.until(() -> dialogShows(R.string.badhealth)));
        // No client token is stored when the health check fails.
        assertEquals("DefaultValue", pref("accessTokenClient"));

        LoginScreen screen = open(true);
        // Both client tokens must have three dot-separated parts, the JWT shape.
        assertTrue(Host.until(() -> pref("refreshTokenClient").split("\\.").length == 3));
        assertEquals(3, pref("accessTokenClient").split("\\.").length);
        assertFalse(dialogShows(R.string.badhealth));
        assertEquals(live, shown(screen, R.id.service_url));
        assertEquals("Version 1.0", shown(screen, R.id.versionTxt));
    }

    @Test
    public void loginOpensTheScreenOfTheUsersAuthType() {
        LoginScreen screen = open(true);
        ((CheckBox) screen.findViewById(R.id.keepLoginCheckBox)).setChecked(true);
        // Pairs each user name with the screen its auth type should open. none.user has no second
        // factor and goes straight to the list.
        Object[][] cases = {{"pass.user", Password.class}, {"qr.user", QrAuth.class}, {"email.user", EmailOtp.class},
                {"sms.user", AuthMsg.class}, {"dual.user", AuthMsgEmail.class}, {"none.user", PendingRequests.class}};
        for (Object[] c : cases) {
            String user = (String) c[0];
            login(screen, user + " "); // the space a phone keyboard adds is not handed on
            Intent next = started();
            assertEquals(user, ((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            assertEquals(user, next.getStringExtra("username"));
            // statics.keyAlaisSB must hold the trimmed name after each login.
            assertEquals(user, statics.keyAlaisSB);
            if (!user.equals("pass.user") && !user.equals("none.user")) {
                assertNotNull(user, gateway.lastCode(user)); // enroll_user made the gateway send its code
            }
        }
        // Preferences reflect the last case, none.user, whose login completes with user tokens and
        // the keep-me-logged-in choice.
        assertEquals("none.user", pref("userId"));
        assertEquals("true", pref("keepMeLoggedIn"));
        assertEquals(3, pref("accessToken").split("\\.").length);
        assertEquals(3, pref("refreshToken").split("\\.").length);
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        LoginScreen screen = open(true);
        login(screen, "inactive.user");
        assertTrue(Host.until(() -> toastIs(R.string.user_inactive_or_blocked)));
        // The button is enabled again after a failed login so the user can retry.
        assertTrue(screen.findViewById(R.id.loginToPass).isEnabled());
        login(screen, "nobody.user");
        assertTrue(Host.until(() -> toastIs(R.string.error_credentials)));

        ((CheckBox) screen.findViewById(R.id.keepLoginCheckBox)).setChecked(true);
        login(screen, "expired.user");
        // An expired user with keep-me-logged-in checked gets the session-expired dialog, and then
        // the app restarts at MainActivity.
        assertTrue(Host.until(() -> dialogShows(R.string.sessionexpire)));
        assertEquals("true", pref("keepMeLoggedIn"));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The restart clears the session preferences but keeps baseUrl at the working gateway.
        assertEquals("DefaultValue", pref("keepMeLoggedIn"));
        assertEquals("DefaultValue", pref("accessTokenClient"));
        assertEquals(live, pref("baseUrl"));

        // offline: the message, and Log in can be pressed again
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login(screen, "pass.user");
        // No wait is needed here: the toast is already set when the click returns, so the
        // connectivity check happens before any request.
        assertTrue(toastIs(R.string.check_internet_connection));
        assertTrue(screen.findViewById(R.id.loginToPass).isEnabled());
    }

    @Test
    public void scannedServiceUrlIsHealthCheckedBeforeItIsSaved() {
        // The saved URL starts out down, so only the scanned URL can make baseURL live.
        LoginScreen screen = open(false);
        scan(screen, live, "qr.user");
        assertTrue(Host.until(() -> live.equals(pref("baseUrl"))));
        assertEquals(live, urls.baseURL);
        assertEquals("qr.user", shown(screen, R.id.username));
        assertEquals(live, shown(screen, R.id.service_url));

        // The bad-health dialog from opening must close first, or a later dialogShows could match
        // the old one.
        assertTrue(Host.until(this::badHealthClosed));
        scan(screen, DOWN, "pass.user");
        assertTrue(Host.until(() -> dialogShows(R.string.badhealth)));
        // The failing URL is neither saved nor applied, but the scanned user name is still filled
        // in.
        assertEquals(live, pref("baseUrl"));
        assertEquals(live, urls.baseURL);
        assertEquals("pass.user", shown(screen, R.id.username));

        scan(screen, "https://example.com/not-ours", null);
        // Text that is not an encoded service code gives the wrong-code toast at once.
        assertTrue(toastIs(R.string.wrong_qr_code));
    }

    @Test
    public void updateDialogHealthChecksTheUrlBeforeSavingIt() {
        LoginScreen screen = open(false);
        assertTrue(Host.until(this::badHealthClosed));
        updateInDialog(screen, live);
        assertTrue(Host.until(() -> live.equals(pref("baseUrl"))));
        assertEquals(live, urls.baseURL);
        assertEquals(live, shown(screen, R.id.service_url));
        // then the client is authenticated against the new gateway
        assertTrue(Host.until(() -> pref("accessTokenClient").split("\\.").length == 3));
        String client = pref("accessTokenClient");

        updateInDialog(screen, DOWN);
        assertTrue(Host.until(() -> dialogShows(R.string.badhealth)));
        assertEquals(live, pref("baseUrl"));
        assertEquals(live, urls.baseURL);
        // A failed update also leaves the client token from the live gateway untouched.
        assertEquals(client, pref("accessTokenClient"));
    }

    @Test
    public void choosingTurkishSavesItAndRestartsInTurkish() {
        LoginScreen screen = open(true);
        screen.findViewById(R.id.language).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The Turkish tick is hidden while English is the current language.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.turkishTick).getVisibility());
        sheet.findViewById(R.id.turkishLang).performClick();
        assertEquals("tr", pref("lang"));
        // Choosing a language saves it and restarts the app from MainActivity.
        Activity next = Host.next();
        assertTrue(next instanceof MainActivity);
        // Passes over the splash and any other screens on the way back to LoginScreen.
        while (next != null && !(next instanceof LoginScreen)) {
            next = Host.next();
        }
        screen = (LoginScreen) next;
        assertTrue(texts(screen.getWindow().getDecorView()).contains("İstekleri onaylamak için giriş yapın"));
    }
}
