/*
 * Implements the account authenticator that the system calls for this app's account type. Only
 * addAccount does work: it returns an intent for AuthActivity that carries the system's response
 * object, so the login screen can report back to the account manager. Every other operation
 * returns null.
 */
package com.renrivex.antidepression.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the account type AuthActivity.ACCOUNT_TYPE. Accounts are added by the login
 * screen; adding one from the system opens AuthActivity.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Used only to build the AuthActivity intent in addAccount.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, AuthActivity.class);
        // Passes the caller's response object on, so AuthActivity can answer the request that
        // started it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // A KEY_INTENT result tells the account manager to start this activity rather than take a
        // finished account.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // This and the remaining operations do no work and return null.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
