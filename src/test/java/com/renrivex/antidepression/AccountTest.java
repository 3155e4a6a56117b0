/*
 * Checks the path from the system to the login screen. The test binds AuthenticatorService as the
 * account manager would, calls addAccount through the IAccountAuthenticator binder interface,
 * takes the intent from the result bundle and starts AuthActivity with it. The first view of the
 * activity's content must show the auth_error string.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivex.antidepression.accounts.AuthActivity;
import com.renrivex.antidepression.accounts.AuthenticatorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTest {

    @Test
    public void addingAnAccountFromTheSystemOpensAuthActivity() throws Exception {
        // The system's account manager calls the authenticator, with the permission it holds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The action the account manager uses when it binds to authenticators.
        Intent bind = new Intent("android.accounts.AccountAuthenticator");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
        // A one-slot array, because the anonymous response class can write only through a captured
        // effectively-final variable.
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // If no result arrives, the slot stays null and the getParcelable call below
                // throws NullPointerException.
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error from the authenticator fails the test at once.
                throw new AssertionError(errorMessage);
            }
        }, AuthActivity.ACCOUNT_TYPE, null, null, new Bundle());

        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        // setup runs create, start and resume before any views are read.
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Only the first child of the content view is compared.
        assertEquals(screen.getString(R.string.auth_error), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
