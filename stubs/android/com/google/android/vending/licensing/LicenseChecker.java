/*
 * Plain stand-in for the licence server client com.google.android.vending.licensing, which no
 * registry serves. It never reads the key and always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread, while the library first asks the licence server
        // and calls back later.
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
