/*
 * Plain stand-in for the licence server client com.google.android.vending.licensing, which no
 * registry serves. It never reads the key and always refuses.
 */
package com.google.android.vending.licensing;

/**
 * Declares no methods, unlike the library's Policy, which also declares allowAccess and
 * processServerResponse.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
