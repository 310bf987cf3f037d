/*
 * Runs the screen that lists pending authorization requests for the user whose id is stored in
 * shared preferences, and lets the user open a request, refresh the list, delete the device or log
 * out. On creation, getDeviceSetting fetches the server's device settings. If the Android keystore
 * has no key under the user id, the user passes a biometric or device-credential check,
 * generateKey creates a signing key pair under that alias, and registerDevice sends its public key
 * in PEM form, after which getList loads the requests. If the key already exists,
 * isDeviceRegistered checks the device status and loads the list, or starts authentication again
 * on other errors. Each call except the token refresh itself carries a bearer header from
 * getAccessToken, and most error handlers match codes in the response body and relaunch the app.
 */
package com.lormelix.rss.mobile.app.screens;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.AuthUserDto;
import com.lormelix.rss.mobile.app.model.DeviceSettingDto;
import com.lormelix.rss.mobile.app.model.PendingListDto;
import com.lormelix.rss.mobile.app.model.SignerProfileDto;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.Enums;
import com.lormelix.rss.mobile.app.utilities.LoadingProgressDialog;
import com.lormelix.rss.mobile.app.utilities.NumbersViewAdapter;
import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.lormelix.rss.mobile.app.utilities.urls;
import com.google.android.material.navigation.NavigationView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Callback order matters here: biomatricStatus, strongBox and keyType are written only by the
 * settings response, and the later authentication, key generation and registration steps read
 * them. Those steps therefore work as intended only after getDeviceSetting has answered.
 */
public class PendingRequests extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private ListView pendingList;
    /**
     * Gates the delayed reload in the swipe handler. It turns true once registerDevice succeeds or
     * isDeviceRegistered is called, and it is never reset to false in this class.
     */
    private boolean allowList = false;
    private Button loginToPass;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Scratch fields that getList overwrites for each entry it parses before building a
     * PendingListDto. Afterwards they hold the last parsed entry's values, not those of the
     * selected row.
     */
    private String request;
    private String hashAlgorithm;
    private String description;
    private int transactionId;
    /**
     * Copied from the device settings response. biomatricStatus picks the biometric prompt over
     * the device-credential prompt, strongBox asks for a StrongBox-backed key, and keyType names
     * the key algorithm passed to generateKey.
     */
    private boolean biomatricStatus;
    private boolean strongBox;
    private String keyType;
    private String idExt;
    private AlertDialog.Builder logoutAlert;
    private Dialog loadingDialog;
    private ImageView imgFavorite;
    private String fcmtoken;
    /**
     * Time in milliseconds of the last back press that was handled. It starts at 0, so the first
     * press always shows the exit hint.
     */
    private long pressedTime;
    private Boolean isDeviceExist = Boolean.FALSE;

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * The single list behind every NumbersViewAdapter this class creates. It is final and is only
     * cleared and refilled, so list row positions map directly to its indexes.
     */
    private final ArrayList<PendingListDto> arrayList = new ArrayList<>();

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Builds the drawer, list and refresh handlers, then starts getDeviceSetting. The list is
     * filled later by that callback chain, except when a launch with an "id" extra reloads it at
     * once through backToPending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);


        // Clears the flag that the session-expiry handlers set, so back presses work again on a
        // fresh start of this screen.
        statics.userInactive = false;
        logoutAlert = new AlertDialog.Builder(this);
        logoutAlert.setCancelable(false);

        NavigationView navView = findViewById(R.id.navigationView);
        Menu menu = navView.getMenu();

        final Intent getIntent = getIntent();
        // When the screen is launched with an "id" extra, the request with that transaction id is
        // dropped from the list, as onActivityResult does for a finished request.
        if (getIntent.hasExtra("id")) {
            backToPending(getIntent);
        }

        for (int i = 0; i < menu.size(); i++) { // Navigation Menu items font modification
            MenuItem item = menu.getItem(i);
            SpannableString str = new SpannableString(item.getTitle());
            str.setSpan(new AbsoluteSizeSpan(16, true), 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(str);
        }

        // Appends a disabled, centred menu entry that shows the app's versionName. If the package
        // cannot be found, only the stack trace is printed and the entry is left out.
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            MenuItem versionMenu = navView.getMenu().add(Menu.NONE, Menu.NONE, 3, getResources().getString(R.string.version) + info.versionName);
            versionMenu.setEnabled(false);
            SpannableString str = new SpannableString(versionMenu.getTitle());
            str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str.length(), 0);
            str.setSpan(new AbsoluteSizeSpan(16, true), 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            versionMenu.setTitle(str);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Starts the whole chain: the settings response chooses between authentication plus key
        // generation and a status check, and both paths end in getList. Volley delivers the
        // response on the main thread, so it cannot arrive before the rest of onCreate has run.
        getDeviceSetting();

        // Read once here. registerDevice sends this value as the push token, so a token that
        // statics.fcm receives later is not picked up by this instance.
        fcmtoken = statics.fcm;

        final TextView noPendingRequest = findViewById(R.id.nopendingrequest);
        // Stays hidden until a finished load finds no entries; getList toggles it after each
        // response.
        noPendingRequest.setVisibility(View.INVISIBLE);

        drawerLayout = findViewById(R.id.pendingRequestScreenId);

        // Setup Drawer Toggle
        Toolbar toolbar = findViewById(R.id.toolbar);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_open, R.string.nav_close);
        // Register the toggle as a drawer listener
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Sync the toggle indicator with the current drawer state
        actionBarDrawerToggle.syncState();

        navView.setNavigationItemSelectedListener(this);

        pendingList = findViewById(R.id.pendingList);
        pendingList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is visible. Further down the
                // list, a downward drag scrolls the list instead of starting a refresh.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0);

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ListView list = findViewById(R.id.pendingList);

                // The list stays disabled during the wait so rows can't be opened while entries
                // are cleared. getList enables it again only when its response arrives.
                list.setEnabled(false);
                clearAllNotifications();
                statics.userInactive = false;
                // Blocks touches on the whole window for the 2000 ms wait. backgroundEnable at the
                // end of the Runnable lifts the block whether or not a reload started.
                backgroundDisable();
                final Handler handler = new Handler();
                // The reload starts 2000 ms after the gesture, and only if allowList is true.
                // Before the device is registered or its status is checked, a refresh only hides
                // the spinner, turns touches back on and leaves the list disabled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // get new content
                        // update UI
                        // call setRefreshing(false) when finished
                        swipeRefreshLayout.setRefreshing(false);

                        if (allowList) {

                            //Residual Clear before Adding Entries it clears the existing one
                            System.out.println("allow List " + allowList);
                            // Emptied here and again at the top of getList. The list stays empty
                            // until the new response is parsed.
                            arrayList.removeAll(arrayList);
                            ListView list = findViewById(R.id.pendingList);
                            list.setClickable(false);
                            list.setEnabled(false);
                            getList();

                        }
                        backgroundEnable();
                    }
                }, 2000);

            }
        });


        // Select request to process it
        pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Request code that onActivityResult checks. A RESULT_OK under code 1 removes the
            // finished request.
            private static final int REQUEST_RESULT = 1;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only connectivity is checked. An offline tap shows a toast and leaves the list
                // as it is.
                if (isNetworkConnected()) {
                    Intent intent = new Intent(PendingRequests.this, ProcessRequest.class);
                    // position indexes arrayList directly, because the adapter is built over that
                    // same list in the same order.
                    intent.putExtra("description", arrayList.get(position).getDescription());
                    intent.putExtra("id", arrayList.get(position).getTransaction_id());
                    intent.putExtra("hash_algorithm", arrayList.get(position).getHash_algorithm());
                    intent.putExtra("request", arrayList.get(position).getRequest());
                    // Passes a drawable resource id as an int extra for ProcessRequest to display.
                    intent.putExtra("image", R.drawable.lormelix_text_on_dark);
                    startActivityForResult(intent, REQUEST_RESULT);
                } else {
                    Toast.makeText(PendingRequests.this, PendingRequests.this.getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels this app's notifications each time the screen comes to the front, as the swipe
        // refresh also does.
        clearAllNotifications();
    }

    /**
     * Handles results from two launches: ProcessRequest under code 1 and the device-credential
     * prompt under code 5. A result code of 4 from any launch only reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(requestCode);
        System.out.println("onActivityResult");
        // ProcessRequest returned RESULT_OK for request code 1, so the list is reloaded and the
        // finished request is dropped from the local copy.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // getList empties arrayList at once and refills it only when its response arrives, so
            // the loop below works on the list as it stands at this moment.
            getList();
            System.out.println(data.getExtras());
            idExt = data.getStringExtra("id");
            System.out.println("id Extracted :" + idExt);
            // The returned "id" extra must be a String holding a decimal integer. A null or
            // non-numeric value makes parseInt throw NumberFormatException.
            int id = Integer.parseInt(idExt);
            System.out.println(id);
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getTransaction_id() == id) {
                    System.out.println("item found");
                    System.out.println(arrayList.get(i).getTransaction_id() + "\n");
                    System.out.println(arrayList.get(i).getDescription().toString() + "\n");
                    arrayList.remove(i);
                    System.out.println("Item Removed");
                    final ListView list1 = findViewById(R.id.pendingList);
                    // A new adapter over the same arrayList makes the list redraw without the
                    // removed entry.
                    list1.setAdapter(new NumbersViewAdapter(getApplicationContext(), arrayList));
                }
            }
        } else if (resultCode == 4) {
            getList();
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // Device credential confirmed, continue with key generation
            if (strongBox) {
                openLoadingDialogGenerate(SharedPreferencesUtils.getData(this, "userId", "DefaultValue"), true, keyType);
            } else {
                openLoadingDialogGenerate(SharedPreferencesUtils.getData(this, "userId", "DefaultValue"), false, keyType);
            }
        } else if (requestCode == 5) {
            // A cancelled device-credential prompt ends up here. A cancelled ProcessRequest
            // (request code 1 with RESULT_CANCELED) does nothing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.confirmation));
            alertDialogBuilder.setMessage(getString(R.string.try_again_biometric));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Try Again button
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Gives up on key setup and returns to LoginScreen. Unlike the biometric error
                    // dialog, this path does not clear the shared preferences.
                    startActivity(new Intent(PendingRequests.this, LoginScreen.class));
                    finish();
                }
            });
            alertDialogBuilder.show();
        }
    }

//------------------------[ PERFORMING AUTHENTICATION ]------------------------------
//------------------------[ PERFORMING AUTHENTICATION ON BIOMETRIC READY DEVICES ]------------------------

    public void performAuthentication(boolean isKeyinSecureElement, String keyAlgorithm1) {
        // Checks whether biometrics can be used and, if so, shows the prompt; success continues to
        // key generation with the given StrongBox flag and key type. The main-thread executor runs
        // the prompt callbacks on the UI thread, so they can build dialogs and start activities
        // directly.
        executor = ContextCompat.getMainExecutor(this);

        // Created before the capability check, but the prompt is shown only when that check
        // returns BIOMETRIC_SUCCESS.
        biometricPrompt = new BiometricPrompt(PendingRequests.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                System.out.println("Error Code " + errorCode);
                System.out.println("Error String " + errString);
                AlertDialog.Builder alertDialogBuilder;
                // Too many failed attempts, biometrics locked out
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    alertDialogBuilder = new AlertDialog.Builder(
                            PendingRequests.this);
                    alertDialogBuilder.setTitle(getString(R.string.please_wait));
                    alertDialogBuilder.setMessage(getString(R.string.attempts_exceeded));
                    alertDialogBuilder.setCancelable(false);
                    // The permanent-lockout dialog offers only Back, which clears the shared
                    // preferences and returns to LoginScreen, because a retry would hit the same
                    // lockout.
                    alertDialogBuilder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Go Back Button
                            SharedPreferencesUtils.clearSharedPreferences(getApplicationContext());
                            Intent intent = new Intent(PendingRequests.this, LoginScreen.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                } else {
                    // Every other error lands here, including a tap on the prompt's Cancel button,
                    // which BiometricPrompt reports as an error and not as a failed attempt.
                    alertDialogBuilder = new AlertDialog.Builder(
                            PendingRequests.this);
                    alertDialogBuilder.setTitle(getString(R.string.confirmation));
                    alertDialogBuilder.setMessage(getString(R.string.try_again_biometric));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Try Again button
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Go Back Button
                            SharedPreferencesUtils.clearSharedPreferences(getApplicationContext());
                            Intent intent = new Intent(PendingRequests.this, LoginScreen.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }


                alertDialogBuilder.show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                System.out.println("Auth succeeded!!");

                // The passed isKeyinSecureElement and keyAlgorithm1 flow on to key generation,
                // which uses the stored user id as the keystore alias.
                if (isKeyinSecureElement) {
                    openLoadingDialogGenerate(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"), true, keyAlgorithm1);

                } else if (!isKeyinSecureElement) {
                    openLoadingDialogGenerate(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"), false, keyAlgorithm1);

                }
            }

            @Override
            public void onAuthenticationFailed() {
            }
        });
        // Starts at BIOMETRIC_SUCCESS, so below API 29 a device with fingerprint hardware and at
        // least one enrolled fingerprint counts as able to authenticate. The two checks there can
        // only downgrade it.
        int canAuth = BiometricManager.BIOMETRIC_SUCCESS;
        FingerprintManagerCompat manager = null;
        BiometricManager biometricManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricManager = getSystemService(BiometricManager.class);
        }else{
            manager = FingerprintManagerCompat.from(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, the platform BiometricManager decides by its own default rules.
            canAuth = biometricManager.canAuthenticate();

        }else{
            if (!manager.isHardwareDetected()) {
                canAuth = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
            } else {
                if (!manager.hasEnrolledFingerprints()) {
                    canAuth = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
                }
            }
        }
        // Only this case shows the prompt. BiometricPrompt requires negative button text when
        // device credentials are not allowed, which is why Cancel is set.
        if (canAuth == BiometricManager.BIOMETRIC_SUCCESS) {
            Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
            BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
            promptInfoBuilder.setTitle(getString(R.string.biometric_required));
            promptInfoBuilder.setSubtitle(getString(R.string.biometric_require_login));
            promptInfoBuilder.setNegativeButtonText(getString(R.string.cancel));
            promptInfo = promptInfoBuilder.build();
            biometricPrompt.authenticate(promptInfo);
        } else if (canAuth == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            Log.e("MY_APP_TAG", "No biometric features available on this device.");
            Toast.makeText(PendingRequests.this, getString(R.string.biometric_not_available), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartApp();

                }
            }, 3000);
        } else if (canAuth == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
            Toast.makeText(PendingRequests.this, getString(R.string.enroll_biometric_first), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartApp();
                }
            }, 3000);
        } else if (canAuth == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            Toast.makeText(PendingRequests.this, getString(R.string.enroll_biometric_first), Toast.LENGTH_SHORT).show();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // restartApp already clears the shared preferences before the relaunch; the
                    // call after it clears them once more after the relaunch intent has been sent.
                    restartApp();

                    SharedPreferencesUtils.clearSharedPreferences(getApplicationContext());
                }
            }, 3000);

            Intent enrollBiometricIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            enrollBiometricIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        }

    }

//------------------------[ PERFORMING AUTHENTICATION PIN ]------------------------------
//------------------------[ PERFORMING AUTHENTICATION ON PIN DEVICES ]------------------------

    public void performAuthenticationPin(boolean isKeyinSecureElement, String keyAlgorithm1) {
        // Without a secure lock screen there is no device credential to confirm, so the screen
        // reports this and relaunches the app after 3000 ms. The return stops the prompt from
        // being built.
        KeyguardManager mKeyguardManager = getSystemService(KeyguardManager.class);
        if (!mKeyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a lock screen.
            Toast.makeText(PendingRequests.this, getString(R.string.set_pin_or_password), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartApp();
                }
            }, 3000);
            return;
        }
        // Null title and description let the system use its default confirm-credential text. The
        // result comes back to onActivityResult under request code 5, where RESULT_OK continues
        // with key generation and anything else offers a retry.
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            startActivityForResult(intent, 5);
        } else {
            // A null intent means the system could not build the prompt, so the screen reports the
            // error and relaunches after 3000 ms.
            Toast.makeText(PendingRequests.this, getString(R.string.pin_prompt_error), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartApp();
                }
            }, 3000);
        }
    }

    /**
     * Reloads pending requests from the server. The list is disabled and arrayList emptied before
     * the POST goes out. The response handler parses the entries into arrayList, attaches the
     * adapter and toggles the empty-state text, and errors follow the shared body-code handling.
     */
    public void getList() {

        ListView list = findViewById(R.id.pendingList);

        list.setEnabled(false);
        arrayList.removeAll(arrayList);
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        JSONObject jsonObject = new JSONObject();
        // The adapter is built over arrayList now but attached to the view only in the response
        // handler.
        final NumbersViewAdapter adapter = new NumbersViewAdapter(getApplicationContext(), arrayList);

        adapter.notifyDataSetChanged();

        // The empty JSON object is sent as the body.
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/authorization/list", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ListView list = findViewById(R.id.pendingList);

                // Rows become clickable again only once the response is in.
                list.setEnabled(true);
                JSONArray jsonArray = null;

                try {
                    jsonArray = response.getJSONArray("authorization_list");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Walks the array from the end, so the server's last entry shows first. With
                // entries A, B, C the list holds C, B, A, and a tap on position 0 opens C.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {

                    JSONObject transaction = null;
                    try {
                        transaction = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // All four fields are read before the add. An entry missing any of them is
                    // left out with a printed stack trace, while the rest still load.
                    try {
                        transactionId = transaction.getInt("transaction_id");
                        request = transaction.getString("request");
                        description = transaction.getString("description");
                        hashAlgorithm = transaction.getString("hash_algorithm");


                        arrayList.add(new PendingListDto(transactionId, request, description, hashAlgorithm, R.mipmap.ic_launcher));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }
                final ListView list1 = findViewById(R.id.pendingList);
                System.out.println(list1);
                // Attaching the adapter here, not only notifying it, is what makes the list show
                // the refilled arrayList.
                list1.setAdapter(adapter);

                adapter.notifyDataSetChanged();
                System.out.println("String Response Get List : " + response.toString());

                // The empty-state text shows whenever no entry was added, including when every
                // entry lacked a field.
                if (arrayList.isEmpty()) {
                    System.out.println("list is empty");

                    final TextView noPendingRequest = findViewById(R.id.nopendingrequest);
                    noPendingRequest.setVisibility(View.VISIBLE);
                } else {
                    final TextView noPendingRequest = findViewById(R.id.nopendingrequest);
                    noPendingRequest.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are told apart by searching the raw response body as text. A body
                // containing 2001 clears the preferences and relaunches after 3000 ms, a body
                // containing 5005 also deletes the user's key after 4000 ms, and any other body
                // only shows a toast. An error without a body, such as a timeout, reaches the
                // toast at the end.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");
                        if (outError.contains("2001")) {
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            // new Handler() binds to the current thread's Looper. Volley delivers
                            // error callbacks on the main thread, so the relaunch runs there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 3000);
                            return;

                        } else if (outError.contains("5005")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            // The session-expiry dialog stays up while touches are blocked and
                            // userInactive disables the back button. The delayed Runnable
                            // dismisses it only after the relaunch intent has been sent.
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The key is deleted before the preferences are cleared,
                                    // because its alias, the user id, is read from those
                                    // preferences.
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                            return;

                        } else {
                            Toast.makeText(PendingRequests.this, getString(R.string.authorization_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                Toast.makeText(PendingRequests.this, getString(R.string.authorization_error), Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        queue.add(jsonArrayRequest);

    }

    /**
     * Shows the loading dialog for a fixed 3000 ms, then reloads the list if a network is
     * available. The delay alone decides how long the dialog stays.
     */
    public void openLoadingDialog() {


        final LoadingProgressDialog loadingDialog = new LoadingProgressDialog(PendingRequests.this);
        loadingDialog.startLoadingDialog();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismisDialog();
                if (isNetworkConnected()) {
                    getList();
                } else {
                    Toast.makeText(PendingRequests.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }

        }, 3000);

    }

    /**
     * Runs after a successful biometric or credential check. It opens the LoadingProgress activity
     * at once; 3000 ms later it either registers again with the existing key or generates a new
     * one, and generateKey registers the device itself when it succeeds. If statics.keysGenerated
     * is still false afterwards, the StrongBox-absent dialog shows and the app relaunches after
     * another 3000 ms.
     */
    public void openLoadingDialogGenerate(String userId, Boolean secureElement, String key) {

        // A one-element array, so the anonymous Runnable can store the generated pair through a
        // variable captured from this method.
        KeyPair keyPairx[] = {null};

        Intent intent = new Intent(PendingRequests.this, LoadingProgress.class);
        startActivity(intent);


        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is looked up by the stored user id, while generation below uses the
                    // userId argument. On the call paths in this class, both name the same alias.
                    if (isKeyExist(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"))) {
                        statics.keysGenerated = true;
                        registerDevice();
                    } else {
                        keyPairx[0] = generateKey(userId, secureElement, key);
                    }


                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }


                if (statics.keysGenerated) {
                    System.out.println("Keys are Generated");

                } else {
                    final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                    badHealthDialog.strongBoxAbsent();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            badHealthDialog.rootedDismiss();
                            restartApp();
                        }
                    }, 3000);
                }
            }

        }, 3000);
    }

    /**
     * Registers this device and its public key. It sends the ANDROID_ID, the settings flags, the
     * PEM public key of the user's keystore entry and the push token, nested under "device". On
     * success it enables the swipe reload and loads the list, so the key must already exist under
     * the user id.
     */
    public void registerDevice() {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        System.out.println("Device ID is " + deviceId);
        JSONObject main = new JSONObject();

        try {
            JSONObject object = new JSONObject();
            // The nested object is attached before its fields are filled. org.json keeps the
            // reference, so the puts below still appear in the body that is sent.
            main.put("device", object);
            object.put("device_id", deviceId);
            object.put("secure_element", strongBox);
            object.put("biometric", biomatricStatus);
            object.put("device_info", rsaKeyToPEMFormat(loadPublickeyFromKeystore(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"))));
            object.put("device_os", "ANDROID");
            // If fcmtoken is null, JSONObject.put removes the key instead of storing a value, so
            // the field is absent from the body.
            object.put("push_notification_token", fcmtoken);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/device/register", main, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                System.out.println("String Response Register Device: " + response.toString());

                // From here on, the swipe refresh reloads the list.
                allowList = true;
                getList();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");

                        if (outError.contains("2001")) {
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 3000);
                            return;

                        } else if (outError.contains("5005")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            backgroundDisable();
                            statics.userInactive = true;
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                            return;

                        } else {

                            // Other failures only show a toast. The device stays unregistered,
                            // allowList keeps its value and the list is not loaded.
                            Toast.makeText(PendingRequests.this, getString(R.string.not_register_device), Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(jsonArrayRequest);
    }

    /**
     * Asks the server for this device's status, using the ANDROID_ID and the PEM public key of the
     * user's existing key. Success loads the list, the usual body codes are handled, and any other
     * error body restarts authentication.
     */
    public void isDeviceRegistered() throws IOException, JSONException {
        // Set before the request is even sent, so the swipe refresh may reload the list whatever
        // the status check answers.
        allowList = true;
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", deviceId);

        // The PEM writer can throw IOException and put can throw JSONException. getDeviceSetting,
        // the only caller here, catches both.
        jsonObject.put("publicKey", rsaKeyToPEMFormat(loadPublickeyFromKeystore(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"))));

        System.out.println("deviceId in isregisteredDevice:" + deviceId);

        final JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/device/status", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Connectivity is checked again inside the success callback before the list loads.
                if (isNetworkConnected()) {

                    getList();
                } else {

                    Toast.makeText(PendingRequests.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");

                        if (outError.contains("2001")) {
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 3000);
                            return;

                        } else if (outError.contains("5005")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();

                            backgroundDisable();
                            statics.userInactive = true;
                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                            return;

                        } else {
                            // Any other error from the status check starts authentication again.
                            // After it succeeds, openLoadingDialogGenerate finds the existing key
                            // and simply registers the device again. As in getDeviceSetting, the
                            // biometric setting chooses between the biometric prompt and the
                            // device-credential prompt.
                            if (biomatricStatus) {

                                performAuthentication(strongBox, keyType);

                            } else if (!biomatricStatus) {
                                performAuthenticationPin(strongBox, keyType);
                            }

                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Fills the signer name and email views from the server's profile; the settings response calls
     * it once.
     */
    public void getSignersProfile() {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // The GET has no body. Errors are ignored, so the name and email views keep their
        // layout text.
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.GET, urls.baseURL + "/mobile/v1/device/signer/profile", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Jackson maps the whole response onto SignerProfileDto. A mapping failure is
                    // printed and leaves the views untouched.
                    SignerProfileDto signerProfileDto = new ObjectMapper().readValue(response.toString(), SignerProfileDto.class);
                    TextView name = findViewById(R.id.signerName);
                    name.setText(signerProfileDto.getSignerName());
                    TextView email = findViewById(R.id.signerEmail);
                    email.setText(signerProfileDto.getSignerEmail());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Reads the public key from the certificate that the Android keystore keeps with the key pair
     * under alias. Returns null if the keystore cannot be opened or loaded.
     */
    public PublicKey loadPublickeyFromKeystore(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no stream or password; load(null) only prepares it for
            // reading.
            keyStore.load(null);


            System.out.println("Fetching Public Key from KeyStore " + keyStore.getCertificate(alias).getPublicKey());

            // Getting public Key from KeyStore

            return keyStore.getCertificate(alias).getPublicKey();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the given Key as a PEM block through BouncyCastle. For a public key, the block wraps
     * its encoded SubjectPublicKeyInfo, so this works for the RSA and EC keys alike.
     */
    public static String rsaKeyToPEMFormat(Key key)
            throws IOException {
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);

        pemWriter.writeObject(key);
        // Closing flushes the PEM writer into the StringWriter. Reading the string before close
        // could return an incomplete block.
        pemWriter.close();
        return stringWriter.toString();
    }

    /**
     * Inflates navigation_menu into the options menu and sets the action-view text of the delete
     * and logout items to 14 dp. Both items need an action view holding a TextView with the same
     * id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.navigation_menu, menu);


        MenuItem menuItem1 = menu.findItem(R.id.nav_delete);

        MenuItem menuItem = menu.findItem(R.id.nav_logout);
        TextView mView1 = menuItem1.getActionView().findViewById(R.id.nav_delete);
        TextView mView = menuItem.getActionView().findViewById(R.id.nav_logout);

        mView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        mView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        return true;
    }

    /**
     * Drawer taps: delete and logout each open a confirmation dialog and report the event as
     * handled. Any other item returns false and is left unselected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_delete) {
            showDeleteDialog();
            return true;
        }

        if (id == R.id.nav_logout) {
            showLogoutDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Instead of restoring, a recreated screen relaunches the app's launch activity and
        // finishes. The shared preferences are kept, unlike with restartApp.
        restartAppAfterRestoreInstance();
    }

    @Override
    public void onBackPressed() {
        // While userInactive is true, as the session-expiry handlers set it, back presses are
        // ignored and pressedTime is not updated.
        if (!statics.userInactive) {
            // Two presses within 2000 ms exit. With the first press at t and the second at t +
            // 1500, pressedTime + 2000 exceeds the current time and the activity finishes. At t +
            // 2500 the hint shows again and the timer restarts from that press.
            if (pressedTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
                // finishAffinity also closes the activities below this one that share its
                // affinity, so the double press leaves the app instead of returning to an earlier
                // screen.
                finishAffinity();
                finish();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.press_back_to_exit), Toast.LENGTH_LONG).show();
            }
            pressedTime = System.currentTimeMillis();
        }
    }

    /**
     * Fetches the server's device settings and drives the startup flow. The response stores the
     * key type, digest, key size and biometric flag in fields, shared preferences and statics. It
     * then starts authentication toward key generation or, if the user's key exists, checks the
     * device status. It must run before generateKey, which reads statics.keysize and
     * statics.signAlgorithm.
     */
    public void getDeviceSetting() {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());


        JSONObject object = new JSONObject();
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/device/settings", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    DeviceSettingDto deviceSettingDto = new ObjectMapper().readValue(response.toString(), DeviceSettingDto.class);
                    biomatricStatus = deviceSettingDto.isBiometric_required();
                    strongBox = deviceSettingDto.isSecure_element_required();

                    keyType = deviceSettingDto.getDevice_key_type();
                    // Saved as strings in shared preferences as well as in statics below; the
                    // boolean and the key size go through String.valueOf.
                    SharedPreferencesUtils.saveData(getApplicationContext(), "keyAlgorithm", deviceSettingDto.getDevice_key_type());
                    SharedPreferencesUtils.saveData(getApplicationContext(), "signAlgorithm", deviceSettingDto.getHash_algorithm());
                    SharedPreferencesUtils.saveData(getApplicationContext(), "biometricStatus", String.valueOf(deviceSettingDto.isBiometric_required()));
                    SharedPreferencesUtils.saveData(getApplicationContext(), "keysize", String.valueOf(deviceSettingDto.getDevice_key_size()));

                    statics.keyAlgorithm = deviceSettingDto.getDevice_key_type();
                    statics.signAlgorithm = deviceSettingDto.getHash_algorithm();
                    statics.keysize = deviceSettingDto.getDevice_key_size();
                    statics.biometricStatus = deviceSettingDto.isBiometric_required();

                    System.out.println("Biometric is ??? : checking" + biomatricStatus);
                    // No key under the user id sends the flow through authentication and key
                    // generation; with a key, only the server status is checked. In both cases the
                    // biometric flag picks the prompt type.
                    if (deviceSettingDto.isBiometric_required()) {
                        if (!isKeyExist(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"))) {
                            performAuthentication(strongBox, keyType);
                        } else {
                            isDeviceRegistered();
                        }
                    } else {
                        if (!isKeyExist(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"))) {
                            performAuthenticationPin(strongBox, keyType);
                        } else {
                            isDeviceRegistered();
                        }
                    }


                    // The branch above has only started asynchronous work, so the profile request
                    // goes out alongside authentication or the status check. An exception thrown
                    // earlier in this try skips it.
                    getSignersProfile();

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("String Response Device Setting: " + response.toString());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");
                        if (outError.contains("2001")) {
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 3000);
                            return;

                        } else if (outError.contains("5005")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                            return;

                        } else {

                            // Any other error body finishes this screen and relaunches the app
                            // through restartApp, which clears the preferences, then shows the
                            // inactive-or-blocked toast. An error without a body does nothing, and
                            // the screen stays without settings.
                            finish();
                            restartApp();
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Deletes this device on the server by its ANDROID_ID. On success it removes the user's key
     * and the preferences and relaunches the app. Error bodies follow the shared code handling;
     * other failures show a toast.
     */
    public void deleteDevice() {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        System.out.println("Device ID is " + deviceId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/mobile/v1/device/delete", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The key is deleted before the preferences are cleared, because the alias comes
                // from them. deleteKey only logs when the alias is already gone.
                deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                System.out.println("String Response Delete Device: " + response.toString());
                SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                finish();
                restartApp();
                System.out.println("Token Revoked: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");

                        if (outError.contains("2001")) {
                            Toast.makeText(PendingRequests.this, getString(R.string.user_inactive_or_blocked), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 3000);
                            return;

                        } else if (outError.contains("5005")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);
                            return;

                        } else {


                            Toast.makeText(PendingRequests.this, getString(R.string.not_deleted_device), Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Builds the delete-device confirmation from the delete_alert layout with its own buttons. Yes
     * deletes the device if a network is available.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PendingRequests.this, R.style.AlertDialogTheme);
        View view = LayoutInflater.from(PendingRequests.this).inflate(
                R.layout.delete_alert,
                (LinearLayout) findViewById(R.id.deleteDialog)
        );
        alertDialog.setView(view);
        ((TextView) view.findViewById(R.id.deleteDialogTitle)).setText(getResources().getString(R.string.delete_device));
        ((TextView) view.findViewById(R.id.deleteDialogMsg)).setText(getResources().getString(R.string.confirm_delete_device));
        ((Button) view.findViewById(R.id.deletePositiveButton)).setText(getResources().getString(R.string.yes));
        ((Button) view.findViewById(R.id.deleteNegativeButton)).setText(getResources().getString(R.string.no));

        // The dialog is created before the listeners are set, so both buttons can dismiss that
        // same instance.
        final AlertDialog alertDialog1 = alertDialog.create();

        view.findViewById(R.id.deletePositiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog1.dismiss();
                if (isNetworkConnected()) {
                    deleteDevice();
                } else {
                    Toast.makeText(PendingRequests.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
        view.findViewById(R.id.deleteNegativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog1.dismiss();
            }
        });
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        if (alertDialog1.getWindow() != null) {
            alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog1.show();
    }

    /**
     * Same structure as showDeleteDialog, using logout_alert. Yes revokes the token if a network
     * is available.
     */
    private void showLogoutDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PendingRequests.this, R.style.AlertDialogTheme);

        View view = LayoutInflater.from(PendingRequests.this).inflate(
                R.layout.logout_alert,
                (LinearLayout) findViewById(R.id.logoutDialog)
        );
        alertDialog.setView(view);
        ((TextView) view.findViewById(R.id.logoutDialogTitle)).setText(getResources().getString(R.string.logout));
        ((TextView) view.findViewById(R.id.logoutDialogMsg)).setText(getResources().getString(R.string.confirm_logout));
        ((Button) view.findViewById(R.id.logoutPositiveButton)).setText(getResources().getString(R.string.yes));
        ((Button) view.findViewById(R.id.logoutNegativeButton)).setText(getResources().getString(R.string.no));

        final AlertDialog alertDialog1 = alertDialog.create();
        view.findViewById(R.id.logoutPositiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog1.dismiss();

                if (isNetworkConnected()) {
                    revokeToken();
                } else {
                    Toast.makeText(PendingRequests.this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.logoutNegativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog1.dismiss();
            }
        });
        if (alertDialog1.getWindow() != null) {
            alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog1.show();
    }

    /**
     * Clears the shared preferences, then relaunches the app's launch activity and finishes this
     * one, so the next start has no stored tokens or user id. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above the launch activity if it is already in the task.
     */
    public void restartApp() {
        final Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        SharedPreferencesUtils.clearSharedPreferences(getApplicationContext());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        finish();

    }

    /**
     * Same relaunch as restartApp, but the shared preferences are kept.
     */
    public void restartAppAfterRestoreInstance() {
        final Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());


        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        finish();

    }

    // Makes the window ignore touches while an alert is shown
    public void backgroundDisable() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The two flags are added to the window's other flags, which backgroundEnable leaves as
        // they are.
        attributes.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Changes to the returned LayoutParams take effect only once they are set back on the
        // window.
        window.setAttributes(attributes);
    }

    /**
     * Clears only the two touch flags that backgroundDisable sets.
     */
    public void backgroundEnable() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(attributes);
    }


    /**
     * Revokes the access token on the server, then clears the preferences and relaunches. Every
     * error body ends in the session dialog and a relaunch after 4000 ms: a body containing 2001
     * keeps the key, and any other body deletes it. An error without a body does nothing.
     */
    public void revokeToken() {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        System.out.println("Device ID is " + deviceId);

        // POST with a null body, so the request carries only the Authorization header.
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/token/revoke", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Clear Access Token");
                SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                finish();

                restartApp();
                System.out.println("Token Revoked: " + response.toString());

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    byte[] htmlBodyBytes = networkResponse.data;
                    try {
                        String outError = new String(htmlBodyBytes, "UTF-8");
                        if (outError.contains("2001")) {
                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                }
                            }, 4000);
                            return;

                        } else if (outError.contains("5005") || outError.contains("1012")) {

                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);

                        } else {
                            if (imgFavorite != null) {
                                imgFavorite.setClickable(true);
                            }

                            final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                            badHealthDialog.sessionExpire();
                            statics.userInactive = true;
                            backgroundDisable();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deleteKey(SharedPreferencesUtils.getData(PendingRequests.this, "userId", "DefaultValue"));
                                    SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                                    final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mStartActivity);
                                    finish();
                                    badHealthDialog.sessionExpireDismiss();
                                }
                            }, 4000);


                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    params.put("Authorization", "Bearer " + getAccessToken());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(jsonArrayRequest);
    }

    /**
     * Cancels every notification this app has posted.
     */
    private void clearAllNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Handles a launch that carries a finished request's id: it reloads the list and removes the
     * matching entry from arrayList. The "id" extra must be a String holding a decimal integer, or
     * parseInt throws.
     */
    public void backToPending(Intent getIntent) {
        getList();
        System.out.println(getIntent.getExtras());
        idExt = getIntent.getStringExtra("id");
        System.out.println("id Extracted :" + idExt);
        int id = Integer.parseInt(idExt);
        System.out.println(id);
        for (int i = 0; i < arrayList.size(); i++) {
            if ((arrayList.get(i).getTransaction_id()) == id) {
                System.out.println("item found");
                System.out.println(arrayList.get(i).getTransaction_id() + "\n");
                System.out.println(arrayList.get(i).getDescription().toString() + "\n");
                arrayList.remove(i);
                System.out.println("Item Removed");
                final ListView list1 = findViewById(R.id.pendingList);
                list1.setAdapter(new NumbersViewAdapter(getApplicationContext(), arrayList));

            }
        }


    }

    /**
     * Returns the stored access token, or a fresh one once its JWT exp has passed. The refresh
     * blocks the calling thread until the refresh request answers; in this class the method is
     * called only from getHeaders.
     */
    public String getAccessToken() throws InterruptedException {
        String accessToken = SharedPreferencesUtils.getData(this, "accessToken", "DefaultValue");
        if (isTokenExpired(accessToken)) {
            // Token Expired need to Regenerate Token
            return fetchNewAccessToken();
        }
        return accessToken;
    }

    /**
     * Reads the exp claim of a JWT without checking its signature. Returns null unless the token
     * has exactly three dot-separated parts and the middle part decodes from base64url to JSON
     * with a numeric exp.
     */
    public static Date getExpirationDate(String jwtToken) {

        // The dot is escaped because split takes a regular expression; an unescaped dot would
        // match every character.
        String[] split = jwtToken.split("\\.");
        if (split.length == 3) {
            try {
                Base64.Decoder decoder = Base64.getUrlDecoder();

                String payload = new String(decoder.decode(split[1]), "UTF-8");

                long expire2 = new JSONObject(payload).getLong("exp");
                // exp counts seconds and Date takes milliseconds, so an exp of 1000 becomes
                // 1000000 ms.
                return new Date(expire2 * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A token whose expiry cannot be read counts as not expired, so it is sent unchanged and the
     * server decides.
     */
    public static boolean isTokenExpired(final String token) {
        long currentTime = System.currentTimeMillis();
        Date expirationTime = getExpirationDate(token);
        // The comparison is strictly earlier than now, so a token that expires at the current
        // millisecond is still used.
        return expirationTime != null && expirationTime.getTime() < currentTime;
    }

    /**
     * Exchanges the stored refresh token for a new token pair, stores both, and returns the access
     * token. The request is queued and this thread then blocks. Volley delivers the callbacks that
     * feed the queue on the main thread, so the caller must not be the main thread.
     */
    public String fetchNewAccessToken() throws InterruptedException {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        // The response callback hands the new token over through this queue. take() below returns
        // after offer() has run in either callback. On a failed or unreadable refresh the stored
        // token is offered, and the waiting request takes its own error path.
        BlockingQueue<String> blockingQueue = new LinkedBlockingQueue<>();
        JSONObject jobj = new JSONObject();
        try {
            // Body for the refresh grant: the client fields, the grant type and the stored refresh
            // token.
            jobj.put("clientId", "YOUR_CLIENT_ID");
            jobj.put("clientSecret", "YOUR_CLIENT_SECRET");
            jobj.put("grant_type", "refresh_token");
            jobj.put("refresh_token", SharedPreferencesUtils.getData(this, "refreshToken", "DefaultValue"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, urls.baseURL + "/auth/v1/admin/authenticate", jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    // Both tokens are saved before offer, so later reads of the preferences see
                    // the new pair.
                    AuthUserDto authUserDto = new ObjectMapper().readValue(response.toString(), AuthUserDto.class);
                    String fetchedAccessToken = authUserDto.getToken_information().getAccess_token();
                    SharedPreferencesUtils.saveData(PendingRequests.this, "accessToken", fetchedAccessToken);
                    SharedPreferencesUtils.saveData(PendingRequests.this, "refreshToken", authUserDto.getToken_information().getRefresh_token());
                    blockingQueue.offer(fetchedAccessToken);
                    System.out.println("String Response SMS OTP class received");
                } catch (IOException e) {
                    e.printStackTrace();
                    blockingQueue.offer(SharedPreferencesUtils.getData(PendingRequests.this, "accessToken", "DefaultValue"));
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed refresh ends the session. The dialog shows, touches and the back button
                // are blocked, and 4000 ms later the preferences are cleared and the app
                // relaunches. The key is kept.
                final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                badHealthDialog.sessionExpire();
                backgroundDisable();
                statics.userInactive = true;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferencesUtils.clearSharedPreferences(PendingRequests.this);
                        final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                        finish();
                        badHealthDialog.sessionExpireDismiss();
                    }
                }, 4000);
                // Offered right away, not in the delayed Runnable, so the blocked thread wakes
                // without waiting out the 4000 ms.
                blockingQueue.offer(SharedPreferencesUtils.getData(PendingRequests.this, "accessToken", "DefaultValue"));
            }
        });

        queue.add(jsonArrayRequest);
        // Block until the refreshed (or, on failure, the stored) access token arrives
        return blockingQueue.take();
    }

    /**
     * Maps a hash name, compared without regard to case, to the matching digest value from Enums;
     * for example, "sha256" gives the value of Enums.DIGEST_SHA256. Any other name gives the text
     * of Enums.INVALID, which generateKey passes to setDigests as it is.
     */
    public String getDigest(String signAlgo) {

        if (signAlgo.equalsIgnoreCase("SHA224")) {
            return Enums.DIGEST_SHA224.getValue();

        } else if (signAlgo.equalsIgnoreCase("SHA256")) {
            return Enums.DIGEST_SHA256.getValue();

        } else if (signAlgo.equalsIgnoreCase("SHA384")) {
            return Enums.DIGEST_SHA384.getValue();

        } else if (signAlgo.equalsIgnoreCase("SHA512")) {
            return Enums.DIGEST_SHA512.getValue();
        }
        return Enums.INVALID.toString();
    }


    /**
     * Creates a sign-only key pair in the Android keystore under userId, using statics.keysize and
     * the digest for statics.signAlgorithm, both set by getDeviceSetting. "RSA" and "ECDSA" are
     * accepted without regard to case; any other type returns null. On success it sets
     * statics.keysGenerated and calls registerDevice before returning the pair.
     */
    public KeyPair generateKey(String userId, Boolean isKeyinSecureElement, String keyAlgorithm2) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (keyAlgorithm2.equalsIgnoreCase("RSA")) {

            System.out.println("Generating RSA Keys");
            KeyPairGenerator keyPairGenerator;
            try {

                keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");


                // The key needs user authentication and stays usable for 200 seconds after each
                // authentication. RSA signing uses PKCS#1 v1.5 padding, and setIsStrongBoxBacked
                // asks for the StrongBox secure element when isKeyinSecureElement is true.
                KeyGenParameterSpec.Builder builder =
                        new KeyGenParameterSpec.Builder(userId,
                                KeyProperties.PURPOSE_SIGN)
                                .setIsStrongBoxBacked(isKeyinSecureElement)
                                .setKeySize(statics.keysize)
                                .setDigests(getDigest(statics.signAlgorithm))
                                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                .setUserAuthenticationRequired(true)
                                .setUserAuthenticationValidityDurationSeconds(200);

                KeyGenParameterSpec keySpec = builder.build();
                keyPairGenerator.initialize(keySpec);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                return null;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                return null;
            } catch (StrongBoxUnavailableException e) {
                Log.e("Strong Box is Unavailable", "Andriod Version should be greater then 9");
                return null;
            }
            try {
                // The key is actually created here, so a requested StrongBox that is missing
                // surfaces as an exception from generateKeyPair and lands in the catch below.
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                statics.keysGenerated = true;
                System.out.println("RSA key Generated!!");
                registerDevice();
                return keyPair;
            } catch (Exception e) {

                // Any failure during generation shows the StrongBox-absent dialog and relaunches
                // the app after 3000 ms, which clears the preferences.
                final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                badHealthDialog.strongBoxAbsent();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        badHealthDialog.rootedDismiss();
                        restartApp();
                    }
                }, 3000);
                return null;
            }
        } else if (keyAlgorithm2.equalsIgnoreCase("ECDSA")) {

            System.out.println("Generating ECDSA Keys");
            KeyPair keyPair = null;
            // Unlike the RSA branch, getInstance and initialize sit outside any try here. Their
            // exceptions propagate to openLoadingDialogGenerate, which prints them.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // The curve is fixed to secp256r1, so statics.keysize has to agree with it; a size
            // that doesn't match the curve makes initialize reject the spec.
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(userId,
                            KeyProperties.PURPOSE_SIGN)
                            .setIsStrongBoxBacked(isKeyinSecureElement)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setKeySize(statics.keysize)
                            .setDigests(getDigest(statics.signAlgorithm))
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(200);

            KeyGenParameterSpec keySpec = builder.build();
            keyPairGenerator.initialize(keySpec);
            try {
                keyPair = keyPairGenerator.generateKeyPair();
                statics.keysGenerated = true;
                registerDevice();
                System.out.println("ECDSA key Generated!!");
            } catch (Exception e) {
                final BadAlerts badHealthDialog = new BadAlerts(PendingRequests.this);
                badHealthDialog.strongBoxAbsent();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        badHealthDialog.rootedDismiss();
                        restartApp();
                    }
                }, 3000);

            }

            // The pair is null when generation failed; by then the alert and the relaunch are
            // already scheduled.
            return keyPair;

        } else {
            // An unknown key type returns null here, with no alert and no registration.
            return null;
        }


    }

    /**
     * Reports whether the Android keystore holds an entry under userId. Any keystore error is
     * printed and treated as no key, which sends startup through authentication and key
     * generation.
     */
    public Boolean isKeyExist(String userId) {
        try {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            return androidKeyStore.containsAlias(userId);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void deleteKey(String userId) {

        // Delete the key with the given alias if it exists in the keystore.
        String message;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(userId)) {
                keyStore.deleteEntry(userId);
                keyStore.store(null);

                message = "Key deleted successfully";
            } else {
                message = "Key doesn't exist";
            }
            Log.d("Key Deletion", message);
        } catch (Exception e) {
            Log.e("Key Deletion", "Error deleting key: " + e.getMessage());
        }


    }

    /**
     * True only when an active network exists and reports itself connected. It does not test
     * whether the server can be reached.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager1 = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager1.getActiveNetworkInfo() != null && connectivityManager1.getActiveNetworkInfo().isConnected();
    }

}
