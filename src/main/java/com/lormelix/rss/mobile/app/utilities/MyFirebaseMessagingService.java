/*
 * Receives Firebase data messages and, only when an access token is stored, posts a notification
 * whose tap opens ProcessRequest for the message's reqId. It carries the same token helpers as
 * SplashScreen: getExpirationDate reads exp from the stored token, isTokenExpired compares it with
 * the clock, and getAccessToken blocks on fetchNewAccessToken when a refresh is due, saving both
 * new tokens to preferences. Notifications go to the "lormeLix" channel that SplashScreen creates.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.screens.ProcessRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    //RSS activities items
    public long id;
    public String request;
    public String description;
    public String hashAlgorithm;

    /**
     * Requires exactly three dot-separated parts, parses the base64url middle part as JSON and
     * multiplies its exp seconds by 1000; for example, exp 2000 gives 2000000 ms after the epoch.
     * Any other shape, or any decode or parse failure, returns null.
     */
    public static Date getExpirationDate(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] decodedBytes = Base64.getUrlDecoder().decode(parts[1]);
                String decodedString = new String(decodedBytes, "UTF-8");
                JSONObject jsonObject = new JSONObject(decodedString);
                long exp = jsonObject.getLong("exp");
                return new Date(exp * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null expiry means not expired, so only a readable exp strictly earlier than the current
     * time leads getAccessToken to refresh.
     */
    public static boolean isTokenExpired(String token) {
        long currentTime = System.currentTimeMillis();
        Date expirationDate = getExpirationDate(token);
        return expirationDate != null && expirationDate.getTime() < currentTime;
    }

    /**
     * Blocks until a refreshed token is queued, and stores both tokens first. A failed or
     * unreadable refresh queues the stored token instead.
     */
    public String fetchNewAccessToken() throws InterruptedException {
        // Each call creates a new queue, and Volley delivers the listeners below on the main
        // thread while this thread waits in take().
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        BlockingQueue<String> accessTokenQueue = new LinkedBlockingQueue<>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("clientId", "YOUR_CLIENT_ID");
            postData.put("clientSecret", "YOUR_CLIENT_SECRET");
            postData.put("grant_type", "refresh_token");
            // Without a stored refresh token, the string "DefaultValue" is sent.
            postData.put("refresh_token", SharedPreferencesUtils.getData(getApplicationContext(), "refreshToken", "DefaultValue"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ObjectMapper gson = new ObjectMapper();
                AuthUserDto dto = null;
                try {
                    // A response that Jackson cannot map falls to the catch, which queues the
                    // stored access token instead.
                    dto = gson.readValue(response.toString(), AuthUserDto.class);
                    String accessToken = dto.getToken_information().getAccess_token();
                    SharedPreferencesUtils.saveData(getApplicationContext(), "accessToken", accessToken);
                    SharedPreferencesUtils.saveData(getApplicationContext(), "refreshToken", dto.getToken_information().getRefresh_token());
                    accessTokenQueue.offer(accessToken);
                    System.out.println("String Response SMS OTP class: received");
                } catch (IOException e) {
                    e.printStackTrace();
                    accessTokenQueue.offer(SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                accessTokenQueue.offer(SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue"));
            }
        });

        queue.add(jsonObjectRequest);

        // Block and wait until we have the response
        return accessTokenQueue.take();
    }

    /**
     * A token with no readable expiry, including the preferences default, is returned as stored
     * and never triggers a refresh.
     */
    public String getAccessToken() throws InterruptedException {
        String accessToken = SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue");
        if (isTokenExpired(accessToken)) {
            return fetchNewAccessToken();
        } else {
            return accessToken;
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Title, body and reqId come from the data payload, and getOrDefault yields null for any
        // missing key.
        final Map<String, String> data = remoteMessage.getData();
        String title = data.getOrDefault("title", null);
        String body = data.getOrDefault("body", null);
        String reqId = data.getOrDefault("reqId", null);
        String msg = SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue");
        // With no access token stored, the message is dropped and no notification is posted.
        if (msg.equalsIgnoreCase("DefaultValue")) {
        } else {
            String CHANNEL_ID = "lormeLix";
            // A fixed id of 0 means each new message replaces the previous notification rather
            // than adding another.
            int NOTIFICATION_ID = 0;

            final Intent emptyIntent = new Intent(this, ProcessRequest.class);
            // A message without a numeric reqId throws NumberFormatException here, before any
            // notification is built.
            emptyIntent.putExtra("id", Integer.parseInt(reqId));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so the notification opens the latest reqId. FLAG_IMMUTABLE stops the
            // receiver from altering the intent.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, emptyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
