/*
 * Login screen that checks that username and password are not empty and then runs LoginTask. The
 * task calls Controller.login and, in the background, removes any existing accounts of the app's
 * account type from AccountManager. On success the response is parsed as a user id. A non-negative
 * id stores the credentials and the id in Prefs, adds a new account and starts MainActivity in
 * place of the host. Other links switch LoginActivity to username or password recovery or the
 * instructions page, or open the registration URL in a browser.
 */
package com.renrivex.antidepression.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.antidepression.LoginActivity;
import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.AsyncTask;

import java.io.IOException;

public class LoginFragment extends Fragment {
    private EditText mLogin;
    private EditText mPassword;
    private View mButtonLogin;
    /**
     * True while LoginTask runs; onResume uses it to show the dialog again after a pause.
     */
    private boolean isProgressShown = false;
    private ProgressDialog mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((LoginActivity) getActivity()).setHeaderLogin(getString(R.string.login_title));
        mLogin = (EditText) getView().findViewById(R.id.login_username);
        mPassword = (EditText) getView().findViewById(R.id.login_password);
        TextView content = (TextView)getView().findViewById(R.id.login_title);
        // Makes links in the title text clickable.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        View forgetPass = getView().findViewById(R.id.login_forget_pass);
        View forgetName = getView().findViewById(R.id.login_forget_username);
        forgetName.setOnClickListener(new View.OnClickListener() {
            // false asks LoginActivity for the username recovery page, and the listener below
            // passes true for password recovery.
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).setForgetPassPage(false);
            }
        });
        forgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).setForgetPassPage(true);
            }
        });
        View register = getView().findViewById(R.id.login_noaccount);
        register.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                registerIntent.setData(Uri.parse(getString(R.string.url_register)));
                startActivity(registerIntent);
            }
        });
        View instructions = getView().findViewById(R.id.login_instructions);
        instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).setInfoPage();
            }
        });
        mButtonLogin = getView().findViewById(R.id.login_button);
        mButtonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String user = mLogin.getText().toString();
                String pass = mPassword.getText().toString();
                // The username is checked first, so when both fields are empty only the username
                // message appears.
                if (user.length() == 0) {
                    Toast.makeText(getActivity(), "No username specified", Toast.LENGTH_LONG).show();
                } else if (pass.length() == 0) {
                    Toast.makeText(getActivity(), "No password specified", Toast.LENGTH_LONG).show();
                } else {
                    // Disabled so repeated taps cannot start tasks in parallel; onPostExecute
                    // enables it again.
                    mButtonLogin.setEnabled(false);
                    new LoginTask().execute(user, pass);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopProgress();
    }

    private void showProgress() {
        if (isProgressShown && mProgress == null) {
            mProgress = ProgressDialog.show(getActivity(), null, null, true);
        }
    }

    private void stopProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private class LoginTask extends AsyncTask<String, Void, Controller.Response> {
        String user;
        String pass;
        // The result may arrive after the fragment was detached, so the user is stored through
        // the application.
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread at the start, because getActivity may return null by the time
            // onPostExecute runs.
            context = getActivity().getApplicationContext();
            isProgressShown = true;
            showProgress();
        }

        @Override
        protected Controller.Response doInBackground(String... params) {
            user = params[0];
            pass = params[1];
            Controller controller = Controller.getInstance();
            Controller.Response resp = controller.login(user, pass);
            // Old accounts are removed whether or not the login succeeded. If the fragment is
            // already detached, they are left in place.
            if(getActivity() != null) {
                AccountManager am = AccountManager.get(getActivity());
                // Runs on the background thread because deleteOldAccounts blocks on each removal.
                deleteOldAccounts(am);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(Controller.Response result) {
            mButtonLogin.setEnabled(true);
            isProgressShown = false;
            stopProgress();
            // Success needs all of these: no error, a non-null response, a response that parses as
            // a long, and a value of at least 0. For example, "42" stores user id 42, while "-1"
            // or "abc" falls through to "unknown error".
            if (result.getError() == null) {
                if (result.getResponse() != null) {
                    try {
                        long uid = Long.parseLong(result.getResponse());
                        if (uid >= 0) {
                            Prefs pref = new Prefs(context);
                            pref.setUser(user, pass);
                            pref.putLong("user_id", uid);
                            // add account to the AccountManager
                            AccountManager am = AccountManager.get(context);
                            // The account is named after the login and uses the type that
                            // deleteOldAccounts clears.
                            Account acc = new Account(user, "org.renrivex.android.antidepression");
                            am.addAccountExplicitly(acc, "samiiSecretniiParol", null);
                            // The fragment may have been detached while the request ran. The data
                            // above is still saved through the application context, but the switch
                            // to MainActivity happens only while attached.
                            if (isAdded()) {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            }
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                showToast("unknown error");
            } else {
                // The server error "auth error" is matched ignoring case and replaced with a
                // clearer message; any other error text is shown as it is.
                if (result.getError().equalsIgnoreCase("auth error")) {
                    showToast("wrong user/pass");
                } else {
                    showToast(result.getError());
                }
            }
        }

        private void showToast(String text) {
            // Skips the toast when the fragment has no activity or the activity is closing.
            if(getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        }
        
        private void deleteOldAccounts(AccountManager am) {
            Account[] accs = am.getAccountsByType("org.renrivex.android.antidepression");
            for (Account account : accs) {
                // No callback is passed, and getResult blocks until removal ends. A failure is
                // printed and the loop goes on to the next account.
                AccountManagerFuture<Boolean> remove = am.removeAccount(account, null, null);
                try {
                    remove.getResult();
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
