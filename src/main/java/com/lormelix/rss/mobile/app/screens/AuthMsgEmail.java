/*
 * Runs the screen where a signer enters two six-digit codes, one sent by SMS and one by email, and
 * trades them for user tokens. onCreate reads the user id from the starting intent, loads the
 * signer's phone and email to label the two rows, starts SMS user consent and a 60-second resend
 * countdown, and wires the twelve boxes so focus follows typing and deleting. While the activity
 * is started, a receiver hands an incoming SMS to the consent launcher, and the first six digits
 * of the message fill the SMS boxes. Submitting joins both rows into one password; success stores
 * the tokens and opens PendingRequests, while the two coded errors clear preferences and relaunch
 * the app. Requests that need a client bearer token get it from getAccessToken, which reuses the
 * stored token or fetches a new one and waits for it.
 */
package com.lormelix.rss.mobile.app.screens;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthMsgEmail extends AppCompatActivity {

    /**
     * One timer serves every resend cycle: the resend click restarts it, resendCode's error path
     * ends it early, and onDestroy cancels it.
     */
    private CountDownTimer countdownTimer;
    /**
     * A new instance is created in each onStart, and onStop unregisters whichever instance is
     * current, so registrations stay paired one to one.
     */
    SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Registered at the end of onCreate, so it is ready before onStart registers the receiver that
     * launches it.
     */
    private ActivityResultLauncher<Intent> consentIntentLauncher;
    /**
     * Only onActivityResult compares against this code; the launcher path does not use request
     * codes.
     */
    private static final int REQ_USER_CONSENT = 200;
    private Button loginToPass, emailsmsButton;
    private String userId;
    private String otpSms;
    private String otpEmail;
    /**
     * The submit click fills both strings just before it calls authenticateEnrollUser, which reads
     * them into the password field.
     */
    private String smsotp, emailotpTxt;
    /**
     * Indices 0 to 5 hold boxes 1 to 6. getOtpFromMessage and resetSmsBoxes look the same views up
     * again and store them at the same indices.
     */
    private EditText[] smsOtpBoxes = new EditText[6];
    private EditText[] emailOtpBoxes = new EditText[6];
    TextView emailOtp, smsOtpPhone;

    /**
     * Holds an empty DTO until getSignersData's response replaces it with the parsed signer
     * details.
     */
    SignerDetailDto signerDetailDto = new SignerDetailDto();
    SplashScreen splashScreen = new SplashScreen();

    /**
     * Cancels every notification this app has posted. onResume calls it, so they are cleared each
     * time the screen comes to the foreground.
     */
    private void clearAllNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_USER_CONSENT) {
            if(resultCode == RESULT_OK && data != null){
                //That gives all message to us. We need to get the code from inside with regex
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // Shows the whole SMS text before the digits are picked out of it.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                getOtpFromMessage(message);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sms_otp);

        // Get the intent that started this activity
        Intent intent = getIntent();
        // userId has to be set before getSignersData, because that method builds its URL from it
        // straight away.
        userId = intent.getStringExtra("username");

        smsOtpPhone = findViewById(R.id.phoneNoOTP);
        emailOtp = findViewById(R.id.emailOTP);

        // Runs after both label views are found, because the response appends the phone number and
        // email to their existing text.
        getSignersData();

        // Starts listening for one SMS before the receiver is registered in onStart, so a message
        // arriving early still reaches the consent flow.
        startSmsUserConsent();

        ImageButton backButton = findViewById(R.id.backButtonDual);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final TextView resendTextDual = findViewById(R.id.resendTextDual);
        // Resend stays grey and unclickable until the countdown finishes.
        resendTextDual.setTextColor(Color.GRAY);
        resendTextDual.setClickable(false);

        userId = intent.getStringExtra("username");

        // Runs for 60,000 ms and ticks every 1,000 ms, showing the time left in place of the
        // resend link.
        countdownTimer = new CountDownTimer(60000, 1000) { // 60 seconds countdown with 1 second intervals
            public void onTick(long millisUntilFinished) {
                // Update TextView with remaining time
                long seconds = millisUntilFinished / 1000;
                String timeString = String.format("%02d:%02d", seconds / 60, seconds % 60);
                resendTextDual.setText(timeString);
            }

            public void onFinish() {
                // Turns the label back into an active resend link once the minute has run out, and
                // when resendCode's error path calls this directly.
                resendTextDual.setTextColor(Color.parseColor("#87CEEB"));
                resendTextDual.setClickable(true);
                // Update TextView with the text resend
                resendTextDual.setText(getResources().getString(R.string.resend));
                // A new listener is set on each finish and replaces the old one, so one click
                // triggers one resend.
                resendTextDual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendTextDual.setTextColor(Color.GRAY);
                        resendTextDual.setClickable(false);
                        resendCode();
                        // Restarting the timer lets the next tick overwrite the resend text with
                        // the countdown again, until the next onFinish.
                        countdownTimer.start();
                    }
                });
                resendTextDual.setText(getResources().getString(R.string.resend));
            }
        };
        // Started once here; later cycles start only from the resend click.
        countdownTimer.start();

        smsOtpBoxes[0] = findViewById(R.id.smsOtpBox1);
        smsOtpBoxes[1] = findViewById(R.id.smsOtpBox2);
        smsOtpBoxes[2] = findViewById(R.id.smsOtpBox3);
        smsOtpBoxes[3] = findViewById(R.id.smsOtpBox4);
        smsOtpBoxes[4] = findViewById(R.id.smsOtpBox5);
        smsOtpBoxes[5] = findViewById(R.id.smsOtpBox6);

        for (int i = 0; i < smsOtpBoxes.length; i++) {
            // Copies the loop index into a final local so each anonymous listener keeps its own
            // box position.
            final int currentIndex = i;
            final EditText currentEditText = smsOtpBoxes[currentIndex];
            currentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: typing a digit into box index 2 leaves it one character long and
                    // moves focus to index 3. The last box, index 5, keeps focus.
                    if (s.length() == 1 && currentIndex < smsOtpBoxes.length - 1) {
                        smsOtpBoxes[currentIndex + 1].requestFocus();
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                }


            });

            currentEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On the key-down of delete, a box after the first is cleared and focus moves
                    // back one, even if the box was already empty.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        // In the first box the event is not consumed, so the default delete
                        // handling runs and focus stays put.
                        if (currentIndex > 0) {
                            currentEditText.setText(""); // Clear the current EditText
                            smsOtpBoxes[currentIndex - 1].requestFocus(); // Move focus to the previous EditText
                            return true; // Consume the event
                        }
                    }
                    return false;
                }
            });

            currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's previous action behaves like delete: it clears the box and
                    // steps back, except in the first box.
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        if (currentIndex > 0) {
                            currentEditText.setText(""); // Clear the current EditText
                            smsOtpBoxes[currentIndex - 1].requestFocus(); // Move focus to the previous EditText
                            return true; // Consume the event
                        }
                    }
                    return false;
                }
            });

        }

        emailOtpBoxes[0] = findViewById(R.id.emailOtpBox1);
        emailOtpBoxes[1] = findViewById(R.id.emailOtpBox2);
        emailOtpBoxes[2] = findViewById(R.id.emailOtpBox3);
        emailOtpBoxes[3] = findViewById(R.id.emailOtpBox4);
        emailOtpBoxes[4] = findViewById(R.id.emailOtpBox5);
        emailOtpBoxes[5] = findViewById(R.id.emailOtpBox6);

        // Gives the email row the same forward, delete and previous behaviour as the SMS row,
        // indexed against emailOtpBoxes.
        for (int i = 0; i < emailOtpBoxes.length; i++) {
            final int currentIndex = i;
            final EditText currentEditText = emailOtpBoxes[currentIndex];
            currentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 1 && currentIndex < emailOtpBoxes.length - 1) {
                        emailOtpBoxes[currentIndex + 1].requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            currentEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        if (currentIndex > 0) {
                            currentEditText.setText(""); // Clear the current EditText
                            emailOtpBoxes[currentIndex - 1].requestFocus(); // Move focus to the previous EditText
                            return true; // Consume the event
                        }
                    }
                    return false;
                }
            });

            currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        if (currentIndex > 0) {
                            currentEditText.setText(""); // Clear the current EditText
                            emailOtpBoxes[currentIndex - 1].requestFocus(); // Move focus to the previous EditText
                            return true; // Consume the event
                        }
                    }
                    return false;
                }
            });
        }

        emailsmsButton = findViewById(R.id.emailsmsbtn);
        emailsmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Boxes are read in order and joined. An empty box adds nothing, so four filled
                // SMS boxes give a four-character code.
                StringBuilder builderSms = new StringBuilder();
                for (EditText editText : smsOtpBoxes) {
                    builderSms.append(editText.getText().toString());
                }
                smsotp = builderSms.toString();
                StringBuilder builderEmail = new StringBuilder();
                for (EditText editText : emailOtpBoxes) {
                    builderEmail.append(editText.getText().toString());
                }
                emailotpTxt = builderEmail.toString();
                // Disabled to stop duplicate submissions. Only the branches that show the
                // invalid-OTP message enable it again. Success navigates away, and the two coded
                // errors relaunch the app.
                emailsmsButton.setEnabled(false);
                authenticateEnrollUser();
            }
        });

        // Receives the result of the consent screen that the receiver's intent opened. Only
        // RESULT_OK with data carries the message text.
        consentIntentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    //That gives all message to us. We need to get the code from inside with regex
                    String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    getOtpFromMessage(message);
                }
            }
        });

    }

    /**
     * Called from onStart. The listener's onSuccess gets an intent that is launched through
     * consentIntentLauncher to show the consent screen; onFailure does nothing.
     */
    private void registerBroadcastReceiver() {
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                consentIntentLauncher.launch(intent);
            }

            @Override
            public void onFailure() {
            }
        };
        //We need consent request about an SMS
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registered as not exported, so only broadcasts the platform or this app send are
        // delivered to it.
        registerReceiver(smsBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    private void startSmsUserConsent() {
        // Asks the SMS User Consent API to watch for one incoming message that contains a code.
        // Both task listeners are empty, so success and failure leave the screen unchanged.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        //We can add sender phone number or leave it blank
        //I'm adding null here
        Task<Void> task = client.startSmsUserConsent(null);
        Executor mainThread = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(mainThread, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
            }
        });
        task.addOnFailureListener(mainThread, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Fills the SMS boxes from the first run of six digits in the message; a message without six
     * consecutive digits leaves them unchanged.
     */
    private void getOtpFromMessage(String message) {
        // The empty alternative in the group always matches, so in effect this finds any six
        // consecutive digits. Example: "code 12345678" matches "123456".
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(message);

        if (matcher.find()) {
            // Initialize the arrays
            smsOtpBoxes[0] = findViewById(R.id.smsOtpBox1);
            smsOtpBoxes[1] = findViewById(R.id.smsOtpBox2);
            smsOtpBoxes[2] = findViewById(R.id.smsOtpBox3);
            smsOtpBoxes[3] = findViewById(R.id.smsOtpBox4);
            smsOtpBoxes[4] = findViewById(R.id.smsOtpBox5);
            smsOtpBoxes[5] = findViewById(R.id.smsOtpBox6);

            // Assuming matcher.group(0) is a String consisting of 6 digits
            String matchedOtp = matcher.group(0);
            // The match is always six characters, so i runs from 0 to 5 and each box gets one
            // digit; each setText also fires that box's focus-forward watcher.
            for (int i = 0; i < matchedOtp.length(); i++) {
                smsOtpBoxes[i].setText(String.valueOf(matchedOtp.charAt(i)));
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
        // Unregisters the instance that the matching onStart registered.
        unregisterReceiver(smsBroadcastReceiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update the resend label after the activity is
        // gone.
        countdownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears this app's notifications every time the screen resumes.
        clearAllNotifications();
    }

    /**
     * Asks the server to send both codes again for this signer, after clearing every box so old
     * digits cannot be submitted with the new codes.
     */
    public void resendCode() {
        resetSmsBoxes();
        // The signer id is URL-encoded, and the auth type tells the server to resend both the
        // email and SMS codes.
        String resendCodeUrl = urls.baseURL + "/auth/v1/admin/resend/code?signerId=" + Uri.encode(userId) + "&authType=EMAIL_SMS_OTP";
        RequestQueue resendCodeQueue = Volley.newRequestQueue(getApplicationContext());
        // A POST with no JSON body; the parameters travel only in the query string.
        JsonObjectRequest resendCodeRequest = new JsonObjectRequest(Request.Method.POST, resendCodeUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resendCodeResponse) {
                        // The response body is not read; any successful answer just confirms the
                        // resend.
                        Toast.makeText(AuthMsgEmail.this, getString(R.string.code_resent), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The codes were not sent: resend is offered again at once, with the message.
                countdownTimer.cancel();
                // Calling onFinish directly runs the same steps as a finished countdown, so the
                // resend link turns active again at once.
                countdownTimer.onFinish();
                Toast.makeText(AuthMsgEmail.this, getString(R.string.badhealth), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> resendCodeHeaders = new HashMap<>();
                try {
                    resendCodeHeaders.put("Authorization", "Bearer " + getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return resendCodeHeaders;
            }
        };

        resendCodeQueue.add(resendCodeRequest);
    }

    /**
     * Clears both rows, not just the SMS boxes, so a resend starts from empty input.
     */
    private void resetSmsBoxes() {
        // Clear the text from all EditText fields
        smsOtpBoxes[0] = findViewById(R.id.smsOtpBox1);
        smsOtpBoxes[1] = findViewById(R.id.smsOtpBox2);
        smsOtpBoxes[2] = findViewById(R.id.smsOtpBox3);
        smsOtpBoxes[3] = findViewById(R.id.smsOtpBox4);
        smsOtpBoxes[4] = findViewById(R.id.smsOtpBox5);
        smsOtpBoxes[5] = findViewById(R.id.smsOtpBox6);

        emailOtpBoxes[0] = findViewById(R.id.emailOtpBox1);
        emailOtpBoxes[1] = findViewById(R.id.emailOtpBox2);
        emailOtpBoxes[2] = findViewById(R.id.emailOtpBox3);
        emailOtpBoxes[3] = findViewById(R.id.emailOtpBox4);
        emailOtpBoxes[4] = findViewById(R.id.emailOtpBox5);
        emailOtpBoxes[5] = findViewById(R.id.emailOtpBox6);

        for (EditText editText : smsOtpBoxes) {
            editText.setText(null);
        }
        for (EditText editText : emailOtpBoxes) {
            editText.setText(null);
        }
        // Request focus on the first EditText
        smsOtpBoxes[0].requestFocus();
        emailOtpBoxes[0].requestFocus();
    }

    /**
     * Uses a strict comparison, so a token whose expiry equals the current millisecond still
     * counts as valid.
     */
    public static boolean isTokenExpired(String token) {

        long nowMillis = System.currentTimeMillis();

        Date expiration = getExpirationDate(token);

        // A token whose expiry cannot be read gives a null date and counts as not expired. For
        // example, the "DefaultValue" fallback has no dots and yields null; getAccessToken checks
        // for it itself.
        return expiration != null && expiration.getTime() < nowMillis;

    }

    /**
     * Reads the exp claim from a three-part dot-separated token and returns it as a Date, or null
     * when any step fails.
     */
    public static Date getExpirationDate(String token) {

        // The dot is escaped because split takes a regular expression; a token with more or fewer
        // than three parts skips straight to null.
        String[] jwtParts = token.split("\\.");

        if (jwtParts.length == 3) {

            String encodedPayload = jwtParts[1];

            try {

                // Uses the URL-safe alphabet that token payloads are encoded in; this decoder also
                // accepts input without trailing padding.
                byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedPayload);
                String payload = new String(decodedBytes, StandardCharsets.UTF_8);

                JSONObject jsonObject = new JSONObject(payload);

                // A missing or non-numeric exp throws JSONException, which the catch turns into a
                // null result.
                long expirationSeconds = jsonObject.getLong("exp");

                // exp is in seconds and Date wants milliseconds. Example: exp 1,000 gives a Date
                // of 1,000,000 ms.
                return new Date(expirationSeconds * 1000);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return null;

    }

    /**
     * Opens PendingRequests without finishing this activity, which stays in place behind it.
     */
    public void openNewActivity() {
        Intent intent = new Intent(this, PendingRequests.class);
        startActivity(intent);
    }

    /**
     * Loads the signer's phone number and email so the labels show where each code was sent. Any
     * error leaves the labels with their base text.
     */
    public void getSignersData() {

        // It's a GET request
        int httpMethod = Request.Method.GET;

        // The url of the request
        String profileimageUrl = urls.baseURL + "/ssa/v1/admin/signers/detail?name=" + Uri.encode(userId);

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        JsonObjectRequest getRequest = new JsonObjectRequest(
                httpMethod,
                profileimageUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Maps the response JSON onto SignerDetailDto; if mapping fails, the
                            // stack trace is printed and the labels stay unchanged.
                            signerDetailDto = new ObjectMapper().readValue(response.toString(), SignerDetailDto.class);
                            // Appends with a leading space, keeping whatever label text the layout
                            // already had.
                            smsOtpPhone.append(" " + signerDetailDto.getPhoneNo());
                            emailOtp.append(" " + signerDetailDto.getEmail());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> signerDetailHeaders = new HashMap<>();

                try {
                    signerDetailHeaders.put("Authorization", "Bearer " + getAccessToken());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return signerDetailHeaders;
            }
        };

        queue.add(getRequest);
    }

    /**
     * Returns a client bearer token, fetching a new one when none is stored or the stored one has
     * passed its exp.
     */
    public String getAccessToken() throws InterruptedException {
        // "DefaultValue" is returned when no client token has been saved yet; then a new one is
        // fetched, as for an expired one.
        String accessToken = SharedPreferencesUtils.getData(AuthMsgEmail.this, "accessTokenClient", "DefaultValue");
        // The comparison ignores case, so the default text in any letter case triggers a fetch.
        if (accessToken.equalsIgnoreCase("DefaultValue") || isTokenExpired(accessToken)) {
            accessToken = fetchNewAccessToken();
        }
        return accessToken;
    }

    /**
     * Fetches a client token by the client-credentials grant and waits for the answer. Callers
     * must be off the main thread, because Volley delivers the listeners on the main thread and
     * they are what fill queue2.
     */
    public String fetchNewAccessToken() throws InterruptedException {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        // Hands the token from the listener thread to the waiting caller. It is unbounded, so
        // offer never fails.
        BlockingQueue<String> queue2 = new LinkedBlockingQueue<>();
        // Form the JSON Object
        JSONObject info = new JSONObject();
        try {
            info.put("clientId", "CLIENT_ID_PLACEHOLDER");
            info.put("clientSecret", "CLIENT_SECRET_PLACEHOLDER");
            info.put("grant_type", "client_credentials");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Form the URL
        String url = urls.baseURL + "/auth/v1/admin/authenticate";

        // Construct a request --> volley
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                info,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {

                        AuthClientDto authClientDto;
                        AuthUserDto authUserDto;

                        try {

                            // The same response is mapped twice, first as the client DTO whose
                            // token fields are stored, then as AuthUserDto.
                            authClientDto = new ObjectMapper().readValue(object.toString(), AuthClientDto.class);

                            // Saves both client tokens so the next getAccessToken can reuse them
                            // until the access token expires.
                            SharedPreferencesUtils.saveData(AuthMsgEmail.this, "accessTokenClient", authClientDto.getToken_information().getAccess_token());
                            SharedPreferencesUtils.saveData(AuthMsgEmail.this, "refreshTokenClient", authClientDto.getToken_information().getRefresh_token());

                            authUserDto = new ObjectMapper().readValue(object.toString(), AuthUserDto.class);

                            String accessToken = authClientDto.getToken_information().getAccess_token();

                            // Put the token in the queue
                            queue2.offer(accessToken);

                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the answer cannot be mapped, the stored token is offered instead
                            // so the caller is not left blocked.
                            queue2.offer(SharedPreferencesUtils.getData(AuthMsgEmail.this, "accessTokenClient", "DefaultValue"));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure of the client token request wipes saved preferences and
                        // restarts the app from its launch activity.
                        SharedPreferencesUtils.clearSharedPreferences(AuthMsgEmail.this);
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        // Offered last, after the relaunch has been started, so the blocked caller
                        // can return.
                        queue2.offer(SharedPreferencesUtils.getData(AuthMsgEmail.this, "accessTokenClient", "DefaultValue"));
                    }

                });

        queue.add(request);

        // Blocks until a listener offers a token into queue2. When the request fails or its
        // answer cannot be read, the stored token is offered, so the waiting request still goes
        // out and takes its own error path; the error path also clears preferences, relaunches
        // the app and finishes this activity.
        return queue2.take();
    }

    /**
     * Posts the two codes as a password grant for this user. Success stores the user tokens and
     * opens PendingRequests; errors choose among three outcomes by what the error body contains.
     */
    public void authenticateEnrollUser() {
        // Initialize the queue
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        // Form the JSON Object
        JSONObject info = new JSONObject();
        try {
            info.put("clientId", "CLIENT_ID_PLACEHOLDER");
            info.put("clientSecret", "CLIENT_SECRET_PLACEHOLDER");
            info.put("grant_type", "password");
            info.put("userId", userId);
            // The email code comes first, then a colon, then the SMS code. Example:
            // "123456:654321".
            info.put("userPassword", emailotpTxt + ":" + smsotp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Form the URL
        String url = urls.baseURL + "/auth/v1/admin/authenticate";

        // Construct a request --> volley
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                info,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {

                        AuthUserDto authUserDto = null;
                        try {

                            // An answer that cannot be mapped to AuthUserDto is treated like a
                            // wrong code: the button comes back with the invalid-OTP message.
                            authUserDto = new ObjectMapper().readValue(object.toString(), AuthUserDto.class);

                        } catch (IOException e) {
                            e.printStackTrace();
                            emailsmsButton.setEnabled(true);
                            Toast.makeText(AuthMsgEmail.this, getString(R.string.empty_or_invalid_otp), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Saves the user id and user tokens under keys separate from the client
                        // token entries.
                        SharedPreferencesUtils.saveData(AuthMsgEmail.this, "userId", userId);
                        SharedPreferencesUtils.saveData(AuthMsgEmail.this, "accessToken", authUserDto.getToken_information().getAccess_token());
                        SharedPreferencesUtils.saveData(AuthMsgEmail.this, "refreshToken", authUserDto.getToken_information().getRefresh_token());

                        // Navigate to the new activity
                        openNewActivity();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // networkResponse is null when no answer came back, such as a timeout or
                        // no connection; that case takes the last branch.
                        NetworkResponse response = error.networkResponse;

                        if (response != null && response.data != null) {
                            String body = null;
                            try {

                                body = new String(response.data, "UTF-8");
                                // 2001 is checked first, so a body containing both 2001 and 1024
                                // takes this branch.
                                if (body.contains("2001")) {
                                    Toast.makeText(AuthMsgEmail.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                                    // Blocks touches on the window while the message shows, so
                                    // nothing can be pressed before the relaunch.
                                    backgroundDisable();
                                    Handler handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferencesUtils.clearSharedPreferences(AuthMsgEmail.this);
                                            Intent i = getBaseContext().getPackageManager()
                                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            finish();
                                        }
                                    };
                                    // The relaunch waits 3,000 ms so the long toast can be read
                                    // first.
                                    handler.postDelayed(runnable, 3000);

                                } else if (body.contains("1024")) {
                                    BadAlerts badHealthDialog = new BadAlerts(AuthMsgEmail.this);
                                    // Shows the session-expired dialog, which stays up until the
                                    // delayed task dismisses it.
                                    badHealthDialog.sessionExpire();
                                    backgroundDisable();
                                    Handler handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferencesUtils.clearSharedPreferences(AuthMsgEmail.this);
                                            Intent i = getBaseContext().getPackageManager()
                                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            finish();
                                            // The dialog is dismissed only after the relaunch has
                                            // been started and the activity finished.
                                            badHealthDialog.sessionExpireDismiss();
                                        }
                                    };
                                    // Waits 4,000 ms so the dialog stays on screen before the app
                                    // restarts.
                                    handler.postDelayed(runnable, 4000);

                                } else {
                                    // Any other error body counts as a wrong or empty code, and
                                    // the button is enabled again for another try.
                                    emailsmsButton.setEnabled(true);
                                    Toast.makeText(AuthMsgEmail.this, getString(R.string.empty_or_invalid_otp), Toast.LENGTH_SHORT).show();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            emailsmsButton.setEnabled(true);
                            Toast.makeText(AuthMsgEmail.this, getString(R.string.empty_or_invalid_otp), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // This request sends the device's Android ID and no Authorization header; the
                // client credentials travel in the body instead.
                headers.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }
        };

        // Add the request to the queue
        queue.add(request);
    }

    /**
     * Relaunches the app from its launch activity with CLEAR_TOP and finishes this screen.
     */
    public void restartAppAfterRestoreInstance() {
        // Restart the application to reinitialize the activity
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restart the app to reinitialize the activity
        restartAppAfterRestoreInstance();
    }

    /**
     * Sets both flags so the window stops taking touches; the coded error paths in
     * authenticateEnrollUser call this before their delayed relaunch.
     */
    public void backgroundDisable() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // ORs the two flags into the window's others. backgroundEnable clears only these two
        // bits.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(layoutParams);
    }

    /**
     * Clears the same two flags that backgroundDisable sets and keeps every other window flag.
     */
    public void backgroundEnable() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(layoutParams);
    }
}
