/*
 * Logout tests. One path uses the home screen's logout button, which must end the server session.
 * The other uses web pages whose URLs the WebViewClient treats as a logout or as an expired
 * session. Both end with the app signed out and MainActivity showing the login form, reached by
 * following the activity that the finishing screen started. For the expired page, the login form
 * also shows an alert.
 */
package com.valdanex.EHealthpay.main;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.SignedInBase;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends SignedInBase {

    private void assertSignedOutOnLoginForm(MainActivity login) {
        // Every piece of the local session must be empty, with the form visible and no home
        // fragment.
        assertFalse(app().isSignedIn());
        assertEquals("", app().getUid());
        assertEquals("", app().getAccount());
        assertEquals("", app().getLoginCookies());
        assertEquals("", app().getWebViewCookies());
        assertEquals(View.VISIBLE, login.findViewById(R.id.main_layout).getVisibility());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("home"));
    }

    @Test
    public void homeLogoutEndsServerSessionAndShowsLoginForm() throws Exception {
        MainActivity main = signIn();
        // This is the server's live map, so its emptying after logout can be checked on the same
        // reference.
        Map<String, String> sessions = serverState("sessions");
        assertFalse(sessions.isEmpty());

        // With the logout request failing, the member stays signed in and the screen stays open.
        server.failNext("/api/logout", 500);
        main.findViewById(R.id.logout).performClick();
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 500"));
        assertFalse(main.isFinishing());
        assertTrue(app().isSignedIn());

        main.findViewById(R.id.logout).performClick();
        // A successful logout finishes MainActivity and starts the login screen that follow opens.
        idleUntil(main::isFinishing);
        assertTrue(sessions.isEmpty());
        assertSignedOutOnLoginForm((MainActivity) follow(main));
    }

    @Test
    public void webLogoutPageEndsSessionAndExpiredPageAsksToSignInAgain() throws Exception {
        signIn();
        EHealthActivity record = tab(3);
        WebView webView = web(record, "record");
        loaded(webView);
        // The client is told a page started on the member logout URL; no real load takes place, so
        // the decision rests on the URL alone.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                String.format(ApiConfig.getPathPairUrl(), "member", "logout.php"), null);
        assertTrue(record.isFinishing());
        assertSignedOutOnLoginForm((MainActivity) follow(record));

        // a page that falls back to index.php: the web session ended
        signIn();
        EHealthActivity pay = tab(3);
        webView = web(pay, "record");
        loaded(webView);
        // A page that starts on index.php ends the session as expired, and the login form shows
        // main_session_expired.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                String.format(ApiConfig.getFileUrl(), "index.php"), null);
        assertTrue(pay.isFinishing());
        MainActivity login = (MainActivity) follow(pay);
        assertSignedOutOnLoginForm(login);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(text(R.string.main_session_expired), shadowOf(alert).getMessage().toString());
    }
}
