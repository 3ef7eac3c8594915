/*
 * Drives registration from the form to the confirm page. First the form's checks refuse a short
 * phone, a password with a letter, the checkBox left unchecked and a mismatched confirmation, each
 * with its own toast and without opening the SMS page. Then a failed submit and a good one, the
 * SMS page's resend link with a failed resend and a good one, and the code check with a short
 * code, a replaced code, a failed call and the right code. awaitProgress follows each network step
 * before the next tap, and the run ends on the confirm page with the account signed in.
 */
package com.valdanex.EHealthpay.member;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.AccountTestBase;
import com.valdanex.EHealthpay.member.view.AddpwdActivity;
import com.valdanex.EHealthpay.member.view.ConfirmFragment;
import com.valdanex.EHealthpay.member.view.SmsVerifyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AccountTestBase {

    @Test
    public void formRejectsBadInputThenRegistersWithSmsVerifyAndResend() {
        AddpwdActivity activity = Robolectric.buildActivity(AddpwdActivity.class).setup().get();
        View form = activity.findViewById(R.id.member_layout);
        // Nine digits are refused as a phone number; ACCOUNT is typed in once a valid number is
        // needed.
        type(form, R.id.phone_number, "091234567");
        type(form, R.id.edir_password, "1234");
        type(form, R.id.edir_password_again, "1234");
        // One submit action is reused for every check, so each assertion differs only in the field
        // changed just before it.
        Runnable submit = () -> click(form, R.id.button);

        assertEquals(str(R.string.member_phone_err), awaitToast(submit));
        type(form, R.id.phone_number, ACCOUNT);
        type(form, R.id.edir_password, "12a4");
        assertEquals(str(R.string.member_password_number_err), awaitToast(submit));
        type(form, R.id.edir_password, "1234");
        // The checks come in a fixed order (phone, digits-only password, the checkBox, then the
        // match), so fixing one field exposes the next error.
        assertEquals(str(R.string.member_use_rule), awaitToast(submit));
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);
        type(form, R.id.edir_password_again, "1235");
        assertEquals(str(R.string.member_checkpwd_err), awaitToast(submit));
        // A mismatch empties only the confirmation field and keeps the first password for a
        // retype.
        assertEquals("", field(form, R.id.edir_password_again).getText().toString());
        assertEquals("1234", field(form, R.id.edir_password).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sms"));

        type(form, R.id.edir_password_again, "1234");
        // The failed call shows its HTTP status in the toast and opens nothing; the retry below
        // opens the SMS page.
        server.failNext("/api/addMember", 500);
        assertTrue(awaitToast(submit).contains("HTTP 500"));
        awaitProgress();
        submit.run();
        Fragment sms = awaitShown(activity, "sms");
        assertTrue(sms instanceof SmsVerifyFragment);
        assertEquals(View.INVISIBLE, form.getVisibility());
        awaitProgress();
        // This is the code sent on registration, kept to show further down that a resend replaces
        // it.
        String first = server.lastSmsCode(ACCOUNT);

        // 「重新發送」是 text_verification 末四字的連結
        TextView resend = sms.getView().findViewById(R.id.text_verification);
        Spanned text = (Spanned) resend.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("重新發送", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        server.failNext("/api/smsResend", 500);
        assertTrue(awaitToast(() -> links[0].onClick(resend)).contains("HTTP 500"));
        awaitProgress();
        // A failed resend leaves the earlier code in place.
        assertEquals(first, server.lastSmsCode(ACCOUNT));
        links[0].onClick(resend);
        awaitProgress();
        String second = server.lastSmsCode(ACCOUNT);
        assertNotEquals(first, second);

        View page = sms.getView();
        type(page, R.id.edit_password, "123");
        // A three-digit entry is refused in the app with sms_resend_err. The first code then gets
        // past that check but fails the code check, because the resend replaced it.
        assertEquals(str(R.string.sms_resend_err), awaitToast(() -> click(page, R.id.button2)));
        type(page, R.id.edit_password, first);
        assertEquals("驗證碼錯誤", awaitToast(() -> click(page, R.id.button2)));
        type(page, R.id.edit_password, second);
        server.failNext("/api/checkResend", 500);
        assertTrue(awaitToast(() -> click(page, R.id.button2)).contains("HTTP 500"));
        awaitProgress();
        click(page, R.id.button2);
        // The right code hides the SMS page, pushes the confirm page onto the page stack, retitles
        // the toolbar and leaves the account signed in.
        assertTrue(awaitShown(activity, "confim") instanceof ConfirmFragment);
        assertTrue(sms.isHidden());
        assertEquals(Arrays.asList("sms", "confim"), activity.getPageStack());
        assertEquals(str(R.string.title_confim),
                ((TextView) activity.findViewById(R.id.textView_toolbar_title)).getText().toString());
        assertTrue(app().isSignedIn());
        assertEquals(ACCOUNT, app().getAccount());
    }
}
