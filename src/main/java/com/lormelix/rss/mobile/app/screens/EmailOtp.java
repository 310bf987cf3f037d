/*
 * Shows a screen where a user types a code from six one-character boxes and submits it, together
 * with the username from the launching intent, as a password grant to the authenticate endpoint.
 * On success it saves the user id and tokens to shared preferences and opens PendingRequests. A
 * one-minute countdown blocks resending, and a resend clears the boxes and posts a new code
 * request. On creation it also looks up the signer by username and appends their email to a label;
 * that request is authorized by getAccessToken, which reuses the stored client token unless it is
 * missing or its JWT exp claim has passed, and otherwise waits on fetchNewAccessToken. Some error
 * bodies block touches, clear preferences and relaunch the app.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthClientDto;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.model.SignerDetailDto;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailOtp extends AppCompatActivity {
    /**
     * One EditText per code character, filled by findViewById in onCreate and again in
     * resetEmailBoxes; the submitted code is their texts joined in index order.
     */
    private EditText[] otpBoxes = new EditText[6];
    private Button emailButton;
    private CountDownTimer countdownTimer;
    /**
     * Username from the launching intent's "username" extra, or null if the extra is absent; it is
     * the userId for authentication, the signer query and the resend request.
     */
    private String userId;
    /**
     * Code from the last submit, set through setEmailotp just before authenticateEnrollUser reads
     * it as userPassword.
     */
    private String emailotp;
    private boolean isResendButtonEnabled = false;
    private Button loginToPass;
    private Button resendCodeBtn;
    TextView emailOtpSC;
    /**
     * Starts as an empty instance and is replaced by the parsed response in getSignersData.
     */
    SignerDetailDto signerDetailDto = new  SignerDetailDto();
    SplashScreen splashScreen = new SplashScreen();

    /**
     * cancelAll removes the notifications this app has posted; onResume calls this, so they are
     * cleared each time the screen comes to the foreground.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_otp);
         Intent intent = getIntent();
        final TextView dontReceiveText = findViewById(R.id.dontReceiveText);
        final TextView resendText = findViewById(R.id.resendText);

        ImageButton backButton = findViewById(R.id.backButtonEmail);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EmailOtp.this.onBackPressed();
            }
        });




        // Resend starts grey and not clickable; only the timer's onFinish turns it on.
        resendText.setTextColor(Color.GRAY);
        resendText.setClickable(false);

        // Read before getSignersData below, which builds its query from userId.
        userId = intent.getStringExtra("username");

        // Timer start count down
        countdownTimer = new CountDownTimer(60000, 1000) {

            // Called about once a second for 60 s; integer division drops the fraction, so 45500
            // ms gives 45 seconds, shown as "00:45".
            public void onTick(long millisUntilFinished) {

                long seconds = millisUntilFinished / 1000;
                String timeLeftFormatted = String.format("%02d:%02d", (seconds / 60), (seconds % 60));
                resendText.setText(timeLeftFormatted);
            }

            // Turns the label into a resend link. The click listener is attached only here, so
            // nothing happens on a click until the first countdown ends; resendCode's error
            // handler also calls this method directly.
            public void onFinish() {
                resendText.setTextColor(Color.parseColor("#87CEEB"));
                resendText.setClickable(true);
                resendText.setText(getResources().getString(R.string.resend));
                resendText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Greys out and disables the resend text again, then restarts the same
                        // timer, so every later resend also waits a full minute unless it fails.
                        resendText.setTextColor(Color.GRAY);
                        resendText.setClickable(false);
                        resendCode();
                        // Restarts from the full 60 seconds, since start() always begins from the
                        // timer's original length.
                        countdownTimer.start();
                    }
                });
                resendText.setText(getResources().getString(R.string.resend));
            }
        }.start();

        // The signer lookup's response appends " " plus the email to whatever text the layout
        // gives this view.
        emailOtpSC = findViewById(R.id.emailOtpSC);
        // Sent now; building its Authorization header may first fetch a client token.
        getSignersData();



//Get the all the 6  boxes to apply logic

        otpBoxes[0] = findViewById(R.id.eOtpBox1);
        otpBoxes[1] = findViewById(R.id.eOtpBox2);
        otpBoxes[2] = findViewById(R.id.eOtpBox3);
        otpBoxes[3] = findViewById(R.id.eOtpBox4);
        otpBoxes[4] = findViewById(R.id.eOtpBox5);
        otpBoxes[5] = findViewById(R.id.eOtpBox6);

        // Each box gets three listeners: typing advances focus, backspace moves back, and the
        // keyboard's Previous action moves back. currentIndex is copied to a final local so the
        // anonymous classes can capture it.
        for (int i = 0; i < otpBoxes.length; i++) {
            final EditText currentEditText = otpBoxes[i];
            final int currentIndex = i;

            currentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // This method is called before the text changes
                }

                // Advances only when the box holds exactly one character and is not the last: a
                // character typed into index 2 moves focus to index 3, while index 5 keeps focus.
                // A box cleared to length 0 does not move focus.
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // This method is called when the text changes

                    // If the current EditText has text, focus the next EditText
                    if (charSequence.length() == 1 && currentIndex < otpBoxes.length - 1) {
                        otpBoxes[currentIndex + 1].requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // This method is called after the text changes
                }
            });

            currentEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down is handled, so the up event of the same press does not
                    // move focus a second time.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Backspace clears the current box, not the previous one, and moves focus
                        // back. In box 0 the key falls through to return false, so the box's own
                        // deletion runs.
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            // If the backspace key is pressed, clear the current EditText and focus the previous EditText
                            if (currentIndex > 0) {
                                currentEditText.setText("");
                                otpBoxes[currentIndex - 1].requestFocus();
                                return true; // Return true to indicate that the event is consumed and should not be passed to the next listener
                            }
                        }
                    }
                    return false; // Return false to indicate that the event was not consumed by this listener
                }
            });

            currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Same behaviour as backspace, for the keyboard's Previous action; box 0
                    // leaves the action unhandled.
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
//fetch button for email otp  by finding the id.
        emailButton = findViewById(R.id.emailbtn);
        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Get the text from all 6 EditTexts
                StringBuilder enteredOTPBuilder = new StringBuilder();
                // Empty boxes add nothing, so a partial entry such as "12" plus four empty boxes
                // is sent as "12".
                for (EditText editText : otpBoxes) {
                    enteredOTPBuilder.append(editText.getText().toString());
                }
                // Stored through the static setter; authenticateEnrollUser reads it from the
                // field.
                setEmailotp(EmailOtp.this, enteredOTPBuilder.toString());

                //  Disabling the button

                emailButton.setEnabled(false);

                // The button stays disabled while the request runs. Only the generic-failure
                // branches below turn it back on.
                authenticateEnrollUser();

            }
        });


    }

    /**
     * Looks up the six boxes again and empties each; the TextWatchers then see length 0 and do not
     * move focus, so focus ends on the first box.
     */
    private void resetEmailBoxes() {
        otpBoxes[0] = findViewById(R.id.eOtpBox1);
        otpBoxes[1] = findViewById(R.id.eOtpBox2);
        otpBoxes[2] = findViewById(R.id.eOtpBox3);
        otpBoxes[3] = findViewById(R.id.eOtpBox4);
        otpBoxes[4] = findViewById(R.id.eOtpBox5);
        otpBoxes[5] = findViewById(R.id.eOtpBox6);

        for (int i = 0; i < otpBoxes.length; i++) {
            otpBoxes[i].setText(null);
        }
        otpBoxes[0].requestFocus();

    }
    /**
     * Posts a password grant with userId and the entered code as userPassword, plus a deviceId
     * header, through a new RequestQueue built on each call. A JSONException is only logged, and
     * the body is sent with whatever fields were put before it.
     */
    public void authenticateEnrollUser() {
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("clientId", "YOUR_CLIENT_ID");
            jsonBody.put("clientSecret", "YOUR_CLIENT_SECRET");
            jsonBody.put("grant_type", "password");
            jsonBody.put("userId", userId);
            jsonBody.put("userPassword", emailotp);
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
                    // If the answer cannot be mapped to AuthUserDto, the button is turned back on
                    // and the invalid-code message shown; nothing is saved.
                    authUserDto = gson.readValue(response.toString(), AuthUserDto.class);

                } catch (IOException e) {
                    e.printStackTrace();
                    emailButton.setEnabled(true);
                    Toast.makeText(EmailOtp.this, EmailOtp.this.getString(R.string.empty_or_invalid_otp),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saves the user id and both user tokens under these keys, then opens
                // PendingRequests; this activity is not finished, so Back returns here.
                SharedPreferencesUtils.saveData(EmailOtp.this, "userId", getUserId(EmailOtp.this));
                SharedPreferencesUtils.saveData(EmailOtp.this, "accessToken", authUserDto.getToken_information()
                        .getAccess_token());
                SharedPreferencesUtils.saveData(EmailOtp.this, "refreshToken", authUserDto.getToken_information()
                        .getRefresh_token());
                System.out.println("String Response SMS OTP class: received");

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
                                    String responseString = new String(responseBody, "UTF-8");
                                    // Matched as a substring of the whole body, so the text 2001
                                    // anywhere selects this branch; it is tested before 1024.
                                    if (responseString.contains("2001")) {
                                        Toast.makeText(EmailOtp.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                        // Touches are blocked for the 3 s before the relaunch; the
                                        // activity is finished afterwards, so it is not turned
                                        // back on here.
                                        backgroundDisable();

                                        // Wait for 3 seconds and then restart the app
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                SharedPreferencesUtils.clearSharedPreferences(EmailOtp.this);
                                                // Starts the app's own launch intent with
                                                // FLAG_ACTIVITY_CLEAR_TOP, then finishes this
                                                // screen, so the app starts again from its launcher
                                                // screen after the preferences are cleared.
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 3000); // 3000 milliseconds = 3 seconds

                                    } else if (responseString.contains("1024")) {
                                        // Shows the session-expired alert, blocks touches, and
                                        // after 4 s relaunches the app the same way, dismissing
                                        // the alert only after finish.
                                        BadAlerts bad = new BadAlerts(EmailOtp.this);
                                        bad.sessionExpire();
                                        backgroundDisable();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferencesUtils.clearSharedPreferences(EmailOtp.this);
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

                                        // Any other error body counts as a wrong code: the button
                                        // is turned back on for another try.
                                        emailButton.setEnabled(true);

                                        Toast.makeText(EmailOtp.this, EmailOtp.this.getString(R.string.empty_or_invalid_otp),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // Java always supports UTF-8, so this handler is not expected
                                    // to run.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            emailButton.setEnabled(true);
                            Toast.makeText(EmailOtp.this, EmailOtp.this.getString(R.string.empty_or_invalid_otp),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Create a HashMap to hold your headers
                Map<String, String> headers = new HashMap<>();

                // Add your custom header
                String uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // ANDROID_ID from Settings.Secure is sent as deviceId with each authentication
                // request.
                headers.put("deviceId", uniqueDeviceId);

                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * FLAG_NOT_TOUCHABLE stops the window from receiving touch events; both error branches call
     * this before their delayed relaunch.
     */
    public void backgroundDisable() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Adds the two flags to the window's others. backgroundEnable clears only these two bits.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(layoutParams);
    }

    /**
     * Reverses backgroundDisable by clearing only the same two bits, leaving every other flag as
     * it was.
     */
    public void backgroundEnable() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(layoutParams);
    }



    /**
     * Starts the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
     */
    public void restartAppAfterRestoreInstance() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Finishes without calling super; the back button in the layout uses this same method.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Whenever the activity is recreated with saved state, such as after rotation, the app is
     * relaunched instead of restoring the entered code and countdown.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restartAppAfterRestoreInstance();
    }
    /**
     * True only when an exp claim can be read and lies in the past; a token whose expiry cannot be
     * read counts as not expired, so getAccessToken keeps using it.
     */
    public static boolean isTokenExpired(String accessToken) {
        long currentTimeMillis = System.currentTimeMillis();
        Date expirationDate = getExpirationDate(accessToken);

        return expirationDate != null && expirationDate.getTime() < currentTimeMillis;
    }

    /**
     * Splits on a literal dot; the backslashes are needed because split takes a regular
     * expression. Any count other than three parts gives null.
     */
    public static Date getExpirationDate(String accessToken) {
        // The JWT token is divided into three parts separated by dots.
        String[] base64EncodedSegments = accessToken.split("\\.");

        // Ensure the token has the correct number of segments.
        if (base64EncodedSegments.length == 3) {
            try {
                // Decode the payload (second segment) of the JWT.
                byte[] decodedBytes = Base64.getUrlDecoder().decode(base64EncodedSegments[1]);

                // Convert the byte array to a string.
                String tokenPayload = new String(decodedBytes, "UTF-8");

                // Parse the JSON payload to get the "exp" field, which represents the expiration timestamp.
                JSONObject payloadJson = new JSONObject(tokenPayload);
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
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Carries the token from the response callbacks to the take() below; each callback offers
        // exactly one value.
        final BlockingQueue<String> TokenQueue = new LinkedBlockingQueue<>();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("clientId", "YOUR_CLIENT_ID");
            jsonBody.put("clientSecret", "YOUR_CLIENT_SECRET");
            // Client-credentials grant, so no user id or password is sent.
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
                    // Client tokens use their own keys, separate from the user tokens saved by
                    // authenticateEnrollUser; getAccessToken reads accessTokenClient.
                    SharedPreferencesUtils.saveData(EmailOtp.this, "accessTokenClient", authClientDto.getToken_information()
                            .getAccess_token());
                    SharedPreferencesUtils.saveData(EmailOtp.this, "refreshTokenClient", authClientDto.getToken_information()
                            .getRefresh_token());
                    AuthUserDto authClientDto1 = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);
                    String access_token = authClientDto.getToken_information()
                            .getAccess_token();
                    // Releases the take() below with the new token.
                    TokenQueue.offer(access_token);
                    System.out.println("String Response SMS OTP class: received");
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a parse failure the caller gets the token stored earlier, or
                    // "DefaultValue" when none is stored.
                    TokenQueue.offer(SharedPreferencesUtils.getData(EmailOtp.this, "accessTokenClient", "DefaultValue"));
                }
            }
        },
                new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed token request clears all preferences and relaunches the app,
                        // then still offers a value so the waiting take() returns; the offer reads
                        // accessTokenClient after the clear above.
                        SharedPreferencesUtils.clearSharedPreferences(EmailOtp.this);

                        Intent intent = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        TokenQueue.offer(SharedPreferencesUtils.getData(EmailOtp.this, "accessTokenClient", "DefaultValue"));
                    }
                });

        queue.add(jsObjRequest);
        try {
            // Blocks the calling thread until one of the callbacks offers a value.
            return TokenQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;

    }

    public String getAccessToken() {
        // When nothing is stored this returns "DefaultValue", and a new token is fetched as for
        // an expired one.
        String accTokenClient = SharedPreferencesUtils.getData(this, "accessTokenClient", "DefaultValue");
        // equalsIgnoreCase matches the default in any letter case; a stored token whose expiry
        // cannot be read is returned as it is.
        if (accTokenClient.equalsIgnoreCase("DefaultValue") || isTokenExpired(accTokenClient)) {
            // Token is expired hence need to relogin and refresh with new access
            // token
            accTokenClient = fetchNewAccessToken();
        }
        return accTokenClient;
    }
    /**
     * Uri.encode keeps the username as one query value; "a b" becomes "a%20b". Errors are ignored,
     * so the label keeps its layout text.
     */
    public void getSignersData() {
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
                            signerDetailDto = gson.readValue(response.toString(), SignerDetailDto.class);
                            // Appends rather than sets; if getEmail returns null, string
                            // concatenation appends " null".
                            emailOtpSC.append(" " + signerDetailDto.getEmail());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                try {
                    // getAccessToken may block here while a new token is fetched; an exception
                    // from it is logged and the request goes out without an Authorization header.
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
        // Stops further onTick and onFinish calls so they do not update views after the screen is
        // destroyed.
        countdownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }

    /**
     * These static accessors read or write fields of the instance passed in; the submit handler
     * sets the code through setEmailotp.
     */
    public static String getUserId(EmailOtp otp) {
        return otp.userId;
    }

    public static void setEmailotp(EmailOtp emailOtp, String emailotp) {
        emailOtp.emailotp = emailotp;
    }

    public static EditText[] getOtpBoxes(EmailOtp otp) {
        return otp.otpBoxes;
    }

    public static Button getEmailButton(EmailOtp email) {
        return email.emailButton;
    }

    public static CountDownTimer getCountdownTimer(EmailOtp email) {
        return email.countdownTimer;
    }

    /**
     * Starts PendingRequests on top of this screen without finishing it.
     */
    public void openNewActivity() {
        Intent intent = new Intent(this, PendingRequests.class);
        startActivity(intent);
    }

    /**
     * Clears the boxes before the request is sent, so they are empty whatever the outcome. Posts
     * with signerId and authType EMAIL_OTP as query values and no body.
     */
    public void resendCode() {
        resetEmailBoxes();
        String url = urls.baseURL
                + "/auth/v1/admin/resend/code"
                + "?signerId="
                + Uri.encode(userId)
                + "&authType="
                + "EMAIL_OTP";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(EmailOtp.this, EmailOtp.this.getString(R.string.code_resent),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The code was not sent: resend is offered again at once, with the message.
                        countdownTimer.cancel();
                        countdownTimer.onFinish();
                        Toast.makeText(EmailOtp.this, EmailOtp.this.getString(R.string.badhealth),
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                // Unlike getSignersData, getAccessToken is called here without a try, so an
                // exception it throws is not caught here.
                params.put("Authorization", "Bearer " + getAccessToken());
                return params;
            }
        };
        queue.add(jsonObjectRequest);
    }
}
