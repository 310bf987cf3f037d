/*
 * Drives each sign-in screen through Robolectric the way a user would, against the gateway stub
 * whose port Host.gateway gives. Codes are read from the stub with lastCode and entered by typing
 * into six boxes, by feeding an SMS consent result, or by returning a scan result. Success means
 * the pending list opens with the user's tokens stored. The failure tests swap urls.baseURL for an
 * address with nothing listening or for a local HttpServer with an unreadable body, and check the
 * toast or dialog each screen shows and that its button comes back. Preferences, toasts and
 * dialogs are shared static state, so the loops reset them between screens.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.zxing.client.android.Intents;
import com.lormelix.rss.mobile.app.MainActivity;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Host;

/** Jobs 3-7: the password, e-mail code, SMS code, e-mail + SMS code and QR code screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    /**
     * Box ids in code order: type writes the code's first character into the first id, and boxes
     * reads them back in the same order.
     */
    private static final int[] EMAIL = {R.id.eOtpBox1, R.id.eOtpBox2, R.id.eOtpBox3, R.id.eOtpBox4, R.id.eOtpBox5, R.id.eOtpBox6};
    private static final int[] SMS = {R.id.otpBox1, R.id.otpBox2, R.id.otpBox3, R.id.otpBox4, R.id.otpBox5, R.id.otpBox6};
    private static final int[] DUAL_SMS = {R.id.smsOtpBox1, R.id.smsOtpBox2, R.id.smsOtpBox3, R.id.smsOtpBox4, R.id.smsOtpBox5, R.id.smsOtpBox6};
    private static final int[] DUAL_EMAIL = {R.id.emailOtpBox1, R.id.emailOtpBox2, R.id.emailOtpBox3, R.id.emailOtpBox4, R.id.emailOtpBox5, R.id.emailOtpBox6};

    @Before
    public void boot() {
        Host.boot();
        // Points every screen at the stub on the loopback address; the failure tests replace this
        // address later.
        urls.baseURL = "http://127.0.0.1:" + Host.gateway.port();
    }

    @Test
    public void password() {
        Password screen = (Password) login("pass.user");
        EditText field = screen.findViewById(R.id.passwordfield);
        View show = screen.findViewById(R.id.showpasswordbox);
        // The checkbox toggles between visible and hidden password input types, and a second click
        // returns to the hidden type.
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        View button = screen.findViewById(R.id.pass_to_pend);
        field.setText("not-it");
        button.performClick();
        // The button is disabled while the sign-in is in flight and must be enabled again once the
        // wrong_password toast has shown.
        assertFalse(button.isEnabled());
        assertTrue(Host.until(() -> string(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(button.isEnabled());
        // The stub's last code for this user serves as the correct password.
        field.setText(Host.gateway.lastCode("pass.user"));
        button.performClick();
        assertSignedIn("pass.user");
    }

    @Test
    public void emailCode() {
        Activity screen = login("email.user");
        assertShows(screen, R.id.emailOtpSC, "emma.email@example.com");
        // resend waits out the countdown and asks for a new code, so the code typed below is the
        // fresh one.
        resend(screen, R.id.resendText, "email.user");
        type(screen, EMAIL, Host.gateway.lastCode("email.user"));
        screen.findViewById(R.id.emailbtn).performClick();
        assertSignedIn("email.user");
    }

    @Test
    public void smsCode() {
        Activity screen = login("sms.user");
        assertShows(screen, R.id.smsOtpSC, "+905550000004");
        resend(screen, R.id.resendTextSms, "sms.user");
        // The screen parses the SMS text and spreads the code over the six boxes, which are read
        // back and compared.
        consentSms(screen, Host.gateway.lastCode("sms.user"));
        assertEquals(Host.gateway.lastCode("sms.user"), boxes(screen, SMS));
        screen.findViewById(R.id.smsbtn).performClick();
        assertSignedIn("sms.user");
    }

    @Test
    public void emailAndSmsCodes() {
        Activity screen = login("dual.user");
        assertShows(screen, R.id.phoneNoOTP, "+905550000005");
        assertShows(screen, R.id.emailOTP, "dana.dual@example.com");
        resend(screen, R.id.resendTextDual, "dual.user");
        // The dual user's code holds two parts joined by a colon: the first goes into the e-mail
        // boxes and the second arrives by SMS, so for "111111:222222" the SMS boxes would get
        // 222222.
        String[] codes = Host.gateway.lastCode("dual.user").split(":");
        consentSms(screen, codes[1]);
        assertEquals(codes[1], boxes(screen, DUAL_SMS));
        type(screen, DUAL_EMAIL, codes[0]);
        screen.findViewById(R.id.emailsmsbtn).performClick();
        assertSignedIn("dual.user");
    }

    @Test
    public void qrCode() {
        QrAuth screen = (QrAuth) login("qr.user");
        assertShows(screen, R.id.qrtextt, "quinn.qr@example.com");
        resend(screen, R.id.resendTextQr, "qr.user");
        scan(screen, Host.gateway.lastCode("qr.user"));
        assertSignedIn("qr.user");
    }

    /** No client token stored yet: each screen fetches one for the signer's detail. */
    @Test
    public void clientTokenFetchedWhenNoneIsStored() {
        Object[][] screens = {{EmailOtp.class, "email.user", R.id.emailOtpSC, "emma.email@example.com"},
                {AuthMsg.class, "sms.user", R.id.smsOtpSC, "+905550000004"}, {AuthMsgEmail.class, "dual.user", R.id.emailOTP, "dana.dual@example.com"},
                {QrAuth.class, "qr.user", R.id.qrtextt, "quinn.qr@example.com"}};
        for (Object[] s : screens) {
            // Clearing the preferences removes any stored client token, so each screen must fetch
            // one before it can show the signer's detail.
            SharedPreferencesUtils.clearSharedPreferences(RuntimeEnvironment.getApplication());
            assertShows(direct((Class<? extends Activity>) s[0], (String) s[1]), (Integer) s[2], (String) s[3]);
        }
    }

    /** A wrong code is refused with the screen's message, and the button can be used again. */
    @Test
    public void wrongCodes() {
        Object[][] screens = {{EmailOtp.class, "email.user", R.id.emailbtn}, {AuthMsg.class, "sms.user", R.id.smsbtn},
                {AuthMsgEmail.class, "dual.user", R.id.emailsmsbtn}};
        for (Object[] s : screens) {
            Activity screen = direct((Class<? extends Activity>) s[0], (String) s[1]);
            View button = screen.findViewById((Integer) s[2]);
            // The button is pressed with the boxes still empty, which the screen must refuse as an
            // invalid code.
            button.performClick();
            assertFalse(button.isEnabled());
            assertTrue(s[0] + "", Host.until(() -> string(R.string.empty_or_invalid_otp).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(button.isEnabled());
            ShadowToast.reset();
        }
        // The QR screen has no code button; a scanned text that isn't the code gives
        // qr_code_expired.
        scan(direct(QrAuth.class, "qr.user"), "not-the-code");
        assertTrue(Host.until(() -> string(R.string.qr_code_expired).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** 2001 (inactive user) and 1024 (session over): a message, then preferences cleared and the app restarted. */
    @Test
    public void inactiveUserAndExpiredSession() {
        Object[][] screens = {{Password.class, R.id.pass_to_pend}, {EmailOtp.class, R.id.emailbtn},
                {AuthMsg.class, R.id.smsbtn}, {AuthMsgEmail.class, R.id.emailsmsbtn}};
        for (Object[] s : screens) {
            for (String user : new String[] {"inactive.user", "expired.user"}) {
                // The user id is stored first so that the later empty check proves the screen
                // cleared it.
                SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "userId", user);
                Activity screen = direct((Class<? extends Activity>) s[0], user);
                screen.findViewById((Integer) s[1]).performClick();
                if (user.equals("inactive.user")) {
                    assertTrue(s[0] + "", Host.until(() -> string(R.string.user_inactive_or_blocked).equals(ShadowToast.getTextOfLatestToast())));
                } else {
                    assertTrue(s[0] + "", Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
                    assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(string(R.string.sessionexpire)));
                }
                // The restart is seen as a start of MainActivity, and the sign-in screen itself
                // must be finishing.
                assertTrue(s[0] + " " + user, opened(MainActivity.class));
                assertTrue(screen.isFinishing());
                assertEquals("", pref("userId"));
                // The clearing keeps baseUrl: it must still equal the address in use.
                assertEquals(urls.baseURL, pref("baseUrl"));
                // Any dialog shown must have been dismissed by the time the app restarted.
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog == null || !dialog.isShowing());
                ShadowToast.reset();
                // Both are reset so the next pass checks only its own toast and dialog.
                ShadowDialog.reset();
            }
        }
    }

    /** No answer (offline) or one that can't be read: the sign-in screens say so and the button can be used again. */
    @Test
    public void signInWithoutReadableAnswer() throws IOException {
        // A server that answers 200 with a body the screens can't read; together with the
        // unreachable address it gives the two gateways each screen is tried against.
        HttpServer odd = oddGateway(200, new AtomicInteger());
        Object[][] screens = {{Password.class, "pass.user", R.id.pass_to_pend, R.string.wrong_password},
                {EmailOtp.class, "email.user", R.id.emailbtn, R.string.empty_or_invalid_otp}, {AuthMsg.class, "sms.user", R.id.smsbtn, R.string.empty_or_invalid_otp},
                {AuthMsgEmail.class, "dual.user", R.id.emailsmsbtn, R.string.empty_or_invalid_otp}};
        // The password screen reports both cases as wrong_password, and the code screens as
        // empty_or_invalid_otp.
        for (String gateway : new String[] {"http://127.0.0.1:1", "http://127.0.0.1:" + odd.getAddress().getPort()}) {
            urls.baseURL = gateway; // nothing listens on port 1
            for (Object[] s : screens) {
                Activity screen = direct((Class<? extends Activity>) s[0], (String) s[1]);
                View button = screen.findViewById((Integer) s[2]);
                button.performClick();
                assertFalse(button.isEnabled());
                assertTrue(s[0] + " " + gateway, Host.until(() -> string((Integer) s[3]).equals(ShadowToast.getTextOfLatestToast())));
                assertTrue(button.isEnabled());
                ShadowToast.reset();
            }
        }
        // urls.baseURL still points at the unreadable gateway here, and the QR screen must report
        // qr_code_expired.
        scan(direct(QrAuth.class, "qr.user"), "any");
        assertTrue(Host.until(() -> string(R.string.qr_code_expired).equals(ShadowToast.getTextOfLatestToast())));
        odd.stop(0);
    }

    /** An expired client token whose renewal fails (500) or can't be read (200): the signer lookup waiting on it still goes out. */
    @Test
    public void clientTokenRenewalFails() throws IOException {
        // A three-part token whose payload holds an exp of 1, one second after the epoch, so any
        // expiry check finds it long past and the screen must renew it.
        String expired = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":1}".getBytes(StandardCharsets.UTF_8)) + ".e30";
        // Each status is tried with each of the four screens, eight runs in all, each with its own
        // server and counter so counts don't carry over.
        for (int status : new int[] {500, 200}) {
            for (Class<? extends Activity> screen : new Class[] {EmailOtp.class, AuthMsg.class, AuthMsgEmail.class, QrAuth.class}) {
                AtomicInteger calls = new AtomicInteger();
                HttpServer odd = oddGateway(status, calls);
                urls.baseURL = "http://127.0.0.1:" + odd.getAddress().getPort();
                SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "accessTokenClient", expired);
                direct(screen, "dual.user");
                assertTrue(screen + " " + status, Host.until(() -> calls.get() == 2)); // the renewal, then the lookup
                odd.stop(0);
            }
        }
    }

    /** A gateway that answers every call with this status and a body no DTO reads, counting the calls. */
    private static HttpServer oddGateway(int status, AtomicInteger calls) throws IOException {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            // The body length is known up front and sent in the headers before the body is
            // written; close ends the exchange so the client receives a complete answer.
            byte[] body = "{\"odd\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Through the login screen, as a person signs in: it enrolls the user and opens the screen of the user's auth type. */
    private static Activity login(String user) {
        LoginScreen login = Host.launch(LoginScreen.class, new Intent());
        // The login screen must have stored its client token before the username is typed and
        // submitted.
        assertTrue(Host.until(() -> !pref("accessTokenClient").isEmpty()));
        ((EditText) login.findViewById(R.id.username)).setText(user);
        login.findViewById(R.id.loginToPass).performClick();
        // Callers cast the returned screen to the class they expect for the user's auth type.
        return Host.next();
    }

    /** The screen started as LoginScreen starts it. */
    private static <T extends Activity> T direct(Class<T> screen, String user) {
        return Host.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("username", user));
    }

    private static void assertShows(Activity screen, int label, String text) {
        // The label must end with a space and the expected text; whatever precedes that space is
        // not checked.
        assertTrue(Host.until(() -> ((TextView) screen.findViewById(label)).getText().toString().endsWith(" " + text)));
    }

    /** Resend is offered only after the countdown; the gateway then makes a new code. */
    private static void resend(Activity screen, int id, String user) {
        TextView resend = screen.findViewById(id);
        String old = Host.gateway.lastCode(user);
        // After 30 seconds of main-looper time the link must not yet read resend; after 31 more,
        // 61 in all, it must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotEquals(string(R.string.resend), resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(string(R.string.resend), resend.getText().toString());
        resend.performClick();
        assertTrue(Host.until(() -> string(R.string.code_resent).equals(ShadowToast.getTextOfLatestToast())));
        // The stub's code for the user must have changed after the resend.
        assertNotEquals(old, Host.gateway.lastCode(user));
    }

    /** Play services' part: the SMS_RETRIEVED broadcast with the consent intent, then the consent screen's result. */
    private static void consentSms(Activity screen, String code) {
        Intent consent = new Intent("consent.screen");
        // The broadcast carries a success status and the consent intent, and idling the main
        // looper lets the screen's receiver run and start that intent for a result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("consent.screen", asked.getAction());
        // The returned message wraps the code in other text, so the screen must pull it out: with
        // code 123456 the message is "Your sign-in code is 123456. Do not share it."
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your sign-in code is " + code + ". Do not share it."));
    }

    /** The capture activity's part: its result carries the scanned text. */
    private static void scan(Activity screen, String content) {
        screen.findViewById(R.id.QRbtn).performClick();
        // Tapping the QR button must start QRCodeCaptureActivity for a result; the reply carries
        // the scanned text under the ZXing result extra.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeCaptureActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, content));
    }

    private static void assertSignedIn(String user) {
        assertTrue(opened(PendingRequests.class));
        assertEquals(user, pref("userId"));
        // Each payload is matched as one substring, so sub, aud and token_use must appear in that
        // order with no spaces between them.
        assertTrue(claims(pref("accessToken")).contains("\"sub\":\"" + user + "\",\"aud\":\"user\",\"token_use\":\"access\""));
        assertTrue(claims(pref("refreshToken")).contains("\"sub\":\"" + user + "\",\"aud\":\"user\",\"token_use\":\"refresh\""));
    }

    private static boolean opened(Class<?> screen) {
        // Takes started intents from the application queue one at a time until one targets the
        // given class; each non-matching start is consumed.
        return Host.until(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName());
        });
    }

    private static void type(Activity screen, int[] boxes, String code) {
        // Writes one character per box; a code shorter than the box count makes substring throw.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    private static String boxes(Activity screen, int[] boxes) {
        StringBuilder code = new StringBuilder();
        for (int box : boxes) {
            code.append(((EditText) screen.findViewById(box)).getText());
        }
        return code.toString();
    }

    /**
     * Texts are joined with nothing between them, unlike the newline-separated version elsewhere,
     * so a search can match across two adjacent views.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String claims(String jwt) {
        // Decodes the second dot-separated part, the payload, with the URL-safe Base64 decoder,
        // which accepts missing padding.
        return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
    }

    private static String pref(String key) {
        // Missing keys read as the empty string, which the clearing checks rely on.
        return SharedPreferencesUtils.getData(RuntimeEnvironment.getApplication(), key, "");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
