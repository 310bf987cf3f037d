/*
 * Takes a password for the user named by the "username" intent extra and posts it, with fixed
 * client fields and a deviceId header, to the authenticate endpoint. When the answer maps onto
 * AuthUserDto, the user id and both tokens are stored through SharedPreferencesUtils and
 * PendingRequests is opened. The login button starts the request and stays disabled while it runs.
 * The error listener picks one of three outcomes: a restart of the app, a session-expired alert
 * followed by a restart, or a retry message. Whenever the activity is rebuilt from saved state,
 * control goes back to the app's launch activity.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Password extends AppCompatActivity {
    private EditText password, editText;
    private Button login, loginToPass;
    /**
     * Set once in onCreate from the "username" extra, sent as userId in the request body, and
     * saved under "userId" after a successful login.
     */
    private String userId;
    private CheckBox showPassword;
    private GestureDetector gestureDetector;

    /**
     * Cancels every notification this app has posted; onResume calls it, so they are gone each
     * time the screen is shown.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        login = findViewById(R.id.pass_to_pend);
        // getStringExtra gives null when the starting intent carries no "username" extra.
        userId = getIntent().getStringExtra("username");
        System.out.println("password class "+userId);
        password = findViewById(R.id.passwordfield);
        showPassword = findViewById(R.id.showpasswordbox);
        ImageButton backButton = findViewById(R.id.backPassword);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked shows the text with the visible-password variation and unchecked masks
                // it again; both keep TYPE_CLASS_TEXT as the class.
                if (((CheckBox)v).isChecked()) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back after the last
                // character.
                password.setSelection(password.getText().length());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the overridden onBackPressed, which only finishes this activity.
                onBackPressed();
            }
        });




        login.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                // Disabled before sending so repeated taps cannot queue duplicate requests. The
                // wrong-password branch, an error that carries no response body and an answer
                // that cannot be read re-enable it; it stays disabled after success and after
                // the 2001 and 1024 paths.
                login.setEnabled(false);
                authenticateEnrollUser();
            }
        });




    }



    /**
     * Closes this screen with finish() rather than the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called when the activity is recreated from saved state, for example after process death;
        // instead of rebuilding this screen, it starts the launch activity and finishes this one.
        restartAppAfterRestoreInstance();
    }



    public void authenticateEnrollUser(){

        // Each call builds its own Volley queue for this one request.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JSONObject params = new JSONObject();

        try {
            // The body mixes fixed client fields with the user's id and the typed text; grant_type
            // is "password" here, unlike the client_credentials grant QrAuth uses for its own
            // token.
            params.put("clientId","sample.client");
            params.put("clientSecret", "password");
            params.put("grant_type", "password");
            params.put("userId", userId);
            params.put("userPassword", password.getText());

        } catch (JSONException e){
            e.printStackTrace();
        }
        // POSTed as JSON to baseURL plus the authenticate path; Volley calls one of the two
        // listeners below on the main thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                urls.baseURL + "/auth/v1/admin/authenticate",  params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        AuthUserDto auth_user = null;
                        try {
                            // A successful HTTP answer that Jackson cannot map onto AuthUserDto is
                            // treated like a wrong password.
                            auth_user = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(Password.this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                            login.setEnabled(true);
                            return;
                        }

                        // The user id and the access and refresh tokens from token_information are
                        // saved before the next screen starts.
                        com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(Password.this, "userId", userId);
                        com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(Password.this, "accessToken", auth_user.getToken_information().getAccess_token());
                        com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils.saveData(Password.this, "refreshToken", auth_user.getToken_information().getRefresh_token());
                        openNewActivity();

                    }

                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP answer arrived at all.
                NetworkResponse response = error.networkResponse;

                // With no response or no body, as on a timeout or lost connection, the message is
                // shown and the button enabled again.
                if(response != null && response.data != null) {
                    try {
                        // The raw error body is decoded as UTF-8 and searched as plain text; it is
                        // never parsed as JSON.
                        String jsonErrorResponse = new String(response.data, "UTF-8");
                        // These are substring tests checked in order. A body containing both
                        // "2001" and "1024" takes this branch, and a body containing neither falls
                        // through to the wrong-password message.
                        if (jsonErrorResponse.contains("2001")) { // Check if the error contains "2001"
                            Toast.makeText(Password.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            // Handler() binds to this thread's looper, the main one, since the
                            // listener runs there; after 3000 ms stored preferences are cleared
                            // and the app restarts from its launch activity.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(Password.this);
                                    Intent i = getBaseContext().getPackageManager()
                                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    // CLEAR_TOP removes activities above the launch activity if it
                                    // is already in the task, and finish() closes this screen as
                                    // well.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }, 3000);
                        } else if (jsonErrorResponse.contains("1024")) {
                            // Shows the BadAlerts session-expired alert and blocks touches on this
                            // window; after 4000 ms it clears preferences, restarts from the
                            // launch activity and dismisses the alert last.
                            BadAlerts badAlerts = new BadAlerts(Password.this);
                            badAlerts.sessionExpire();
                            backgroundDisable();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(Password.this);
                                    Intent i = getBaseContext().getPackageManager()
                                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                    // Runs after startActivity and finish(), so the alert stays up
                                    // until the restart has been requested.
                                    badAlerts.sessionExpireDismiss();



                                }
                            }, 4000);


                        } else {
                            Toast.makeText(Password.this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                            login.setEnabled(true);
                        }

                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this catch is not reached in
                        // practice.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Password.this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                    login.setEnabled(true);
                }

            }
        })

         {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The device's Settings.Secure.ANDROID_ID goes in a deviceId header on each
                // attempt of this request.
                headers.put("deviceId", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                return headers;
            }

        };
        queue.add(request);
    }




    /**
     * Starts PendingRequests with no extras and does not finish this activity.
     */
    public void openNewActivity(){
        Intent intent = new Intent(Password.this, PendingRequests.class);
        startActivity(intent);
    }

    private void togglePasswordVisibility() {
        int currentInputType = password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD;

        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSelection(password.getText().length());
    }


    /**
     * FLAG_NOT_TOUCHABLE makes this window ignore touches, and FLAG_NOT_TOUCH_MODAL lets touches
     * outside it pass to windows behind.
     */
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
        // Clears only the two flags backgroundDisable sets and leaves the other flags as they
        // were.
        nonLp.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(nonLp);
    }



    /**
     * getLaunchIntentForPackage gives the intent the launcher uses for this package; it is started
     * with CLEAR_TOP and this activity is finished.
     */
    public void restartAppAfterRestoreInstance() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
