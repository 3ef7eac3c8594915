/*
 * After sign-in, opens the member tab (firsttab 4) and walks its two rows. The account row starts
 * AccountActivity, which must load the member credit page with both session cookies set for it and
 * close on Back. The password row must swap in a ForgetPasswordFragment tagged password in the
 * same activity and change the title.
 */
package com.valdanex.EHealthpay.e_health;

import android.os.Looper;
import android.webkit.CookieManager;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.member.view.AccountActivity;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.view.ForgetPasswordFragment;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends SignedInBase {

    @Test
    public void memberTabOpensAccountCreditPageAndPasswordTab() throws Exception {
        signIn();
        EHealthActivity member = tab(4);
        assertEquals(text(R.string.title_member), title(member));

        member.findViewById(R.id.member_account).performClick();
        // The click starts a new activity, which follow returns so the test can keep checking it.
        AccountActivity account = (AccountActivity) follow(member);
        assertEquals(text(R.string.title_account), title(account));
        String credit = String.format(ApiConfig.getPathPairUrl(), "member", "credit/");
        assertEquals(credit, loaded(web(account, "account")));
        String cookies = CookieManager.getInstance().getCookie(credit);
        // The whole cookie string is the failure message, so a miss shows which cookies were
        // present.
        assertTrue(cookies, cookies.contains("member_session=") && cookies.contains("web_session="));
        pressBack(account);
        assertTrue(account.isFinishing());

        member.findViewById(R.id.member_password).performClick();
        // The fragment change is posted, so the main looper is idled before the fragment is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(member.getSupportFragmentManager().findFragmentByTag("password") instanceof ForgetPasswordFragment);
        assertEquals(text(R.string.title_password), title(member));
    }
}
