/*
 * Plain stand-in for the licence server client com.google.android.vending.licensing, which no
 * registry serves. It never reads the key and always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
