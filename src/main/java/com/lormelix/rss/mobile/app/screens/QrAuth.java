/*
 * Signs the user in by scanning a QR code. The scanned text is posted as the password for the user
 * named by the "username" extra; on success the user id and tokens are stored and PendingRequests
 * is opened. onCreate also fetches the signer's email into a text view and runs a 60-second
 * countdown that ends by offering a Resend link. The signer and resend requests authorize with a
 * client token from getAccessToken. It reuses the stored token unless that is missing or expired;
 * otherwise it fetches a new one with the client_credentials grant and waits for it on Volley's
 * network thread. One countdown object is shared by onCreate, the resend handlers and onDestroy.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthClientDto;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.model.SignerDetailDto;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QrAuth extends AppCompatActivity implements View.OnClickListener {
    private Button buttonScan;
    private IntentIntegrator qrScan;
    /**
     * Comes from the "username" extra. It is sent as userId when authenticating and URL-encoded as
     * name or signerId in the other requests.
     */
    private String userId;
    /**
     * Created once in onCreate; the resend handlers restart it, cancel it or finish it early, and
     * onDestroy cancels it.
     */
    private CountDownTimer countdownTimer;
    /**
     * getSignersData appends the signer's email to this view.
     */
    TextView qrEmailText;

    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update views of a destroyed activity; onCreate,
        // which runs first, has already assigned countdownTimer.
        countdownTimer.cancel();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Whenever this activity is recreated from saved state, the user is sent to the launch
        // activity instead of seeing this screen restored.
        restartAppAfterRestoreInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_auth);
        userId = getIntent().getStringExtra("username");


        buttonScan = findViewById(R.id.QRbtn);
        qrEmailText = findViewById(R.id.qrtextt);
        TextView dontReceiveText = findViewById(R.id.dontReceiveTextQr);
        TextView resendText = findViewById(R.id.resendTextQr);
        View emailText = findViewById(R.id.textView7);



        // The integrator is tied to this activity, so the scan result comes back to
        // onActivityResult here.
        qrScan = new IntentIntegrator(this);
        // The activity itself is the click listener, and only the scan button uses it, so onClick
        // needs no view check.
        buttonScan.setOnClickListener(this);

        // This runs before the countdown exists. Its headers fetch a client token on Volley's
        // thread, so a slow token fetch delays only the email text.
        getSignersData();

        ImageButton backButton = findViewById(R.id.backButtonQr);

        // Counts down 60000 ms with a tick every 1000 ms; the first tick comes right after
        // start().
        countdownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                // For example, 45300 ms left gives 0 minutes and 45 seconds, shown as "00:45", and
                // 60000 ms gives "01:00"; the % 60 keeps seconds under 60 when minutes are shown.
                long newSecond = TimeUnit.MILLISECONDS.toSeconds(l) % 60;
                long newMinute = TimeUnit.MILLISECONDS.toMinutes(l);
                String timeUp = String.format("%02d:%02d", newMinute, newSecond);
                resendText.setText(timeUp);
            }

            @Override
            public void onFinish() {

                // When the count runs out, the label turns light blue, becomes clickable and reads
                // Resend; each finish sets a fresh listener.
                resendText.setTextColor(Color.parseColor("#87CEEB"));
                resendText.setClickable(true);
                resendText.setText(getResources().getString(R.string.resend));

                resendText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The label is greyed and made unclickable before the resend, so a second
                        // tap cannot send twice; the restarted timer replaces the text with the
                        // countdown on its first tick.
                        resendText.setTextColor(Color.GRAY);
                        resendText.setClickable(false);
                        resendCode();
                        countdownTimer.start();
                    }
                });

                resendText.setText(getResources().getString(R.string.resend));

            }
        };

        this.countdownTimer.start();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onClick(View view) {
        // QRCodeCaptureActivity is set on each tap, and initiateScan then launches it for a
        // result.
        qrScan.setCaptureActivity(com.lormelix.rss.mobile.app.screens.QRCodeCaptureActivity.class);
        qrScan.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not carry the integrator's request
        // code; those go to the default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            // Contents are null when the scan was cancelled, and then nothing happens.
            if (result.getContents() != null) {
                try {
                    String output = result.getContents();
                    authenticateEnrollUser(output);



                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception, the raw scanned text is shown in a long toast.
                    Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the same request as Password's login, with the scanned text as userPassword. There is
     * no button to re-enable, and both a mapping failure and the error listener show the
     * qr_code_expired message.
     */
    public void authenticateEnrollUser(final String output) {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JSONObject params = new JSONObject();

        try {
            params.put("clientId", "sample.client");
            params.put("clientSecret", "password");
            params.put("grant_type", "password");
            params.put("userId", this.userId);
            params.put("userPassword", output);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AuthUserDto auth_user = null;
                try {
                    auth_user = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(QrAuth.this, getString(R.string.qr_code_expired), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stores the user id and both user tokens under the same keys Password uses, then
                // opens PendingRequests.
                com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(QrAuth.this, "userId", userId);
                com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(QrAuth.this, "accessToken", auth_user.getToken_information().getAccess_token());
                com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(QrAuth.this, "refreshToken", auth_user.getToken_information().getRefresh_token());
                openNewActivity();

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(QrAuth.this, getString(R.string.qr_code_expired), Toast.LENGTH_SHORT).show();

            }
        })

        {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The deviceId header carries Settings.Secure.ANDROID_ID, as in Password.
                headers.put("deviceId", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * A null date counts as not expired. A token whose exp cannot be read is therefore returned
     * unchanged; getAccessToken checks for the "DefaultValue" fallback itself.
     */
    public static boolean isTokenExpired(String token) {
        long expiredMilliSeconds = System.currentTimeMillis();
        Date d = getExpirationDate(token);
        return d != null && d.getTime() < expiredMilliSeconds;
    }

    // Reads the "exp" claim (seconds) from the payload part of a JWT
    public static Date getExpirationDate(String token) {
        // split takes a regex, so the dot is escaped; only a three-part header.payload.signature
        // string is read, and anything else yields null.
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                // The payload part is decoded with java.util.Base64's URL-safe decoder; bad
                // encoding, bad JSON or a missing exp throws and becomes null.
                byte[] bytes = Base64.getUrlDecoder().decode(parts[1]);
                String payload = new String(bytes, "UTF-8");
                JSONObject jsonPayload = new JSONObject(payload);
                long exp = jsonPayload.getLong("exp");
                // exp is in seconds, so for example exp 100 becomes a Date 100000 ms after the
                // epoch.
                Date expiryDate = new Date(exp*1000);
                return expiryDate;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String getAccessToken() throws InterruptedException {
        // The client token is read from "accessTokenClient", and "DefaultValue" is used when none
        // is stored; then a new one is fetched, as for an expired one.
        String accessToken = SharedPreferencesUtils.getData(QrAuth.this, "accessTokenClient", "DefaultValue");

        if (accessToken.equalsIgnoreCase("DefaultValue") || isTokenExpired(accessToken)) {
            accessToken = fetchNewAccessToken();
        }

        return accessToken;
    }

    public String fetchNewAccessToken() throws InterruptedException {

        RequestQueue queue = Volley.newRequestQueue(this.getApplicationContext());
        // Passes the token once from the main-thread listeners to the thread blocked in take()
        // below.
        final BlockingQueue<String> accessTokenQueue = new LinkedBlockingQueue<>();
        JSONObject params = new JSONObject();

        try {
            params.put("clientId", "sample.client");
            params.put("clientSecret", "password");
            // Sends only the client fields and the client_credentials grant, with no user id or
            // password.
            params.put("grant_type", "client_credentials");

        }  catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AuthClientDto auth_client = null;
                try {
                    auth_client = new ObjectMapper().readValue(response.toString(), AuthClientDto.class);

                    // The client token pair is stored under the "Client" keys that getAccessToken
                    // reads, so later calls reuse it until it expires.
                    com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(QrAuth.this, "accessTokenClient", auth_client.getToken_information().getAccess_token());
                    com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(QrAuth.this, "refreshTokenClient", auth_client.getToken_information().getRefresh_token());
                    AuthUserDto auth_user = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);
                    String accessToken = auth_client.getToken_information().getAccess_token();
                    accessTokenQueue.offer(accessToken);

                } catch (IOException e) {
                    e.printStackTrace();
                    // If the answer cannot be mapped, the previously stored client token, or
                    // "DefaultValue", is handed back instead.
                    accessTokenQueue.offer(SharedPreferencesUtils.getData(QrAuth.this, "accessTokenClient", "DefaultValue"));
                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                    // A failed client-token request clears preferences and restarts from the
                    // launch activity; the offer at the end still releases the waiting thread with
                    // whatever getData then returns.
                    SharedPreferencesUtils.clearSharedPreferences(QrAuth.this);
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    accessTokenQueue.offer(SharedPreferencesUtils.getData(QrAuth.this, "accessTokenClient", "DefaultValue"));
            }
        });
        queue.add(request);
        // Blocks until a listener offers a token: the new one on success, else the stored one, so
        // the waiting request still goes out. Volley delivers responses on the main thread, so
        // this must not be called from it.
        return accessTokenQueue.take();
    }

    public void getSignersData() {
        // userId is URL-encoded into the name parameter of the signer detail request.
        String url = urls.baseURL + "/ssa/v1/admin/signers/detail?name=" + Uri.encode(userId);
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SignerDetailDto signerDetailDto = null;
                try {
                    signerDetailDto = new ObjectMapper().readValue(response.toString(), SignerDetailDto.class);
                    // The email is appended after a space to the text already in qrEmailText; a
                    // failed mapping leaves the text unchanged.
                    qrEmailText.append(" " + signerDetailDto.getEmail());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            // Errors are ignored, and the email text stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })

        {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                try {
                    // getHeaders runs on Volley's network thread, which is why getAccessToken may
                    // block here until a token arrives; an interrupt leaves the map without an
                    // Authorization header.
                    headers.put("Authorization", "Bearer " + getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return headers;
            }
        };

        queue.add(request);
    }

    public void resendCode() {
        // userId is placed in the query string URL-encoded, and the auth type is always QR_CODE.
        String url = urls.baseURL + "/auth/v1/admin/resend/code?signerId="+ Uri.encode(userId)+"&authType=QR_CODE";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Only a toast is shown, because the click handler already restarted the
                // countdown.
                Toast.makeText(QrAuth.this, getString(R.string.code_resent), Toast.LENGTH_SHORT).show();


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The resend failed: say so, and offer Resend again at once.
                Toast.makeText(QrAuth.this, getString(R.string.qr_code_expired), Toast.LENGTH_SHORT).show();
                // Cancelling first stops the running countdown, so its own onFinish does not fire
                // again later.
                countdownTimer.cancel();
                countdownTimer.onFinish();
            }
        })

        {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                try {
                    // As in getSignersData, the Bearer token comes from getAccessToken on Volley's
                    // thread.
                    headers.put("Authorization", "Bearer " + getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return headers;
            }
        };

        queue.add(request);
    }


    public void backgroundDisable(){
        final Window window = getWindow();
        WindowManager.LayoutParams conLp = window.getAttributes();
        // ORs the two flags in, so any other window flags already set are kept.
        conLp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(conLp);
    }
    public void backgroundEnable(){
        final Window window = getWindow();
        WindowManager.LayoutParams nonLp = window.getAttributes();
        nonLp.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(nonLp);
    }

    @Override
    public void onBackPressed() {
        // Closes this screen with finish() instead of the default back handling.
        finish();
    }

    public void openNewActivity() {
        // Opens PendingRequests with no extras; this activity is not finished here.
        Intent intent = new Intent(this, PendingRequests.class);
        startActivity(intent);
    }

    public void restartAppAfterRestoreInstance() {
        // Performs the same restart as in Password: the launch intent with CLEAR_TOP, then
        // finish().
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
