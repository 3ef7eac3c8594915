/*
 * Scans a QR code from the camera preview, reads a hospital id from its JSON text, and then runs
 * an order flow whose result is shown in an embedded web view. Frames are requested one at a time.
 * Each frame is cropped to the capture view's frame and decoded by a DecodeTask. A failure
 * requests the next frame, and a success asks OrderPresenter for approval. Once the order is
 * created, the scan layout is hidden and the web view loads a wait page. If no web view cookies
 * are stored yet, they are first fetched through AuthApiPresenter. The fields url, needReload and
 * creditPage carry state between these asynchronous callbacks.
 */
package com.valdanex.EHealthpay.qrcode.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.presenter.AuthApiPresenter;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.qrcode.CaptureView;
import com.valdanex.EHealthpay.qrcode.camera.CameraScreen;
import com.valdanex.EHealthpay.qrcode.camera.CameraSize;
import com.valdanex.EHealthpay.qrcode.camera.PreviewFrameCallback;
import com.valdanex.EHealthpay.qrcode.decode.DecodeListener;
import com.valdanex.EHealthpay.qrcode.decode.DecodeTask;
import com.valdanex.EHealthpay.qrcode.decode.ImageSource;
import com.valdanex.EHealthpay.qrcode.decode.PixelArraySource;
import com.valdanex.EHealthpay.qrcode.decode.PreviewCropSource;
import com.valdanex.EHealthpay.qrcode.model.HospitalData;
import com.valdanex.EHealthpay.qrcode.presenter.OrderPresenter;
import com.valdanex.EHealthpay.utils.DialogHelper;
import com.valdanex.EHealthpay.utils.SoftKeyboardResizer;
import com.google.gson.Gson;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Implements DecodeListener so that each DecodeTask reports its outcome to onDecodeSuccess or
 * onDecodeFailed on this activity.
 */
public class QrcodeActivity extends Activity implements DecodeListener {
    public static final int MODE_CAPTURE = 3;
    private SurfaceView surfaceView;
    private CameraScreen cameraManager;
    private CaptureView captureView;
    private DecodeTask decodeTask;
    /**
     * True from the moment a decode is started until it reports back. surfaceCreated checks it so
     * that a recreated surface does not request another frame while a decode is still pending.
     */
    private boolean decoding = false;

    /**
     * The capture view's frame rectangle mapped into preview coordinates. It is computed on the
     * first preview frame and then reused for every later frame.
     */
    private Rect scanRect = null;

    /**
     * Set from the decoded QR JSON in onDecodeSuccess, and later sent with the user id to
     * submitOrder once approval arrives.
     */
    private String hospitalId = "";
    private String url = "";
    private String sponsor = "";
    /**
     * Set when a link is handed to an external app, so that onStart reloads the web view on
     * return. Cleared when a page containing action=qr_complete finishes loading.
     */
    private boolean needReload = false;

    /**
     * Recomputed on every page start. While it is true, pressing OK on a JavaScript alert leaves
     * for EHealthActivity instead of only closing the dialog.
     */
    private boolean creditPage;

    private RelativeLayout qrcodeLayout;
    private RelativeLayout webViewLayout;
    private WebView webView;
    /**
     * Holds this activity so that the anonymous callbacks, where this names the inner object, can
     * use it as a Context.
     */
    private Activity hostActivity;

    private OrderPresenter qrcodePresenter;
    /**
     * Callbacks from OrderPresenter. onApproved submits the order. onOrderCreated then switches to
     * the web view and loads the waiting page for the returned qrcode id.
     */
    private ResultViews.PairView payCallback = new ResultViews.PairView() {
        @Override
        public void onOrderCreated(String message, String order) {
            qrcodeLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);

            // url is kept in a field because eHealthCallback.onCookiesReceived loads it later. It must
            // be set before cookies are fetched.
            url = String.format(ApiConfig.getQrWaitUrl(), order);
            Log.e("QRcode", url);
            // With no stored web view cookies, openPageWebView starts the fetch, and
            // eHealthCallback.onCookiesReceived loads url when the cookies arrive. Otherwise the
            // cookies are applied now and the page loads at once.
            if (MainApplication.instance.getWebViewCookies().isEmpty()) {
                openPageWebView();
            } else {
                // The page loads only if CookieManager reports a cookie for url after setting; if
                // it reports none, nothing is loaded.
                if (setCookies(url, MainApplication.instance.getLoginCookies())) {
                    webView.loadUrl(url);
                }
            }
        }

        @Override
        public void onFailed(String code, String message) {
            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
            // Any order failure ends the scan screen. No new scan is started.
            finish();
        }

        @Override
        public void onApproved(String action, String approval) throws Exception {
            // Arrives after onDecodeSuccess calls qrcodePresenter.requestAuth("pay"). The approval
            // is passed on with the user id and the scanned hospitalId.
            qrcodePresenter.submitOrder(approval, MainApplication.instance.getUid(), hospitalId);
        }

        @Override
        public void onOrderFailed(String message) {
            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
            finish();
        }
    };
    private SwipeRefreshLayout refreshLayout;

    private AuthApiPresenter eHealthPresenter;
    /**
     * Callbacks from AuthApiPresenter, used to fetch web view cookies. onApproved asks for the
     * cookies. onCookiesReceived stores them and loads the pending url.
     */
    private ResultViews.AddressView eHealthCallback = new ResultViews.AddressView() {
        @Override
        public void onCookiesReceived(String message, String cookies) {
            // Stored on the application, so a later order finds the cookies non-empty and skips
            // this fetch.
            MainApplication.instance.setWebViewCookies(cookies);

            if (setCookies(url, MainApplication.instance.getLoginCookies())) {
                webView.loadUrl(url);
            }
        }

        @Override
        public void onCookiesFailed(String message) {
            // Unlike the payCallback failures, these failures only show a toast and keep the
            // activity open.
            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(String code, String message) {
            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onApproved(String action, String approval) throws Exception {
            // Answers the requestAuth("webview") call made in openPageWebView.
            eHealthPresenter.fetchCookies(approval);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The camera is bound to the new surface and previewing before any frame is requested.
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();

            if (!decoding) {
                // A frame is requested only when no decode is in flight. Otherwise the running
                // task's result decides whether another frame is asked for.
                cameraManager.requestPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Teardown runs in reverse of creation: stop the preview, cancel any running decode,
            // then release the camera.
            cameraManager.stopPreview();

            if (decodeTask != null) {
                decodeTask.cancelDecode();
            }

            cameraManager.closeDriver();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The display size is written to the static field before the CameraScreen instance below
        // is created.
        CameraScreen.screenResolution = point;
        setContentView(R.layout.activity_qrcode);
        SoftKeyboardResizer.assistActivity(this);
        hostActivity = this;
        // sponsor stays an empty string without extras, so onClick then takes the setResult
        // branch.
        if (getIntent().getExtras() != null) {
            sponsor = getIntent().getStringExtra("sponsor");
        }
        surfaceView = findViewById(R.id.surfaceView);
        captureView = findViewById(R.id.cv_capture);
        cameraManager = new CameraScreen(this);
        surfaceView.getHolder().addCallback(surfaceCallback);
        cameraManager.setPreviewCallback(new PreviewFrameCallback() {
            @Override
            public void onPreviewFrame(byte[] imageData, CameraSize previewSize) {
                // Any earlier task is cancelled before a new one is built, so at most one decode
                // started here is live.
                if (decodeTask != null) {
                    decodeTask.cancelDecode();
                }

                if (scanRect == null) {
                    scanRect = cameraManager.mapToPreview(captureView.getFrameRect());
                }

                // Only the scanRect part of the preview buffer is handed to the decoder, not the
                // whole frame.
                PreviewCropSource imageSource = new PreviewCropSource(imageData, previewSize, scanRect);
                decodeTask = new DecodeTask(imageSource, QrcodeActivity.this);
                // Set before execute so that surfaceCreated sees a decode as pending.
                decoding = true;
                decodeTask.execute();
            }
        });
        // Both presenters report back through the callback objects defined above.
        qrcodePresenter = new OrderPresenter(this, payCallback);
        eHealthPresenter = new AuthApiPresenter(this, eHealthCallback);
        initViews();
    }

    private void openPageWebView() {
        try {
            // Exceptions are only printed, so a failed request leaves the web view layout shown
            // with nothing loaded.
            eHealthPresenter.requestAuth("webview");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        qrcodeLayout = findViewById(R.id.activity_qrcode);

        webViewLayout = findViewById(R.id.activity_webview);
        webView = findViewById(R.id.webView);

        refreshLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads the current page. onPageFinished turns the spinner off again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setDistanceToTriggerSync(200);
        refreshLayout.setProgressBackgroundColor(R.color.white);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(false);

        // JavaScript dialogs are replaced by native dialogs that cannot be cancelled. Each key
        // listener returns true and so consumes every key, including back. Only the buttons close
        // these dialogs.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                Log.e("QR1", url);
                builder.setTitle(context.getResources().getString(R.string.alert_message))
                        .setMessage(message)
                        .setPositiveButton(context.getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // On the credit page, OK opens EHealthActivity on tab
                                        // index 4, closes all other tracked activities and
                                        // finishes this one. On any other page, OK only dismisses
                                        // the dialog.
                                        if (creditPage) {
                                            Intent intent = new Intent(QrcodeActivity.this, EHealthActivity.class);
                                            intent.putExtra("firsttab", 4);
                                            startActivity(intent);
                                            MainApplication.instance.finishAllActivities();
                                            finish();
                                        }
                                    }
                                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                        return true;
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                // Confirming right after show lets the page's alert() return without waiting for
                // the button press.
                result.confirm();
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Log.e("QR2", url);
                Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                builder.setTitle(context.getResources().getString(R.string.alert_message))
                        .setMessage(message)
                        .setPositiveButton(context.getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // confirm and cancel are reported only on a button tap.
                                        // Returning true tells the WebView that the app is
                                        // handling the dialog.
                                        result.confirm();
                                    }
                                }).setNeutralButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                builder.create().show();
                return true;
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Log.e("QR3", url);
                Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(context.getResources().getString(R.string.alert_message))
                        .setMessage(message);

                // Prefilled with defaultValue. OK returns whatever text the field holds at that
                // moment.
                final EditText input = new EditText(view.getContext());
                input.setSingleLine();
                input.setText(defaultValue);
                builder.setView(input)
                        .setPositiveButton(context.getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm(input.getText().toString());
                                    }
                                }).setNeutralButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                builder.create().show();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("QR5", url);
                if (url.contains("intent://ccfappcustuat.page.link/?link=")
                        || url.contains("intent://ccfappcust.page.link/?link=")) {
                    super.onPageFinished(view, url.replaceFirst("intent", "https"));
                } else {
                    super.onPageFinished(view, url);
                }

                // The completion page resets needReload and brings this app's task forward if the
                // app is in the background.
                if (url.contains("action=qr_complete")) {
                    Log.e("isPay", "setFalse");
                    needReload = false;
                    bringAppToFront(getApplicationContext());
                }

                // Stops the spinner that onPageStarted and pull-to-refresh turned on.
                refreshLayout.setRefreshing(false);
            }

            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                Log.e("QR6", url);
                if (url.contains("intent://ccfappcustuat.page.link/?link=")
                        || url.contains("intent://ccfappcust.page.link/?link=")) {
                    super.onPageStarted(view, url.replaceFirst("intent", "https"), bitmap);
                } else {
                    super.onPageStarted(view, url, bitmap);
                }

                refreshLayout.setRefreshing(true);
                // An exact string match is used, so the credit URL with a query string or a
                // different ending leaves creditPage false.
                if (url.equals(String.format(ApiConfig.getPathPairUrl(), "member", "credit/"))) {
                    creditPage = true;
                } else {
                    creditPage = false;
                }

                // Reaching the site's index page ends this activity with RESULT_OK for the caller.
                if (url.equals(String.format(ApiConfig.getFileUrl(), "index.php"))) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The decision to proceed or cancel is left to the dialog, which receives the
                // handler.
                DialogHelper.showSslErrorDialog(QrcodeActivity.this, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("QR4", url);
                // Every branch returns true, so the WebView never navigates on its own. mailto
                // links open an email chooser, tel links open the dialer, and intent links go to
                // an external viewer as https. All other URLs are loaded in this same view.
                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = createEmailIntent(mailTo.getTo());
                    startActivity(Intent.createChooser(i, "Send Email"));
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("intent://ccfappcustuat.page.link/?link=")
                        || url.contains("intent://ccfappcust.page.link/?link=")) {
                    String httpUrl = url.replaceFirst("intent", "https");
                    Intent intentGo = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
                    intentGo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A negative request code means no onActivityResult is delivered; on return,
                    // needReload makes onStart reload the page instead.
                    startActivityForResult(intentGo, -1);
                    needReload = true;
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself as connected.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true if any process with foreground importance has this application's process name;
     * otherwise returns false.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (processInfo.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The message/rfc822 type narrows the chooser to mail apps, and the address goes in
     * EXTRA_EMAIL as a one-element array.
     */
    private Intent createEmailIntent(String email){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.setData(Uri.parse(email));
        i.setType("message/rfc822");
        return i;
    }

    /**
     * Does nothing when the app is already in the foreground. Otherwise, among up to 100 running
     * tasks, every task whose top activity belongs to this package is moved to the front.
     */
    private static void bringAppToFront(Context context) {
        if(!isAppInForeground(context)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> running_tasks = am.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo task : running_tasks) {
                if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                    am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                }
            }
        }
    }

    /**
     * Login cookies and then web view cookies are set for the same url. Returns true when
     * CookieManager then holds any cookie string for that url. Callers load the page only on true.
     */
    private boolean setCookies(String url, String cookies) {
        Log.e("QR7", url);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookies);
        cookieManager.setCookie(url, MainApplication.instance.getWebViewCookies());
        return !TextUtils.isEmpty(cookieManager.getCookie(url));
    }

    /**
     * Logs the package of the top activity of up to 100 running tasks.
     */
    private static void logRunningTasks(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> running_tasks = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : running_tasks) {
            Log.e("List", "活動中activity : " + task.topActivity.getPackageName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after returning from an external link opened in shouldOverrideUrlLoading, so the
        // page reflects what happened outside the app.
        if (needReload) {
            Log.e("QR_Webview", "Reload");
            webView.reload();
        }
    }

    /**
     * The decoded text must be JSON with a non-empty id. An empty id is thrown so that it shares
     * the malformed-JSON path: a toast, then finish. The network check comes after parsing, so a
     * bad code reports the code error first. The result of requestAuth arrives through payCallback.
     */
    @Override
    public void onDecodeSuccess(Result result, ImageSource source, Bitmap bitmap) {
        // Cleared first so that a recreated surface may request frames again.
        decoding = false;
        Gson gson = new Gson();
        try {
            // Text such as {"id":"7"} gives hospitalId "7". JSON without an id gives a null id,
            // which hits the throw below. Text that is not JSON makes Gson throw. The literal null
            // parses to a null object, so getId throws as well.
            hospitalId = gson.fromJson(result.getText().toString(), HospitalData.class).getId();
            if (TextUtils.isEmpty(hospitalId)) {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            Toast.makeText(hostActivity, R.string.qrcode_err, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!isNetworkAvailable(hostActivity)) {
            Toast.makeText(hostActivity, R.string.noNetWork, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            // The approval comes back through payCallback.onApproved, which submits the order.
            qrcodePresenter.requestAuth("pay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDecodeFailed(ImageSource source) {
        // Camera frames arrive as PreviewCropSource, so a miss on them shows no toast and simply
        // asks for the next frame.
        if (source instanceof PixelArraySource) {
            Toast.makeText(this, "No QRCode found", Toast.LENGTH_SHORT).show();
        }

        decoding = false;
        // Requests the next single frame, which keeps the scan loop going until a decode succeeds.
        cameraManager.requestPreview();
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint resultPoint) {

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Above API 24, a context with fontScale forced to 1 is attached. API 24 and below is
        // handled in getResources instead.
        if (android.os.Build.VERSION.SDK_INT > 24) {
            Configuration configuration = base.getResources().getConfiguration();
            //不使用系統字體配置
            configuration.fontScale = (float) 1;
            base = base.createConfigurationContext(configuration);
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // On API 24 and below, fontScale is reset to 1 on every call by updating the shared
        // Resources in place before returning them.
        if (android.os.Build.VERSION.SDK_INT <= 24) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = (float) 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return super.getResources();
    }

    /**
     * Tapping the toolbar title from the home sponsor clears all tracked activities and opens
     * MainActivity. From any other caller it sets RESULT_OK. Both paths finish this activity.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_toolbar_title:
                if ("home".equals(sponsor)) {
                    MainApplication.instance.finishAllActivities();
                    startActivity(new Intent(hostActivity, MainActivity.class));
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }
}
