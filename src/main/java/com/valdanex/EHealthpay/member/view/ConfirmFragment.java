/*
 * Final step of the password setup flow: it logs the user in with the account and password from
 * its arguments, then leaves for the pay-entry page or for EHealthActivity. A "showtoolbar"
 * argument of "true" means MainActivity hosts the fragment; any other value means AddpwdActivity.
 * The fragment shares that host's list of page names. Each button press sets okFlag and calls
 * presenter.requestAuth. completeListener's onApproved then calls presenter.login, and onLoggedIn
 * stores the session in MainApplication and navigates by okFlag. onCreate must run before
 * onCreateView, because nextPage and mainActivity are set there.
 */
package com.valdanex.EHealthpay.member.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.main.presenter.AccountPresenter;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ResultViews.MergeView;

import java.util.ArrayList;

public class ConfirmFragment extends Fragment {
    private Activity activity;
    private MainActivity mainActivity;
    private AddpwdActivity addpwdActivity;
    private String uid;
    private AccountPresenter presenter;
    /**
     * Page-name list owned by the host activity. It is read in onCreate and written back after
     * each change, so the host and this fragment see the same entries.
     */
    private ArrayList<String> stack;
    public TextView tvTitle;
    private Toolbar toolbar;
    /**
     * Holds "true" only under MainActivity and stays empty otherwise, so every
     * nextPage.equals("true") check selects the host path.
     */
    private String nextPage = "";
    private String account;
    private String password;
    // 1: finish button, 2: credit button
    private int okFlag;

    /**
     * Only usable on the MainActivity path, because mainActivity stays null under AddpwdActivity.
     * It pops the recorded back-stack entries, shows the main layout again, then empties the
     * shared page list and hands it back so MainActivity's list matches.
     */
    private void popToHomepage() {
        int backStackCount = mainActivity.getSupportFragmentManager().getBackStackEntryCount();
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        for (int i = 0; i < backStackCount; i++) {
            fm.popBackStack(getFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mainActivity.showMainLayout();
        stack.clear();
        mainActivity.setBackStack(stack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        activity = getActivity();
        // Arguments are required, because a null bundle would throw here. Any "showtoolbar" value
        // other than "true" casts the host to AddpwdActivity, which throws ClassCastException
        // under any other activity.
        if (bundle.getString("showtoolbar") != null && bundle.getString("showtoolbar").equals("true")) {
            nextPage = getArguments().getString("showtoolbar");
            mainActivity = (MainActivity) getActivity();
            stack = mainActivity.getBackStack();
        } else {
            addpwdActivity = (AddpwdActivity) getActivity();
            stack = addpwdActivity.getPageStack();
            addpwdActivity.setToolbarTitle(R.string.title_confim);
        }
        uid = bundle.getString("uid");
        account = bundle.getString("account");
        password = bundle.getString("password");
        // completeListener is set by field initialisation when the fragment is constructed, so the
        // presenter gets a non-null callback here.
        presenter = new AccountPresenter(activity, completeListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confim, container, false);
        // Only the MainActivity host needs the fragment's own toolbar. Under AddpwdActivity the
        // title was already set on the activity in onCreate.
        if (nextPage.equals("true")) {
            toolbar = view.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            tvTitle = view.findViewById(R.id.textView_toolbar_title);
            mainActivity.setupToolbarTitle(R.string.title_confim, toolbar, tvTitle);
        }
        Button btnStoreCredit = view.findViewById(R.id.finish);
        Button btnPaid = view.findViewById(R.id.credit);
        // Both buttons share one listener, and presubmit tells them apart by view id.
        btnStoreCredit.setOnClickListener(presubmit);
        btnPaid.setOnClickListener(presubmit);
        return view;
    }

    private View.OnClickListener presubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // okFlag records which button was pressed, because navigation happens later in
            // onLoggedIn, after the asynchronous login.
            switch (v.getId()) {
                case R.id.finish:
                    okFlag = 1;
                    login();
                    break;
                case R.id.credit:
                    okFlag = 2;
                    login();
                    break;
            }
        }
    };

    private void login() {
        try {
            // Login takes two steps. requestAuth leads to onApproved with a token, which calls
            // presenter.login with the stored account and password. Success then arrives in
            // onLoggedIn.
            presenter.requestAuth("login");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Of the MergeView callbacks, only onLoggedIn, onApproved, onFailed and onLoginFailed act. The
     * rest are empty.
     */
    private MergeView completeListener = new MergeView() {
        @Override
        public void onLoggedIn(String uid, String message, String cookies, String grantCreditcard) {
            // Session state is written before navigating, so the next screen already sees a
            // signed-in user. uid comes from the login result, and account comes from this
            // fragment's arguments.
            MainApplication.instance.setLoginCookies(cookies);
            MainApplication.instance.setUid(uid);
            MainApplication.instance.setSignedIn(true);
            MainApplication.instance.setSecureVersion(true);
            MainApplication.instance.setAccount(account);
            // If okFlag is still 0, no page is opened, but progress is still hidden below.
            if (okFlag == 1) {
                nextToMain();
            } else if (okFlag == 2) {
                nextToCredit_();
            }
            presenter.hideProgress();
        }

        @Override
        public void onApproved(String action, String approval) {
            try {
                // approval is the token from requestAuth. An exception here is only printed, so no
                // toast is shown for it.
                presenter.login(approval, account, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String code, String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthReceived(String account, String approval, String method) {

        }

        @Override
        public void onVerified(String hasVerified, String message, String uid) {

        }

        @Override
        public void onAuthFailed(String account, String message) {

        }

        @Override
        public void onLoginFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNotVerified(String hasVerified, String message, String uid) {

        }
    };

    /**
     * Under MainActivity it resets to the home page in place and shows "payenter". Under
     * AddpwdActivity it may bring MainActivity forward, then finishes the host.
     */
    private void nextToMain() {
        if (nextPage.equals("true")) {
            popToHomepage();
            mainActivity.showPage("payenter");
        } else {
            // The intent is sent only when MainApplication holds a MainActivity.
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above it, and "showpayenter" tells it
            // which page to show. Without a recorded MainActivity the host still finishes.
            if (MainApplication.instance.getMainActivity() != null) {
                startActivity(
                        new Intent(activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("action", "showpayenter")
                );
            }
            activity.finish();
        }

    }

    private void nextToCredit() {
        WebViewFragment wvFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://demo1.webhost.example/E-HealthPay-1-0/member/credit/");
        bundle.putString("mode", "credit");
        FragmentTransaction ft = null;
        Fragment fromPage = null;
        if (nextPage.equals("true")) {
            ft = mainActivity.getSupportFragmentManager().beginTransaction();
            bundle.putString("showtoolbar", "true");
            wvFragment.setArguments(bundle);
            ft.add(R.id.activity_main, wvFragment, "credit");
            fromPage = mainActivity.getSupportFragmentManager().findFragmentByTag("confim");
        } else {
            ft = addpwdActivity.getSupportFragmentManager().beginTransaction();
            bundle.putString("activity", "addpwd");
            wvFragment.setArguments(bundle);
            ft.add(R.id.fragmentlayout, wvFragment, "credit");
            fromPage = addpwdActivity.getSupportFragmentManager().findFragmentByTag("confim");
        }
        ft.hide(fromPage).show(wvFragment);
        ft.addToBackStack(null);
        ft.commit();
        stack.add("credit");
        if (nextPage.equals("true")) {
            mainActivity.setBackStack(stack);
        } else {
            addpwdActivity.setPageStack(stack);
        }
    }

    /**
     * Reached when okFlag is 2. It starts EHealthActivity with "firsttab" 4 first, then calls
     * MainApplication.finishAllActivities, so the start request is issued before the current
     * activities close.
     */
    private void nextToCredit_() {
        startActivity(
                new Intent(activity, EHealthActivity.class)
                        .putExtra("firsttab", 4)
        );
        MainApplication.instance.finishAllActivities();
    }
}
