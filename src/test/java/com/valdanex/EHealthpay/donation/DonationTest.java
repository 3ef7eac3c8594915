/*
 * After sign-in, opens the donation screen twice. Each time it must load the donate page with the
 * unit action and have a web_session cookie for that URL. The first screen must show the donation
 * title and finish on Back, and the second must finish on the toolbar Up item.
 */
package com.valdanex.EHealthpay.donation;

import android.webkit.CookieManager;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.donation.view.DonationActivity;
import com.valdanex.EHealthpay.e_health.SignedInBase;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DonationTest extends SignedInBase {

    @Test
    public void donationPageLoadsWithCookiesAndBackOrUpCloses() {
        signIn();
        String unit = String.format(ApiConfig.getPathPairUrl(), "donate", "?action=unit");
        // A finishing activity cannot be reused, so the Up check below opens a second instance.
        DonationActivity back = open(DonationActivity.class, null);
        assertEquals(unit, loaded(web(back, "donation")));
        // The cookie is looked up for the exact page URL, so it must be set for the host the page
        // loads from.
        assertTrue(CookieManager.getInstance().getCookie(unit).contains("web_session="));
        assertEquals(text(R.string.title_donation), title(back));
        pressBack(back);
        assertTrue(back.isFinishing());

        DonationActivity up = open(DonationActivity.class, null);
        assertEquals(unit, loaded(web(up, "donation")));
        // android.R.id.home is the menu item id that the Up arrow sends.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }
}
