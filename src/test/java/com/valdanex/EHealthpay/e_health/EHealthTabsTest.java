/*
 * Exercises EHealthActivity's tabs after sign-in. The first test fakes a granted location and a
 * known network fix. It checks that the pay tab fetches the web cookie, adds the fix to its URL
 * and listens for updates only while open. It then checks that later tabs reuse the kept cookie
 * and that the tab bar switches pages in place. The second checks that an open JavaScript confirm
 * is cancelled when the activity stops. The third checks that a failed cookie request or a
 * rejected login shows a message and loads no page.
 */
package com.valdanex.EHealthpay.e_health;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EHealthTabsTest extends SignedInBase {

    /**
     * Both session cookies must be present for the page URL, and the full string is shown if
     * either is missing.
     */
    private void assertCookies(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("member_session=") && cookies.contains("web_session="));
    }

    @Test
    public void tabsLoadTheirPagesWithLoginAndWebCookiesAndPayCarriesLocation() {
        signIn();
        // The permission is granted up front, so opening the pay tab raises no system request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given a last fix, so the pay page reads coordinates
        // at once.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // No web cookie is kept yet, so the pay tab has to ask the server for one.
        assertEquals("", app().getWebViewCookies());

        // no web cookie yet: it is fetched from the server, then the page loads
        EHealthActivity pay = tab(2);
        // The coordinates appear exactly as set, 25.03 and 121.56, in the lat and lng parameters.
        String payUrl = String.format(ApiConfig.getActionUrlTemplate(), "payment", "pay") + "&lat=25.03&lng=121.56";
        assertEquals(payUrl, loaded(web(pay, "pay")));
        // The fetched cookie is kept in the application for later tabs.
        assertTrue(app().getWebViewCookies().startsWith("web_session="));
        assertCookies(payUrl);
        assertEquals(text(R.string.title_pay), title(pay));
        // the pay page listens for later fixes while it is open
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // the kept web cookie serves the other tabs at once, with a short login cookie with no expiry too
        app().setLoginCookies("member_session=s1");
        // The columns are firsttab, fragment tag, path under the root URL and expected title.
        Object[][] tabs = {{0, "relative", "member/friend", R.string.title_relative},
                {1, "hospital", "hospital/?action=list", R.string.title_hospital},
                {3, "record", "payment/?action=record", R.string.title_record}};
        for (Object[] t : tabs) {
            EHealthActivity screen = tab((Integer) t[0]);
            // These pages are built from the root URL plus a path, not from the action template.
            String url = ApiConfig.getRootUrl() + t[2];
            assertEquals(url, loaded(web(screen, (String) t[1])));
            assertCookies(url);
            assertEquals(text((Integer) t[3]), title(screen));
        }

        // a tab bar tap switches the page
        pay.findViewById(R.id.tab_record).performClick();
        // The click loads the record page inside the same pay activity, under the record tag.
        assertEquals(ApiConfig.getRootUrl() + "payment/?action=record", loaded(web(pay, "record")));
        assertEquals(text(R.string.title_record), title(pay));

        // closed, the pay page stops listening
        pay.getSupportFragmentManager().beginTransaction()
                .remove(pay.getSupportFragmentManager().findFragmentByTag("pay")).commitNow();
        // commitNow removes the fragment synchronously, and no provider is left with a listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void confirmLeftOpenWhenThePageStopsIsAnsweredCancel() {
        signIn();
        // setup runs the activity through create, start and resume, with firsttab 3 opening the
        // record page.
        ActivityController<EHealthActivity> screen = Robolectric.buildActivity(EHealthActivity.class,
                new Intent(app(), EHealthActivity.class).putExtra("firsttab", 3)).setup();
        WebView page = web(screen.get(), "record");
        // The JsResult's own callback ignores the answer; the outcome is read from its shadow
        // below.
        JsResult answer = new JsResult(result -> { });
        // Calls the WebChromeClient as a confirm() from the page would, using the loaded URL as
        // the origin.
        shadowOf(page).getWebChromeClient().onJsConfirm(page, loaded(page), "確定？", answer);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Pausing and stopping the activity must dismiss the dialog and cancel the pending answer.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(((ShadowJsResult) Shadow.extract(answer)).wasCancelled());
    }

    @Test
    public void failedOrRefusedWebCookieShowsServerMessageAndLoadsNothing() {
        signIn();
        // Only the next webCookies request gets HTTP 500; later ones are answered normally.
        server.failNext("/api/webCookies", 500);
        EHealthActivity failed = tab(3);
        // The toast carries the HTTP status, so seeing it shows the error reached the screen.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 500"));
        assertNull(shadowOf(web(failed, "record")).getLastLoadedUrl());

        // a stored session the server no longer knows
        app().setSignedIn(true);
        // Puts the application in a signed-in state directly, without calling signIn.
        app().setAccount("0900000000");
        app().setUid("1");
        // The cookie has a far expiry and a root path, so it is kept and sent; the server rejects
        // the session itself.
        app().setLoginCookies("member_session=gone; expires=Thu, 01 Jan 2099 00:00:00 GMT; path=/");
        EHealthActivity record = tab(3);
        // Waits for the server's refusal message to appear as a toast.
        idleUntil(() -> ShadowToast.showedToast("請先登入"));
        assertNull(shadowOf(web(record, "record")).getLastLoadedUrl());
        // After the refusal no web cookie is kept, so the next tab would ask the server again.
        assertEquals("", app().getWebViewCookies());
    }
}
