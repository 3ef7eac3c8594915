/*
 * Hosts the home screen, which has a banner WebView, an icon grid and a side drawer menu. Most
 * icons and drawer rows open EHealthActivity at a tab index and finish the current activity. Pay
 * and QR code first go through runtime permission checks, and pendingAction records which one to
 * continue with in onRequestPermissionsResult. Logout and the unread-message count each use the
 * same two steps: requestAuth, then onApproved with a hash, then the real call. The unread count
 * is fetched in onCreate and again in every onResume, and shown in a badge capped at 99.
 */
package com.valdanex.EHealthpay.main.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.donation.view.DonationActivity;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageNotifyApi;
import com.valdanex.EHealthpay.e_health.presenter.AuthApiPresenter;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.utils.MediaStoreSaver;
import com.valdanex.EHealthpay.utils.PermissionHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HomeFragment extends Fragment{
    //UI
    private WebView webView;
    private ImageView payIcon;
    private ImageView qrcodeIcon;
    private ImageView recordIcon;
    private ImageView relativeIcon;
    private ImageView hospitalIcon;
    private ImageView accountIcon;
    private ImageView donationIcon;
    private ImageView messageIcon;
    private ImageView screenshotIcon;
    private TextView messageCountView;
    private RelativeLayout logoutView;
    private RelativeLayout toHomeView;

    //Title
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView titleView;

    //API
    private AuthApiPresenter eHealthPresenter;
    private MessageNotifyApi messagePresenter;

    //Params
    private int messageCount = 0;
    /**
     * Set before each permission check, because the result callback reads it to decide whether to
     * open the scanner or the pay screen.
     */
    private String pendingAction = "";

    //dialog
    private ProgressDialog progressDialog;

    //main
    private Activity activity;
    private Tracker analyticsTracker;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Two presenters with separate callbacks: one handles logout, the other the unread-message
        // count.
        eHealthPresenter = new AuthApiPresenter(getActivity(), logoutCallback);
        messagePresenter = new MessageNotifyApi(activity, unReadCallback);

        //GA
        analyticsTracker = MainApplication.instance.getTracker();
        // This event is sent on every onCreate, including when the fragment is recreated.
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Change page").setLabel("ehealth").setValue(10).build());

        //check verified
        checkVerified();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_banner, container, false);

        toHomeView = rootView.findViewById(R.id.tohome);
        logoutView = rootView.findViewById(R.id.logout);
        messageCountView = rootView.findViewById(R.id.num_message);

        payIcon = rootView.findViewById(R.id.pay);
        qrcodeIcon = rootView.findViewById(R.id.qrcode);
        relativeIcon = rootView.findViewById(R.id.relative);
        hospitalIcon = rootView.findViewById(R.id.hospital);
        recordIcon = rootView.findViewById(R.id.record);
        accountIcon = rootView.findViewById(R.id.account);
        donationIcon = rootView.findViewById(R.id.donation);
        messageIcon = rootView.findViewById(R.id.icon_message);
        screenshotIcon = rootView.findViewById(R.id.icon_screenshot);

        // Every icon shares one listener, which dispatches on the view id.
        screenshotIcon.setOnClickListener(clickListener);
        payIcon.setOnClickListener(clickListener);
        qrcodeIcon.setOnClickListener(clickListener);
        relativeIcon.setOnClickListener(clickListener);
        hospitalIcon.setOnClickListener(clickListener);
        recordIcon.setOnClickListener(clickListener);
        accountIcon.setOnClickListener(clickListener);
        toHomeView.setOnClickListener(clickListener);
        logoutView.setOnClickListener(clickListener);
        donationIcon.setOnClickListener(clickListener);
        messageIcon.setOnClickListener(clickListener);

        //WebView setting
        webView = rootView.findViewById(R.id.web_banner);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // With multiple windows enabled, a page's window.open goes to onCreateWindow below instead
        // of reusing this view.
        webSettings.setSupportMultipleWindows(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links clicked in the banner load in the same WebView, and returning true means
                // the default handling is skipped.
                view.loadUrl(url);
                Log.d("advertisement url: ", "" + url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new WebView is never added to the layout; it only catches the popup's first
                // navigation. That URL is sent out as an ACTION_VIEW intent, and the view is then
                // destroyed.
                WebView newWebView = new WebView(getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Open URLs of new windows in an external app
                        Intent paymentIntent = new Intent(Intent.ACTION_VIEW);
                        paymentIntent.setData(Uri.parse(url));
                        startActivity(paymentIntent);
                        // The popup has done its one job
                        view.destroy();
                        return true;
                    }
                });
                return true;
            }
        });

        // The banner starts at the origin URL from ApiConfig; later links stay in this view
        // through the client above.
        webView.loadUrl(ApiConfig.getOriginUrl());

        //Setup ToolBar
        toolbar = rootView.findViewById(R.id.toolbar);
        titleView = rootView.findViewById(R.id.textView_toolbar_title);
        setupToolbar();

        //Setup Drawer
        drawerLayout = rootView.findViewById(R.id.drawer);
        setupDrawer();

        //設float menu listview
        ListView listView = rootView.findViewById(R.id.lsv_drawer_menu);
        listView.setOnItemClickListener(drawerItemClickListener);

        String[] items = getResources().getStringArray(R.array.draweritem);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.listview_drawer, items);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Destroying and nulling the WebView here releases it when the view hierarchy goes;
        // handleBackPressed reads webView and so expects a live view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }


    //擷取當前畫面
    private Bitmap captureScreen() {
        // Captures the whole window's root view through its drawing cache. createBitmap copies the
        // cache before the cache is turned off again, so the returned bitmap stays usable.
        View v = this.activity.getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bmp;
    }


    /**
     * Returns false when the WebView used the back press to step back in its history, and true
     * when it has no history, leaving the press to the caller.
     */
    public boolean handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            return true;
        }
    }

    //Setup Drawer
    private void setupDrawer() {
        // The two zero arguments are the open and close description resources.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Registering the toggle and then calling syncState makes the toolbar icon match the
        // drawer's current state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private ResultViews.DetailView logoutCallback = new ResultViews.DetailView() {
        @Override
        public void onApproved(String action, String hash) throws Exception {
            // Logout chain: requestAuth("logout") leads here with a hash, then logout, then
            // onLoggedOut ends the session.
            eHealthPresenter.logout(hash, MainApplication.instance.getUid());
        }

        @Override
        public void onFailed(String errorType, String errorMessage) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLogoutFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoggedOut(String message) {
            //Verify成功就登出
            MainApplication.instance.setSignedIn(false);
            // The session is cleared before MainActivity restarts, and this activity finishes so
            // back does not return to it.
            MainApplication.instance.clearSession();

            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    };

    private void openTab (int currentTab){
        startEHealthActivity(currentTab);
    }

    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Drawer rows map to tabs from 6 up: row 0 opens tab 6, and row 3 opens tab 9.
            openTab(position + 6);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.pay:
                    setPendingAction("pay");
                    // Pay checks only the location permission.
                    PermissionHelper.checkLocationPermissionFragment(activity, HomeFragment.this, pendingAction);
                    break;
                case R.id.qrcode:
                    setPendingAction("qrcode");
                    // QR code checks the camera permission first; onRequestPermissionsResult then
                    // chains into the location check.
                    PermissionHelper.checkCameraPermissionFragment(activity, HomeFragment.this, pendingAction);
                    break;
                case R.id.relative:
                    openTab(0);
                    break;
                case R.id.hospital:
                    openTab(1);
                    break;
                case R.id.record:
                    openTab(3);
                    break;
                case R.id.account:
                    openTab(4);
                    break;
                case R.id.tohome:
                    drawerLayout.openDrawer(Gravity.START);
                    break;
                case R.id.logout:
                    performLogout();
                    break;
                case R.id.donation:
                    startDonationActivity();
                    break;
                case R.id.icon_message:
                    // Tab 14 opens, and the badge is hidden at once without waiting for a new
                    // count.
                    openTab(14);
                    messageCountView.setVisibility(View.GONE);
                    break;
                case R.id.icon_screenshot:
                    takeScreenshot();
                    break;
            }
        }
    };

    private void performLogout() {
        try {
            eHealthPresenter.requestAuth("logout");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDonationActivity() {
        activity.startActivity(new Intent(activity, DonationActivity.class));
    }

    //設定toolbar
    private void setupToolbar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
        titleView.setText(R.string.home_text_title);
    }

    //跳到EHealthActivity
    private void startEHealthActivity(int firstTab){
        Intent intent = new Intent();
        intent.setClass(activity, EHealthActivity.class);
        // The target activity reads the starting tab from the "firsttab" extra, and this activity
        // finishes after the start.
        intent.putExtra("firsttab", firstTab);
        activity.startActivity(intent);
        activity.finish();
    }

    //Check Verified
    public void checkVerified(){
        try {
            // The request is sent first, and the progress dialog is built afterwards and dismissed
            // in onUnReadCount. If requestAuth throws, the dialog is not created.
            messagePresenter.requestAuth("checkVerified");

            //Dialog
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.activity.getResources().getString(R.string.progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void takeScreenshot() {
        try {
            // captureScreen and the gallery save share one try block, so an exception from either
            // step shows the same failure toast.
            Bitmap bm = captureScreen();

            // A null result or an exception is reported as a failure.
            Uri url = MediaStoreSaver.saveImageToGallery(getContext().getContentResolver(), bm, "MainHome", "Screen Capture");

            if (url != null) {
                Toast.makeText(activity, R.string.screenshot_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("Screen Capture", e.toString());
            Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
        }
    }

    //API Callback
    private ResultViews.SubmitView unReadCallback = new ResultViews.SubmitView() {
        @Override
        public void onApproved(String action, String hash) throws Exception {
            Log.d("Notify Api", "Suc Auth");
            // The unread request uses the app-wide uid together with the hash from the auth step.
            messagePresenter.getUnReadNotify(hash, MainApplication.instance.getUid());
        }

        @Override
        public void onFailed(String errorType, String errorMessage) {
            Log.d("Notify Api", "fail Auth");
        }

        @Override
        public void onUnReadFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnReadCount(String message_count) {
            // message_count must be a decimal integer string; anything else makes Integer.valueOf
            // throw before the badge updates or the dialog is dismissed.
            messageCount = Integer.valueOf(message_count);
            updateMessageBadge();

            //Dismiss Progress Dialog
            progressDialog.dismiss();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A camera grant does not open anything yet; it leads to the location check with the same
        // pendingAction, so QR code passes through both requests.
        if (requestCode == PermissionHelper.CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.checkLocationPermissionFragment(activity, HomeFragment.this, pendingAction);
        } else if (requestCode == PermissionHelper.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // success
            // After the location result, pendingAction picks the target, "qrcode" or "pay"; any
            // other value does nothing.
            if (pendingAction.equals("qrcode")) {
                PermissionHelper.openQrcodeScanner(activity);
            } else if (pendingAction.equals("pay")) {
                PermissionHelper.openEHealthHome(activity);
            }
        } else if (requestCode == PermissionHelper.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A location denial continues exactly as a grant does.
            if (pendingAction.equals("qrcode")) {
                PermissionHelper.openQrcodeScanner(activity);
            } else if (pendingAction.equals("pay")) {
                PermissionHelper.openEHealthHome(activity);
            }
        } else {
            // other results
            Toast.makeText(activity, R.string.qr_scan_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        // onCreate and onResume both call checkVerified, so on first display the unread count is
        // requested twice.
        super.onResume();
        //Check Verified API
        checkVerified();
    }

    private void setPendingAction(String action) {
        pendingAction = action;
    }

    private void updateMessageBadge(){
        //更新未讀訊息(首頁上面小鈴鐺)
        if(messageCount > 0){
            // A positive count shows the badge, and counts above 99 show "99", so 150 reads "99"
            // and 7 reads "7"; zero or less hides the badge.
            messageCountView.setVisibility(View.VISIBLE);
            if(messageCount > 99){
                messageCountView.setText("99");
            }else {
                messageCountView.setText(messageCount + "");
            }
        } else{
            messageCountView.setVisibility(View.GONE);
        }
    }


}
