/*
 * Plain stand-in for the licence server client com.google.android.vending.licensing, which no
 * registry serves. It never reads the key and always refuses.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
