/*
 * Shows one pending authorization request and lets the user approve or decline it. onCreate reads
 * the id from the launching intent, and two seconds later getReqData loads the request, fills the
 * screen and enables both buttons. Approving blocks touch, confirms the user by biometric prompt
 * or device credential, then authSucceded checks the payload's expiry, signs it with the user's
 * Android Keystore private key and approveRequest posts the signature; declining posts a CANCELLED
 * status through deleteRequest. Every call sends a bearer token from getAccessToken, which
 * refreshes it when the JWT has expired. Error bodies containing "2001" or "5005" clear stored
 * data and relaunch the app.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.ApproveRequestDto;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.model.AuthorizationInfo;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.Enums;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;



import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AlertDialog;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.android.volley.toolbox.Volley;

/**
 * Fields fill in stages: onCreate sets requestId and idString from the intent, getReqData's
 * response sets request, description, hashAlgorithm and two fields of approveRequestDto, and
 * authSucceded finally puts the signature into approveRequestDto. The static accessors that take
 * the activity as an argument only read or write those fields.
 */
public class ProcessRequest extends AppCompatActivity {
    private static final String TAG = "MY_APP_TAG";
    /**
     * Created once per activity. Before approveRequest sends it, its request field holds the
     * Base64 signature rather than the original payload.
     */
    private ApproveRequestDto approveRequestDto = new ApproveRequestDto();
    /**
     * Starts as the intent's "id" extra (1 when absent) and is then overwritten with the
     * transaction id returned by the server.
     */
    private int requestId;
    /**
     * Base64 text whose decoded form is a JSON object with an "expiry" field. The Base64 string
     * itself, not its decoded JSON, is what gets signed.
     */
    private String request;
    private String description;
    private String hashAlgorithm;
    private ImageView imageView;
    private Button approveBtn;
    private Button removeBtn;
    /**
     * Base64 signature from sign, or null when signing failed.
     */
    private String signing;
    /**
     * Decimal form of the intent id. It is used in the list URL, as transaction_id for cancel, and
     * as the "id" extra passed back to PendingRequests.
     */
    private String idString;
    private AlertDialog.Builder alertDialog1;
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Cancels every notification this app has shown. onResume calls it, so notifications are
     * cleared whenever this screen comes to the front.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Base64.DEFAULT wraps its output with line breaks. For example, a 256-byte signature becomes
     * 344 characters over five lines, which approveRequest joins back into one line.
     */
    private static String encodeKey(byte[] key) {
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    public static Button getApproveBtn(ProcessRequest processRequest) {
        return processRequest.approveBtn;
    }

    /**
     * Reads the "exp" claim, in seconds, from a JWT's payload and turns it into milliseconds. For
     * example, exp 1000 gives a Date at 1,000,000 ms. Returns null when the token does not have
     * exactly three parts or when decoding or parsing fails.
     */
    public static Date getExpirationDate(String token) {
        // split takes a regex, so the dot is escaped. A token with no dots, such as the
        // "DefaultValue" fallback, yields one part and therefore null.
        String[] parts = token.split("\\.");
        if (parts.length == 3) { // JWT has 3 parts: header, payload, signature
            try {
                // Decode the payload part using Base64 URL decoding
                java.util.Base64.Decoder decoder = java.util.Base64.getUrlDecoder();
                // The URL decoder accepts missing padding, as JWT segments usually omit it.
                // Characters outside the URL-safe alphabet throw IllegalArgumentException, which
                // the catch below absorbs.
                byte[] decodedPayload = decoder.decode(parts[1]);

                // Convert the decoded payload bytes to a JSON string
                String payloadJson = new String(decodedPayload, "UTF-8");

                // Parse the JSON string to extract the expiration date
                JSONObject jsonObject = new JSONObject(payloadJson);
                // Throws JSONException when "exp" is missing or can't be read as a number, which
                // ends in a null return.
                long expirationSeconds = jsonObject.getLong("exp");

                // Convert the expiration time to a Date object
                return new Date(expirationSeconds * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null here means the expiry is unknown, and isTokenExpired treats that as not expired.
        return null;
    }

    public static ApproveRequestDto getApproveRequestDto(ProcessRequest processRequest) {
        return processRequest.approveRequestDto;
    }

    public static String getDescription(ProcessRequest processRequest) {
        return processRequest.description;
    }

    /**
     * True only when an expiry can be read and it lies strictly before now. Unreadable tokens
     * count as valid, so getAccessToken sends them without refreshing.
     */
    public static boolean isTokenExpired(String token) {
        long currentTimeMillis = System.currentTimeMillis();

        // Get the expiration date from the JWT
        Date expirationDate = getExpirationDate(token);

        // Check if the expiration date is before the current time
        return expirationDate != null && expirationDate.getTime() < currentTimeMillis;
    }

    public static String getHashAlgorithm(ProcessRequest processRequest) {
        return processRequest.hashAlgorithm;
    }

    public static String getIdString(ProcessRequest processRequest) {
        return processRequest.idString;
    }

    public static void setDescription(ProcessRequest processRequest, String description) {
        processRequest.description = description;
    }

    /**
     * Looks up the entry whose alias is the user id. Keystore keys have no password, hence the
     * null. Returns null if any of the five checked keystore exceptions occurs. The public key is
     * fetched only to be printed.
     */
    public static PrivateKey loadFromKeystore(String userId) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs load(null) before use; there is no stream to read from.
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(userId, null);
            PublicKey publicKey = keyStore.getCertificate(userId).getPublicKey();
            System.out.println("Public key" + publicKey);
            System.out.println(privateKey);
            return privateKey;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setHashAlgorithm(ProcessRequest processRequest, String hashAlgorithm) {
        processRequest.hashAlgorithm = hashAlgorithm;
    }

    public static void setRequestId(ProcessRequest processRequest, int requestId) {
        processRequest.requestId = requestId;
    }

    public static void setRequest(ProcessRequest processRequest, String request) {
        processRequest.request = request;
    }

    /**
     * Static entry point that opens the decline confirmation dialog for the given activity.
     */
    public static void declineRequest(ProcessRequest processRequest) {
        processRequest.showDeclineDialog();
    }

    /**
     * Builds the decline dialog from a custom layout. The button listeners are attached after
     * create() so each one can dismiss that same dialog instance.
     */
    private void showDeclineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.decline_alert, findViewById(R.id.declineDialog));
        builder.setView(view);

        ((TextView) view.findViewById(R.id.declineDialogTitle)).setText(getResources().getString(R.string.decline));
        ((TextView) view.findViewById(R.id.declineDialogMsg)).setText(getResources().getString(R.string.cancel_request_warning));
        ((Button) view.findViewById(R.id.declinePositiveButton)).setText(getResources().getString(R.string.yes));
        ((Button) view.findViewById(R.id.declineNegativeButton)).setText(getResources().getString(R.string.no));

        AlertDialog alertDialog = builder.create();
        // On Yes, the dialog closes first. Connectivity is checked only after that, and with no
        // network just a toast appears, leaving touch enabled because it was never disabled.
        view.findViewById(R.id.declinePositiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (isNetworkConnected()) {
                    // Touch stays blocked until deleteRequest either finishes the activity or
                    // re-enables touch in its error handling.
                    backgroundDisable();
                    deleteRequest(Enums.CANCELLED.name());
                } else {
                    Toast.makeText(ProcessRequest.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.declineNegativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Swaps the dialog window's default background for a transparent one, so only the inflated
        // view draws.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog.show();
    }

    /**
     * Posts the transaction id, the signature with line breaks removed, and the hash algorithm. It
     * relies on getReqData having set the id and algorithm and on authSucceded having stored the
     * signature. On success, the approval dialog shows for 3 seconds and then the list screen
     * opens; touch is not re-enabled because the activity finishes.
     */
    public void approveRequest() throws JSONException {
        // A new Volley queue is created for every call.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JSONObject postData = new JSONObject();

        postData.put("transaction_id", approveRequestDto.getTransaction_id());
        // Removes the line breaks that encodeKey adds; for example, five wrapped lines become one
        // 344-character string.
        postData.put("request", this.approveRequestDto.getRequest().replace("\n", ""));
        postData.put("hash_algorithm", approveRequestDto.getHash_algorithm());

        System.out.println(approveRequestDto.getRequest());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/mobile/v1/authorization/authorize", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                        badHealthDialog.approvedialog();
                        int SPLASH_TIME_OUT = 3000;
                        // After 3000 ms the dialog is dismissed and openNewActivity returns to the
                        // list, finishing this screen.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                badHealthDialog.approvedialogdismiss();
                                openNewActivity();
                            }
                        }, SPLASH_TIME_OUT);
                        System.out.println("String Response Approve Request : " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure with no response (timeout, no network) is treated like the last branch
                // below. A response with no body takes none of the branches.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    byte[] responseData = response.data;
                    if (responseData != null) {
                        String utf8String = null;
                        try {
                            utf8String = new String(responseData, "UTF-8");
                            // The match is a plain substring test on the raw body, so "2001"
                            // anywhere in it picks this branch, and it is checked before "5005".
                            if (utf8String.contains("2001")) {
                                // Shows a long toast, then after 3 seconds clears preferences and
                                // relaunches the launcher activity. Unlike the 5005 branch, it
                                // leaves touch and the keystore key as they are.
                                Toast.makeText(ProcessRequest.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                int SPLASH_TIME_OUT = 3000;
                                new Handler().postDelayed(() -> {
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                }, SPLASH_TIME_OUT);
                            } else if (utf8String.contains("5005")) {
                                BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                                badHealthDialog.sessionExpire();
                                // Setting userInactive makes onBackPressed do nothing while the
                                // expiry dialog is up.
                                statics.userInactive = true;
                                backgroundDisable();
                                int SPLASH_TIME_OUT = 4000;
                                new Handler().postDelayed(() -> {
                                    // The user id is read before the preferences are cleared. In
                                    // the opposite order, the lookup would return "DefaultValue"
                                    // and the real key would stay in the keystore.
                                    deleteKey(SharedPreferencesUtils.getData(ProcessRequest.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }, SPLASH_TIME_OUT);
                            } else {
                                // Any other error body re-enables touch so the user can try
                                // approving again.
                                backgroundEnable();
                                Toast.makeText(ProcessRequest.this, getString(R.string.not_approved), Toast.LENGTH_SHORT).show();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    backgroundEnable();
                    Toast.makeText(ProcessRequest.this, getString(R.string.not_approved), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Authorization", "Bearer " + ProcessRequest.this.getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Runs after a successful biometric check or device credential confirmation. It decodes the
     * payload, compares "expiry" as milliseconds against now, and reports an EXPIRED status or
     * signs the payload and approves. Touch stays blocked on the success paths.
     */
    public void authSucceded() {
        try {
            PrivateKey privateKey = loadFromKeystore(SharedPreferencesUtils.getData(this, "userId", "DefaultValue"));
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PublicKey publicKey = keyStore.getCertificate(SharedPreferencesUtils.getData(this, "userId", "DefaultValue")).getPublicKey();

            byte[] decodedString = Base64.decode(request, Base64.DEFAULT);
            String result = new String(decodedString, StandardCharsets.UTF_8);

            JSONObject jsonObject = new JSONObject(result);
            // "expiry" must be an integer count of epoch milliseconds. For example, expiry "1000"
            // is always in the past, which leads to an EXPIRED report.
            String expirayDate = jsonObject.getString("expiry");
            long long_expiryDate = Long.parseLong(expirayDate);

            long currentDate = System.currentTimeMillis();

            // An expiry equal to the current millisecond still counts as valid.
            if (long_expiryDate < currentDate) {
                deleteRequest(Enums.EXPIRED.name());
            } else {
                // The signed bytes are the UTF-8 of the Base64 string as received, not the decoded
                // JSON.
                signing = sign(publicKey, privateKey, request);
                // A null signature means sign hit an encoding, key or signature exception. The
                // user gets touch back and a not-approved toast.
                if (signing == null) {
                    backgroundEnable();
                    Toast.makeText(ProcessRequest.this, getString(R.string.not_approved), Toast.LENGTH_SHORT).show();
                } else {
                    approveRequestDto.setRequest(signing);
                    approveRequest();
                }
            }
        } catch (NoSuchAlgorithmException | JSONException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
            backgroundEnable();
            Toast.makeText(ProcessRequest.this, getString(R.string.not_approved), Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, including failures, where it prints null.
        System.out.println("Signing into HEX Format " + signing);
    }

    // Blocks touch input on the window while a request is being processed
    public void backgroundDisable() {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Every approve and decline path calls this before its network request. backgroundEnable
        // undoes it on failures the user can retry. The two bits are added to the window's other
        // flags.
        winParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(winParams);
    }

    /**
     * Clears only the two bits backgroundDisable sets and keeps the window's other flags. Calling
     * it while touch is already enabled changes nothing.
     */
    public void backgroundEnable() {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(winParams);
    }

    /**
     * Removes the keystore entry under the alias when one exists. A missing alias or any exception
     * is only logged, so callers continue either way.
     */
    public void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                keyStore.store(null);
                Log.d("Key Deletion", "Key deleted successfully");
            } else {
                Log.d("Key Deletion", "Key doesn't exist");
            }
        } catch (Exception e) {
            Log.e("Key Deletion", "Error deleting key: " + e.getMessage());
        }
    }

    /**
     * status is CANCELLED from the decline dialog or EXPIRED from authSucceded. On success, the
     * matching dialog shows for 3 seconds before the list opens. Any other status does nothing on
     * success.
     */
    public void deleteRequest(String status) {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JSONObject postData = new JSONObject();

        try {
            // Sent as a string, whereas approveRequest sends transaction_id as an int.
            postData.put("transaction_id", idString);
            postData.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/mobile/v1/authorization/cancel", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Matches against the enum's name, ignoring case.
                        if (status.equalsIgnoreCase(Enums.CANCELLED.name())) {
                            // Touch is already blocked by both callers; setting the same flags
                            // again has no further effect.
                            backgroundDisable();
                            BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                            badHealthDialog.deletedialog();
                            int SPLASH_TIME_OUT = 3000;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    badHealthDialog.deletedialogdismiss();
                                    openNewActivity();
                                }
                            }, SPLASH_TIME_OUT);
                        } else if (status.equalsIgnoreCase(Enums.EXPIRED.name())) {
                            backgroundDisable();
                            BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                            badHealthDialog.requestExpired();
                            int SPLASH_TIME_OUT = 3000;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    badHealthDialog.requestExpiredDismissed();
                                    openNewActivity();
                                }
                            }, SPLASH_TIME_OUT);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as approveRequest, except that the fallback toast is
                // not_delete_request.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    byte[] responseData = response.data;
                    if (responseData != null) {
                        String utf8String = null;
                        try {
                            utf8String = new String(responseData, "UTF-8");
                            if (utf8String.contains("2001")) {
                                Toast.makeText(ProcessRequest.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                int SPLASH_TIME_OUT = 3000;
                                new Handler().postDelayed(() -> {
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                }, SPLASH_TIME_OUT);
                            } else if (utf8String.contains("5005")) {
                                BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                                badHealthDialog.sessionExpire();
                                statics.userInactive = true;
                                backgroundDisable();
                                int SPLASH_TIME_OUT = 4000;
                                new Handler().postDelayed(() -> {
                                    deleteKey(SharedPreferencesUtils.getData(ProcessRequest.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }, SPLASH_TIME_OUT);
                            } else {
                                backgroundEnable();
                                Toast.makeText(ProcessRequest.this, getString(R.string.not_delete_request), Toast.LENGTH_SHORT).show();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    backgroundEnable();
                    Toast.makeText(ProcessRequest.this, getString(R.string.not_delete_request), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Authorization", "Bearer " + ProcessRequest.this.getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Refreshes the access token. The calling thread blocks on take() until onResponse offers the
     * new token. Both new tokens are saved before the offer, so later reads see them. When the
     * refresh fails or its answer can't be read, the stored token is offered instead, and the
     * waiting request takes its own error path.
     */
    public String fetchNewAccessToken() throws InterruptedException {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Unbounded, but each call's listeners offer exactly one token, so it holds at most one
        // value.
        BlockingQueue<String> accessTokenQueue = new LinkedBlockingQueue<>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("clientId", "YOUR_CLIENT_ID");
            postData.put("clientSecret", "YOUR_CLIENT_SECRET");
            postData.put("grant_type", "refresh_token");
            // When no refresh token is stored, the literal "DefaultValue" is sent.
            postData.put("refresh_token", SharedPreferencesUtils.getData(this, "refreshToken", "DefaultValue"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/auth/v1/admin/authenticate", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // JsonProcessingException is an IOException, so a malformed answer
                            // also falls through to the catch, which offers the stored token.
                            AuthUserDto retrievedData = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);
                            String access_token = retrievedData.getToken_information().getAccess_token();
                            SharedPreferencesUtils.saveData(ProcessRequest.this, "accessToken", access_token);
                            SharedPreferencesUtils.saveData(ProcessRequest.this, "refreshToken", retrievedData.getToken_information().getRefresh_token());
                            accessTokenQueue.offer(access_token);
                            System.out.println("String Response SMS OTP class: token refreshed");
                        } catch (IOException e) {
                            e.printStackTrace();
                            accessTokenQueue.offer(SharedPreferencesUtils.getData(ProcessRequest.this, "accessToken", "DefaultValue"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any refresh failure starts the session-expiry flow: touch is blocked, and 4
                // seconds later the key is deleted, preferences are cleared and the app
                // relaunches.
                BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                badHealthDialog.sessionExpire();
                statics.userInactive = true;
                backgroundDisable();
                int SPLASH_TIME_OUT = 4000;
                new Handler().postDelayed(() -> {
                    deleteKey(SharedPreferencesUtils.getData(ProcessRequest.this, "userId", "DefaultValue"));
                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mPendingIntent);
                    finish();
                    badHealthDialog.sessionExpireDismiss();
                }, SPLASH_TIME_OUT);
                // The stored token is offered at once, so take() returns without waiting for the
                // 4-second relaunch.
                accessTokenQueue.offer(SharedPreferencesUtils.getData(ProcessRequest.this, "accessToken", "DefaultValue"));
            }
        });
        queue.add(loginRequest);
        // If the wait is interrupted, InterruptedException propagates through getAccessToken to
        // the getHeaders that called it.
        return accessTokenQueue.take();
    }

    /**
     * Returns the stored token, refreshing first only when isTokenExpired says it has expired. A
     * missing token ("DefaultValue") is unreadable as a JWT, so it is returned unchanged.
     */
    public String getAccessToken() throws InterruptedException {
        String accessToken = SharedPreferencesUtils.getData(this, "accessToken", "DefaultValue");
        if (isTokenExpired(accessToken)) {
            accessToken = fetchNewAccessToken();
        }
        return accessToken;
    }

    /**
     * POSTs an empty JSON body to the list endpoint for this id and parses the answer into
     * AuthorizationInfo. Approval is possible only after this succeeds, because onCreate leaves
     * both buttons disabled.
     */
    public void getReqData(String id) {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JSONObject postData = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/mobile/v1/authorization/list/" + id, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A parse failure shows the already-processed text and hides the
                            // progress bar, but leaves both buttons disabled.
                            AuthorizationInfo adminInfo = new ObjectMapper().readValue(response.toString(), AuthorizationInfo.class);
                            setRequestId(ProcessRequest.this, adminInfo.getTransaction_id());
                            setRequest(ProcessRequest.this, adminInfo.getRequest());
                            setDescription(ProcessRequest.this, adminInfo.getDescription());
                            setHashAlgorithm(ProcessRequest.this, adminInfo.getHash_algorithm());

                            // The DTO takes its transaction id from the URL id, not from the
                            // server's transaction_id. Since id came from Integer.toString, it
                            // always parses.
                            getApproveRequestDto(ProcessRequest.this).setTransaction_id(Integer.parseInt(id));
                            getApproveRequestDto(ProcessRequest.this).setHash_algorithm(getHashAlgorithm(ProcessRequest.this));

                            ((TextView) findViewById(R.id.id)).setText("Request No. " + id);
                            (findViewById(R.id.id)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.des)).setText(getDescription(ProcessRequest.this));
                            (findViewById(R.id.des)).setVisibility(View.VISIBLE);

                            hideProgressBar();
                            getApproveBtn(ProcessRequest.this).setEnabled(true);
                            (findViewById(R.id.declineBtn)).setEnabled(true);
                            // Re-enables back navigation, which onCreate blocked while loading.
                            statics.userInactive = false;

                        } catch (JsonProcessingException e) {
                            ((TextView) findViewById(R.id.des)).setText(getString(R.string.already_processed));
                            (findViewById(R.id.des)).setVisibility(View.VISIBLE);
                            hideProgressBar();
                            statics.userInactive = false;
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    byte[] responseData = response.data;
                    if (responseData != null) {
                        String utf8String = null;
                        try {
                            utf8String = new String(responseData, "UTF-8");
                            if (utf8String.contains("2001")) {
                                Toast.makeText(ProcessRequest.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                int SPLASH_TIME_OUT = 3000;
                                new Handler().postDelayed(() -> {
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                }, SPLASH_TIME_OUT);
                            } else if (utf8String.contains("5005")) {
                                BadAlerts badHealthDialog = new BadAlerts(ProcessRequest.this);
                                badHealthDialog.sessionExpire();
                                statics.userInactive = true;
                                backgroundDisable();
                                int SPLASH_TIME_OUT = 4000;
                                new Handler().postDelayed(() -> {
                                    deleteKey(SharedPreferencesUtils.getData(ProcessRequest.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(ProcessRequest.this);
                                    Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mPendingIntent);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }, SPLASH_TIME_OUT);
                                // Back stays blocked until the relaunch.
                                return;
                            } else {
                                backgroundEnable();
                                Toast.makeText(ProcessRequest.this, getString(R.string.not_delete_request), Toast.LENGTH_SHORT).show();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ((TextView) findViewById(R.id.des)).setText("Request is already processed.");
                (findViewById(R.id.des)).setVisibility(View.VISIBLE);
                // Runs after every error branch above except "5005". Each such error ends with the
                // already-processed text, the progress bar hidden and userInactive false.
                hideProgressBar();
                statics.userInactive = false;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Authorization", "Bearer " + ProcessRequest.this.getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * INVISIBLE hides the bar but keeps its space in the layout.
     */
    public void hideProgressBar() {
        (findViewById(R.id.progressBarProcess)).setVisibility(View.INVISIBLE);
    }

    /**
     * True only when there is an active network and it reports itself connected. No active network
     * gives null and false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 is the request code used by performAuthenticationPin.
        // Any other result only re-enables touch.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                authSucceded();
            } else {
                backgroundEnable();
            }
        } else {
            backgroundEnable();
        }
    }

    /**
     * While userInactive is true (during loading, or after a session-expiry error), back presses
     * are ignored. Otherwise back opens the list without an id extra and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (!statics.userInactive) {
            Intent intent = new Intent(ProcessRequest.this, PendingRequests.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Without a stored access token, restartApp clears preferences and relaunches, and the return
     * skips all view setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_request);
        String access_token = SharedPreferencesUtils.getData(getApplicationContext(), "accessToken", "DefaultValue");
        if (access_token.equalsIgnoreCase("DefaultValue")) {
            restartApp();
            return;
        }

        approveBtn = findViewById(R.id.approveBtn);
        // Both buttons stay disabled until getReqData fills in the request.
        findViewById(R.id.declineBtn).setEnabled(false);
        approveBtn.setEnabled(false);
        alertDialog1 = new AlertDialog.Builder(this);
        alertDialog1.setCancelable(false);
        Intent intent = getIntent();
        requestId = intent.getIntExtra("id", 1);
        idString = Integer.toString(requestId);
        findViewById(R.id.id).setVisibility(View.INVISIBLE);
        findViewById(R.id.des).setVisibility(View.INVISIBLE);
        // Back is blocked until getReqData finishes one way or another.
        statics.userInactive = true;
        final Handler handler = new Handler();
        System.out.println("process_request :" + idString);
        imageView = findViewById(R.id.logo);

        final int splashDuration = 2000;
        // Loading starts 2000 ms after creation, on the main thread's handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getReqData(getIdString(ProcessRequest.this));
            }
        }, splashDuration);

        findViewById(R.id.declineBtn).setOnClickListener(view -> declineRequest(ProcessRequest.this));

        // Touch is blocked before the auth step, so repeated taps have no effect until a failure
        // re-enables it. statics.biometricStatus picks the biometric prompt or the device
        // credential screen.
        approveBtn.setOnClickListener(v -> {
            if (isNetworkConnected()) {
                backgroundDisable();
                if (statics.biometricStatus) {
                    performAuthentication();
                } else {
                    performAuthenticationPin();
                }
            } else {
                Toast.makeText(ProcessRequest.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any restore from saved state relaunches the app instead of rebuilding this screen.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restartAppAfterRestoreInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }

    /**
     * Passes idString as a String "id" extra, while this screen reads "id" as an int.
     */
    public void openNewActivity() {
        Intent intent = new Intent(ProcessRequest.this, PendingRequests.class);
        intent.putExtra("id", idString);
        startActivity(intent);
        finish();
        finish();
    }

    /**
     * Builds a new prompt on each call, with callbacks on the main executor. A single unrecognized
     * attempt re-enables touch even though the prompt stays open. Success goes to authSucceded.
     */
    public void performAuthentication() {
        this.executor = ContextCompat.getMainExecutor(this);
        this.biometricPrompt = new BiometricPrompt(this, this.executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed() {
                backgroundEnable();
            }

            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                // 9: biometric sensor permanently locked out
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    Toast.makeText(ProcessRequest.this, getString(R.string.biometric_blocked), Toast.LENGTH_SHORT).show();
                }
                backgroundEnable();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                authSucceded();
            }
        });

        int canAuthenticate = androidx.biometric.BiometricManager.from(this).canAuthenticate();
        // The codes follow BiometricManager: 0 success, 1 hardware unavailable, 11 none enrolled,
        // 12 no hardware. Those three re-enable touch; any other code falls through with no action.
        switch (canAuthenticate) {
            case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(TAG, "App can authenticate using biometrics.");
                BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
                promptInfoBuilder.setTitle(getString(R.string.biometric_required));
                promptInfoBuilder.setSubtitle(getString(R.string.biometric_require_approval));
                // Lets the user fall back to the device PIN, pattern or password inside the same
                // prompt.
                promptInfoBuilder.setDeviceCredentialAllowed(true);

                promptInfo = promptInfoBuilder.build();
                biometricPrompt.authenticate(promptInfo);
                break;

            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e(TAG, "Biometric features are currently unavailable.");
                Toast.makeText(this, getString(R.string.enroll_biometric_first), Toast.LENGTH_SHORT).show();
                backgroundEnable();
                break;

            // With no biometrics enrolled, the user only gets a toast and touch back.
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Toast.makeText(this, getString(R.string.enroll_biometric_first), Toast.LENGTH_SHORT).show();
                final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                backgroundEnable();
                break;

            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e(TAG, "No biometric features available on this device.");
                Toast.makeText(this, getString(R.string.biometric_not_available), Toast.LENGTH_SHORT).show();
                backgroundEnable();
                break;
        }

    }

    /**
     * Without a secure lock screen, a toast appears and touch is re-enabled. Otherwise it opens
     * the system credential screen with request code 5, and onActivityResult continues from there.
     * A null intent gives a toast and touch back.
     */
    public void performAuthenticationPin() {
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);

        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(this, getString(R.string.set_pin_or_password), Toast.LENGTH_SHORT).show();
            backgroundEnable();
            return;
        } else {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            if (intent != null) {
                // Touch stays blocked until onActivityResult handles the result.
                startActivityForResult(intent, 5);
                return;
            } else {
                Toast.makeText(this, getString(R.string.pin_prompt_error), Toast.LENGTH_SHORT).show();
                backgroundEnable();
            }
        }

    }

    /**
     * Clears all stored preferences, then relaunches the launcher activity with CLEAR_TOP and
     * finishes this one.
     */
    public void restartApp() {
        Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        SharedPreferencesUtils.clearSharedPreferences(getApplicationContext());
        mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mPendingIntent);
        finish();
    }

    /**
     * Same relaunch as restartApp, but stored preferences are kept.
     */
    public void restartAppAfterRestoreInstance() {
        Intent mPendingIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mPendingIntent);
        finish();
    }

    /**
     * The algorithm name comes from two stored preferences, not from the hashAlgorithm field; for
     * example, "SHA256" and "RSA" give "SHA256withRSA". The "0" defaults give "0with0", which
     * getInstance rejects with NoSuchAlgorithmException, thrown to the caller. It returns the
     * Base64 signature, or null on encoding, key or signature errors.
     */
    public String sign(PublicKey pk, PrivateKey prk, String plaintext)
            throws NoSuchAlgorithmException {
        String hashAlgorithm = SharedPreferencesUtils.getData(getApplicationContext(), "signAlgorithm", "0");
        String keyAlgorithm = SharedPreferencesUtils.getData(getApplicationContext(), "keyAlgorithm", "0");
        System.out.println(hashAlgorithm + "with" + keyAlgorithm);
        Signature signature = Signature.getInstance(hashAlgorithm + "with" + keyAlgorithm);
        try {
            signature.initSign(prk);
            // "UTF8" is an accepted alias for the UTF-8 charset.
            signature.update(plaintext.getBytes("UTF8"));
            byte[] signed = signature.sign();

            return encodeKey(signed);
        } catch (UnsupportedEncodingException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }

        return null;
    }
}
