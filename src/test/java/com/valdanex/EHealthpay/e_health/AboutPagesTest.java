/*
 * Opens EHealthActivity with firsttab 6 through 12 and checks each about page. It compares the URL
 * loaded by the fragment with the given tag, the toolbar title and that the tab bar is hidden.
 * Back on the last screen must finish it and start MainActivity. signIn is never called, so these
 * pages load without a login.
 */
package com.valdanex.EHealthpay.e_health;

import android.view.View;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutPagesTest extends SignedInBase {

    @Test
    public void drawerTabsShowTheirAboutPageWithTitleAndBackLeaves() throws Exception {
        // firsttab 6..12 in drawer row order: mode, page of about/, title
        Object[][] pages = {{"qa", "qa", R.string.drawer_text_item1}, {"privacy", "privacy", R.string.drawer_text_item2},
                {"utos_EH", "utos", R.string.drawer_text_item3}, {"about", "about", R.string.drawer_text_item4},
                {"contact", "contact", R.string.drawer_text_item5}, {"mannul", "mannul", R.string.drawer_text_item6},
                {"institutions", "hospitals", R.string.drawer_text_item7}};
        // Only the screen from the last pass is kept, and it is the one used for the Back check.
        EHealthActivity screen = null;
        for (int i = 0; i < pages.length; i++) {
            screen = tab(6 + i);
            // The action template takes a section and a page, here always about and the second
            // column.
            assertEquals(String.format(ApiConfig.getActionUrlTemplate(), "about", pages[i][1]),
                    loaded(web(screen, (String) pages[i][0])));
            assertEquals(text((Integer) pages[i][2]), title(screen));
            // On about pages the bottom tab bar is hidden rather than merely inactive.
            assertEquals(View.GONE, screen.findViewById(R.id.tab_bar).getVisibility());
        }
        pressBack(screen);
        assertTrue(screen.isFinishing());
        // Back from an about tab leads to MainActivity instead of only closing the screen.
        assertEquals(MainActivity.class, follow(screen).getClass());
    }
}
