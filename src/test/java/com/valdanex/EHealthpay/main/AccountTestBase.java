/*
 * Shared helpers for the account-screen tests: filling fields, clicking, and waiting on toasts,
 * visible fragments and open dialogs. Each waiting method idles the looper until its condition
 * holds. login chains launchMain, submitLogin and awaitShown("home"), the usual way a test reaches
 * HomeFragment.
 */
package com.valdanex.EHealthpay.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valdanex.EHealthpay.AppTestBase;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;

/** Helpers for the account screens: typing, clicking, waiting on toasts, pages and progress. */
public abstract class AccountTestBase extends AppTestBase {
    /**
     * The same account number that SignedInBase uses.
     */
    protected static final String ACCOUNT = "0912345678";

    /** The EditText with this id, or the first one in the layout with this id. */
    protected static EditText field(View root, int id) {
        View v = root.findViewById(id);
        // Some ids name a wrapper layout rather than the EditText, as the password field does; in
        // that case its first child is taken.
        return (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0));
    }

    protected static void type(View root, int id, String text) {
        field(root, id).setText(text);
    }

    protected static void click(View root, int id) {
        // performClick returns true only if a click listener ran, so a view with no handler fails
        // the test here.
        assertTrue(root.findViewById(id).performClick());
    }

    /** Runs the action and waits for the toast it leads to; returns its text. */
    protected String awaitToast(Runnable action) {
        // The toast count is taken before the action, so a toast shown earlier cannot end the
        // wait. For example, if 2 toasts were shown, the wait ends at 3.
        int shown = ShadowToast.shownToastCount();
        action.run();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until no progress dialog is up: the presenters' request chains have answered. */
    protected void awaitProgress() {
        // Any showing dialog holds the wait, not only progress dialogs.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Waits until the fragment with this tag is on screen and returns it. */
    protected Fragment awaitShown(FragmentActivity activity, String tag) {
        idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment that has been added but is hidden does not count as shown.
            return f != null && f.isVisible();
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected String str(int res) {
        return app().getString(res);
    }

    protected MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the account and password into the login form and presses the login button. */
    protected void submitLogin(MainActivity main, String account, String pwd) {
        View form = main.findViewById(R.id.main_layout);
        type(form, R.id.edit_account, account);
        // field resolves the wrapper layout of the password field to its EditText.
        type(form, R.id.edit_login_password, pwd);
        click(form, R.id.button_login);
    }

    /** Logs in through the login form and waits for HomeFragment. */
    protected MainActivity login(String account, String pwd) {
        MainActivity main = launchMain();
        submitLogin(main, account, pwd);
        awaitShown(main, "home");
        return main;
    }
}
