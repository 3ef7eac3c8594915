/*
 * Hosts a CreditFragment under the tag "account", sets the title, and sends back navigation
 * through the history of that fragment's WebView.
 */
package com.valdanex.EHealthpay.e_health.new_demand.member.view;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.CreditFragment;
import com.valdanex.EHealthpay.main.strategy.FragmentTitleActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

public class AccountActivity extends FragmentTitleActivity {
    private static final String FRAGMENT_TAG = "account";

    /**
     * Returns null when no fragment is found under the tag, or when the one found is not a
     * CreditFragment.
     */
    private WebView findWebView() {
        Fragment fragment = findFragment(FRAGMENT_TAG);
        if (fragment instanceof CreditFragment) {
            return ((CreditFragment) fragment).getWebView();
        }
        return null;
    }

    @Override
    public void navigateBack() {
        WebView webView = findWebView();

        // webView is dereferenced without a check, so the CreditFragment must already be added
        // when back is pressed.
        if (webView.canGoBackOrForward(-1)) {
            // Even when there is history to go back to, being on the credit page built from
            // getPathPairUrl with "member" and "credit/" closes the activity.
            if (webView.getUrl()
                    .equals(String.format(ApiConfig.getPathPairUrl(), "member", "credit/"))) {
                finish();
            } else {
                webView.goBackOrForward(-1);
            }
        } else {
            finish();
        }
    }

    @Override
    public void setTitleView(TextView titleView) {
        titleView.setText(R.string.title_account);
    }

    @Override
    public void addContentFragment(int fragmentContentId) {
    // The tag used here is the one findWebView looks up.
    getSupportFragmentManager().beginTransaction() // Begin the transaction
            .add(fragmentContentId, new CreditFragment(), FRAGMENT_TAG)
            .commit();
    }
}
