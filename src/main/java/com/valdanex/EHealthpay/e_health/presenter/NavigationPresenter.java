/*
 * Runs tab navigation for EHealthActivity. Fragments are looked up by tag in the support
 * FragmentManager and created and added on first use. After that, switching hides the current
 * fragment, shows the target, and swaps the tab icons and the message badge to match.
 * currentFragment is the shared state that goBack, getCurrentPageName and the message edit flow
 * read. Selecting the message tab again while it is showing toggles edit mode. Leaving edit mode
 * shows an action dialog; after the page reports its selection, checkVerified starts an auth
 * request and then resetNotifyState through apiCallback, with progressDialog up for the whole
 * round trip.
 */
package com.valdanex.EHealthpay.e_health.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageNotifyApi;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageWebFragment;
import com.valdanex.EHealthpay.e_health.view.CreditFragment;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.e_health.view.HospitalFragment;
import com.valdanex.EHealthpay.e_health.view.MemberFragment;
import com.valdanex.EHealthpay.e_health.view.PayWebFragment;
import com.valdanex.EHealthpay.e_health.view.RecordWebFragment;
import com.valdanex.EHealthpay.e_health.view.RelativeWebFragment;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.e_health.view.EHealthWebView;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.main.view.ForgetPasswordFragment;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews.NotifyView;

public class NavigationPresenter {
    private EHealthActivity activity;
    private ImageButton messageButton;
    private TextView messageCountView;

    /**
     * Null until the first showFragment call; from then on every switch hides this fragment and
     * shows the new one.
     */
    private Fragment currentFragment;

    private ImageView relativeIcon;
    private ImageView hospitalIcon;
    private ImageView payIcon;
    private ImageView recordIcon;
    private ImageView memberIcon;

    /**
     * Start URL given to a newly created message fragment.
     */
    private String homeUrl = MessageWebFragment.NEWS_URL;
    /**
     * Set to "news" or "msg" by navigateTo when edit mode toggles. It is sent to the page script
     * and to resetNotifyState, and it decides whether dialog option 1 means delete.
     */
    private String pageType = "";
    /**
     * Selection string taken from the message page, either by the delayed read after the action
     * dialog or by the element-selected listener; resetNotifyState sends it.
     */
    private String jsResult = "";
    /**
     * Either "update" or "delete"; clickListener resets it on every dialog choice.
     */
    private String action = "update";
    /**
     * Consumed by navigateTo only when the pay fragment already exists; it is then loaded and
     * cleared, otherwise it stays pending.
     */
    public String pendingUrl = "";

    private ProgressDialog progressDialog;

    private MessageNotifyApi notifyApi;
    /**
     * Starts false, so the first toggle enters edit mode and the second leaves it and shows the
     * action dialog.
     */
    private boolean editMode = false;

    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageWebFragment messageFragment = (MessageWebFragment) currentFragment;
            action = "update";
            // Only option 1 on a "msg" page deletes. For example, choosing 1 on a "news" page
            // still sends "update".
            if (pageType.equals("msg") && which == 1) {
                action = "delete";
            }
            if (messageFragment != null) {
                android.util.Log.d("ReSetStateApi:E", "calljs");
                messageFragment.callJsDataAction(action, pageType);
                // Stays up until onNotifyStateReset, onNotifyStateFailed or onFailed dismisses it.
                progressDialog.show();
                final MessageWebFragment finalMessageFragment = messageFragment;
                // The selection is not returned by callJsDataAction; it is read 2000 ms later, so
                // checkVerified runs with whatever getSelectedElement holds at that moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jsResult = finalMessageFragment.getSelectedElement();
                        Log.d("ReSetStateApi:E", jsResult);
                        checkVerified();

                    }
                }, 2000);
            }
        }
    };

    /**
     * Receives both steps of notifyApi. requestAuth ends in onApproved or onFailed, and
     * resetNotifyState ends in onNotifyStateReset or onNotifyStateFailed. onApproved leaves the
     * dialog up because a second request follows; the other three dismiss it.
     */
    private NotifyView apiCallback = new NotifyView() {
        @Override
        public void onNotifyStateReset(String message) {
            Log.d("ReSetState Api", message);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // The activity is told only on success; failures are just logged after the dialog
            // closes.
            activity.onNotifyStateReset();
        }

        @Override
        public void onApproved(String requestedAction, String approval) throws Exception {
            android.util.Log.d("ReSetState Api", "Succe Auth");
            android.util.Log.d("ReSetState Api:element", jsResult);
            // Uses jsResult, pageType and action as they stand when approval arrives, so a newer
            // dialog choice made in between would be the one sent.
            notifyApi.resetNotifyState(approval, pageType, MainApplication.instance.getUid(), jsResult, action);
        }

        @Override
        public void onFailed(String code, String message) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            android.util.Log.d("ReSetState Api", "fail Auth");
        }

        @Override
        public void onNotifyStateFailed(String message) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            android.util.Log.d("ReSetState Api", "fail");
        }
    };

    /**
     * The outcome arrives on apiCallback. A thrown exception is printed and closes the progress
     * dialog, and the flow stops there.
     */
    public void checkVerified() {
        try {
            // Starts the auth step; a successful result continues in apiCallback.onApproved, which
            // ignores the requested action string.
            notifyApi.requestAuth("checkVerified");
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Steps back in the current fragment's WebView history while there is a step to take. It
     * returns to MainActivity when there is none, when the fragment has no WebView known to
     * getWebView, or when the page is the member credit URL.
     */
    public void goBack() {
        if (getWebView(currentFragment) != null) {
            final WebView webView = getWebView(currentFragment);
            if (webView.canGoBackOrForward(-1)) {

                // The credit page exits instead of going back, even when history remains. The URL
                // is built from the pair template with "member" and "credit/".
                if (webView.getUrl().equals(String.format(ApiConfig.getPathPairUrl(), "member", "credit/")))
                    backToMain();
                else
                    webView.goBackOrForward(-1);
            } else {
                backToMain();
            }
        } else {
            backToMain();
        }
    }

    /**
     * The activity must be an EHealthActivity, or the cast throws ClassCastException. The tab
     * icons are fetched once here and reused by every show and hide.
     */
    public NavigationPresenter(Activity activity) {
        this.activity = (EHealthActivity) activity;
        this.relativeIcon = this.activity.getRelativesButton();
        this.hospitalIcon = this.activity.getHospitalButton();
        this.payIcon = this.activity.getHomeButton();
        this.recordIcon = this.activity.getRecordButton();
        this.memberIcon = this.activity.getMemberButton();

        this.messageButton = activity.findViewById(R.id.icon_message);
        this.messageCountView = activity.findViewById(R.id.num_message);
        // Field initializers run before the constructor body, so apiCallback is already set when
        // handed to MessageNotifyApi.
        this.notifyApi = new MessageNotifyApi(this.activity, apiCallback);
        // Created here because clickListener, apiCallback and checkVerified all call it without
        // null checks.
        initProgressDialog();
    }

    /**
     * Hides the tab layout and the five tab icons; the message button is left as it is.
     */
    public void hideViews() {
        activity.getTabLayout().setVisibility(View.GONE);
        hospitalIcon.setVisibility(View.GONE);
        memberIcon.setVisibility(View.GONE);
        payIcon.setVisibility(View.GONE);
        recordIcon.setVisibility(View.GONE);
        relativeIcon.setVisibility(View.GONE);
    }

    public void showViews() {
        activity.getTabLayout().setVisibility(View.VISIBLE);
        hospitalIcon.setVisibility(View.VISIBLE);
        memberIcon.setVisibility(View.VISIBLE);
        payIcon.setVisibility(View.VISIBLE);
        recordIcon.setVisibility(View.VISIBLE);
        relativeIcon.setVisibility(View.VISIBLE);
    }

    /**
     * mode is handed to showActionDialog; navigateTo passes 1 for the news page and 2 for the
     * message page. A fresh selection listener is registered on every toggle.
     */
    private void toggleEditMode(int mode) {
        final MessageWebFragment messageFragment = (MessageWebFragment) currentFragment;
        if (messageFragment != null) {
            editMode = !editMode;
            messageFragment.setEditMode("edit", editMode, new MessageWebFragment.ElementSelectListener() {
                @Override
                public void onElementSelected(final String element) {
                    // The listener's result is moved onto the UI thread before jsResult is stored
                    // and checkVerified touches the progress dialog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsResult = element;
                            Log.e("ReSetStateApi:E", element);
                            checkVerified();
                        }
                    });
                }
            });
            // Leaving edit mode offers the actions (mark read, delete) for the selection
            if (!editMode) {
                messageFragment.showActionDialog(mode, clickListener);
            }
        }
    }

    /**
     * Hiding the button also hides the unread badge; showing it leaves the badge as it was.
     */
    public void setMessageIconVisible(boolean visible) {
        if (visible) {
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
            messageCountView.setVisibility(View.GONE);
        }
    }

    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("執行中");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot close it mid-request; only the callbacks and
        // checkVerified dismiss it.
        progressDialog.setCancelable(false);
    }

    /**
     * Three paths: an existing fragment that is not current is shown; an existing current fragment
     * is re-selected, which only matters for the message tab; a missing fragment is created, added
     * under the mode as its tag, and shown. For example, tapping "message" twice creates the page
     * first and then toggles edit mode.
     */
    public void navigateTo(String navigationMode) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = findFragment(navigationMode);
        if (fragment != null) {
            if (fragment instanceof PayWebFragment && pendingUrl.length() > 0) {
                ((PayWebFragment) fragment).loadUrl(pendingUrl);
                pendingUrl = "";
            }
            if (fragment == currentFragment) {
                if (fragment instanceof MessageWebFragment) {
                    MessageWebFragment fragmentMessage = (MessageWebFragment) fragment;
                    // The news URL is tested first, so a URL containing both markers is treated as
                    // news.
                    if (fragmentMessage.getWebView().getUrl().contains(MessageWebFragment.NEWS_URL)) {
                        toggleEditMode(1);
                        hideViews();
                        pageType = "news";
                    } else if (fragmentMessage.getWebView().getUrl().contains(MessageWebFragment.MESSAGE_URL)) {
                        toggleEditMode(2);
                        pageType = "msg";
                        hideViews();
                    }
                }
                // Re-selecting any other current tab, or a message page on neither URL, changes
                // nothing.
                return;
            }
            showFragment(fragment);
        } else {
            // Tabs are shown first, and the message and about cases hide them again. An unknown
            // mode leaves tabs shown and adds nothing.
            showViews();
            switch (navigationMode) {

                case "message":
                    messageCountView.setVisibility(View.GONE);
                    hideViews();
                    MessageWebFragment messageFragment = new MessageWebFragment();
                    messageFragment.setStartUrl(homeUrl);
                    // The tag passed to add is what findFragment uses later to reuse this instance
                    // instead of creating another.
                    fragmentTransaction.add(R.id.fragmentlayout, messageFragment, "message").commit();
                    showFragment(messageFragment);
                    break;
                case "relative":
                    Fragment relativeFragment = new RelativeWebFragment();
                    fragmentTransaction.add(R.id.fragmentlayout, relativeFragment, "relative").commit();
                    showFragment(relativeFragment);
                    break;
                case "hospital":
                    Fragment hospitalFragment = new HospitalFragment();
                    fragmentTransaction.add(R.id.fragmentlayout, hospitalFragment, "hospital").commit();
                    showFragment(hospitalFragment);
                    break;
                case "pay":
                    Fragment payFragment = new PayWebFragment();
                    fragmentTransaction.add(R.id.fragmentlayout, payFragment, "pay").commit();
                    showFragment(payFragment);
                    break;
                case "record":
                    Fragment recordFragment = new RecordWebFragment();
                    fragmentTransaction.add(R.id.fragmentlayout, recordFragment, "record").commit();
                    showFragment(recordFragment);
                    break;
                case "member":
                    Fragment memberFragment = new MemberFragment();
                    fragmentTransaction.add(R.id.fragmentlayout, memberFragment, "member").commit();
                    showFragment(memberFragment);
                    break;
                case "password":
                    Fragment forgetPasswordFragment = new ForgetPasswordFragment();
                    Bundle paramsPassword = new Bundle();
                    // ForgetPasswordFragment is told through its arguments to run in "password"
                    // mode.
                    paramsPassword.putString("mode", "password");
                    forgetPasswordFragment.setArguments(paramsPassword);
                    fragmentTransaction.add(R.id.fragmentlayout, forgetPasswordFragment, "password").commit();
                    showFragment(forgetPasswordFragment);
                    break;
                case "about":
                    // Each about page formats the action template with "about" and a page name.
                    // The tag and the page name can differ: "institutions" loads "hospitals" and
                    // "utos_EH" loads "utos".
                    addAboutFragment(fragmentTransaction, "about", String.format(ApiConfig.getActionUrlTemplate(), "about", "about"));
                    break;
                case "contact":
                    addAboutFragment(fragmentTransaction, "contact", String.format(ApiConfig.getActionUrlTemplate(), "about", "contact"));
                    break;
                case "institutions":
                    addAboutFragment(fragmentTransaction, "institutions", String.format(ApiConfig.getActionUrlTemplate(), "about", "hospitals"));
                    break;
                case "qa":
                    addAboutFragment(fragmentTransaction, "qa", String.format(ApiConfig.getActionUrlTemplate(), "about", "qa"));
                    break;
                case "privacy":
                    addAboutFragment(fragmentTransaction, "privacy", String.format(ApiConfig.getActionUrlTemplate(), "about", "privacy"));
                    break;
                case "utos_EH":
                    addAboutFragment(fragmentTransaction, "utos_EH", String.format(ApiConfig.getActionUrlTemplate(), "about", "utos"));
                    break;
                case "mannul":
                    addAboutFragment(fragmentTransaction, "mannul", String.format(ApiConfig.getActionUrlTemplate(), "about", "mannul"));
                    break;
            }
        }
    }

    /**
     * On the very first call there is no current fragment, so no hide or show transaction runs;
     * the icons are updated and the new fragment becomes current as added.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Log.e("Tag", fragment.getTag());
        // Pages of the EHealthWebView type are shown without the bottom tabs.
        if (fragment instanceof EHealthWebView) {
            hideViews();
        }
        if (currentFragment != null) {
            updateTabIcons(currentFragment.getTag(), fragment.getTag());
            // Titles are refreshed from the tag before the fragment becomes visible.
            refreshFragment(fragment);
            fragmentTransaction.hide(this.currentFragment).show(fragment).commit();
            currentFragment = fragment;
        } else {
            updateTabIcons("", fragment.getTag());
            currentFragment = fragment;
        }
    }

    /**
     * WebViewFragment and ForgetPasswordFragment get their title from the tag and MemberFragment
     * sets its own; other types are left alone.
     */
    private void refreshFragment(Fragment fragment) {
        if (fragment instanceof WebViewFragment) {
            WebViewFragment webViewfragment = (WebViewFragment) fragment;
            webViewfragment.setTitleForMode(fragment.getTag());
        } else if (fragment instanceof ForgetPasswordFragment) {
            ForgetPasswordFragment forgetPasswordFragment = (ForgetPasswordFragment) fragment;
            forgetPasswordFragment.setPageTitle(fragment.getTag());
        } else if (fragment instanceof MemberFragment) {
            MemberFragment memberFragment = (MemberFragment) fragment;
            memberFragment.setMemberTitle();
        }
    }

    /**
     * Returns null for any type not listed, for example MessageWebFragment or MemberFragment,
     * which makes goBack return to MainActivity. CreditFragment is tested before the broader
     * WebViewFragment branch.
     */
    private WebView getWebView(Fragment fragment) {
        WebView webView = null;
        if (fragment instanceof RelativeWebFragment) {
            RelativeWebFragment relativeFragment = (RelativeWebFragment) fragment;
            webView = relativeFragment.getWebView();

        } else if (fragment instanceof HospitalFragment) {
            HospitalFragment hospitalFragment = (HospitalFragment) fragment;
            webView = hospitalFragment.getWebView();
        } else if (fragment instanceof PayWebFragment) {
            PayWebFragment payWebFragment = (PayWebFragment) fragment;
            webView = payWebFragment.getWebView();
        } else if (fragment instanceof CreditFragment) {
            CreditFragment creditFragment = (CreditFragment) fragment;
            webView = creditFragment.getWebView();
        } else if (fragment instanceof WebViewFragment) {
            WebViewFragment aboutFragment = (WebViewFragment) fragment;
            webView = aboutFragment.getWebView();
        }
        return webView;
    }

    private Fragment findFragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns "" before any fragment has been shown.
     */
    public String getCurrentPageName() {
        String currentPageName = "";
        if (currentFragment != null)
            currentPageName = currentFragment.getTag();
        return currentPageName;
    }

    /**
     * Resets the old tab's icon, then marks the new tab, recomputing the badge from the unread
     * count before each step. For example, switching from "record" to "message" with 3 unread sets
     * the record icon inactive and shows the badge, then the message case hides the badge and sets
     * the edit icon.
     */
    private void updateTabIcons(String oldTag, String newTag) {

        if (activity.getUnreadCount() > 0) {
            messageCountView.setVisibility(View.VISIBLE);
        } else
            messageCountView.setVisibility(View.GONE);
        switch (oldTag) {
            case "pay":
                payIcon.setImageResource(R.drawable.icon_btn_home);
                break;
            case "record":
                recordIcon.setImageResource(R.drawable.icon_btn_record);
                break;
            case "relative":
                relativeIcon.setImageResource(R.drawable.icon_btn_relatives);
                break;
            case "member":
                memberIcon.setImageResource(R.drawable.icon_btn_member);
                break;
            case "hospital":
                hospitalIcon.setImageResource(R.drawable.icon_btn_hospital);
                break;
            // Leaving the message tab makes sure the message button is visible and turns it back
            // into the alarm icon.
            case "message":
                Log.d("Tag", messageCountView.getText().toString());
                if (messageButton.getVisibility() == View.GONE)
                    messageButton.setVisibility(View.VISIBLE);
                messageButton.setBackground(ContextCompat.getDrawable(activity, R.mipmap.icon_alarm));
                messageCountView.setVisibility(View.GONE);
                break;
        }
        if (activity.getUnreadCount() > 0) {
            messageCountView.setVisibility(View.VISIBLE);
        } else
            messageCountView.setVisibility(View.GONE);
        switch (newTag) {
            case "pay":
                payIcon.setImageResource(R.drawable.icon_btn_home);
                break;
            case "record":
                recordIcon.setImageResource(R.drawable.icon_btn_record_active);
                break;
            case "relative":
                relativeIcon.setImageResource(R.drawable.icon_btn_relatives_active);
                break;
            case "member":
                memberIcon.setImageResource(R.drawable.icon_btn_member_active);
                break;
            case "hospital":
                hospitalIcon.setImageResource(R.drawable.icon_btn_hospital_active);
                break;
            case "message":
                messageCountView.setVisibility(View.GONE);
                if (findFragment("message") != null) {
                    final MessageWebFragment fragment = (MessageWebFragment) findFragment("message");
                    final WebView messageWebView = fragment.getWebView();
                    // Exact URL equality is used here, whereas navigateTo matches with contains.
                    // Only the news or message list page keeps the edit button visible.
                    if (messageWebView.getUrl().equals(MessageWebFragment.NEWS_URL) || messageWebView.getUrl().equals(MessageWebFragment.MESSAGE_URL)) {
                        setMessageIconVisible(true);
                        Log.d("Tag", messageCountView.getText().toString());
                        messageCountView.setVisibility(View.GONE);
                    } else {
                        setMessageIconVisible(false);
                        messageCountView.setVisibility(View.VISIBLE);
                    }
                }
                // Whatever branch ran above, the button ends with the edit icon and the badge ends
                // hidden.
                messageButton.setBackground(ContextCompat.getDrawable(activity, R.mipmap.icon_edit));
                messageCountView.setVisibility(View.GONE);
                break;
        }

    }

    private void addWebFragment(FragmentTransaction fragmentTransaction, String mode, String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle parameters = new Bundle();
        parameters.putString("url", url);
        parameters.putString("mode", mode);
        fragment.setArguments(parameters);
        fragmentTransaction.add(R.id.fragmentlayout, fragment, mode).commit();
        showFragment(fragment);
    }

    /**
     * The mode serves as both the argument and the fragment tag, so a later navigateTo with the
     * same mode finds and reuses this page. Tabs are hidden before the add.
     */
    private void addAboutFragment(FragmentTransaction fragmentTransaction, String mode, String url) {
        EHealthWebView fragment = new EHealthWebView();
        Bundle parameters = new Bundle();
        parameters.putString("url", url);
        parameters.putString("mode", mode);
        fragment.setArguments(parameters);
        hideViews();
        fragmentTransaction.add(R.id.fragmentlayout, fragment, mode).commit();
        showFragment(fragment);
    }

    /**
     * Starts MainActivity and finishes this activity, which ends all the navigation state held
     * here.
     */
    public void backToMain() {
        Intent intent = new Intent(this.activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
