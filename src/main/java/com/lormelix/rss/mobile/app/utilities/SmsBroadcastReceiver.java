/*
 * Turns the SMS Retriever broadcast into listener callbacks. onReceive checks the action and reads
 * the Status extra. On success it passes the consent intent from the extras to onSuccess, and a
 * timeout calls onFailure with nothing.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS User Consent broadcast. On success the listener gets the consent intent, which
 * the caller launches to ask the user to share the message. The listener must be set before the
 * receiver is registered. Other status codes are ignored.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Both the success and timeout branches call it without a null check, so it has to be assigned
     * before either status can arrive.
     */
    public SmsBroadcastReceiverListener smsBroadcastReceiverListener;

    public SmsBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            switch (smsRetrieverStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    smsBroadcastReceiverListener.onSuccess(consentIntent);
                    break;
                // Timeout is the only failure reported, and it carries no intent for the listener.
                case CommonStatusCodes.TIMEOUT:
                    smsBroadcastReceiverListener.onFailure();
                    break;
            }
        }
    }

    public interface SmsBroadcastReceiverListener {
        void onSuccess(Intent intent);

        void onFailure();
    }
}
