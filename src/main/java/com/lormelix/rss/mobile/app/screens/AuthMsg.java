/*
 * Verifies a signer by SMS code and logs them in. onCreate starts the resend timer, asks the
 * signer detail endpoint for the phone number, starts SMS user consent and wires the six boxes;
 * onStart registers a receiver whose consent intent returns the SMS, and its first six digits fill
 * the boxes. Tapping the button joins the boxes into smsotp and posts a password grant; success
 * stores the user tokens and opens PendingRequests, while known error codes clear stored data and
 * relaunch the app. The signer detail and resend requests take a Bearer token from getAccessToken,
 * which may block while fetching a client token.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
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
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.SmsBroadcastReceiver;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the SMS one-time code: six single-digit boxes filled by hand or from a consented SMS,
 * a 60-second resend timer, and a login that sends the code as the password and then opens
 * PendingRequests.
 */
public class AuthMsg extends AppCompatActivity {
    /**
     * Index 0 to 5 follows otpBox1 to otpBox6; focus moves, filling and joining all go by this
     * order.
     */
    private EditText[] otpBoxes = new EditText[6];
    private Button smsButton;
    private CountDownTimer countdownTimer;
    /**
     * Taken from the username extra; used as userId in the login body, name in the signer lookup,
     * signerId in resend, and saved after login.
     */
    private String userId;
    /**
     * Set only when the button is tapped, just before authenticateEnrollUser reads it.
     */
    private String smsotp;
    /**
     * A new instance is made on every onStart and unregistered in onStop.
     */
    SmsBroadcastReceiver smsBroadcastReceiver;
    private ActivityResultLauncher<Intent> consentIntentLauncher;
    TextView smsOtpSC;
    /**
     * Starts empty and is replaced by the parsed signer detail response.
     */
    SignerDetailDto signerDetailDto = new SignerDetailDto();

    /**
     * cancelAll removes every notification this app has posted; onResume calls it each time the
     * screen comes forward.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_otp);
        Intent intent = getIntent();
        // Final because the timer callbacks below use it.
        final TextView resendText = findViewById(R.id.resendTextSms);

        ImageButton backButton = findViewById(R.id.backButtonSms);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Goes through the onBackPressed override, which only finishes this screen.
                AuthMsg.this.onBackPressed();
            }
        });

        // Resend starts grey and untappable; only the timer's onFinish turns it on.
        resendText.setTextColor(Color.GRAY);
        resendText.setClickable(false);

        userId = intent.getStringExtra("username");

        // Timer start count down
        countdownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Whole seconds left, shown as minutes and seconds, e.g. 59999 ms gives 59 s and
                // 00:59.
                long seconds = millisUntilFinished / 1000;
                String timeLeftFormatted = String.format("%02d:%02d", (seconds / 60), (seconds % 60));
                resendText.setText(timeLeftFormatted);
            }

            // Resend only becomes tappable once the full 60 seconds have run.
            public void onFinish() {
                resendText.setTextColor(Color.parseColor("#87CEEB"));
                resendText.setClickable(true);
                // A new listener replaces the old one on each finish; tapping greys the text
                // again, requests a new code and restarts the same timer from 60 seconds.
                resendText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendText.setTextColor(Color.GRAY);
                        resendText.setClickable(false);
                        resendCode();
                        countdownTimer.start();
                    }
                });
                resendText.setText(getResources().getString(R.string.resend));
            }
        }.start();

        smsOtpSC = findViewById(R.id.smsOtpSC);
        // Runs asynchronously and its answer appends to smsOtpSC, so smsOtpSC must be found first.
        getSignersData();

        // Consent listening starts here, while the receiver that reacts to it is registered in
        // onStart, which comes after onCreate.
        startSmsUserConsent();

//Get the all the 6  boxes to apply logic

        otpBoxes[0] = findViewById(R.id.otpBox1);
        otpBoxes[1] = findViewById(R.id.otpBox2);
        otpBoxes[2] = findViewById(R.id.otpBox3);
        otpBoxes[3] = findViewById(R.id.otpBox4);
        otpBoxes[4] = findViewById(R.id.otpBox5);
        otpBoxes[5] = findViewById(R.id.otpBox6);

        // Typing moves focus forward; delete or the IME previous action moves it back.
        for (int i = 0; i < otpBoxes.length; i++) {
            // Copied to finals so each listener keeps its own box and index.
            final EditText currentEditText = otpBoxes[i];
            final int currentIndex = i;

            currentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // If the current EditText has text, focus the next EditText
                    if (charSequence.length() == 1 && currentIndex < otpBoxes.length - 1) {
                        otpBoxes[currentIndex + 1].requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            currentEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // In the first box the key falls through to normal handling. Elsewhere the
                        // current box is cleared and focus moves back, while the previous box
                        // keeps its digit.
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            // If the backspace key is pressed, clear the current EditText and focus the previous EditText
                            if (currentIndex > 0) {
                                currentEditText.setText("");
                                otpBoxes[currentIndex - 1].requestFocus();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        // Clear the current EditText and focus the previous EditText
                        if (currentIndex > 0) {
                            currentEditText.setText("");
                            otpBoxes[currentIndex - 1].requestFocus();

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
//fetch button for sms otp  by finding the id.
        smsButton = findViewById(R.id.smsbtn);
        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Get the text from all 6 EditTexts
                StringBuilder enteredOTPBuilder = new StringBuilder();
                // Empty boxes add nothing, so boxes holding 1, 2 and four empty ones are sent as
                // 12.
                for (EditText editText : otpBoxes) {
                    enteredOTPBuilder.append(editText.getText().toString());
                }
                smsotp = enteredOTPBuilder.toString();

                // The button stays disabled while the request runs. Only the generic-failure
                // branches below turn it back on.
                smsButton.setEnabled(false);

                authenticateEnrollUser();

            }
        });

        // The launcher is registered in onCreate, as the Activity Result API requires. The
        // receiver launches it only after onStart.
        consentIntentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // A declined consent or missing data leaves the boxes as they are.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    //That gives all message to us. We need to get the code from inside with regex
                    String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The whole SMS text is shown in a long toast before the code is taken from
                    // it.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    getOtpFromMessage(message);
                }
            }
        });

    }

    private void registerBroadcastReceiver() {
        // A fresh receiver per registration; its listener forwards the consent intent to the
        // launcher.
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                // Launching the consent intent asks the user to share the SMS; the text comes
                // back in the launcher callback above.
                consentIntentLauncher.launch(intent);
            }

            @Override
            public void onFailure() {
            }
        };
        //We need consent request about an SMS
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registered in onStart and unregistered in onStop.
        registerReceiver(smsBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    private void startSmsUserConsent() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // No sender phone number: any sender's SMS may be offered.
        client.startSmsUserConsent(null);
    }

    private void getOtpFromMessage(String message) {
        // Finds the first run of six digits, e.g. "Code 123456 expires" gives "123456".
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(message);

        // A match is always six characters, so indices 0 to 5 are filled; a message without six
        // digits in a row changes nothing.
        if (matcher.find()) {
            String matchedOtp = matcher.group(0);
            // One digit per box; each setText moves focus forward.
            for (int i = 0; i < matchedOtp.length(); i++) {
                otpBoxes[i].setText(String.valueOf(matchedOtp.charAt(i)));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registerBroadcastReceiver in onStart, so the receiver is live only while the
        // screen is started.
        unregisterReceiver(smsBroadcastReceiver);
    }

    /**
     * Empties all six boxes and returns focus to the first box.
     */
    private void resetSmsBoxes() {
        for (int i = 0; i < otpBoxes.length; i++) {
            // Clearing gives zero-length text, which does not trigger the forward focus move.
            otpBoxes[i].setText(null);
        }
        otpBoxes[0].requestFocus();

    }
    /**
     * Posts a password grant to the authenticate endpoint on a new request queue; the outcome
     * arrives in the listeners below on the main thread, Volley's default delivery.
     */
    public void authenticateEnrollUser() {
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("clientId", "YOUR_CLIENT_ID");
            jsonBody.put("clientSecret", "YOUR_CLIENT_SECRET");
            // Password grant: the entered code is sent as userPassword for userId.
            jsonBody.put("grant_type", "password");
            jsonBody.put("userId", userId);
            jsonBody.put("userPassword", smsotp);
        }catch (JSONException e){
            e.printStackTrace();
        }


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/auth/v1/admin/authenticate", jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AuthUserDto authUserDto = null;
                try {
                    ObjectMapper gson = new ObjectMapper();
                    // A body that does not map to AuthUserDto counts as a wrong code: the button
                    // is turned back on and nothing is stored.
                    authUserDto = gson.readValue(response.toString(), AuthUserDto.class);

                } catch (IOException e) {
                    e.printStackTrace();
                    smsButton.setEnabled(true);
                    Toast.makeText(AuthMsg.this, AuthMsg.this.getString(R.string.empty_or_invalid_otp),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // User tokens go under userId, accessToken and refreshToken, apart from the
                // accessTokenClient and refreshTokenClient keys that getAccessToken reads.
                SharedPreferencesUtils.saveData(AuthMsg.this, "userId", userId);
                SharedPreferencesUtils.saveData(AuthMsg.this, "accessToken", authUserDto.getToken_information()
                        .getAccess_token());
                SharedPreferencesUtils.saveData(AuthMsg.this, "refreshToken", authUserDto.getToken_information()
                        .getRefresh_token());
                System.out.println("String Response SMS OTP class: received");

                // PendingRequests is started on top; this screen is not finished here.
                openNewActivity();
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no response (offline or timeout) the button is turned back on
                        // with the generic message; a response with no body does nothing.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            byte[] responseBody = networkResponse.data;
                            if (responseBody != null) {
                                try {
                                    // The error body is read as UTF-8 text before the code checks.
                                    String responseString = new String(responseBody, "UTF-8");
                                    // Substring match on the whole body; "2001" is tested first.
                                    if (responseString.contains("2001")) {
                                        Toast.makeText(AuthMsg.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                        // Touches are blocked while the toast shows and the
                                        // delayed relaunch waits.
                                        backgroundDisable();

                                        // Wait for 3 seconds and then restart the app
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                // All saved preferences, including the user tokens,
                                                // are removed before the launcher activity is
                                                // started with CLEAR_TOP and this screen is
                                                // finished.
                                                SharedPreferencesUtils.clearSharedPreferences(AuthMsg.this);
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 3000); // 3000 milliseconds = 3 seconds

                                    } else if (responseString.contains("1024")) {
                                        BadAlerts bad = new BadAlerts(AuthMsg.this);
                                        bad.sessionExpire();
                                        backgroundDisable();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferencesUtils.clearSharedPreferences(AuthMsg.this);
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                                bad.sessionExpireDismiss();

                                            }
                                        }, 4000); // 4000 milliseconds = 4 seconds

                                    }
                                    else {

                                        // Re-enables the button so another code can be entered.
                                        smsButton.setEnabled(true);

                                        Toast.makeText(AuthMsg.this, AuthMsg.this.getString(R.string.empty_or_invalid_otp),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            smsButton.setEnabled(true);
                            Toast.makeText(AuthMsg.this, AuthMsg.this.getString(R.string.empty_or_invalid_otp),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                // Read fresh each time Volley asks for headers.
                String uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Every authenticate call carries the device's ANDROID_ID in a deviceId header.
                headers.put("deviceId", uniqueDeviceId);

                return headers;
            }
        };

        // Adding the request sends it; this method returns before any answer.
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * FLAG_NOT_TOUCHABLE stops the window from receiving touches, and the |= keeps its other
     * flags. Nothing shown here clears them, so the screen stays untouchable until the relaunch
     * finishes it.
     */
    public void backgroundDisable() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(layoutParams);
    }



    /**
     * Relaunches the launcher activity and closes this one instead of rebuilding the screen.
     */
    public void restartAppAfterRestoreInstance() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        // Does not call super; finish alone closes this screen.
        finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this only when there is saved state to restore, so a normal first launch
        // is not affected; a recreated screen relaunches the app instead.
        restartAppAfterRestoreInstance();
    }
    /**
     * A token whose expiry cannot be read gives null here and counts as not expired.
     */
    public static boolean isTokenExpired(String accessToken) {
        // Expired only when the exp instant is strictly before now in milliseconds; an exp exactly
        // equal to now is still valid.
        long currentTimeMillis = System.currentTimeMillis();
        Date expirationDate = getExpirationDate(accessToken);

        return expirationDate != null && expirationDate.getTime() < currentTimeMillis;
    }

    /**
     * Reads the "exp" claim from the middle part of a three-part JWT; otherwise returns null.
     */
    public static Date getExpirationDate(String accessToken) {
        // The JWT token is divided into three parts separated by dots.
        String[] base64EncodedSegments = accessToken.split("\\.");

        // Ensure the token has the correct number of segments.
        if (base64EncodedSegments.length == 3) {
            // Java's URL-safe decoder accepts the unpadded segments JWTs use; bad Base64, a
            // non-JSON payload or a missing exp all land in the catch and give null. String.split
            // drops trailing empty parts, so a.b. has two parts and also gives null.
            try {
                // Decode the payload (second segment) of the JWT.
                byte[] decodedBytes = Base64.getUrlDecoder().decode(base64EncodedSegments[1]);

                // Convert the byte array to a string.
                String tokenPayload = new String(decodedBytes, "UTF-8");

                // Parse the JSON payload to get the "exp" field, which represents the expiration timestamp.
                JSONObject payloadJson = new JSONObject(tokenPayload);
                // exp is in seconds since the epoch, hence the multiplication by 1000 below, e.g.
                // exp 1000 becomes 1000000 ms.
                long expTimestamp = payloadJson.getLong("exp");

                // Convert the timestamp to a Date object and return it.
                return new Date(expTimestamp * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Return null if the token is invalid or doesn't contain the expiration timestamp.
        return null;
    }

    /**
     * Requests a client-credentials token and waits on take() until a callback offers one: the new
     * token, or the stored one when the request fails or its answer cannot be read. If
     * interrupted, it returns null.
     */
    public String fetchNewAccessToken() {
        // Client-credentials grant on a new queue; the answer comes back through TokenQueue.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Hands one token from a Volley callback to the waiting caller; every callback path offers
        // exactly one value, so take returns once the request ends.
        final BlockingQueue<String> TokenQueue = new LinkedBlockingQueue<>();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("clientId", "YOUR_CLIENT_ID");
            jsonBody.put("clientSecret", "YOUR_CLIENT_SECRET");
            jsonBody.put("grant_type", "client_credentials");

        }catch (JSONException e){
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/auth/v1/admin/authenticate", jsonBody, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response) {
                AuthClientDto authClientDto = null;
                try {
                    ObjectMapper gson = new ObjectMapper();
                    authClientDto = gson.readValue(response.toString(), AuthClientDto.class);
                    // Stored under the client keys so later getAccessToken calls reuse it until it
                    // expires.
                    SharedPreferencesUtils.saveData(AuthMsg.this, "accessTokenClient", authClientDto.getToken_information()
                            .getAccess_token());
                    SharedPreferencesUtils.saveData(AuthMsg.this, "refreshTokenClient", authClientDto.getToken_information()
                            .getRefresh_token());
                    String access_token = authClientDto.getToken_information()
                            .getAccess_token();
                    TokenQueue.offer(access_token);
                    System.out.println("String Response SMS OTP class: received");
                } catch (IOException e) {
                    e.printStackTrace();
                    // The stored client token is read back with DefaultValue as fallback and
                    // handed to the caller.
                    TokenQueue.offer(SharedPreferencesUtils.getData(AuthMsg.this, "accessTokenClient", "DefaultValue"));
                }
            }
        },
                new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure here clears stored data and relaunches the app.
                        SharedPreferencesUtils.clearSharedPreferences(AuthMsg.this);

                        Intent intent = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        TokenQueue.offer(SharedPreferencesUtils.getData(AuthMsg.this, "accessTokenClient", "DefaultValue"));
                    }
                });

        queue.add(jsObjRequest);
        // Must not run on the thread Volley delivers callbacks on, the main thread by default, or
        // take would wait for a callback that cannot run; the callers here reach it from
        // getHeaders.
        try {
            // Blocks the calling thread until a token is offered.
            return TokenQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * DefaultValue marks a missing client token, compared ignoring case; a missing or expired
     * token triggers the blocking fetch, otherwise the stored one is returned with no network
     * call.
     */
    public String getAccessToken() {
        String accTokenClient = SharedPreferencesUtils.getData(this, "accessTokenClient", "DefaultValue");
        if (accTokenClient.equalsIgnoreCase("DefaultValue") || isTokenExpired(accTokenClient)) {
            // Token is expired hence need to relogin and refresh with new access
            // token
            accTokenClient = fetchNewAccessToken();
        }
        return accTokenClient;
    }
    public void getSignersData() {
        // userId is percent-encoded for the name query, e.g. a b becomes a%20b.
        String url = urls.baseURL
                + "/ssa/v1/admin/signers/detail"
                + "?name="
                + Uri.encode(userId);
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ObjectMapper gson = new ObjectMapper();
                            // The parsed object replaces signerDetailDto; a body that does not map
                            // leaves the old object and the label unchanged.
                            signerDetailDto = gson.readValue(response.toString(), SignerDetailDto.class);
                            // Appends the phone number after a space to the label's existing text.
                            smsOtpSC.append(" " + signerDetailDto.getPhoneNo());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    // On failure the label keeps its original text.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                // getAccessToken may block on a token fetch while Volley builds this request; if
                // it throws, the map goes out without Authorization.
                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        queue.add(jsonObjectRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so no tick or finish touches the views of a destroyed screen.
        countdownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }

    public void openNewActivity() {
        // PendingRequests opens on top without extras.
        Intent intent = new Intent(this, PendingRequests.class);
        startActivity(intent);
    }

    public void resendCode() {
        // The boxes are cleared before the new code is requested.
        resetSmsBoxes();
        // Code resend is a POST with only query parameters, e.g. signerId=a%20b and
        // authType=SMS_OTP, and no body.
        String url = urls.baseURL
                + "/auth/v1/admin/resend/code"
                + "?signerId="
                + Uri.encode(userId)
                + "&authType="
                + "SMS_OTP";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(AuthMsg.this, AuthMsg.this.getString(R.string.code_resent),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The code was not sent: resend is offered again at once, with the message.
                        countdownTimer.cancel();
                        // Calling onFinish directly only re-enables the resend link; the timer is
                        // not restarted.
                        countdownTimer.onFinish();
                        Toast.makeText(AuthMsg.this, AuthMsg.this.getString(R.string.badhealth),
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                // The same Bearer token lookup as in getSignersData, run when Volley builds the
                // request.
                params.put("Authorization", "Bearer " + getAccessToken());
                return params;
            }
        };
        queue.add(jsonObjectRequest);
    }
}
