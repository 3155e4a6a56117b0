/*
 * Account authenticator screen for the account type named in ACCOUNT_TYPE; when it is created it
 * shows the auth_error layout and does nothing else.
 */
package com.renrivex.antidepression.accounts;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

import com.renrivex.antidepression.R;

public class AuthActivity extends AccountAuthenticatorActivity {

    public final static String ACCOUNT_TYPE = "org.renrivex.android.antidepression";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_error);
    }
}
