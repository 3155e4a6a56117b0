/*
 * Reports the device's GCM registration id to the app's server through Controller and returns true
 * when that fails; unregister only logs.
 */
package com.renrivex.antidepression.gcm;

import android.content.Context;
import android.util.Log;

import com.renrivex.antidepression.api.Controller;

public class GCMUtils {
    public static final String TAG = "GCM";

    public static boolean register(Context context, String regId) {
        Log.i(TAG, "registering device (regId = " + regId + ")");

        // Any non-null error in the response counts as failure, so callers read a true result as
        // failed.
        Controller.Response resp = Controller.getInstance().getGCMRegister(context, regId);
        if(resp.getError() != null) // Error
            return true;

        return false;
    }

    public static void unregister(Context context, String regId) {
        Log.i(TAG, "unregistering device (regId = " + regId + ")");
    }

}
