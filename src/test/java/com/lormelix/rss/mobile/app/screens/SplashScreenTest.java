package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private static String jwt(long exp) {
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".s";
    }

    @Test
    public void tokenExpiryReadsExpClaimInSeconds() {
        // Robolectric instruments only android/androidx classes: app and test code both read the real
        // System.currentTimeMillis (checked). Taken here in the app's package, it is the clock the app sees.
        long now = System.currentTimeMillis() / 1000;
        assertEquals((now - 60) * 1000, SplashScreen.getExpirationDate(jwt(now - 60)).getTime());
        assertTrue(SplashScreen.isTokenExpired(jwt(now - 60)));
        assertFalse(SplashScreen.isTokenExpired(jwt(now + 3600)));
        assertNull(SplashScreen.getExpirationDate("DefaultValue"));
        assertFalse(SplashScreen.isTokenExpired("DefaultValue"));
        assertFalse(SplashScreen.isTokenExpired("a.b"));
    }
}
