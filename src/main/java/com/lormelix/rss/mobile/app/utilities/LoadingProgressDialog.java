/*
 * Shows a non-cancelable AlertDialog built from the loading_progress layout and closes it on
 * request.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lormelix.rss.mobile.app.R;

public class LoadingProgressDialog {
    private AlertDialog alertDialog;
    private Activity activity;

    public LoadingProgressDialog(Activity activity){
        this.activity = activity;
    }

    public void startLoadingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.loading_progress, null);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only the dialog from the latest startLoadingDialog call is held, so this closes that one;
     * called before any start, alertDialog is null and this throws NullPointerException.
     */
    public void dismisDialog(){

        alertDialog.dismiss();
    }
}
