/*
 * Runs the request-approval screen under Robolectric against the gateway stub reached through
 * Host, after a sign-in that stores tokens and lets PendingRequests create and register a device
 * key. Each test launches ProcessRequest for a request id and answers the device-credential or
 * biometric check. It then reads the outcome both from the UI (dialog, next started screen, toast,
 * window touch flag) and from the stub's stored request status. The shared state is urls.baseURL,
 * the app preferences, the Android key store entry named after the user and Robolectric's queue of
 * started activities, which is why the helpers clear or restore these between steps.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lormelix.rss.mobile.app.MainActivity;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProcessRequestTest {
    /**
     * The Robolectric application, used for preferences, strings, system services and its shadow's
     * record of started activities.
     */
    private Application app;

    @Before
    public void boot() {
        app = RuntimeEnvironment.getApplication();
        Host.boot();
        // As the splash does.
        urls.baseURL = SharedPreferencesUtils.getData(app, "baseUrl", "");
        // Both keyguard flags are set secure so the app sees a screen lock it can confirm; the
        // touch-back test turns the keyguard flag off for one step and then restores it.
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
    }

    /**
     * Posts a grant to the sign-in endpoint with an empty bearer, so the header sent is just
     * "Bearer " with nothing after it.
     */
    private static JsonNode post(String body) throws Exception {
        return post("/auth/v1/admin/authenticate", "", body);
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST instead of its default GET; getInputStream
     * throws on an error status, so a refused call fails the test rather than returning a node.
     */
    private static JsonNode post(String path, String bearer, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urls.baseURL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + bearer);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new ObjectMapper().readTree(c.getInputStream());
    }

    /**
     * Signs in as the sign-in screens do (the grant posted, the tokens and userId stored), then lets
     * PendingRequests make and register the key after the device-credential or biometric check.
     * The biometric user here (email.user) signs in with the e-mailed code.
     */
    private void signInWithDevice(String user, String grant, boolean biometric) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes any key left under this user's alias by an earlier sign-in, so the key found
        // later is the one this sign-in registers.
        keyStore.deleteEntry(user);
        String password = "Passw0rd!";
        if (biometric) {
            // On the biometric path the user is first enrolled, which makes the gateway issue a
            // code; that code is then posted as the userPassword.
            post("{\"grant_type\":\"enroll_user\",\"userId\":\"" + user + "\"}");
            password = Host.gateway.lastCode(user);
        }
        JsonNode tokens = post("{\"grant_type\":\"" + grant + "\",\"userId\":\"" + user
                + "\",\"userPassword\":\"" + password + "\"}").get("token_information");
        // Stored under the same keys the app reads, so ProcessRequest and PendingRequests find a
        // signed-in session.
        SharedPreferencesUtils.saveData(app, "userId", user);
        SharedPreferencesUtils.saveData(app, "accessToken", tokens.get("access_token").asText());
        SharedPreferencesUtils.saveData(app, "refreshToken", tokens.get("refresh_token").asText());
        // Robolectric keeps every start on two stacks; what earlier screens started would be
        // taken for the credential screen.
        shadowOf(app).clearNextStartedActivities();
        PendingRequests list = Host.launch(PendingRequests.class, new Intent());
        if (biometric) {
            answerBiometric();
        } else {
            answerCredential(list, Activity.RESULT_OK);
        }
        // Registration counts as done only when the gateway reports a device for this user;
        // approvals before that point would have no registered key to sign with.
        assertTrue(Host.until(() -> Host.gateway.hasDevice(user)));
        // Cleared again so the starts made during key registration can't satisfy a later search
        // for the pending list.
        shadowOf(app).clearNextStartedActivities();
    }

    private static void answerBiometric() {
        assertTrue(Host.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /** Answers the device-credential screen (request 5) the screen opened. */
    private static void answerCredential(Activity screen, int result) {
        ShadowActivity shadow = shadowOf(screen);
        // A one-element array holds the found entry because a lambda may capture only effectively
        // final locals; the assignment inside the condition keeps the first non-null entry.
        ShadowActivity.IntentForResult[] started = {null};
        assertTrue(Host.until(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null));
        assertEquals(5, started[0].requestCode);
        // Feeds the result back as if the credential screen had finished with the given code, with
        // no data intent.
        shadow.receiveResult(started[0].intent, result, null);
    }

    /**
     * The description view turning visible marks the request details as loaded; callers check or
     * click the buttons only after that.
     */
    private static ProcessRequest load(int id) {
        ProcessRequest screen = Host.launch(ProcessRequest.class, new Intent().putExtra("id", id));
        TextView des = screen.findViewById(R.id.des);
        assertTrue(Host.until(() -> des.getVisibility() == View.VISIBLE));
        return screen;
    }

    private static void assertLoaded(ProcessRequest screen, int id, String description) {
        // The id label is expected as "Request No. " plus the number, e.g. "Request No. 11" for id
        // 11.
        assertEquals("Request No. " + id, ((TextView) screen.findViewById(R.id.id)).getText().toString());
        assertEquals(description, ((TextView) screen.findViewById(R.id.des)).getText().toString());
        assertTrue(screen.findViewById(R.id.approveBtn).isEnabled());
        assertTrue(screen.findViewById(R.id.declineBtn).isEnabled());
    }

    /** The dialog with this text shows, then the pending list opens. */
    private void assertDialogThenList(int text) {
        assertDialogThen(text, PendingRequests.class);
    }

    private void assertDialogThen(int text, Class<?> screen) {
        String shown = app.getString(text);
        // First the latest dialog must be showing and hold the expected string somewhere in its
        // view tree.
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shown)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Then started screens are taken one by one from the application's queue until one of the
        // wanted class appears; non-matching starts are consumed along the way.
        assertTrue(Host.until(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(screen.getName());
        }));
        // By the time the next screen has started, the dialog must already be dismissed.
        assertFalse(dialog.isShowing());
    }

    /**
     * Collects text depth first: each TextView adds its text and a newline, and each ViewGroup
     * adds its children's texts in order, so a group holding TextViews "A" and "B" gives "A\nB\n".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Loads the request, checks its details and enabled buttons, taps approve and confirms the
     * device credential; the caller checks the outcome.
     */
    private void approve(int id, String description) {
        ProcessRequest screen = load(id);
        assertLoaded(screen, id, description);
        screen.findViewById(R.id.approveBtn).performClick();
        answerCredential(screen, Activity.RESULT_OK);
    }

    @Test
    public void approveSignsWithTheRegisteredRsaAndEcdsaKeys() throws Exception {
        signInWithDevice("pass.user", "password", false);
        approve(11, "Payment order to Acme Ltd");
        assertDialogThenList(R.string.approverequest);
        assertEquals("APPROVED", Host.gateway.requestStatus(11));

        // A second sign-in under another user and grant overwrites the stored user and tokens and
        // registers a new key, and approving a different request must succeed with that key too.
        signInWithDevice("none.user", "authentication_info", false);
        approve(61, "Payment order to Acme Ltd");
        assertDialogThenList(R.string.approverequest);
        assertEquals("APPROVED", Host.gateway.requestStatus(61));
    }

    @Test
    public void cancelledCredentialSendsNothingAndAnExpiredRequestIsCancelledAsExpired() throws Exception {
        signInWithDevice("pass.user", "password", false);
        ProcessRequest screen = load(13);
        screen.findViewById(R.id.approveBtn).performClick();
        answerCredential(screen, Activity.RESULT_CANCELED);
        // After a cancelled credential the window must no longer carry FLAG_NOT_TOUCHABLE, so the
        // screen is usable again.
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The pause gives any approval sent by mistake time to reach the gateway before its status
        // is read.
        Thread.sleep(1000);
        assertEquals("PENDING", Host.gateway.requestStatus(13));

        // This time the credential is given and the approval reaches the gateway, which reports
        // the request as expired; the screen shows that message and moves to the pending list.
        screen.findViewById(R.id.approveBtn).performClick();
        answerCredential(screen, Activity.RESULT_OK);
        assertDialogThenList(R.string.requestexpired);
        assertEquals("EXPIRED", Host.gateway.requestStatus(13));
    }

    @Test
    public void declineAfterConfirmCancelsTheRequestWhichThenShowsAsProcessed() throws Exception {
        signInWithDevice("pass.user", "password", false);
        ProcessRequest screen = load(12);
        assertLoaded(screen, 12, "Contract renewal");

        screen.findViewById(R.id.declineBtn).performClick();
        // Choosing the negative button of the confirmation dialog must leave the request
        // untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.declineNegativeButton).performClick();
        assertEquals("PENDING", Host.gateway.requestStatus(12));

        screen.findViewById(R.id.declineBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The second dialog must carry the cancel warning before its positive button is pressed.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(app.getString(R.string.cancel_request_warning)));
        confirm.findViewById(R.id.declinePositiveButton).performClick();
        assertDialogThenList(R.string.deleterequest);
        assertEquals("CANCELLED", Host.gateway.requestStatus(12));

        // Reopening the cancelled request shows the processed text in place of the description and
        // keeps approve disabled.
        screen = load(12);
        assertEquals("Request is already processed.", ((TextView) screen.findViewById(R.id.des)).getText().toString());
        assertFalse(screen.findViewById(R.id.approveBtn).isEnabled());
    }

    @Test
    public void approveThroughTheBiometricPrompt() throws Exception {
        // Biometrics are reported usable before sign-in, so the key is set up through the
        // biometric prompt and the approval below is answered the same way, not through the
        // credential screen.
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        signInWithDevice("email.user", "password", true);
        ProcessRequest screen = load(31);
        screen.findViewById(R.id.approveBtn).performClick();
        answerBiometric();
        assertDialogThenList(R.string.approverequest);
        assertEquals("APPROVED", Host.gateway.requestStatus(31));
    }

    /** Touch comes back with this toast, and the request is still pending at the gateway. */
    private static void assertTouchableWith(ProcessRequest screen, int toast, int id) {
        String shown = RuntimeEnvironment.getApplication().getString(toast);
        assertTrue(Host.until(() -> shown.equals(ShadowToast.getTextOfLatestToast())
                && (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0));
        assertEquals("PENDING", Host.gateway.requestStatus(id));
        // Reset so the next check can't be satisfied by this step's toast.
        ShadowToast.reset();
    }

    @Test
    public void anApprovalThatCannotGoOnGivesTouchBack() throws Exception {
        signInWithDevice("pass.user", "password", false);
        ProcessRequest screen = load(11);
        // Cleared so a toast from loading can't be taken for one of the checks below.
        ShadowToast.reset();

        // no screen lock to confirm
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        // With the keyguard not secure, no credential is answered for this tap and the set-PIN
        // message must show.
        screen.findViewById(R.id.approveBtn).performClick();
        assertTouchableWith(screen, R.string.set_pin_or_password, 11);
        // Restored so the later steps reach the credential screen again.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        // a signing algorithm the phone does not know
        String algorithm = SharedPreferencesUtils.getData(app, "signAlgorithm", "");
        SharedPreferencesUtils.saveData(app, "signAlgorithm", "SHA0");
        // The credential is confirmed, but signing with the stored algorithm name fails, so the
        // request stays pending and touch returns with not_approved.
        screen.findViewById(R.id.approveBtn).performClick();
        answerCredential(screen, Activity.RESULT_OK);
        assertTouchableWith(screen, R.string.not_approved, 11);
        SharedPreferencesUtils.saveData(app, "signAlgorithm", algorithm);

        // the gateway cannot be reached: no answer to approve or decline
        urls.baseURL = "http://127.0.0.1:1";
        screen.findViewById(R.id.approveBtn).performClick();
        answerCredential(screen, Activity.RESULT_OK);
        assertTouchableWith(screen, R.string.not_approved, 11);
        // Decline is tried against the same unreachable address through its confirmation dialog
        // and must end in the not_delete_request toast.
        screen.findViewById(R.id.declineBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.declinePositiveButton).performClick();
        assertTouchableWith(screen, R.string.not_delete_request, 11);

        // biometrics required but none usable any more
        urls.baseURL = SharedPreferencesUtils.getData(app, "baseUrl", "");
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        signInWithDevice("email.user", "password", true);
        screen = load(31);
        // Biometrics are turned off after the key was made under them, so the approve tap shows
        // biometric_not_available and request 31 stays pending.
        biometrics.setCanAuthenticate(false);
        screen.findViewById(R.id.approveBtn).performClick();
        assertTouchableWith(screen, R.string.biometric_not_available, 31);
    }

    @Test
    public void aRefusedTokenRefreshEndsTheSessionAndLeavesNoRequestWaiting() throws Exception {
        // The stub is given a negative access-token lifetime, so the token issued below is already
        // past its expiry and the screen must try a refresh first.
        Host.gateway.setAccessTokenLifetime(-600);
        SharedPreferencesUtils.saveData(app, "userId", "pass.user");
        JsonNode tokens = post("{\"grant_type\":\"password\",\"userId\":\"pass.user\",\"userPassword\":\"Passw0rd!\"}").get("token_information");
        SharedPreferencesUtils.saveData(app, "accessToken", tokens.get("access_token").asText());
        SharedPreferencesUtils.saveData(app, "refreshToken", tokens.get("refresh_token").asText());
        // the refresh token is spent elsewhere
        post("{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + tokens.get("refresh_token").asText() + "\"}");
        Host.launch(ProcessRequest.class, new Intent().putExtra("id", 11));
        assertDialogThen(R.string.sessionexpire, MainActivity.class);
        // Getting back the default "none" shows the access token preference was removed.
        assertEquals("none", SharedPreferencesUtils.getData(app, "accessToken", "none"));
        // Every live thread's stack is searched; Arrays.toString of the frames includes method
        // names, so no thread may still be inside fetchNewAccessToken once the session ends.
        assertTrue(Host.until(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains("fetchNewAccessToken"))));
    }

    @Test
    public void anEndedSessionDeletesTheKeyAndSignsOut() throws Exception {
        signInWithDevice("pass.user", "password", false);
        // The access token stored by sign-in is revoked at the gateway, so the screen's next call
        // with it is refused.
        post("/auth/v1/admin/token/revoke", SharedPreferencesUtils.getData(app, "accessToken", ""), "{}");
        Host.launch(ProcessRequest.class, new Intent().putExtra("id", 11));
        assertDialogThen(R.string.sessionexpire, MainActivity.class);
        // The key under the user's alias must be gone from the Android key store, and the token
        // and user preferences removed.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("pass.user"));
        assertEquals("none", SharedPreferencesUtils.getData(app, "accessToken", "none"));
        assertEquals("none", SharedPreferencesUtils.getData(app, "userId", "none"));
    }
}
