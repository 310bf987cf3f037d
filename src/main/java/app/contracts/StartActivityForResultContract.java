package app.contracts;

import android.content.Intent;

import android.content.Context;

/**
 * Launches the given {@link Intent} as it is and wraps the returned intent together
 * with the result code.
 */
public final class StartActivityForResultContract extends ResultContract<Intent, androidx.activity.result.ActivityResult> {

    @Override
   public Intent createIntent(Context context, Intent input) {
        // The input intent is launched unchanged.
        return input;
    }



    @Override
    public androidx.activity.result.ActivityResult parseResult(Intent intent, int resultCode) {
        // The returned intent may be null and is passed through together with the result code.
        return new androidx.activity.result.ActivityResult(resultCode, intent);
    }
}
