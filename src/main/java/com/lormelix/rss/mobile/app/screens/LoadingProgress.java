/*
 * Shows the loading-progress layout and closes itself after three seconds, returning to the screen
 * beneath it.
 */
package com.lormelix.rss.mobile.app.screens;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.lormelix.rss.mobile.app.R;

public class LoadingProgress extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_progress);

        // Handler() binds to the looper of the thread running onCreate, the main thread, so finish
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Close this screen after 3 seconds
                finish();
            }
        }, 3000); // 3000 milliseconds = 3 seconds
    }
}
