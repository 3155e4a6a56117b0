/*
 * Returns the binder of a new Authenticator on each bind, so the account manager can call it
 * across processes.
 */
package com.renrivex.antidepression.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the app's account authenticator.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
