/*
 * The host's part of a phone, for the Robolectric runs (the start launcher and the tests). It starts
 * the gateway stand-in on 127.0.0.1 and points the app's baseUrl preference at it, installs the
 * keystore stand-in, runs the main looper while network answers come in, and launches each activity
 * the app starts, as Android would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lormelix.rss.mobile.app.utilities.SharedPreferencesUtils;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    public static GatewayStub gateway;

    /** A fresh gateway stand-in for each run, the baseUrl preference and the keystore stand-in. */
    public static GatewayStub boot() {
        if (gateway != null) {
            gateway.stop();
        }
        gateway = GatewayStub.start(0, "stubs/gateway-data.json");
        AndroidKeyStoreStub.install();
        SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "baseUrl", "http://127.0.0.1:" + gateway.port());
        return gateway;
    }

    /** Runs the main looper, 100 ms of app time a step, until done holds or about 10 s pass. */
    public static boolean until(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the app to start an activity, then launches it; null when none is started. */
    @SuppressWarnings("unchecked")
    public static Activity next() {
        ShadowStarts starts = new ShadowStarts();
        if (!until(starts)) {
            return null;
        }
        try {
            return launch((Class<Activity>) Class.forName(starts.intent.getComponent().getClassName()), starts.intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ShadowStarts implements BooleanSupplier {
        Intent intent;

        @Override
        public boolean getAsBoolean() {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return intent != null;
        }
    }
}
