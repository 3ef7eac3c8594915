/*
 * Hosts a donation web page inside the activity. The constructor installs the layout's toolbar as
 * the action bar, and showDonation adds a web fragment under a fixed tag. Later calls find that
 * fragment by its tag to reach its WebView for back navigation. The activity must be an
 * AppCompatActivity whose layout holds the toolbar, the title view and the fragment container.
 */
package app.donation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.donation.view.DonationWebFragment;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

/**
 * 用以管理应用内捐赠fragment的Navigator
 */
public class DonationNavigator {
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private String[] donationTags = {"donation"};

    private Activity activity;
    /**
     * This is the start page of the donation flow, built by filling the API path pattern with the
     * section name and an action query. goBack compares the current URL to it and to finishUrl by
     * exact string equality.
     */
    private String unitUrl = String.format(ApiConfig.getPathPairUrl(), "donate","?action=unit");
    private String finishUrl = "finish";

    public DonationNavigator(Activity activity) {
        this.activity = activity;
        this.toolbar = activity.findViewById(R.id.toolbar);
        toolbarTitle =  activity.findViewById(R.id.textView_toolbar_title);
        setupToolbar(activity);
    }

    private void addDonationFragment(FragmentTransaction transaction, String tag, String initialUrl) {
        DonationWebFragment donationwebFragment = new DonationWebFragment();
        Bundle donationFragmentBundle = new Bundle();
        donationFragmentBundle.putString("url", initialUrl);
        donationFragmentBundle.putString("mode", tag);
        donationwebFragment.setArguments(donationFragmentBundle);
        // The transaction is committed here, so callers pass an uncommitted transaction and must
        // not commit it again.
        transaction.add(R.id.fragmentlayout, donationwebFragment, tag).commit();
    }

    private Fragment findDonationFragment(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(donationTags[0]);
    }

    private void setupToolbar(Activity activity) {
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void goBack(AppCompatActivity activity) {
        // Requires showDonation to have run first, since the tag lookup result is cast and used
        // directly.
        Fragment fragment = findDonationFragment(activity);
        WebView webView = ((DonationWebFragment)fragment).getWebView();
        // On the start or finish page, back closes the activity. Elsewhere it steps one page back
        // in the WebView history and closes the activity only when no earlier page exists.
        if (webView.getUrl().equals(finishUrl)||webView.getUrl().equals(unitUrl)) {
            activity.finish();
        } else {
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1);
            } else {
                activity.finish();
            }
        }
    }

    public WebView getWebView(AppCompatActivity activity) {
        Fragment fragment = findDonationFragment(activity);
        return ((DonationWebFragment) fragment).getWebView();
    }

    public void setToolbarTitle(int resId){
        toolbarTitle.setText(resId);
    }

    public void showDonation(FragmentTransaction transaction) {
        addDonationFragment(transaction, donationTags[0], unitUrl);
    }

    public void returnToMain() {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
