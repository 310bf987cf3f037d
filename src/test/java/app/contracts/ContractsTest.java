/*
 * Checks the two activity-result contracts under Robolectric. For the multiple-permission contract
 * it covers the synchronous shortcut and how requested names pair with grant codes. For the
 * start-for-result contract it checks that the intent and result code pass through untouched.
 */
package app.contracts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String SMS = Manifest.permission.RECEIVE_SMS;

    @Test
    public void permissionsAnswerAtOnceWhenGrantedAndPairResults() {
        Application app = RuntimeEnvironment.getApplication();
        RequestMultiplePermissionsContract contract = new RequestMultiplePermissionsContract();
        String[] both = {CAMERA, SMS};
        shadowOf(app).grantPermissions(CAMERA);
        // With only CAMERA granted, the shortcut returns null, so the contract has to launch the
        // request. It answers at once only when every permission is already held.
        assertNull(contract.getSynchronousResult(app, both));
        shadowOf(app).grantPermissions(SMS);
        assertEquals(Map.of(CAMERA, true, SMS, true), contract.getSynchronousResult(app, both).getValue());

        Intent result = contract.createIntent(app, both)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        assertEquals(Map.of(CAMERA, true, SMS, false), contract.parseResult(result, Activity.RESULT_OK));
        // A cancelled result yields an empty map even when the intent carries grant codes.
        assertTrue(contract.parseResult(result, Activity.RESULT_CANCELED).isEmpty());
    }

    @Test
    public void startForResultPassesIntentAndCodeThrough() {
        StartActivityForResultContract contract = new StartActivityForResultContract();
        Intent launch = new Intent("scan");
        assertSame(launch, contract.createIntent(RuntimeEnvironment.getApplication(), launch));
        Intent data = new Intent().putExtra("text", "code");
        ActivityResult result = contract.parseResult(data, Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(data, result.getData());
    }
}
