/*
 * Checks the home screen after sign-in. The unread badge shows the sum of seeded notifications,
 * and each icon, each drawer row and the donation button starts the expected activity. The started
 * intent's firsttab extra is checked against the expected tab.
 */
package com.valdanex.EHealthpay.main;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.donation.view.DonationActivity;
import com.valdanex.EHealthpay.e_health.SignedInBase;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.view.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends SignedInBase {

    private void assertOpens(MainActivity main, Class<?> screen, int firstTab) {
        // Each call takes one intent off the queue, so every click is checked against its own
        // intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A default of -1 means the intent carries no firsttab extra, as with DonationActivity.
        assertEquals(firstTab, next.getIntExtra("firsttab", -1));
    }

    @Test
    public void badgeShowsUnreadCountAndIconsAndDrawerOpenTheirTabs() {
        server.addNotification(ACCOUNT, "news");
        server.addNotification(ACCOUNT, "msg");
        server.addNotification(ACCOUNT, "msg");
        MainActivity main = signIn();
        TextView badge = main.findViewById(R.id.num_message);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        // One news item and two msg items give 3.
        assertEquals("3", badge.getText().toString());

        int[] icons = {R.id.relative, R.id.hospital, R.id.record, R.id.account, R.id.icon_message};
        // Tabs line up with icons by index: relative opens 0, hospital 1, record 3, account 4 and
        // icon_message 14.
        int[] tabs = {0, 1, 3, 4, 14};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            assertOpens(main, EHealthActivity.class, tabs[i]);
        }
        // After the icons have been clicked, the badge is gone and MainActivity is finishing.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(main.isFinishing());

        ListView drawer = main.findViewById(R.id.lsv_drawer_menu);
        assertEquals(7, drawer.getAdapter().getCount());
        for (int row = 0; row < 7; row++) {
            // The row index is passed as both position and id, and no row view is needed.
            drawer.performItemClick(null, row, row);
            // Row r opens tab 6 + r, so the seven rows cover tabs 6 to 12.
            assertOpens(main, EHealthActivity.class, 6 + row);
        }
        main.findViewById(R.id.donation).performClick();
        assertOpens(main, DonationActivity.class, -1);
    }
}
