/*
 * Tests of password reset and password change, in three flows. With an empty password field, the
 * login form's forget link shows ForgetPasswordFragment in place. With a password typed, the same
 * link starts ForgetPasswordActivity for a result. The member tab of EHealthActivity opens the
 * same fragment to change the password. Every flow waits for the code or request sent as the page
 * opens, then checks a server failure, wrong input and a successful submit. Each flow ends by
 * logging in with the new password.
 */
package com.valdanex.EHealthpay.main;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.forgetpassword.view.ForgetPasswordActivity;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.view.ForgetPasswordFragment;
import com.valdanex.EHealthpay.main.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPasswordTest extends AccountTestBase {

    /** Fills the three fields of fragment_forget and presses Enter; returns the toast. */
    private String submit(Fragment page, String first, String pwd, String confirm) {
        View v = page.getView();
        type(v, R.id.edit_password, first);
        type(v, R.id.edit_new_password, pwd);
        type(v, R.id.edit_checknew_password, confirm);
        return awaitToast(() -> click(v, R.id.enter));
    }

    @Test
    public void resetInPlaceWithSmsCodeThenNewPasswordLogsIn() {
        server.addMember(ACCOUNT, "1234", true);
        MainActivity main = launchMain();
        View form = main.findViewById(R.id.main_layout);
        // an unknown account: the server's own message
        type(form, R.id.edit_account, "0999999999");
        // With an account the server does not know, the server's reply text is shown as a toast.
        assertEquals("查無此帳號", awaitToast(() -> click(form, R.id.text_forget)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        type(form, R.id.edit_account, ACCOUNT);
        // Only the next forgetPassword reply fails, and the toast carries the HTTP status.
        server.failNext("/api/forgetPassword", 500);
        assertTrue(awaitToast(() -> click(form, R.id.text_forget)).contains("HTTP 500"));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click(form, R.id.text_forget);
        Fragment page = awaitShown(main, "forget");
        assertTrue(page instanceof ForgetPasswordFragment);
        // The login form is hidden while the forget page is in front.
        assertEquals(View.GONE, form.getVisibility());
        awaitProgress();   // the code is sent as the page opens
        // The code the server last issued for the account becomes the first field of each submit.
        String code = server.lastSmsCode(ACCOUNT);

        server.failNext("/api/resetPassword", 500);
        // The same code still works after a server failure and after a wrong code, as the third
        // submit shows.
        assertTrue(submit(page, code, "5678", "5678").contains("HTTP 500"));
        assertEquals("驗證碼錯誤", submit(page, "000000", "5678", "5678"));
        assertEquals("密碼已重設，請重新登入", submit(page, code, "5678", "5678"));
        // After a successful reset the back stack is emptied and the login form shows again.
        assertTrue(main.getBackStack().isEmpty());
        assertEquals(View.VISIBLE, form.getVisibility());

        submitLogin(main, ACCOUNT, "5678");
        awaitShown(main, "home");
    }

    @Test
    public void resetThroughForgetPasswordActivityReturnsOk() {
        server.addMember(ACCOUNT, "1234", true);
        MainActivity main = launchMain();
        View form = main.findViewById(R.id.main_layout);
        // With a password already typed, the forget link starts ForgetPasswordActivity instead of
        // the in-place fragment used in the first test.
        type(form, R.id.edit_login_password, "1234");
        click(form, R.id.text_forget);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForgetPasswordActivity.class.getName(), started.intent.getComponent().getClassName());

        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, started.intent).setup().get();
        View ask = forget.getSupportFragmentManager().findFragmentByTag("forgetaccount").getView();
        // Nine digits are rejected before any request is made; the ten-digit ACCOUNT is accepted.
        type(ask, R.id.edit_phone, "091234567");
        assertEquals(str(R.string.member_phone_err), awaitToast(() -> click(ask, R.id.enter)));
        type(ask, R.id.edit_phone, ACCOUNT);
        click(ask, R.id.enter);
        Fragment page = awaitShown(forget, "forgetpass");
        awaitProgress();
        String code = server.lastSmsCode(ACCOUNT);

        // A code with a letter in it fails local checks with member_password_verification_err.
        assertEquals(str(R.string.member_password_verification_err), submit(page, "12a4", "5678", "5678"));
        // When the confirmation differs from the new password, its field is cleared, as the next
        // line checks.
        assertEquals(str(R.string.login_forget_checkpwd_err), submit(page, code, "5678", "5679"));
        assertEquals("", field(page.getView(), R.id.edit_checknew_password).getText().toString());
        assertEquals("密碼已重設，請重新登入", submit(page, code, "5678", "5678"));
        // Success finishes the activity with RESULT_OK for the waiting MainActivity.
        assertTrue(forget.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());

        // 回到登入畫面：舊密碼清掉，新密碼可登入
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("", field(form, R.id.edit_login_password).getText().toString());
        submitLogin(main, ACCOUNT, "5678");
        awaitShown(main, "home");
    }

    @Test
    public void changePasswordFromMemberTab() {
        server.addMember(ACCOUNT, "1234", true);
        login(ACCOUNT, "1234");
        // firsttab 4 opens the member tab.
        EHealthActivity ehealth = Robolectric.buildActivity(EHealthActivity.class,
                new Intent(app(), EHealthActivity.class).putExtra("firsttab", 4)).setup().get();
        click(awaitShown(ehealth, "member").getView(), R.id.member_password);
        Fragment page = awaitShown(ehealth, "password");
        assertTrue(page instanceof ForgetPasswordFragment);
        // The member fragment is hidden rather than removed while the password page shows.
        assertTrue(ehealth.getSupportFragmentManager().findFragmentByTag("member").isHidden());
        assertEquals(str(R.string.title_password),
                ((TextView) ehealth.findViewById(R.id.textView_toolbar_title)).getText().toString());
        assertEquals(str(R.string.ehealth_password),
                ((TextView) page.getView().findViewById(R.id.text_password)).getText().toString());
        awaitProgress();

        // On the change screen, a non-numeric old password gives member_password_number_err before
        // any request.
        assertEquals(str(R.string.member_password_number_err), submit(page, "12a4", "5678", "5678"));
        assertEquals("原密碼錯誤", submit(page, "9999", "5678", "5678"));
        // Only the next updatePassword reply fails; the next submit with the same input succeeds.
        server.failNext("/api/updatePassword", 500);
        assertTrue(submit(page, "1234", "5678", "5678").contains("HTTP 500"));
        assertEquals("密碼已修改", submit(page, "1234", "5678", "5678"));

        // The app's signed-in flag is cleared so the login form can be used again, and logging in
        // with the new password proves the change.
        app().setSignedIn(false);
        login(ACCOUNT, "5678");
    }
}
