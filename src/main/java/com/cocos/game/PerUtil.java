/*
 * Asks Android for the runtime permissions held in mNeedRequestPMSList through the activity, using
 * request code 100.
 */
package com.cocos.game;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PerUtil {

    private List<String> mNeedRequestPMSList = new ArrayList<>();
    private static class PerUtilInstance { private static final PerUtil mInstance = new PerUtil(); }
    public static PerUtil shared() { return PerUtilInstance.mInstance; }
    private PerUtil() {
    }

    /**
     * Returns true below API 23 or when the list is empty. Otherwise it starts the system request
     * and returns false; the answer arrives later in the activity's permission result callback for
     * code 100.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (mNeedRequestPMSList.size() == 0) {
                return true;
            }
            String[] pmss = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(pmss);
            ActivityCompat.requestPermissions(AppActivity.getDefault(), pmss, 100);
            return false;
        }
        return true;
    }
}
