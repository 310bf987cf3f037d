/*
 * Requests several runtime permissions at once and reports, for each permission, whether it was
 * granted. getSynchronousResult is checked first and skips the launch when every permission is
 * already held. Otherwise createIntent packs the names into a request intent, and parseResult
 * turns the returned intent into a map from name to granted, kept in request order.
 */
package app.contracts;

import android.app.Activity;
import android.content.Intent;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.activity.result.contract.ActivityResultContract;

import androidx.core.content.ContextCompat;
import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;




public final class RequestMultiplePermissionsContract extends ResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] input) {
        // parseResult reads the permission names back from this same extra key.
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }



    @Override
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(
            Context context, String[] input) {
        if (input.length == 0) {
            // An empty request returns an empty map at once, so nothing is launched.
            return new ActivityResultContract.SynchronousResult<>(Collections.<String, Boolean>emptyMap());
        }
        boolean allGranted = true;
        for (String p : input) {
            // Only PERMISSION_GRANTED counts as granted. The first other status stops the scan and leads to
            // a null result, so the request is launched.
            if (!(ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            // Sizes the map for the default 0.75 load factor with a floor of 16. For 2 permissions
            // this gives 3, raised to 16. For 20 it gives 20 / 0.75 + 1 = 27.67, truncated to 27.
            int capacity = input.length < 3 ? input.length + 1 : (int) (input.length / 0.75F + 1.0F);
            if (capacity < 16) {
                capacity = 16;
            }
            // Insertion order follows the request. A repeated name keeps a single entry.
            Map<String, Boolean> map = new LinkedHashMap<>(capacity);
            for (String permission : input) {
                map.put(permission, Boolean.TRUE);
            }
            return new ActivityResultContract.SynchronousResult<>(map);
        }
        // A null result tells the caller to launch the intent.
        return null;
    }

    @Override
   public Map<String, Boolean> parseResult(Intent intent, int resultCode) {
        Map<String, Boolean> map = Collections.emptyMap();
        // Only RESULT_OK with an intent is parsed. Any other code, or a null intent, yields
        // an empty map.
        if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if ((grantResults != null) && (permissions != null)) {
                ArrayList<Boolean> grantResultsList = new ArrayList<>(grantResults.length);
                for (int x : grantResults) {
                    grantResultsList.add(x == PackageManager.PERMISSION_GRANTED);
                }
                ArrayList<String> permissionsList = new ArrayList<>();
                for (String permission : permissions) {
                    // Dropping nulls shifts later names onto earlier results. With names [A, null,
                    // B] and results [granted, denied, granted], this gives A=true and B=false.
                    if (permission != null) {
                        permissionsList.add(permission);
                    }
                }
                // Pair the non-null permissions with the grant results in order
                Iterator<String> iterator1 = permissionsList.iterator();
                Iterator<Boolean> iterator = grantResultsList.iterator();
                Map<String, Boolean> list = new LinkedHashMap<>();
                // Pairing stops at the shorter list, so any extra names or results are dropped.
                while (iterator1.hasNext() && iterator.hasNext()) {
                    list.put(iterator1.next(), iterator.next());
                }
                return list;
            }
        }
        return map;
    }
}
