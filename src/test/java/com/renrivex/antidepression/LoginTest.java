/*
 * Exercises the login screen against the local server: input checks that stop a request, refused
 * and accepted credentials, a login that finishes after its fragment is gone, the Controller
 * logging in again when the server drops the session, the register and instructions links, both
 * forgotten-credential flows, and the licence checker's refusal dialog. Each test starts with the
 * server up and a LoginActivity whose first fragment is attached. Outcomes are read from toasts,
 * the started-activity queue, Prefs, AccountManager and the server's mail log.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.android.vending.licensing.LicenseChecker;
import com.renrivex.antidepression.accounts.AuthActivity;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.fragments.ForgotPassFragment;
import com.renrivex.antidepression.fragments.InformationFragment;
import com.renrivex.antidepression.fragments.LoginFragment;
import com.renrivex.antidepression.storage.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class LoginTest extends AppTest {

    private LoginActivity login;

    @Before
    public void openLogin() {
        // The server must run before the activity is built, so the app's server property already
        // points at it.
        Host.server();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles so the activity's first fragment transaction runs and the login fields exist.
        Host.waitFor(() -> true);
    }

    private Fragment page() {
        Host.waitFor(() -> true);
        return login.getSupportFragmentManager().findFragmentById(R.id.login_content);
    }

    private void logIn(String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click only starts the login; callers wait for its toast or its side effects.
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void emptyNameOrPasswordSendsNothing() {
        logIn("", "demo1234");
        // Each empty field gets its own toast before any request is made.
        assertEquals("No username specified", ShadowToast.getTextOfLatestToast());
        logIn("demo", "");
        assertEquals("No password specified", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // getUser holds the name at index 0 and the password at index 1; a null name means no user
        // was stored.
        assertNull(new Prefs(login).getUser()[0]);
    }

    @Test
    public void aWrongPairIsRefused() {
        logIn("demo", "wrong");
        // Waits for the refusal toast, which can only come after the server replies.
        Host.waitFor(() -> "wrong user/pass".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new Prefs(login).getUser()[0]);
    }

    @Test
    public void theRightPairIsStoredAsAnAccountAndOpensTheMainScreen() {
        logIn("demo", "demo1234");
        Host.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Prefs prefs = new Prefs(login);
        assertEquals("demo", prefs.getUser()[0]);
        assertEquals("demo1234", prefs.getUser()[1]);
        // The seeded user has id 1 on the server, the same id PushTest finds in the server log.
        assertEquals(1, prefs.getLong("user_id"));
        assertEquals("demo", AccountManager.get(login).getAccountsByType(AuthActivity.ACCOUNT_TYPE)[0].name);
    }

    @Test
    public void aLoginThatEndsAfterThePageWasLeftStillStoresTheUser() {
        logIn("demo", "demo1234");
        Fragment page = login.getSupportFragmentManager().findFragmentById(R.id.login_content);
        // Removes the login fragment while the request is still in flight, so its result arrives
        // with no page to show it.
        login.getSupportFragmentManager().beginTransaction().remove(page).commit();
        login.getSupportFragmentManager().executePendingTransactions();
        // Polls Prefs instead of the UI, because no fragment remains to show the outcome.
        Host.waitFor(() -> new Prefs(login).getLong("user_id") == 1);
        assertEquals("demo", AccountManager.get(login).getAccountsByType(AuthActivity.ACCOUNT_TYPE)[0].name);
    }

    @Test
    public void aLapsedSessionIsAnsweredByANewLoginWithTheStoredCredentials() throws Exception {
        new Prefs(login).setUser("demo", "demo1234");
        // Logs in once so the Controller holds a session, which the server reset then drops.
        Controller.getInstance().login("demo", "demo1234");
        Host.server().reset();
        // checkNews must log in again by itself with the stored pair and return the news count; 3
        // matches the three seeded articles NewsTest loads.
        assertEquals("3", Controller.getInstance().checkNews(login).getResponse());

        new Prefs(login).setUser("demo", "wrong");
        Host.server().reset();
        // With a wrong stored password the second login fails, and the call reports the auth error
        // instead of a response.
        assertEquals("auth error", Controller.getInstance().checkNews(login).getError());
    }

    @Test
    public void registerAndInstructionsLinksOpenTheirPages() {
        login.findViewById(R.id.login_noaccount).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The register link opens the URL from the string resources in a browser instead of a page
        // in the activity.
        assertEquals(login.getString(R.string.url_register), browser.getDataString());

        login.findViewById(R.id.login_instructions).performClick();
        assertTrue(page() instanceof InformationFragment);
        login.onBackPressed();
        assertTrue(page() instanceof LoginFragment);
    }

    /**
     * The confirmation is showing, not the progress dialog of the request.
     */
    private static boolean confirmed() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise the wait would end
        // while the request's progress is still showing.
        return dialog != null && !(dialog instanceof ProgressDialog);
    }

    @Test
    public void restoringThePasswordConfirmsAndReturnsToLogin() {
        login.findViewById(R.id.login_forget_pass).performClick();
        assertTrue(page() instanceof ForgotPassFragment);
        ((EditText) login.findViewById(R.id.forget_email)).setText("demo@calmhelper.example");
        login.findViewById(R.id.submit).performClick();
        Host.waitFor(LoginTest::confirmed);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.forget_confirm), shadowOf(confirm).getMessage().toString());
        // Index 0 is the first server log entry since the reset; only the start of the line is
        // checked.
        assertTrue(Host.server().getLog().get(0).startsWith("mail to demo@calmhelper.example: your new password is"));
        // Confirming the dialog returns to the login page.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(page() instanceof LoginFragment);
    }

    @Test
    public void restoringTheLoginNameAfterThePasswordPageShowsTheServerError() {
        login.findViewById(R.id.login_forget_pass).performClick();
        // Visits the password page and goes back first, so the login-name request runs after it in
        // the same activity.
        page();
        login.onBackPressed();
        page();
        login.findViewById(R.id.login_forget_username).performClick();
        assertTrue(page() instanceof ForgotPassFragment);
        ((EditText) login.findViewById(R.id.forget_email)).setText("nobody@calmhelper.example");
        login.findViewById(R.id.submit).performClick();
        // An unknown address gets the server's error as a toast, and the page stays open so a
        // second address can be submitted.
        Host.waitFor(() -> "No account with this e-mail address".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.forget_email)).setText("sam@calmhelper.example");
        login.findViewById(R.id.submit).performClick();
        Host.waitFor(LoginTest::confirmed);
        // A known address leads to a mail giving the login name, the first log entry since the
        // reset.
        assertEquals("mail to sam@calmhelper.example: your login name is sam", Host.server().getLog().get(0));
    }

    @Test
    public void theLicenceCheckIsNeverStartedAndItsStandInRefuses() throws Exception {
        // No dialog at start shows that setup never ran the check.
        assertNull(ShadowDialog.getLatestDialog());
        // The checker is private, so reflection fetches it to call checkAccess directly.
        Field checker = LoginActivity.class.getDeclaredField("mChecker");
        checker.setAccessible(true);
        ((LicenseChecker) checker.get(login)).checkAccess(login);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.license_not_valid_error), shadowOf(refused).getMessage().toString());
        // The refusal shows its dialog but leaves the activity open.
        assertFalse(login.isFinishing());
    }
}
