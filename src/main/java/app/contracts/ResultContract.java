package app.contracts;

import android.content.Intent;

import android.content.Context;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Contract that turns an input into an intent to launch and turns the returned
 * intent and result code into an output.
 *
 * @param <I> the type of the input required to execute this contract
 * @param <O> the type of the parsed result produced by this contract
 */
public abstract class ResultContract<I, O> {
    /**
     * Create the intent to launch for the given input.
     *
     * @param context to be used to create the intent
     * @param input the input of this contract
     *
     * @return Intent that can be launched
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Return a result that can be used in cases where no launch is necessary.
     *
     * <p>If the returned result is non-null, it should be used instead of launching.
     * The default implementation always returns {@code null}.
     *
     * @param context the context that will launch the activity
     * @param input the input of this contract
     *
     * @return a result or {@code null}
     */
    public ActivityResultContract.SynchronousResult<O> getSynchronousResult(Context context, I input) {
        // Returning null means the caller must launch the intent and later read the outcome
        // through parseResult. Subclasses override this to answer at once without launching when
        // the outcome is already known, as the permission contract does when every permission is
        // already granted.
        return null;
    }

    /**
     * Convert the returned intent and result code to the output type
     * expected by the contract.
     *
     * @param intent the returned intent, may be {@code null}
     * @param resultCode the returned result code
     *
     * @return parsed result
     */
    public abstract O parseResult(Intent intent, int resultCode);
}
