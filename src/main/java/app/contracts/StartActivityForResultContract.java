package app.contracts;

import android.content.Intent;

import androidx.activity.j_2;

/**
 * Launches the given {@link Intent} as it is and wraps the returned intent together
 * with the result code.
 */
public final class StartActivityForResultContract extends ResultContract<Intent, androidx.activity.result.a_2> {

    @Override
   public Intent createIntent(j_2 context, Intent input) {
       Intent input1 = input;
        // The input intent is launched unchanged.
        return input1;
    }



    @Override
    public androidx.activity.result.a_2 parseResult(Intent intent, int resultCode) {
        // The returned intent may be null and is passed through together with the result code.
        return new androidx.activity.result.a_2(intent, resultCode);
    }
}
