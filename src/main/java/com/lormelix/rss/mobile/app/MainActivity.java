package com.lormelix.rss.mobile.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lormelix.rss.mobile.app.screens.ProcessRequest;
import com.lormelix.rss.mobile.app.screens.SplashScreen;
import com.lormelix.rss.mobile.app.utilities.statics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences mSharedPreferences;

    private void startProcessRequestActivity(int reqId){
        Intent intent = new Intent(this, ProcessRequest.class);
        intent.putExtra("id", reqId); // Passing reqId to ProcessRequest.class
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before FirebaseMessaging.getInstance() below, which needs an initialized
        // default app.
        FirebaseApp.initializeApp(this);

        Intent intent = getIntent();

        // PROCESS if is there any redirection from notification about a Request.
        if (intent != null && intent.hasExtra("reqId")) {
            String reqId = intent.getStringExtra("reqId");
            // The extra arrives as a String, but ProcessRequest reads an int under "id". A missing
            // or non-numeric value throws NumberFormatException here.
            int requestId = Integer.parseInt(reqId);
            startProcessRequestActivity(requestId);
        }
        else{
            // If there is no redirection we are using a complete splash screen experience in which
            // we are retrieving and caching FCM here.

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure statics.fcm keeps whatever value it already had.
                    if (!task.isSuccessful()) {
                        Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    statics.fcm = task.getResult();

                    // Log the token
                    String msg = statics.fcm;
                    Log.d("ContentValues", "FCM Token is " + msg);
                }
            });

            // Only this branch creates the channel and fetches the token. Re-creating an existing
            // "lormeLix" channel keeps its importance.
            NotificationChannel channel = new NotificationChannel("lormeLix","lormeLix", NotificationManager.IMPORTANCE_DEFAULT);



            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // Starts without waiting for the token callback, so SplashScreen may see statics.fcm
            // unset.
            Intent intent2 = new Intent(this, SplashScreen.class);
            //Starting Splash Screen

            startActivity(intent2);
        }


    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
