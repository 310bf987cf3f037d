/*
 * Startup screen that waits a fixed delay, applies the stored base URL and language, and then
 * routes the user. A launch intent with a reqId extra goes straight to ProcessRequest. Any other
 * launch clears notifications, fetches the FCM token into statics.fcm, creates the notification
 * channel and calls isRooted to open PendingRequests or LoginScreen. The token helpers read the
 * expiry from the stored access token and, once it has passed, block on a refresh call whose
 * tokens are saved back to preferences. getReqData uses these helpers to authorize the request
 * that fills the public fields.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SplashScreen extends AppCompatActivity {

    //RSS activities items
    public int id;
    /**
     * Together with id, these are set only by getReqData's response listener, which leaves them
     * holding one entry of the authorization list.
     */
    public String request;
    public String description;
    public String hashAlgorithm;

    /**
     * Removes every notification this app has posted, so none remain once the splash is showing.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void clearNotifications(SplashScreen activity) {
        activity.clearAllNotifications();
    }

    /**
     * True only when an active network exists and reports connected; with no active network it
     * returns false rather than throwing.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Splits on dots and requires exactly three segments, then base64url-decodes the middle one as
     * UTF-8 JSON and turns its exp value, in seconds, into a Date; for example, exp 1000 gives
     * 1000000 ms after the epoch. Any other segment count, a decode or JSON failure, or a missing
     * exp returns null.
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
     * A null expiry counts as not expired, so a stored value that is not three dot-separated
     * parts, such as the preferences default "DefaultValue", is never refreshed by getAccessToken.
     * A token counts as expired only when exp is strictly before the current time.
     */
    public static boolean isTokenExpired(String token) {
        long currentTime = System.currentTimeMillis();
        Date expirationDate = getExpirationDate(token);
        return expirationDate != null && expirationDate.getTime() < currentTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        String baseUrl = SharedPreferencesUtils.getData(getApplicationContext(), "baseUrl", "default");
        // A stored "default" (nothing saved) or an empty value falls back to the built-in address;
        // either way urls.baseURL is set here, before any request in this class builds its URL
        // from it.
        if (SharedPreferencesUtils.getData(getApplicationContext(), "baseUrl", "default").equalsIgnoreCase("default")
                || SharedPreferencesUtils.getData(getApplicationContext(), "baseUrl", "default").equalsIgnoreCase("")) {
            baseUrl = "https://gateway.example";
            urls.baseURL = baseUrl;
        }else{
            urls.baseURL = baseUrl;
        }

        // The no-argument Handler binds to the looper of the thread running onCreate, so routing
        // runs on the main thread 3000 ms later.
        int SPLASH_TIME_OUT = 3000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A splash that finished before the delay, such as a restored one that relaunched
                // the app, routes nothing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);

                // With no saved "lang", the device's default language is used without its country,
                // so a device set to en_US yields locale "en".
                Configuration config = new Configuration();
                Locale locale;
                if (SharedPreferencesUtils.getData(SplashScreen.this, "lang", "DefaultValue").equalsIgnoreCase("DefaultValue")) {
                    locale = new Locale(Locale.getDefault().getLanguage());
                } else {
                    locale = new Locale(SharedPreferencesUtils.getData(SplashScreen.this, "lang", "DefaultValue"));
                }
                config.setLocale(locale);
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                // Saving the resolved language makes later launches take the saved-value branch
                // and keep this locale even if the device language changes.
                SharedPreferencesUtils.saveData(SplashScreen.this, "lang", locale.getLanguage());

                Intent intent = getIntent();
                // A non-numeric reqId makes Integer.parseInt throw NumberFormatException. This
                // branch skips the channel setup and routing below and does not finish the splash.
                if (intent != null && intent.hasExtra("reqId")) {
                    String reqId = getIntent().getStringExtra("reqId");
                    startProcessRequest(SplashScreen.this, Integer.parseInt(reqId));
                } else {
                    // The token arrives asynchronously and the routing below does not wait for it,
                    // so statics.fcm may still hold its earlier value when the next screen starts.
                    clearNotifications(SplashScreen.this);
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }


                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    // statics.fcm is static and shared across the process; a
                                    // failed fetch returns above and leaves it unchanged.
                                    statics.fcm = token;

                                    // Log
                                    String msg = "FCM Token is " + token;
                                    Log.d("ContentValues", msg);
                                }
                            });

                    // The channel id "lormeLix" must match CHANNEL_ID in MyFirebaseMessagingService,
                    // or its notifications target a channel that does not exist.
                    NotificationChannel channel = new NotificationChannel(
                            "lormeLix",
                            "Notifications",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    // Creating a channel whose id already exists does not add a second one, so
                    // running this on each launch keeps a single channel.
                    manager.createNotificationChannel(channel);
                    isRooted();
                }

            }
        }, SPLASH_TIME_OUT);
    }

    public static void startProcessRequest(SplashScreen activity, int requestId) {
        activity.startProcessRequestActivity(requestId);
    }

    /**
     * The request id goes into an int extra named "id", the same key MyFirebaseMessagingService
     * puts on its ProcessRequest intent.
     */
    private void startProcessRequestActivity(int requestId) {
        Intent intent = new Intent(this, ProcessRequest.class);
        intent.putExtra("id", requestId);
        startActivity(intent);
    }

    /**
     * Blocks the calling thread until a listener queues a token. A failed or unreadable refresh
     * queues the stored token, so the waiting request goes out and takes its own error path.
     */
    public String fetchNewAccessToken() throws InterruptedException {
        // Each call creates a new Volley queue, and Volley delivers the listeners below on the
        // main thread while the calling thread waits in take().
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        BlockingQueue<String> accessTokenQueue = new LinkedBlockingQueue<>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("clientId", "YOUR_CLIENT_ID");
            postData.put("clientSecret", "YOUR_CLIENT_SECRET");
            postData.put("grant_type", "refresh_token");
            // With no refresh token saved, the literal "DefaultValue" is sent as refresh_token.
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
                    // Both returned tokens are saved before the access token is queued, so the
                    // waiting caller and later preference reads see the same token.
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
     * Returns the stored token unless its exp has passed, in which case it blocks for a refresh; a
     * token with no readable expiry is returned as stored.
     */
    public String getAccessToken() throws InterruptedException {
        String accessToken = SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue");
        if (isTokenExpired(accessToken)) {
            return fetchNewAccessToken();
        } else {
            return accessToken;
        }
    }

    /**
     * Posts an empty JSON body to the authorization list endpoint for the given id. The method
     * returns nothing, and the empty error listener ignores network and HTTP errors.
     */
    public void getReqData(String id) {
        // RequestQueue initialized
        RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        JSONObject postData = new JSONObject();

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/authorization/list/" + id, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray authorizationList = null;
                try {
                    authorizationList = response.getJSONArray("authorization_list");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The loop walks from the last index down to 0 and overwrites the fields each
                // time, so with 3 entries they end up holding index 0's values. An empty array
                // leaves them unchanged.
                for (int i = authorizationList.length() - 1; i >= 0; i--) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = authorizationList.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        SplashScreen.this.id = jsonObject.getInt("transaction_id");
                        request = jsonObject.getString("request");
                        description = jsonObject.getString("description");
                        hashAlgorithm = jsonObject.getString("hash_algorithm");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Volley asks for headers when it performs the request, so the expiry check and any
            // blocking refresh run at that point. An interrupt while waiting skips the put, and
            // the request goes out with no Authorization header.
            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                try {
                    headers.put("Authorization", "Bearer " + getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return headers;
            }
        };

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Back presses are ignored while the splash is showing.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Prints a fixed status and then picks the next screen. PendingRequests opens only when
     * keepMeLoggedIn is "true" (in any letter case) and a stored access token differs from the
     * default; otherwise LoginScreen opens. finish() takes the splash off the back stack.
     */
    public void isRooted() {
        String status = "Not Rooted";
        System.out.println(status);
        try {
            SharedPreferencesUtils.getData(this, "accessToken", "DefaultValue");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String keepMeLoggedIn = SharedPreferencesUtils.getData(this, "keepMeLoggedIn", "DefaultValue");
        if (keepMeLoggedIn.equalsIgnoreCase("true")) {
            String accessToken = SharedPreferencesUtils.getData(this, "accessToken", "DefaultValue");
            if (!accessToken.equalsIgnoreCase("DefaultValue")) {
                startActivity(new Intent(this, PendingRequests.class));
            } else {
                startActivity(new Intent(this, LoginScreen.class));
            }
        } else {
            startActivity(new Intent(SplashScreen.this, LoginScreen.class));
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the splash returns to the foreground, not only on first launch.
        clearAllNotifications();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restartAppAfterRestoreInstance();
    }

    /**
     * Starts the package's launcher activity with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * activities above an existing instance of it in the task, and then finishes this one.
     */
    public void restartAppAfterRestoreInstance() {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
