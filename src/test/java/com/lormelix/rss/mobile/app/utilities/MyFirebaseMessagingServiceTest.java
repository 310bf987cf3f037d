/*
 * Robolectric tests of MyFirebaseMessagingService. A data push must produce a notification only
 * while an access token is stored, and that notification must open ProcessRequest for the pushed
 * request id. A refused token refresh must return the stored access token. The second test needs
 * Host.boot to bring up GatewayStub, and urls.baseURL set from the baseUrl preference before the
 * service calls it.
 */
package com.lormelix.rss.mobile.app.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lormelix.rss.mobile.app.screens.ProcessRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void pushShowsNotificationOpeningRequestOnlyWhileSignedIn() {
        Application app = RuntimeEnvironment.getApplication();
        RemoteMessage push = new RemoteMessage.Builder("device").addData("title", "New request")
                .addData("body", "Please sign").addData("reqId", "42").build();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // No accessToken is stored yet in this test, so the push must post nothing.
        service.onMessageReceived(push);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // With a token stored, the same push must now post one notification.
        SharedPreferencesUtils.saveData(app, "accessToken", "h.p.s");
        service.onMessageReceived(push);
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("lormeLix", n.getChannelId());
        assertEquals("New request", shadowOf(n).getContentTitle().toString());
        // The content intent is a PendingIntent. Its saved intent must name ProcessRequest and
        // carry reqId "42" as the int extra id; the default -1 would show a missing extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProcessRequest.class.getName(), tap.getComponent().getClassName());
        assertEquals(42, tap.getIntExtra("id", -1));
    }

    @Test
    public void refusedRefreshHandsBackTheStoredToken() {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot();
        urls.baseURL = SharedPreferencesUtils.getData(app, "baseUrl", "");
        SharedPreferencesUtils.saveData(app, "accessToken", "stored.access.token");
        // As in SplashScreenTest, the gateway holds no refresh token "refused", so the refresh
        // fails and the stored access token must come back.
        SharedPreferencesUtils.saveData(app, "refreshToken", "refused");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String[] token = {null};
        new Thread(() -> {
            try {
                token[0] = service.fetchNewAccessToken();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(Host.until(() -> token[0] != null));
        assertEquals("stored.access.token", token[0]);
    }
}
