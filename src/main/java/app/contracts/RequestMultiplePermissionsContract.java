package app.contracts;

import android.content.Intent;

import android.content.Context;
import androidx.activity.result.contract.ActivityResultContract;

import androidx.core.content.ContextCompat;
import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;




/**
 * Maps each requested permission name to whether it was granted.
 */
public final class RequestMultiplePermissionsContract extends ResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] input) {
       String[] input1 = input;
        // The same permissions extra key is read back in parseResult.
        Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input1);
        return putExtra;
    }



    @Override
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(
            Context context, String[] input) {
        String[] input1 = input;
        // An empty request is answered with an empty map without launching anything.
        if (input1.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(Collections.<String, Boolean>emptyMap());
        }
        boolean allGranted = true;
        for (String p : input1) {
            // A status of 0 counts as granted. The first other status stops the scan and leads to
            // a null result, so the request is launched.
            if (!(ContextCompat.checkSelfPermission(context, p) == 0)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            // The capacity never goes below 16, even for one or two permissions.
            int capacity = input1.length < 3 ? input1.length + 1 : (int) (input1.length / 0.75F + 1.0F);
            if (capacity < 16) {
                capacity = 16;
            }
            Map<String, Boolean> map = new LinkedHashMap<>(capacity);
            int i = 0;
            int length = input1.length;
            while (i < length) {
                String it = input1[i];
                i++;
                // A duplicate name in the input keeps one key, at the position of its first
                // occurrence.
                map.put(it, Boolean.TRUE);
            }
            return new ActivityResultContract.SynchronousResult<>(map);
        }
        return null;
    }

    @Override
   public Map<String, Boolean> parseResult(Intent intent, int resultCode) {
        Map map = Collections.emptyMap();
        // Only result code -1 with an intent is parsed. Any other code, or a null intent, yields
        // an empty map.
        if ((resultCode == -1) && (intent != null)) {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if ((grantResults != null) && (permissions != null)) {
                ArrayList grantResultsList = new ArrayList(grantResults.length);
                for (int x : grantResults) {
                    grantResultsList.add(Boolean.valueOf(x == 0));
                }
                ArrayList permissionsList = new ArrayList();
                for (String permission : permissions) {
                    // Null names are dropped before pairing, so grant results pair by position
                    // with the remaining names only.
                    if (permission != null) {
                        permissionsList.add(permission);
                    }
                }
                // Pair the non-null permissions with the grant results in order
                Iterator iterator1 = permissionsList.iterator();
                Iterator iterator = grantResultsList.iterator();
                Map<String, Boolean> list = new LinkedHashMap<>();
                // Pairing stops at the shorter list, and any extra names or results are ignored.
                while (iterator1.hasNext() && iterator.hasNext()) {
                    list.put((String) iterator1.next(), (Boolean) iterator.next());
                }
                return list;
            }
        }
        return map;
    }
}
