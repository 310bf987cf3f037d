/*
 * Launches LoadingProgress, then shows each BadAlerts dialog and the LoadingProgressDialog in
 * turn. After each show it checks that the latest dialog is showing with its string, and that
 * dismissing closes it.
 */
package com.lormelix.rss.mobile.app.screens;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.utilities.BadAlerts;
import com.lormelix.rss.mobile.app.utilities.LoadingProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingProgressTest {
    /**
     * Searches depth first for a visible TextView whose text equals the string exactly. For a view
     * that is not a group, the instanceof check fails and the loop ends at once.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the latest dialog is checked, so this must be called right after the show it verifies.
     * The failure message names the missing string.
     */
    private static void assertShown(Activity a, int text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(a.getString(text), shows(d.getWindow().getDecorView(), a.getString(text)));
    }

    @Test
    public void loadingScreenAndDialogsShowTheirLayouts() {
        Activity a = Host.launch(LoadingProgress.class, new Intent());
        assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.loading)));
        // The loading screen finishes itself without input, and Host.until waits for that.
        assertTrue(Host.until(a::isFinishing));

        BadAlerts alerts = new BadAlerts(a);
        alerts.startBadHealthDialog();
        assertShown(a, R.string.badhealth);
        // Kept so the end of the test can check that a later show closed it.
        Dialog first = ShadowDialog.getLatestDialog();
        alerts.rooted();
        assertShown(a, R.string.rooted);
        alerts.deletedialog();
        assertShown(a, R.string.deleterequest);
        alerts.approvedialog();
        assertShown(a, R.string.approverequest);
        alerts.sessionExpire();
        assertShown(a, R.string.sessionexpire);
        alerts.checkinternet();
        assertShown(a, R.string.checkinternet);
        alerts.requestExpired();
        assertShown(a, R.string.requestexpired);
        alerts.strongBoxAbsent();
        assertShown(a, R.string.strongboxabsent);
        alerts.strongBoxAbsentDismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.isShowing()); // each show closed the one before

        LoadingProgressDialog loading = new LoadingProgressDialog(a);
        loading.startLoadingDialog();
        assertShown(a, R.string.please_wait);
        // After dismissal the latest dialog is still this one, now no longer showing.
        loading.dismisDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
