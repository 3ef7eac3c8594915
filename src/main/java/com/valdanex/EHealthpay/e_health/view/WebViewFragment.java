/*
 * Shows a web page inside a fragment and uses the "mode" argument to pick the title, to decide
 * whether login cookies are installed before loading, and to decide whether device coordinates are
 * added to the payment URL. onCreate reads the arguments and starts location tracking for mode
 * "pay". onCreateView builds the view, sets up the WebView and calls loadPage. When loggedIn is
 * set and the application holds no web-view cookies, loadPage starts an auth request, and
 * cookieCallback finishes the load once cookies arrive. The url field is shared state: the
 * arguments set it, addLocationToUrl and rewriteCreditUrl rewrite it, and onPageFinished replaces
 * it with each finished page, so a refresh reloads where the user is.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.presenter.AuthApiPresenter;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.CustomWebView;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.member.view.AddpwdActivity;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {
    protected CustomWebView webView;
    protected SwipeRefreshLayout swipeRefresh;
    protected FloatingActionButton fab;

    /**
     * When true, loadPage installs the stored cookies before loading. onCreate sets it for mode
     * "credit", and setLoggedIn sets it from outside.
     */
    protected boolean loggedIn;
    protected boolean pending;
    /**
     * True while the last page started is the member credit page. A JS alert's Yes button then
     * switches the host to its member tab.
     */
    protected boolean creditPage;
    protected Activity activity;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    /**
     * Title string resource chosen by setTitleForMode. It stays 0 when the mode matches no case,
     * and onResume then sends no screen view.
     */
    protected int titleRes;

    private com.google.android.gms.analytics.Tracker tracker;
    private AddpwdActivity addpwdActivity;
    private ArrayList<String> pwdList;
    private AuthApiPresenter presenter;
    /**
     * Empty unless the arguments or setUrl supply a value. After each finished page it holds that
     * page's URL.
     */
    private String url = "";
    protected String mode = "";
    private String activityName = "";
    protected String showToolbar = "";

    /**
     * Coordinates are kept as decimal strings so they can be appended to the URL directly. Both
     * stay empty until a fix is known, and addLocationToUrl appends nothing while either is empty.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Filled from the login cookie and only written to the log.
     */
    private String expireDate = "";
    /**
     * Never assigned after this line, so setLocationListenerMode always takes its 3-second branch.
     */
    private String locationMode = "";

    /**
     * Created only in mode "pay". It stays null otherwise, which is why onDestroy checks it.
     */
    private LocationManager locationManager;


    /**
     * Receives the presenter's results in two steps: onApproved passes the approval to
     * fetchCookies, and onCookiesReceived then finishes the load that loadPage could not do
     * without cookies.
     */
    private ResultViews.AddressView cookieCallback = new ResultViews.AddressView() {
        @Override
        public void onCookiesReceived(String message, String cookie) {
            Log.d("webview msg", message);
            // Store the cookie first, because storeCookies below reads it back through getWebViewCookies.
            MainApplication.instance.setWebViewCookies(cookie);
            // Needed here because loadPage went to clearCache without adding the coordinates.
            addLocationToUrl();
            // The page loads only if the CookieManager reports a cookie for the URL afterwards.
            // Otherwise nothing is loaded.
            if (storeCookies(WebViewFragment.this.url, MainApplication.instance.getLoginCookies())) {
                // The app's home scheme cannot be loaded as a page, so it leads to goHome instead.
                if (WebViewFragment.this.url.equals("ehealthpay://")) {
                    goHome();
                } else {
                    webView.loadUrl(WebViewFragment.this.url);
                }
            }
        }

        @Override
        public void onApproved(String action, String approval) throws Exception {
            presenter.fetchCookies(approval);
        }

        @Override
        public void onFailed(String code, String message) {
            // A failure only shows its message, and the page stays unloaded.
            Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCookiesFailed(String message) {
            Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Only onLocationChanged does any work. Provider and status changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // A reading of 25.03 is stored as "25.03", ready to be appended as "&lat=25.03".
            latitude = location.getLatitude() + "";
            longitude = location.getLongitude() + "";
        }
    };

    /**
     * Holds the last dialog opened by a JS alert, confirm or prompt. Each new dialog replaces the
     * reference.
     */
    AlertDialog dialog = null;

    /**
     * Turns page popups and JavaScript dialogs into native views and dialogs.
     */
    protected WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
            Log.e("test_onCreateWindow", "onCreateWindow");

            // A WebView that is never shown. It only receives the popup's first navigation, which
            // its client below sends to another app.
            WebView newWebView = new WebView(getContext());
            // WebView finishes creating the new window only when the new view is put into the
            // transport and the message is sent to its target.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // The popup's URL opens in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // The popup has done its one job
                    view.destroy();
                    return true;
                }
            });
            return true;
        }

        // The script is released at once by result.confirm() below, before the user answers, so
        // this dialog only informs. Its Yes button opens the member tab only when the credit page
        // is showing and the host is an EHealthActivity.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            Log.e("test_Alert", "onJsAlert");
            final Context context = view.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.alert_message))
                    .setMessage(message)
                    .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (creditPage) {
                                if (activity instanceof EHealthActivity) {
                                    ((EHealthActivity) activity).openMemberTab();
                                }
                            }
                        }
                    });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                    // Consuming every key, together with setCancelable(false), keeps Back from
                    // closing the dialog. Only its button, or the cancel in onStop, closes it.
                    return true;
                }
            });
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
            // Confirming here lets the page's script continue while the native dialog is still
            // open.
            result.confirm();
            return true;
        }

        // The script waits for an answer. Yes makes confirm() return true, and Cancel or a cancel
        // of the dialog makes it return false.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
            Log.e("test_Alert", "onJsConfirm");
            final Context context = view.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(context.getResources().getString(R.string.alert_message))
                    .setMessage(message)
                    .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNeutralButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A cancel from code, such as the one in onStop, also answers the
                            // script, so it is never left waiting.
                            result.cancel();
                        }
                    });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.v("onJsConfirm", "keyCode==" + keyCode + "event=" + event);
                    return true;
                }
            });
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final android.webkit.JsPromptResult result) {
            Log.e("test_Alert", "onJsPrompt");
            final Context context = view.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(context.getResources().getString(R.string.alert_message))
                    .setMessage(message);

            //建立输入文本的输入框
            final EditText input = new EditText(view.getContext());
            input.setSingleLine();
            // The field starts with the page's default value, so Yes with no edits returns that
            // value.
            input.setText(defaultValue);
            builder.setView(input)
                    .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNeutralButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.v("onJsPrompt", "keyCode==" + keyCode + "event=" + event);
                    return true;
                }
            });
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is stored for toasts, resources, casts and location access in later calls.
        activity = getActivity();
        /* Get Google Analytics tracker */
        tracker = MainApplication.instance.getTracker();
        // A missing key gives "" rather than null, so the switch and the equals calls below have a
        // string to work with. When arguments are present, this overwrites any mode set earlier
        // through setMode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url", "");
            mode = bundle.getString("mode", "");
            activityName = bundle.getString("activity", "");
            showToolbar = bundle.getString("showtoolbar", "");
        }

        /* Initialize presenter */
        presenter = new AuthApiPresenter(getContext(), this.cookieCallback);
        // These branches cast the host to AddpwdActivity, so they assume that activity is the
        // host.
        switch (mode) {
            //set loggedIn=true and setup ArrayList<String> if Activity from utos and addpwd
            case "utos":
                addpwdActivity = (AddpwdActivity) getActivity();
                pwdList = addpwdActivity.getPageStack();
                break;

            case "credit":
                // Credit pages are always loaded with cookies installed.
                loggedIn = true;
                if (activityName.equals("addpwd")) {
                    addpwdActivity = (AddpwdActivity) getActivity();
                    pwdList = addpwdActivity.getPageStack();
                }
                break;
        }

        // For payment, the last network fix gives coordinates right away, and the listener keeps
        // them current later.
        if (mode.equals("pay")) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            loadLastLocation(locationManager);
            setLocationListenerMode();
        }
        Log.d("web_url",this.getUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.webView);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        // A pull reloads url, which onPageFinished keeps at the last finished page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The pull distance needed to start a refresh, in pixels.
        swipeRefresh.setDistanceToTriggerSync(200);
        swipeRefresh.setProgressBackgroundColor(R.color.white);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        // The toolbar fields are set only when "showtoolbar" is "true". Otherwise they stay null
        // when setToolbarTitle passes them on.
        if (showToolbar.equals("true")) {
            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbarTitle = rootView.findViewById(R.id.textView_toolbar_title);
        }

        setTitleForMode(mode);
        // The settings attach both clients, so they must come before the first loadPage.
        initWebSettings();
        loadPage();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Stops the updates started by setLocationListenerMode.
            locationManager.removeUpdates(locationListener);
        }
    }

    protected void openDialer(String phoneNumber) {
        // The full "tel:" URL is used as the dial URI. For example, "tel:123" opens the dialer
        // with 123 filled in.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        startActivity(intent);
    }

    public String getUrl() {
        return url;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * JavaScript is on for the site's pages, and file access is off. Multiple-window support sends
     * target-blank links and window.open calls to chromeClient.onCreateWindow.
     */
    protected void initWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebChromeClient(this.chromeClient);
        webView.setWebViewClient(new PageWebViewClient());
    }

    /**
     * There are three paths. If logged in with no web-view cookies, it starts an auth request and
     * cookieCallback loads later. If logged in with cookies, it installs them and loads. If not
     * logged in, it loads straight away.
     */
    protected void loadPage() {
        if (loggedIn) {
            if (MainApplication.instance.getWebViewCookies().isEmpty()) {
                // Starts the auth request, and the load resumes in
                // cookieCallback.onCookiesReceived.
                this.clearCache();
            } else {
                addLocationToUrl();
                Integer start_index_expiredate = MainApplication.instance.getLoginCookies().indexOf("expires=");
                // The date is read as the 21 characters that start 13 past "expires=" in the
                // cookie string. If "expires=" starts at index 40, that is characters 53 to 73. A
                // cookie with no "expires=" or too short for that slice leaves the date as it was.
                // The value is only logged.
                if (start_index_expiredate >= 0 && MainApplication.instance.getLoginCookies().length() >= start_index_expiredate + 34) {
                    expireDate = MainApplication.instance.getLoginCookies().substring(start_index_expiredate+13, start_index_expiredate+34);
                }
                Log.d("expiredate",expireDate);
                Log.d("current time", (String) DateFormat.format("dd-MM-yyyy HH:mm:ss", new java.util.Date().getTime()));
                Log.d("url", url);
                // The same check as in cookieCallback: load only if a cookie is now set for the
                // URL.
                if (storeCookies(url, MainApplication.instance.getLoginCookies())) {
                    if (url.equals("ehealthpay://")) {
                        goHome();
                    } else {
                        webView.loadUrl(url);
                    }
                }
            }
        } else {
            // Pages that need no login are loaded without installing cookies, but in pay mode they
            // still get the coordinates.
            addLocationToUrl();
            webView.loadUrl(url);
        }
    }

    /**
     * The recipient comes from the mailto URL. The subject and body come from resources filled
     * with the account, app version, OS release, and brand plus model, which are joined with no
     * space between them.
     */
    protected void sendEmail(String url) {
        MailTo mailTo = MailTo.parse(url);
        Intent intent = buildMailIntent(mailTo.getTo());
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.e_mail_text_title) + MainApplication.instance.getAccount() + activity.getResources().getString(R.string.e_mail_text_title_2));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.e_mail_text)
                + activity.getResources().getString(R.string.e_mail_text_account) + MainApplication.instance.getAccount() + "\n"
                + activity.getResources().getString(R.string.e_mail_text_app) + getAppVersionName() + "\n"
                + activity.getResources().getString(R.string.e_mail_text_system) + Build.VERSION.RELEASE + "\n"
                + activity.getResources().getString(R.string.e_mail_text_device) + Build.BRAND + Build.MODEL + "\n"
                + activity.getResources().getString(R.string.e_mail_text_user));
        // The chooser lets the user pick a mail app instead of having one chosen for them.
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (titleRes != 0) {
            trackPage(titleRes);
        }
    }

    /**
     * Has effect only before onCreate and onCreateView read mode, and onCreate replaces it
     * whenever arguments are present.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Takes effect at the next loadPage. Mode "credit" sets the flag to true in onCreate anyway.
     */
    public void setLoggedIn(boolean mode) {
        this.loggedIn = mode;
    }

    /**
     * Each known mode sets both the toolbar title and titleRes. An unknown mode changes neither.
     */
    public void setTitleForMode(String mode) {
        switch (mode) {
            case "qa":
                setToolbarTitle(R.string.drawer_text_item1);
                titleRes = R.string.drawer_text_item1;
                break;
            case "privacy":
                setToolbarTitle(R.string.drawer_text_item2);
                titleRes = R.string.drawer_text_item2;
                break;
            case "utos_EH":
                setToolbarTitle(R.string.drawer_text_item3);
                titleRes = R.string.drawer_text_item3;
                break;
            case "about":
                setToolbarTitle(R.string.drawer_text_item4);
                titleRes = R.string.drawer_text_item4;
                break;
            case "contact":
                setToolbarTitle(R.string.drawer_text_item5);
                titleRes = R.string.drawer_text_item5;
                break;
            case "mannul":
                setToolbarTitle(R.string.drawer_text_item6);
                titleRes = R.string.drawer_text_item6;
                break;
            case "institutions":
                setToolbarTitle(R.string.drawer_text_item7);
                titleRes = R.string.drawer_text_item7;
                break;
            case "pay":
                setToolbarTitle(R.string.title_pay);
                titleRes = R.string.title_pay;
                break;
            case "account":
                setToolbarTitle(R.string.title_account);
                titleRes = R.string.title_account;
                break;
            case "credit":
                setToolbarTitle(R.string.title_credit);
                titleRes = R.string.title_credit;
                break;
            case "record":
                setToolbarTitle(R.string.title_record);
                titleRes = R.string.title_record;
                break;
            case "message":
                setToolbarTitle(R.string.title_message);
                titleRes = R.string.title_message;
                break;
            case "hospital":
                setToolbarTitle(R.string.title_hospital);
                titleRes = R.string.title_hospital;
                break;
            case "relative":
                setToolbarTitle(R.string.title_relative);
                titleRes = R.string.title_relative;
                break;
            case "utos":
                setToolbarTitle(R.string.title_utos);
                titleRes = R.string.title_utos;
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the dialog last stored in the field can be closed here. Cancelling it answers a
        // pending confirm or prompt with cancel, so the page's script goes on.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void trackPage(int stringRes) {
        // The screen name is "page~" followed by the title text in the current language. The
        // tracker is fetched in onCreate, so it is set before any page view is sent.
        tracker.setScreenName("page~" + activity.getResources().getString(stringRes));
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Keeps the refresh spinner in step with page loads, reacts to a few exact URLs, and keeps
     * every other navigation inside this WebView.
     */
    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("test_PageUrl", url);
            //For show progress bar
            swipeRefresh.setRefreshing(true);

            // Matches are exact string matches against the formatted config URLs. The same page
            // with an extra query or fragment takes the else branch.
            if (url.equals(String.format(ApiConfig.getPathPairUrl(), "member", "logout.php"))) {
                goHome();
            } else if (url.equals(String.format(ApiConfig.getFileUrl(), "index.php"))) {
                // The site's index page closes this screen and restarts the main screen with its
                // alert.
                launchMainWithAlert();
            } else if (url.equals(String.format(ApiConfig.getPathPairUrl(), "member", "credit/"))) {
                creditPage = true;
            } else if (url.equals("ehealthpay://")) {
                goHome();
            } else {
                // Any other page clears the flag, so the alert button opens the member tab only on
                // the credit page.
                creditPage = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Remembering the finished URL lets a pull to refresh reload the current page.
            WebViewFragment.this.url = url;
            // Runs after the URL is stored, so a refresh from the credit page goes back to the
            // payment page for modes "pay" and "record".
            rewriteCreditUrl();
            //For stop show progress bar
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("test_Url", url);
            // Mail links open the mail app with a prefilled report instead of loading.
            if (MailTo.isMailTo(url)) {
                sendEmail(url);
                return true;
            }

            // Phone links open the dialer instead of loading.
            if (url.startsWith("tel:")) {
                openDialer(url);
                return true;
            }

            // The app's home scheme is not a page: goHome handles it and nothing is loaded.
            if (url.equals("ehealthpay://")) {
                goHome();
                return true;
            }

            // Loading the URL here and returning true keeps each other link inside this WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL decision is left to DialogHelper, which receives the handler and the error.
            com.valdanex.EHealthpay.utils.DialogHelper.showSslErrorDialog(getContext(), handler, error);
        }
    }

    /* Add current location coordinates to url */
    private void addLocationToUrl() {
        // Applies only in pay mode, when the URL starts with the base payment URL. The URL is
        // rebuilt from the base, so earlier "&lat"/"&lng" values are replaced, not repeated. Any
        // other query after the base is dropped. For example, lat 25.03 and lng 121.56 give base +
        // "&lat=25.03&lng=121.56".
        if (mode.equals("pay")) {
            if (url.startsWith(String.format(ApiConfig.getActionUrlTemplate(), "payment", "pay"))) {
                if (!latitude.isEmpty() && !longitude.isEmpty()) {
                    url = String.format(ApiConfig.getActionUrlTemplate(), "payment", "pay")
                            + "&lat=" + latitude
                            + "&lng=" + longitude;
                }
            }
        }
    }

    /**
     * Does nothing without coarse location permission. Clearing earlier registrations first stops
     * the listener from being added twice. Both branches ask the GPS and network providers for
     * updates at least 20 m apart, the first every 600000 ms (10 minutes) and the second every
     * 3000 ms.
     */
    private void setLocationListenerMode() {
        if (locationManager != null) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (locationMode.equals("listener")) {
                    locationManager.removeUpdates(locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 20, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 20, locationListener);
                } else {
                    locationManager.removeUpdates(locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 20, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 20, locationListener);
                }
            }
        }
    }

    /* Map the credit page back to the payment page of the current mode */
    private void rewriteCreditUrl() {
        // Only an exact match with the credit page is rewritten. Other modes keep the credit URL.
        if (this.url.equals(String.format(ApiConfig.getPathPairUrl(), "member", "credit/"))) {
            if (this.mode.equals("pay")) {
                this.url = String.format(ApiConfig.getActionUrlTemplate(), "payment", "pay");
            } else if (this.mode.equals("record")) {
                this.url = String.format(ApiConfig.getActionUrlTemplate(), "payment", "record");
            }
        }
    }

    /**
     * Starts the auth request whose results come back through cookieCallback. An exception is only
     * printed, so the page stays unloaded.
     */
    private void clearCache() {
        try {
            presenter.requestAuth("webview");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the network provider's last fix, and only when it is enabled and coarse location
     * permission is granted.
     */
    private void loadLastLocation(LocationManager locationManager) {

        if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.updateLocation(locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER));
            }
        }
    }

    /**
     * Returns "" if the lookup throws, so the email then shows an empty version.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception exception) {
            Log.e("VersionInfo", "Exception", exception);
        }
        return versionName;
    }

    /**
     * A null fix, meaning none is known, leaves the earlier coordinates as they were.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            longitude = location.getLongitude() + "";
            latitude = location.getLatitude() + "";
        }
    }

    /**
     * The "message/rfc822" type limits the choice to apps that send email.
     */
    private Intent buildMailIntent(String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.setData(Uri.parse(to));
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Sets the login cookies and then the web-view cookies for the URL. It reports success when
     * the CookieManager returns any cookie for that URL afterwards.
     */
    private boolean storeCookies(String url, String cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookies);
        cookieManager.setCookie(url, MainApplication.instance.getWebViewCookies());
        return !TextUtils.isEmpty(cookieManager.getCookie(url));
    }

    /**
     * Passes the title to whichever host type is present. Any other host gets no title.
     */
    private void setToolbarTitle(int res) {
        if (activity instanceof AddpwdActivity) {
            addpwdActivity.setToolbarTitle(res);
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).setupToolbarTitle(res, toolbar, toolbarTitle);
        } else if (activity instanceof EHealthActivity) {
            ((EHealthActivity) activity).setToolbarTitle(res);
        }
    }

    /**
     * Only an EHealthActivity host can go home, through its logout. Any other host ignores the
     * request.
     */
    private void goHome() {
        if (!(activity instanceof EHealthActivity)) {
            return;
        }
        ((EHealthActivity) activity).logout();
    }

    /**
     * The main screen starts with "isShowAlert" set, and finishing the host keeps it off the back
     * stack.
     */
    private void launchMainWithAlert() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("isShowAlert", true);
        startActivity(intent);
        activity.finish();
    }
}
