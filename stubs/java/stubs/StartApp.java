/*
 * The start: a host-side launcher (README: how to start the app). It launches MainActivity under
 * Robolectric with the baseUrl preference pointed at the gateway stand-in on 127.0.0.1, lets the
 * splash run, follows the screens the app opens and prints the screen it reached with its texts.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormelix.rss.mobile.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host.boot();
        Activity screen = Host.launch(MainActivity.class, new Intent());
        for (Activity next = Host.next(); next != null; next = Host.next()) {
            screen = next;
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
