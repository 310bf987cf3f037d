/*
 * Robolectric tests of SplashScreen covering three things: reading the exp claim of a token, the
 * routing done when the splash finishes early, and two exchanges with GatewayStub over real HTTP.
 * The token test needs no network. The last test takes the gateway from Host.boot and copies the
 * baseUrl preference into urls.baseURL before any request is made. Blocking app calls run on a
 * side thread while the test thread waits with Host.until or advances the main looper, so that
 * replies the app handles there get processed.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lormelix.rss.mobile.app.MainActivity;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import stubs.GatewayStub;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a three-segment token whose middle segment is the unpadded base64url of {"exp":exp};
     * the outer segments are fixed, so only the payload differs between calls. For exp 1700 the
     * payload text is {"exp":1700}.
     */
    private static String jwt(long exp) {
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".s";
    }

    @Test
    public void tokenExpiryReadsExpClaimInSeconds() {
        // Robolectric instruments only android/androidx classes: app and test code both read the real
        // System.currentTimeMillis (checked). Taken here in the app's package, it is the clock the app sees.
        long now = System.currentTimeMillis() / 1000;
        // exp is in seconds and the Date is in milliseconds: with now at 5000 the token carries
        // exp 4940, and getExpirationDate must give 4940000.
        assertEquals((now - 60) * 1000, SplashScreen.getExpirationDate(jwt(now - 60)).getTime());
        assertTrue(SplashScreen.isTokenExpired(jwt(now - 60)));
        assertFalse(SplashScreen.isTokenExpired(jwt(now + 3600)));
        // A token without a readable payload must give no date and must not count as expired. This
        // covers a string with no dot here and an unreadable middle segment below.
        assertNull(SplashScreen.getExpirationDate("DefaultValue"));
        assertFalse(SplashScreen.isTokenExpired("DefaultValue"));
        assertFalse(SplashScreen.isTokenExpired("a.b"));
    }

    @Test
    public void splashFinishedBeforeTheDelayRoutesNowhere() {
        Host.launch(MainActivity.class, new Intent());
        // Launching MainActivity is expected to start SplashScreen; the cast requires the activity
        // Host.next hands back to be that SplashScreen.
        SplashScreen splash = (SplashScreen) Host.next();
        // Finishing at once is expected to start MainActivity straight away.
        // getNextStartedActivity also removes that start from the recorded queue.
        splash.restartAppAfterRestoreInstance();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Four seconds of main-looper time run any delayed posts. The MainActivity start was
        // already taken off the queue, so null means the delayed route started nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedRefreshHandsBackTheStoredTokenAndAnAnswerWithoutListIsPassedOver() throws Exception {
        GatewayStub gateway = Host.boot();
        urls.baseURL = SharedPreferencesUtils.getData(app, "baseUrl", "");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent()).get(); // not created: no routing
        SharedPreferencesUtils.saveData(app, "accessToken", "stored.access.token");
        // The gateway never issued "refused", so its refresh_token grant finds no token and
        // answers 401 with code 1024. The app is then expected to fall back to the stored access
        // token.
        SharedPreferencesUtils.saveData(app, "refreshToken", "refused");
        // A one-element array lets the lambda write the result, since captured locals must be
        // effectively final.
        String[] token = {null};
        // fetchNewAccessToken declares InterruptedException and can block, so it runs off the test
        // thread, which waits with Host.until.
        new Thread(() -> {
            try {
                token[0] = splash.fetchNewAccessToken();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(Host.until(() -> token[0] != null));
        assertEquals("stored.access.token", token[0]);

        // the gateway answers one request by id, an object with no "authorization_list"
        call("/auth/v1/admin/authenticate", "{\"grant_type\":\"enroll_user\",\"userId\":\"pass.user\"}");
        JsonNode tokens = call("/auth/v1/admin/authenticate", "{\"grant_type\":\"password\",\"userId\":\"pass.user\",\"userPassword\":\""
                + gateway.lastCode("pass.user") + "\"}").get("token_information");
        SharedPreferencesUtils.saveData(app, "accessToken", tokens.get("access_token").asText());
        // The twenty rounds give about 1 s of real time and 2 s of looper time. This lets the HTTP
        // answer arrive on another thread and lets any work it posts to the main looper run.
        splash.getReqData("11");
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // request stays null because the answer carries no authorization_list.
        assertNull(splash.request);
    }

    private static JsonNode call(String path, String body) throws Exception {
        // getInputStream throws an IOException for an error status, so any refusal from the
        // gateway fails the test instead of returning an error body.
        HttpURLConnection c = (HttpURLConnection) new URL(urls.baseURL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }
}
