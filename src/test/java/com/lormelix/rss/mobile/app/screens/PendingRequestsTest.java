/*
 * Exercises PendingRequests end to end against GatewayStub. Tests sign in by calling the gateway's
 * HTTP endpoints directly and storing the returned tokens, then launch the screen and answer the
 * user check it starts. That check is either the device-credential screen with request code 5 or a
 * biometric prompt. Outcomes are read from list rows, the AndroidKeyStore, the gateway's device
 * records, preferences, toasts and dialogs. setUp resets what would otherwise carry over between
 * tests: static fields, keystore aliases and keyguard state.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.navigation.NavigationView;
import com.lormelix.rss.mobile.app.MainActivity;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.GatewayStub;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStub gateway;
    /**
     * Loaded in setUp and read by the tests to see which key aliases exist.
     */
    private KeyStore keyStore;

    @Before
    public void setUp() throws Exception {
        gateway = Host.boot();
        urls.baseURL = SharedPreferencesUtils.getData(app, "baseUrl", ""); // what the splash does
        statics.keysGenerated = false; // a fresh process
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before its aliases can be listed
        // or deleted.
        keyStore.load(null);
        // Keys would otherwise survive from earlier tests, and whether the user's alias already
        // exists changes the path the screen takes.
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // A secure device lets the screen ask for the device credential. One test turns keyguard
        // security off to reach the set-PIN toast.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
    }

    @Test
    public void firstSignInWithDeviceCredentialMakesRsaKeyRegistersAndLists() throws Exception {
        PendingRequests screen = firstSignIn("pass.user");
        // Rows come newest first: requests 13, 12 and 11 for pass.user.
        assertEquals(Arrays.asList("Request No. 13", "Request No. 12", "Request No. 11"), rows(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.nopendingrequest).getVisibility());
        // The device-credential path produced an RSA key under the user's alias.
        assertEquals("RSA", publicKey("pass.user").getAlgorithm());
        NavigationView nav = screen.findViewById(R.id.navigationView);
        // The drawer header fills in asynchronously, so it is awaited.
        assertTrue(Host.until(() -> text(nav.getHeaderView(0), R.id.signerName).equals("Pat Password")));
        assertEquals("pat.password@example.com", text(nav.getHeaderView(0), R.id.signerEmail));
        // Menu item 0 carries the version label.
        assertEquals("Version 1.0", nav.getMenu().findItem(0).getTitle().toString());

        // pull to refresh reloads what the gateway holds now
        call("/mobile/v1/authorization/cancel", "{\"transaction_id\":13,\"status\":\"CANCELLED\"}", token());
        // Request 13 was cancelled at the gateway, so the pull must reload the list and drop its
        // row.
        pull(screen.findViewById(R.id.swipeRefreshLayout));
        assertTrue(Host.until(() -> rows(screen).equals(Arrays.asList("Request No. 12", "Request No. 11"))));

        // tapping a row opens ProcessRequest for that request
        ListView list = screen.findViewById(R.id.pendingList);
        // Row 0 is now request 12, which must reach ProcessRequest as the int extra id.
        shadowOf(list).performItemClick(0);
        Intent process = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ProcessRequest.class.getName(), process.getComponent().getClassName());
        assertEquals(12, process.getIntExtra("id", 0));
        // backing out of it asks for no new user check
        shadowOf(screen).receiveResult(process, Activity.RESULT_CANCELED, null);
        assertFalse(dialogShows(app.getString(R.string.try_again_biometric)));

        // a later sign-in with the key there: device status, then the list, no credential asked
        PendingRequests later = Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> rows(later).size() == 2));
        // Drains every start-for-result request and requires that none uses code 5, the
        // device-credential request.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(later).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(5, r.requestCode);
        }
    }

    @Test
    public void biometricSignInMakesEcdsaKeyAndShowsNoPendingLabel() throws Exception {
        // With biometrics reported as available, the screen uses BiometricPrompt instead of the
        // credential screen.
        biometricEnrolled();
        signIn("qr.user");
        // Cancelling request 21 leaves qr.user with no pending rows, as the last assertion
        // expects.
        call("/mobile/v1/authorization/cancel", "{\"transaction_id\":21,\"status\":\"CANCELLED\"}", token());
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // LoadingProgress is started while the device is registered after the prompt succeeds.
        started(LoadingProgress.class);
        assertTrue(Host.until(() -> screen.findViewById(R.id.nopendingrequest).getVisibility() == View.VISIBLE));
        assertTrue(gateway.hasDevice("qr.user"));
        // The biometric path produced an EC key.
        assertEquals("EC", publicKey("qr.user").getAlgorithm());
        assertEquals(0, rows(screen).size());
    }

    @Test
    public void keyThereButDeviceUnknownToGatewayRegistersThatKey() throws Exception {
        signIn("pass.user");
        // The key is made before launch, so the screen finds it while the gateway has no device
        // for the user.
        makeKey("pass.user");
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        // The credential check is still asked for, and approving it registers the existing key.
        shadowOf(screen).receiveResult(credentialRequest(screen).intent, Activity.RESULT_OK, null);
        assertTrue(Host.until(() -> gateway.hasDevice("pass.user") && rows(screen).size() == 3));
        assertEquals("EC", publicKey("pass.user").getAlgorithm()); // the key there, not a new RSA one
    }

    @Test
    public void cancelledOrImpossibleUserCheckEndsAtLogin() throws Exception {
        signIn("pass.user");
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        // Backing out of the credential screen brings up the try-again alert. Declining it sends
        // the user to LoginScreen and finishes the list.
        shadowOf(screen).receiveResult(credentialRequest(screen).intent, Activity.RESULT_CANCELED, null);
        answer(app.getString(R.string.try_again_biometric), DialogInterface.BUTTON_NEGATIVE);
        started(LoginScreen.class);
        assertTrue(screen.isFinishing());

        biometricEnrolled();
        signIn("qr.user");
        Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        // A cancelled biometric prompt takes the same route, and also clears the access token and
        // the user's key.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        answer(app.getString(R.string.try_again_biometric), DialogInterface.BUTTON_NEGATIVE);
        started(LoginScreen.class);
        assertEquals("DefaultValue", token());
        assertFalse(keyStore.containsAlias("qr.user"));

        // Without a secure keyguard, no user check is possible. The set-PIN toast shows and the
        // app restarts at MainActivity with the token cleared.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        signIn("pass.user");
        Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> app.getString(R.string.set_pin_or_password).equals(ShadowToast.getTextOfLatestToast())));
        started(MainActivity.class);
        assertEquals("DefaultValue", token());
    }

    @Test
    public void drawerLogoutRevokesAndDeleteDeviceRemovesKeyAndPreferences() throws Exception {
        PendingRequests screen = firstSignIn("pass.user");
        String oldToken = token();
        // Logout is confirmed in its dialog, and then the app restarts at MainActivity.
        pick(screen, R.id.nav_logout, R.id.logoutPositiveButton);
        started(MainActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("DefaultValue", token());
        // The old token was revoked at the gateway, which answers a later call with code 5005.
        assertEquals("5005", call("/mobile/v1/device/settings", "{}", oldToken).path("code").asText());
        // Logout keeps the key and the device registration, so the next launch lists rows without
        // a user check.
        assertTrue(keyStore.containsAlias("pass.user"));

        signIn("pass.user");
        PendingRequests again = Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> rows(again).size() == 3));
        // Deleting the device removes it at the gateway, deletes the key and clears userId, while
        // baseUrl stays saved.
        pick(again, R.id.nav_delete, R.id.deletePositiveButton);
        started(MainActivity.class);
        assertFalse(gateway.hasDevice("pass.user"));
        assertFalse(keyStore.containsAlias("pass.user"));
        assertEquals("DefaultValue", SharedPreferencesUtils.getData(app, "userId", "DefaultValue"));
        assertEquals(urls.baseURL, SharedPreferencesUtils.getData(app, "baseUrl", ""));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndARefusedRefreshEndsTheSession() throws Exception {
        // A negative lifetime makes the gateway issue tokens that are already 600 seconds expired.
        gateway.setAccessTokenLifetime(-600);
        signIn("pass.user");
        String expired = token();
        String refresh = SharedPreferencesUtils.getData(app, "refreshToken", "");
        // Tokens issued from now on are valid, so the refresh the screen makes succeeds.
        gateway.setAccessTokenLifetime(300);
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        credentialRequest(screen); // the settings call went through with the refreshed token
        assertNotEquals(expired, token());
        assertFalse(PendingRequests.isTokenExpired(token()));
        // The refresh also replaced the stored refresh token.
        assertNotEquals(refresh, SharedPreferencesUtils.getData(app, "refreshToken", ""));

        gateway.setAccessTokenLifetime(-600);
        signIn("pass.user");
        // Using the stored refresh token here first makes the gateway refuse the screen's own
        // refresh.
        call("/auth/v1/admin/authenticate", "{\"grant_type\":\"refresh_token\",\"refresh_token\":\""
                + SharedPreferencesUtils.getData(app, "refreshToken", "") + "\"}", null); // spent elsewhere
        Host.launch(PendingRequests.class, new Intent());
        // A refused refresh ends the session: the expiry dialog shows, the app restarts at
        // MainActivity and the token is cleared.
        assertTrue(Host.until(() -> sessionExpiredShown()));
        started(MainActivity.class);
        assertEquals("DefaultValue", token());
        // the settings call that waited for the token went out and left no thread waiting
        assertTrue(Host.until(() -> !waitingForAToken()));
    }

    @Test
    public void aPullBeforeTheDeviceIsRegisteredGivesTouchBack() throws Exception {
        signIn("pass.user");
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        pull(screen.findViewById(R.id.swipeRefreshLayout));
        // Touch is blocked as soon as the pull starts its refresh.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Touch must come back even though the device was never registered.
        assertTrue(Host.until(() -> (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0));
        assertFalse(gateway.hasDevice("pass.user"));
    }

    @Test
    public void inactiveUserAnd5005BodiesRestartAtLogin() throws Exception {
        signIn("pass.user");
        makeKey("pass.user");
        gateway.setActive("pass.user", false);
        // With the user deactivated, the screen shows the inactive toast, restarts at MainActivity
        // and clears the token but not the key.
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        assertTrue(Host.until(() -> app.getString(R.string.user_inactive_or_blocked).equals(ShadowToast.getTextOfLatestToast())));
        started(MainActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("DefaultValue", token());
        assertTrue(keyStore.containsAlias("pass.user")); // 2001 keeps the key

        gateway.setActive("pass.user", true);
        String revoked = signIn("pass.user");
        call("/auth/v1/admin/token/revoke", "{}", revoked); // the session ended at the gateway
        Host.launch(PendingRequests.class, new Intent());
        // A revoked session ends the same way through the expiry dialog, and this time the key is
        // deleted too.
        assertTrue(Host.until(() -> sessionExpiredShown()));
        started(MainActivity.class);
        assertEquals("DefaultValue", token());
        assertFalse(keyStore.containsAlias("pass.user")); // 5005 deletes it
    }

    /** Signs in, launches the list, answers the device-credential screen, waits for the list. */
    private PendingRequests firstSignIn(String user) throws Exception {
        signIn(user);
        PendingRequests screen = Host.launch(PendingRequests.class, new Intent());
        ShadowActivity.IntentForResult credential = credentialRequest(screen);
        shadowOf(screen).receiveResult(credential.intent, Activity.RESULT_OK, null);
        // Registration runs behind LoadingProgress. The wait below ends once the gateway holds the
        // device and rows appear.
        started(LoadingProgress.class);
        assertTrue(Host.until(() -> gateway.hasDevice(user) && !rows(screen).isEmpty()));
        return screen;
    }

    /**
     * Takes the first start-for-result request the screen makes. It fails unless that request is
     * the confirm-device-credential intent with request code 5.
     */
    private ShadowActivity.IntentForResult credentialRequest(Activity screen) {
        ShadowActivity.IntentForResult[] request = {null};
        assertTrue(Host.until(() -> (request[0] = shadowOf(screen).getNextStartedActivityForResult()) != null));
        assertEquals(5, request[0].requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request[0].intent.getAction());
        return request[0];
    }

    /** What a sign-in stores: the gateway's user tokens for the user's own factor. */
    private String signIn(String user) throws Exception {
        // enroll_user has the gateway issue the user's code, which the password grant then
        // presents as userPassword.
        call("/auth/v1/admin/authenticate", "{\"grant_type\":\"enroll_user\",\"userId\":\"" + user + "\"}", null);
        JsonNode tokens = call("/auth/v1/admin/authenticate", "{\"grant_type\":\"password\",\"userId\":\"" + user
                + "\",\"userPassword\":\"" + gateway.lastCode(user) + "\"}", null).get("token_information");
        // The same three keys the login flow stores, so the screen sees a signed-in user.
        SharedPreferencesUtils.saveData(app, "userId", user);
        SharedPreferencesUtils.saveData(app, "accessToken", tokens.get("access_token").asText());
        SharedPreferencesUtils.saveData(app, "refreshToken", tokens.get("refresh_token").asText());
        return token();
    }

    private String token() {
        return SharedPreferencesUtils.getData(app, "accessToken", "DefaultValue");
    }

    /**
     * POSTs a JSON body to urls.baseURL plus the path, with an optional bearer token. A status of
     * 400 or more is read from the error stream, so the gateway's error body is still parsed.
     */
    private static JsonNode call(String path, String body, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urls.baseURL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    /** Waits for the app to start the given screen, passing over others. */
    private Intent started(Class<?> screen) {
        // Intents for other screens are consumed while searching, so a later call cannot see them.
        Intent[] found = {null};
        assertTrue(screen.getSimpleName(), Host.until(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are passed over.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.pendingList);
        List<String> rows = new ArrayList<>();
        // Builds each row through the adapter instead of reading on-screen children, so rows off
        // screen count too. With no adapter set yet, the list comes back empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.textView1));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private PublicKey publicKey(String alias) throws Exception {
        // KeyStore.getCertificate returns null for a missing alias, so this is only called where
        // the key is expected to exist.
        return keyStore.getCertificate(alias).getPublicKey();
    }

    /**
     * A downward drag released past the trigger distance. The spinner's settle animation ends in
     * View.onAnimationEnd, which only a real draw pass calls; Robolectric runs view animations
     * without it, so the end is signalled here as the draw pass would.
     */
    private static void pull(ViewGroup layout) throws Exception {
        // All events share one timestamp. The drag starts at y 10 and moves in 20-pixel steps to
        // 1000 before release.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        // onAnimationEnd is not public, so it is called through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child other than the list is treated as the spinner.
            if (!(layout.getChildAt(i) instanceof ListView)) {
                animationEnd.invoke(layout.getChildAt(i)); // the spinner
            }
        }
    }

    /** Opens the drawer, picks the item and confirms its dialog. */
    private static void pick(Activity screen, int item, int confirm) {
        ((DrawerLayout) screen.findViewById(R.id.pendingRequestScreenId)).openDrawer(GravityCompat.START, false);
        ((NavigationView) screen.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        // Assumes the item opened a confirmation dialog that holds the given button.
        ShadowDialog.getLatestDialog().findViewById(confirm).performClick();
    }

    /**
     * Makes BiometricManager report that the user can authenticate, which steers the screen to
     * BiometricPrompt.
     */
    private void biometricEnrolled() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /** Waits for the alert with this message and presses one of its buttons. */
    private static void answer(String message, int button) {
        // Requires an AlertDialog that is showing and holds the message before the button is
        // pressed.
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** A request thread blocked in the token refresh. */
    private static boolean waitingForAToken() {
        // Looks for fetchNewAccessToken in every thread's current stack frames.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.toString(stack).contains("fetchNewAccessToken"));
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean sessionExpiredShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.sessionexpire));
    }

    /**
     * Unlike the search in LoadingProgressTest, this one matches TextViews whether or not they are
     * shown.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A key left by an earlier sign-in on this phone. */
    private static void makeKey(String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // Makes a P-256 EC signing key under the user's alias, so the screen finds a key it did
        // not make.
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
        generator.generateKeyPair();
    }
}
