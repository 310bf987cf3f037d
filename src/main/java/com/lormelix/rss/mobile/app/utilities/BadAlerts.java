/*
 * Builds modal dialogs for the host Activity from layout resources, with one show and one dismiss
 * method per layout. Every show method runs the same steps: it creates a new Dialog on the
 * activity, sets the layout as content, sets the shared background drawable, sizes the window to
 * its content, shows it, and then blocks cancelling by back or outside touch.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.lormelix.rss.mobile.app.R;

/**
 * Shows blocking dialogs. Every show method closes the dialog shown before and replaces the single
 * dialog field, and every dismiss method closes whichever dialog was shown last, whatever its name.
 * A dismiss before any show throws NullPointerException.
 */
public class BadAlerts {
    private Activity activity;
    private Dialog dialog;
    private AlertDialog alertDialog;

    public BadAlerts(Activity activity){
        this.activity = activity;
    }
    /**
     * Dismissing the earlier dialog first keeps at most one dialog from this instance on screen.
     * Because the dialogs cannot be cancelled, the matching dismiss call is the only way one
     * closes.
     */
    public void startBadHealthDialog(){
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.bad_health_dialog);
        // The background drawable replaces the theme's window background, and WRAP_CONTENT sizes
        // the window to the inflated layout rather than to the theme's default width.
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Setting these flags after show() still takes effect, because they only govern how the
        // showing dialog reacts to back presses and outside touches.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }
    public void dismisBadHealthDialog(){
        dialog.dismiss();
    }

    /**
     * Uses the same build steps as startBadHealthDialog, with the rooted_device layout.
     */
    public void rooted() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.rooted_device);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void rootedDismiss() {
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the deletedialog layout.
     */
    public void deletedialog() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.deletedialog);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }
    public void deletedialogdismiss(){
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the approvedialog layout.
     */
    public void approvedialog() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.approvedialog);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void approvedialogdismiss() {
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the sessionexpire layout.
     */
    public void sessionExpire() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.sessionexpire);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void sessionExpireDismiss() {
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the check_internet layout.
     */
    public void checkinternet() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.check_internet);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void checkinternetdismss() {
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the request_expired layout.
     */
    public void requestExpired() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.request_expired);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void requestExpiredDismissed() {
        dialog.dismiss();
    }

    /**
     * Uses the same build steps, with the strong_box_absent layout.
     */
    public void strongBoxAbsent() {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.strong_box_absent);
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void strongBoxAbsentDismiss() {
        dialog.dismiss();
    }
}
