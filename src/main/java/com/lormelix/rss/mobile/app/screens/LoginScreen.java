/*
 * Runs the login screen: it picks a light or dark theme, wires up the views and shows the current
 * service URL, then checks connectivity and starts a chain of calls (health probe, then client
 * authentication that stores client tokens). Tapping login posts the trimmed username to the
 * authentication endpoint with a deviceId header. The returned auth_type drives a second
 * enroll_user call, whose success opens the matching challenge screen after copying the username
 * into statics. A scanned QR code supplies a username and a candidate service URL, and that URL is
 * committed to urls.baseURL and preferences only after its health probe succeeds. The login button
 * stays disabled while the request chain runs, and each way the chain ends re-enables it.
 */
package com.lormelix.rss.mobile.app.screens;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthClientDto;
import com.lormelix.rss.mobile.app.model.QrUserDto;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

/**
 * The activity is also the click listener for the scan icon; its onClick ignores which view was
 * tapped, so any view registered with it starts a QR scan.
 */
public class LoginScreen extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout turkishLang;
    private RelativeLayout englishLang;
    private RelativeLayout urduLang;
    /**
     * Time in milliseconds of the last back press, read by onBackPressed. It starts at zero, so
     * the first press can never satisfy the two-second window.
     */
    private long pressedTime;
    private EditText userName;
    private Button loginToPass;
    private CheckBox keepMeLoggedIn;
    private TextView versionTxt;
    private TextView serviceUrl;
    private Resources resources;
    private TextView language;
    private ImageView buttonScan;
    /**
     * Created in onCreate and launched from onClick; the scan result comes back through
     * onActivityResult.
     */
    private IntentIntegrator qrScan;

    @SuppressLint({"UseCompatLoadingForDrawables", "WrongThread"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Masking uiMode keeps only the night bits. Any value other than UI_MODE_NIGHT_YES,
        // including UI_MODE_NIGHT_UNDEFINED, falls to the light theme.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                // setTheme has to run before setContentView so the inflated views pick up the
                // chosen theme's attributes.
                setTheme(R.style.AppTheme_Dark);
                break;

            default:
                setTheme(R.style.AppTheme_Light);
                break;
        }

        // The order matters: initiateActivity finds language, loginToPass and userName, which the
        // listeners below dereference. setServiceUrl shows urls.baseURL. checkInternet starts the
        // asynchronous health and client-authentication chain.
        setContentView(R.layout.activity_login_screen);
        initiateActivity();
        setServiceUrl();
        checkInternet();
        // On every creation, if notifications are disabled, this opens the system notification
        // settings for the app; no result is awaited.
        showNotification();

        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog();
            }
        });
        // These two views are looked up here rather than in initiateActivity, and each lookup has
        // to come before that view is used below.
        buttonScan = findViewById(R.id.qrscan);
        keepMeLoggedIn = findViewById(R.id.keepLoginCheckBox);
        qrScan = new IntentIntegrator(LoginScreen.this);
        // Prompt shown on the scanner screen
        qrScan.setPrompt("Scan a QR code");
        // The activity itself handles this click; see onClick at the end of the class.
        buttonScan.setOnClickListener(LoginScreen.this);
        loginToPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabling the button blocks repeat taps while the request chain is in flight.
                // The offline branch below, both error handlers, the parse-failure path and every
                // open* method turn it back on.
                loginToPass.setEnabled(false);
                if (isNetworkConnected()) {
                    // The trimmed text is written back into the field, so every later read of
                    // userName (request bodies, statics, intent extras, stored userId) sees the
                    // trimmed value; for example " user1 " becomes "user1".
                    userName.setText(userName.getText().toString().trim());
                    authenticateInfo();
                    // The checkbox is stored as the string "true" or "false" as soon as the
                    // request is sent, whatever the authentication outcome turns out to be.
                    SharedPreferencesUtils.saveData(LoginScreen.this, "keepMeLoggedIn", String.valueOf(keepMeLoggedIn.isChecked()));
                } else {
                    Toast.makeText(LoginScreen.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                    loginToPass.setEnabled(true);
                }

            }
        });

    }

    /**
     * Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
     * instance. The language listeners call it so the newly saved locale applies from a fresh
     * start.
     */
    public void restartApp(){
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any restore of saved instance state leads to a full relaunch through the launch intent
        // instead of continuing with the restored screen.
        restartAppAfterRestoreInstance();
    }
    public void restartAppAfterRestoreInstance(){
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    /**
     * Cancels every notification this app has posted; onResume calls it, so returning to the login
     * screen clears them all.
     */
    private void clearAllNotifications(){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
    @Override
    public void onResume() {
        super.onResume();
        clearAllNotifications();
    }
    /**
     * When NotificationManagerCompat reports notifications as disabled, this starts the per-app
     * notification settings screen for this package.
     */
    public void showNotification(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if(!notificationManagerCompat.areNotificationsEnabled()){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
            startActivity(intent);
        }
    }

    /**
     * Sets the JVM default locale, updates the configuration held by the current resources,
     * persists the code under "lang" and calls recreate() so the views are inflated again. The
     * language listeners call restartApp right afterwards.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        SharedPreferencesUtils.saveData(LoginScreen.this, "lang", lang);
        Context context = getApplicationContext().createConfigurationContext(config);
        resources = context.getResources();
        recreate();
    }

    private void showBottomSheetDialog() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(LoginScreen.this);
        bottomSheetDialog.setContentView(R.layout.language_selection_popup);

        // The stored "lang" value, with "DefaultValue" as fallback, decides which ticks are
        // hidden: "en" hides the Turkish tick, "tr" hides the English tick, and "ur" hides both.
        // Any other value, such as the fallback when nothing is saved, leaves every tick visible.
        if(!SharedPreferencesUtils.getData(LoginScreen.this, "lang", "DefaultValue").equalsIgnoreCase("en")) {
            if (SharedPreferencesUtils.getData(LoginScreen.this, "lang", "DefaultValue").equalsIgnoreCase("tr")) {
                bottomSheetDialog.findViewById(R.id.englishTick).setVisibility(View.INVISIBLE);
            }
            else if (SharedPreferencesUtils.getData(LoginScreen.this, "lang", "DefaultValue").equalsIgnoreCase("ur")) {
                bottomSheetDialog.findViewById(R.id.englishTick).setVisibility(View.INVISIBLE);
                bottomSheetDialog.findViewById(R.id.turkishTick).setVisibility(View.INVISIBLE);
            }
        }
        else{
            bottomSheetDialog.findViewById(R.id.turkishTick).setVisibility(View.INVISIBLE);
        }
        // The dialog is shown before the listeners are attached. This is fine because they are
        // attached later in this same main-thread call, before any tap can be dispatched.
        bottomSheetDialog.show();



        // Only the English and Turkish rows get click listeners in this method.
        englishLang = bottomSheetDialog.findViewById(R.id.englishLang);
        turkishLang = bottomSheetDialog.findViewById(R.id.turkishLang);
        englishLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setLocale already saves "lang" and recreates the activity. The line after hide()
                // saves the same value again, and restartApp then relaunches from the launch
                // intent so every screen uses the new language.
                setLocale("en");
                bottomSheetDialog.hide();
                SharedPreferencesUtils.saveData(LoginScreen.this, "lang", "en");
                restartApp();
            }
        });

        turkishLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLocale("tr");
                bottomSheetDialog.hide();
                SharedPreferencesUtils.saveData(LoginScreen.this, "lang", "tr");
                restartApp();
            }
        });
    }

    /**
     * Sends a GET to the base URL plus "/ssa/system/health". Any successful response (its body is
     * only logged) goes on to authenticateClient. Any failure shows the bad-health dialog for 3000
     * ms and skips client authentication.
     */
    private void loadHealth() {
        Volley.newRequestQueue(LoginScreen.this).add(new StringRequest(urls.baseURL + "/ssa/system/health", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("Checking SSA Health");
                System.out.println(response.toString());
                authenticateClient();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BadAlerts badHealthDialog = new BadAlerts(LoginScreen.this);
                badHealthDialog.startBadHealthDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        badHealthDialog.dismisBadHealthDialog();
                    }
                }, 3000);

            }
        }));
    }

    /**
     * Acts as the gate for the startup chain. When offline, it shows the internet dialog and
     * closes it after 5000 ms; no retry is scheduled, so the health check does not run on this
     * creation.
     */
    public void checkInternet() {

        if (isNetworkConnected()) {
            loadHealth();
        } else {
            BadAlerts badHealthDialog = new BadAlerts(LoginScreen.this);
            badHealthDialog.checkinternet();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    badHealthDialog.checkinternetdismss();
                }
            }, 5000);
        }

    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which gives false here
     * before isConnected is reached.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }


    /**
     * Posts a client_credentials grant to /auth/v1/admin/authenticate. On success the JSON is
     * mapped to AuthClientDto and its access and refresh tokens are saved under
     * "accessTokenClient" and "refreshTokenClient". Both loadHealth and updateServiceUrl call this
     * after a successful health probe.
     */
    public void authenticateClient() {
        // Each call builds a new request queue on the application context.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final JSONObject jsonBody = new JSONObject();
        try {

            jsonBody.put("clientId", "sample.client");
            jsonBody.put("clientSecret", "password");
            jsonBody.put("grant_type", "client_credentials");
        } catch (JSONException e) {
            // If building the body fails, the exception is only printed and the request is still
            // sent with whatever fields were added.
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    AuthClientDto reader = new ObjectMapper().readValue(response.toString(), AuthClientDto.class);
                    // A Jackson mapping failure lands in the IOException catch, which only prints
                    // it; no token is stored and the user sees no message.
                    SharedPreferencesUtils.saveData(LoginScreen.this, "accessTokenClient", reader.getToken_information().getAccess_token());
                    SharedPreferencesUtils.saveData(LoginScreen.this, "refreshTokenClient", reader.getToken_information().getRefresh_token());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("String Response Authenticate Client received");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An HTTP or network failure only shows a toast; the stored client tokens are left
                // as they were.
                Toast.makeText(LoginScreen.this, getString(R.string.error_not_authenticated), Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(jsonObjectRequest);
    }

    /**
     * Every open* method follows the same pattern: re-enable the login button, copy the username
     * into both statics.keyAlaisSB and statics.keyAlaisNonSB, pass it as the "username" extra, and
     * start the target screen. This screen is not finished, so back returns here.
     */
    public void openPendingRequests() {
        loginToPass.setEnabled(true);
        Intent intent = new Intent(this, PendingRequests.class);
        intent.putExtra("username", userName.getText().toString());
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        startActivity(intent);
    }

    /**
     * Opened by enrollUser for the SMS_OTP type.
     */
    public void openSmsOtpActivity() {
        loginToPass.setEnabled(true);
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        Intent intent = new Intent(this, AuthMsg.class);
        intent.putExtra("username", userName.getText().toString());
        startActivity(intent);
    }


    /**
     * Opened by enrollUser for the EMAIL_OTP type.
     */
    public void openEmaiOtpActivity() {
        loginToPass.setEnabled(true);
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        Intent intent = new Intent(this, EmailOtp.class);
        intent.putExtra("username", userName.getText().toString());
        startActivity(intent);
    }

    /**
     * Opened by enrollUser for the EMAIL_SMS_OTP type.
     */
    public void openEmailSmsOtpActivity() {
        loginToPass.setEnabled(true);
        Intent intent = new Intent(this, AuthMsgEmail.class);
        intent.putExtra("username", userName.getText().toString());
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        startActivity(intent);
    }


    /**
     * Opened by enrollUser for the PASSWORD type.
     */
    public void openPasswordActivity() {
        loginToPass.setEnabled(true);
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        Intent intent = new Intent(this, Password.class);
        intent.putExtra("username", userName.getText().toString());
        startActivity(intent);
    }

    /**
     * Opened by enrollUser for the QR_CODE type.
     */
    public void openQrActivity() {
        loginToPass.setEnabled(true);
        statics.keyAlaisSB = userName.getText().toString();
        statics.keyAlaisNonSB = userName.getText().toString();
        Intent intent = new Intent(this, QrAuth.class);
        intent.putExtra("username", userName.getText().toString());
        startActivity(intent);
    }

    /**
     * Finds the views that onCreate's listeners depend on and sets the version label to the
     * version string resource followed by versionName. A NameNotFoundException is only printed and
     * leaves the label unchanged.
     */
    public void initiateActivity() {
        language = findViewById(R.id.language);
        loginToPass = findViewById(R.id.loginToPass);
        userName = findViewById(R.id.username);
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionTxt = findViewById(R.id.versionTxt);
            String versionName = packageInfo.versionName;
            versionTxt.setText(getResources().getString(R.string.version) + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the static urls.baseURL each time it runs, so it must be called again after that value
     * changes to keep the label current.
     */
    public void setServiceUrl() {
        serviceUrl = findViewById(R.id.service_url);
        serviceUrl.setText(urls.baseURL);
    }

    /**
     * First step of login: posts an authentication_info grant with the trimmed userId. The
     * response's auth_type decides the rest of the flow, and enrollUser receives it whichever type
     * it is.
     */
    public void authenticateInfo() {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final JSONObject jsonBody = new JSONObject();
        try {

            jsonBody.put("clientId", "sample.client");
            jsonBody.put("clientSecret", "password");
            jsonBody.put("grant_type", "authentication_info");
            jsonBody.put("userId", userName.getText().toString().trim());
            System.out.println(userName.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    AuthClientDto reader = new ObjectMapper().readValue(response.toString(), AuthClientDto.class);

                    // Only type "NONE" stores the userId and the user access and refresh tokens
                    // here; every other type stores nothing in this handler.
                    if (reader.getAuth_type().equalsIgnoreCase("NONE")) {

                        SharedPreferencesUtils.saveData(LoginScreen.this, "userId", userName.getText().toString());
                        SharedPreferencesUtils.saveData(LoginScreen.this, "accessToken", reader.getToken_information().getAccess_token());
                        SharedPreferencesUtils.saveData(LoginScreen.this, "refreshToken", reader.getToken_information().getRefresh_token());
                    }
                    enrollUser(reader.getAuth_type());
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to map the response lands here: the user sees the credentials
                    // error, the button is re-enabled and enrollUser is not called.
                    Toast.makeText(LoginScreen.this, getString(R.string.error_credentials), Toast.LENGTH_SHORT).show();
                    loginToPass.setEnabled(true);
                }
                System.out.println("String Response Authenticate Info received");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // With no networkResponse (for example a timeout or no connection), no message is
                // shown and only the button is re-enabled. Otherwise the body is decoded as UTF-8
                // and searched by substring, in order: "2001" shows the inactive-or-blocked toast,
                // "5015" starts the session-expired flow, and anything else shows the credentials
                // error. Because 2001 is tested first, a body containing both codes takes the 2001
                // branch.
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    String errorString;
                    try {
                        errorString = new String(response.data, "UTF-8");
                        if (errorString.contains("2001")) {
                            Toast.makeText(LoginScreen.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_SHORT).show();
                        } else if (errorString.contains("5015")) {

                            // Session expired: clear stored data and restart the app
                            BadAlerts badHealthDialog = new BadAlerts(LoginScreen.this);
                            badHealthDialog.sessionExpire();
                            // After 4000 ms this clears all shared preferences (including the
                            // saved language, base URL and tokens), relaunches the launch activity
                            // and finishes. The button below is re-enabled at once, before this
                            // delay runs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(LoginScreen.this);
                                    Intent i = getBaseContext().getPackageManager()
                                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                        } else {
                            Toast.makeText(LoginScreen.this, getString(R.string.error_credentials), Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                loginToPass.setEnabled(true);

            }
        }) {

            // Overriding getHeaders supplies the request's headers; ANDROID_ID is read again each
            // time Volley asks for them.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                headers.put("deviceId", android_id);
                return headers;
            }

        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Second login step: posts an enroll_user grant for the same trimmed userId to the same
     * endpoint. Only its success routes to a challenge screen, using the type passed in from
     * authenticateInfo rather than anything in this response.
     */
    public void enrollUser(final String type) {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final JSONObject jsonBody = new JSONObject();
        try {

            jsonBody.put("clientId", "sample.client");
            jsonBody.put("clientSecret", "password");
            jsonBody.put("grant_type", "enroll_user");
            jsonBody.put("userId", userName.getText().toString().trim());
            System.out.println("password class in function " + userName.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println(response.toString());
                // A type that matches no case opens nothing and leaves the login button disabled,
                // since only the open* methods and the error paths re-enable it.
                switch (type) {
                    case "PASSWORD": {
                        openPasswordActivity();
                        break;

                    }
                    case "QR_CODE": {
                        openQrActivity();
                        break;
                    }
                    case "EMAIL_SMS_OTP": {
                        openEmailSmsOtpActivity();
                        break;
                    }
                    case "EMAIL_OTP": {
                        openEmaiOtpActivity();
                        break;
                    }
                    case "SMS_OTP": {
                        openSmsOtpActivity();
                        break;
                    }
                    case "NONE": {
                        openPendingRequests();
                        break;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error body is interpreted exactly as in authenticateInfo: substring 2001,
                // then 5015, otherwise the credentials error. A missing networkResponse only
                // re-enables the button.
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    String errorString;
                    try {
                        errorString = new String(response.data, "UTF-8");
                        if (errorString.contains("2001")) {
                            Toast.makeText(LoginScreen.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_SHORT).show();
                        } else if (errorString.contains("5015")) {

                            // Session expired: clear stored data and restart the app
                            BadAlerts badHealthDialog = new BadAlerts(LoginScreen.this);
                            badHealthDialog.sessionExpire();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(LoginScreen.this);
                                    Intent i = getBaseContext().getPackageManager()
                                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                        } else {
                            Toast.makeText(LoginScreen.this, getString(R.string.error_credentials), Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Error getting response");
                loginToPass.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                headers.put("deviceId", android_id);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code does not belong to the scanner,
        // so those results are passed on to super.
        IntentResult result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            final String qrCodeContent = result.getContents();
            // Null contents, as when the scan is cancelled, are ignored without a message.
            if (qrCodeContent != null) {
                try {
                    // The QR code carries URL-safe Base64 encoded JSON
                    QrUserDto reader = new ObjectMapper().readValue(new String(
                            Base64.getUrlDecoder().decode(qrCodeContent)), QrUserDto.class);
                    System.out.println("UserName :" + reader.getUserName());
                    System.out.println("ServiceUrl :" + reader.getServiceUrl());
                    // updateServiceUrl is asynchronous, so the setServiceUrl call just after it
                    // still shows the old URL; the health callback refreshes the label once the
                    // new URL is accepted. The username is filled in at once, whether or not that
                    // probe succeeds.
                    updateServiceUrl(reader.getServiceUrl());
                    setServiceUrl();
                    userName.setText(reader.getUserName());
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.wrong_qr_code), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Probes the candidate URL plus "/ssa/system/health" before adopting it. Only on success does
     * the candidate replace urls.baseURL and the "baseUrl" preference, the label refresh, and the
     * client authentication rerun against the new base. On failure the old URL stays in force and
     * the bad-health dialog shows for 3000 ms.
     */
    public void updateServiceUrl(final String urlUpdate) {
        System.out.println("Update Url :" + urlUpdate);
        Volley.newRequestQueue(LoginScreen.this).add(new StringRequest(urlUpdate + "/ssa/system/health", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("Checking SSA Health");
                System.out.println(response.toString());
                urls.baseURL = urlUpdate;
                SharedPreferencesUtils.saveData(getApplicationContext(), "baseUrl", urlUpdate);
                setServiceUrl();
                authenticateClient();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BadAlerts badHealthDialog = new BadAlerts(LoginScreen.this);
                badHealthDialog.startBadHealthDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        badHealthDialog.dismisBadHealthDialog();
                    }
                }, 3000);

            }
        }));
    }

    /**
     * Opens a non-cancelable dialog prefilled with the URL currently shown. Update passes the
     * untrimmed input to updateServiceUrl, which commits it only if its health probe succeeds;
     * Cancel just closes the dialog.
     */
    public void updateServiceUrlDialog(View l) {
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.update_url_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this);
        dialog.setView(viewInflated);
        dialog.setTitle("Service URL");
        final EditText input = viewInflated.findViewById(R.id.dialogEditText);
        input.setText(serviceUrl.getText());
        dialog.setCancelable(false);
        DialogInterface.OnClickListener dialogPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateServiceUrl(input.getText().toString());
                setServiceUrl();
            }
        };
        dialog.setPositiveButton("Update", dialogPositive);
        DialogInterface.OnClickListener dialogNegative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        dialog.setNegativeButton("Cancel", dialogNegative);
        AlertDialog d = dialog.create();
        // Recolour the dialog's text views once it is shown
        d.setOnShowListener(dialogInterface->{
            TextView messageTextView = d.findViewById(android.R.id.message);
            TextView titleTextView = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if(messageTextView != null) {
                messageTextView.setTextColor(ContextCompat.getColor(LoginScreen.this, R.color.dialogtxtColor));
            }
            if(titleTextView != null){
                titleTextView.setTextColor(ContextCompat.getColor(LoginScreen.this,R.color.dialogtxtColor));
            }


        });

        d.show();
    }
    /**
     * Only buttonScan is registered with this listener. The capture activity is set before every
     * initiateScan, and the result comes back in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        qrScan.setCaptureActivity(QRCodeCaptureActivity.class);
        qrScan.initiateScan();
    }
    @Override
    public void onBackPressed() {
        // Two-press exit: a press within 2000 ms of the previous one exits, and any other press
        // shows a toast. For example, presses at 10000 and 11500 exit because 12000 > 11500, while
        // a second press at 12500 only shows the toast and starts a new window.
        if (pressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAffinity also finishes the activities below this one in the task, so the whole
            // stack closes rather than just this screen.
            finishAffinity();
            finish();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.press_back_to_exit), Toast.LENGTH_LONG).show();
        }
        // The timestamp is updated after either branch, so each press that shows the toast starts
        // a fresh two-second window.
        pressedTime = System.currentTimeMillis();
    }

}
