/*
 * Login tests against the server. They check the launcher activity, a wrong and then a right
 * password, an unreachable server, a failure at each step of the login chain, and the unverified
 * path through SMS to the confirm page. They also check that the stored session is not kept in
 * plain text and is wiped when the web session ends. Login runs auth, then login, then
 * checkVerified, and each step's failure must leave the form on screen and the app signed out.
 */
package com.valdanex.EHealthpay.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.view.HomeFragment;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.member.view.ConfirmFragment;
import com.valdanex.EHealthpay.member.view.SmsVerifyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AccountTestBase {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        Context context = app();
        // The launch intent comes from the package manifest, so this checks which activity the
        // launcher opens.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof MainActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.edit_account).isShown());
        assertTrue(activity.findViewById(R.id.button_login).isShown());
        assertNull(((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("home"));
    }

    @Test
    public void wrongPasswordStaysOnFormThenRightOneShowsHome() {
        String uid = server.addMember(ACCOUNT, "1234", true);
        MainActivity main = launchMain();

        // The server's reply to the wrong password is shown as a toast, and nothing about the
        // session changes.
        assertEquals("帳號或密碼錯誤", awaitToast(() -> submitLogin(main, ACCOUNT, "9999")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("home"));
        assertFalse(app().isSignedIn());

        submitLogin(main, ACCOUNT, "1234");
        assertTrue(awaitShown(main, "home") instanceof HomeFragment);
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        assertTrue(app().isSignedIn());
        assertEquals(uid, app().getUid());
        assertEquals(ACCOUNT, app().getAccount());
        // The stored cookie is the session cookie from the server's login reply.
        assertTrue(app().getLoginCookies().startsWith("member_session="));
    }

    @Test
    public void unreachableServerToastsTheFailureAndStaysOnForm() {
        MainActivity main = launchMain();
        // With the server stopped, the connection is refused and the toast carries the exception
        // name.
        server.stop();
        assertTrue(awaitToast(() -> submitLogin(main, ACCOUNT, "1234")).contains("ConnectException"));
        awaitProgress();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        assertFalse(app().isSignedIn());
    }

    @Test
    public void serverErrorAtEachLoginStepIsToastedAndFormStays() {
        server.addMember(ACCOUNT, "1234", true);
        MainActivity main = launchMain();
        // the error replies carry a session cookie but no JSON
        for (String path : new String[]{"/api/auth", "/api/login", "/api/checkVerified"}) {
            server.failNext(path, 500);
            assertTrue(path, awaitToast(() -> submitLogin(main, ACCOUNT, "1234")).contains("HTTP 500"));
            awaitProgress();
            assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
            assertFalse(app().isSignedIn());
        }
        submitLogin(main, ACCOUNT, "1234");
        awaitShown(main, "home");
    }

    @Test
    public void unverifiedLoginGoesThroughSmsToConfirm() {
        // false adds an unverified member, which sends login to the SMS page instead of home.
        server.addMember(ACCOUNT, "1234", false);
        MainActivity main = launchMain();
        submitLogin(main, ACCOUNT, "1234");

        Fragment sms = awaitShown(main, "sms");
        assertTrue(sms instanceof SmsVerifyFragment);
        awaitProgress();   // the page asks for a code as it opens
        // not signed in before the check: Back from the SMS page shows the login form
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        assertFalse(app().isSignedIn());
        // Logging in again opens the SMS page anew, and it asks for a fresh code.
        submitLogin(main, ACCOUNT, "1234");
        sms = awaitShown(main, "sms");
        awaitProgress();
        String code = server.lastSmsCode(ACCOUNT);
        // The server issues six-character codes.
        assertEquals(6, code.length());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("home"));

        type(sms.getView(), R.id.edit_password, code);
        // button2 submits the typed code.
        click(sms.getView(), R.id.button2);
        // The confirm page's tag is spelled confim.
        assertTrue(awaitShown(main, "confim") instanceof ConfirmFragment);
        assertTrue(sms.isHidden());
        // The back stack lists both pages in the order they were shown.
        assertEquals(Arrays.asList("sms", "confim"), main.getBackStack());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void sessionIsStoredEncryptedAndClearedWhenItExpires() {
        String uid = server.addMember(ACCOUNT, "1234", true);
        login(ACCOUNT, "1234");
        String cookie = app().getLoginCookies();
        assertTrue(cookie.startsWith("member_session="));

        SharedPreferences prefs = app().getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
        String[][] stored = {{"account", ACCOUNT}, {"UID", uid}, {"LOGIN_COOKIES", cookie}};
        for (String[] each : stored) {
            String raw = prefs.getString(each[0], "");
            // Each stored value must be present and must not contain its plain text. For example,
            // the account entry may not contain 0912345678 anywhere.
            assertFalse(each[0], raw.isEmpty() || raw.contains(each[1]));
        }
        assertEquals(ACCOUNT, app().getAccount());
        assertEquals(uid, app().getUid());
        // loading the stored session again keeps its values
        app().loadSession();
        assertEquals(ACCOUNT, app().getAccount());
        assertEquals(uid, app().getUid());
        assertEquals(cookie, app().getLoginCookies());

        // 網頁 session 結束：MainActivity 收到 isShowAlert，清掉本機 session 並回到登入畫面
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("isShowAlert", true)).setup().get();
        // The alert shows at once, and by then the whole local session has been cleared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(app().isSignedIn());
        assertEquals("", app().getAccount());
        assertEquals("", app().getUid());
        assertEquals("", app().getLoginCookies());
        assertEquals("", app().getWebViewCookies());
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_layout).getVisibility());
    }
}
