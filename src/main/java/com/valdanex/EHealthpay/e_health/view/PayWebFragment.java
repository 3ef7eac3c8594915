/*
 * Hosts the payment web page in the shared WebView fragment. onCreate formats the start URL from
 * the action template and hands it, the "pay" mode and the logged-in flag to the parent before the
 * parent's onCreate runs. initWebSettings enables JavaScript, installs a logging chrome client, a
 * script bridge and PayWebViewClient. That client sends mail, phone and certain intent or
 * app-scheme links to other activities and loads every other URL in the same WebView. When a
 * finished page's URL contains action=complete, it tries to bring this app's task back to the
 * front.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

import java.util.List;

import app.config.BuildConfig;

public class PayWebFragment extends WebViewFragment {

    /**
     * The template receives two arguments, "payment" then "pay", so the page path is chosen by the
     * template's own placeholders.
     */
    public String startUrl = String.format(ApiConfig.getActionUrlTemplate(), "payment", "pay");

    private boolean payCompleted = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.e("onCreate_url", startUrl);
        // The setters run before super.onCreate so the values are already in place when the
        // parent's onCreate runs.
        super.setUrl(startUrl);
        super.setMode("pay");
        super.setLoggedIn(true);

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initWebSettings() {
        //WebView 設定
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 允許 javascript window open
        // Remote debugging is on only in debug builds, and because the call is static it applies
        // to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView.getSettings().setAllowFileAccess(false);




        // Page script can reach the bridge as toMessageView, so calling
        // toMessageView.intentToMessage() from the page opens the message screen.
        webView.addJavascriptInterface(new MessageJsBridge(), "toMessageView");
        // 頁面提示
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                Log.e("Pay_Msg_alert", message);
                // Only the message is logged; the default result is returned so the WebView's own
                // dialog handling still applies.
                return super.onJsAlert(view,url,message,result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.e("Pay_Msg", "comfire");
                return super.onJsConfirm(view, url, message, result);

            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.e("Pay_Msg", "prompt");
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });



        //WebView 控制於 主程式 執行
        webView.setWebViewClient(new PayWebViewClient());
    }
    @Override
    public void onResume(){
        super.onResume();
        // Resumes the WebView itself along with the fragment.
        webView.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadUrl(String url){
        webView.loadUrl(url);
    }
    class PayWebViewClient extends PageWebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            Log.d("onPageFinished", url);
            // This is a substring match, so a URL such as ...?id=5&action=complete matches
            // whatever its path or position.
            if (url.contains("action=complete")) {
                Log.d("isPay", url);

                Intent intent = getActivity().getIntent();
                if (intent != null) {
                    Uri data = intent.getData();
                } else {
                    Log.d("Complete", "intent = null");
                }

                payCompleted = false;

                // This acts only when another app is in front at the time the completion page
                // finishes loading.
                moveAppTaskToFront(getContext());

            }


        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

        }

        // 讀取網頁
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto and tel are checked first, and every branch returns true, so the WebView
            // never loads a URL on its own; ordinary links are reloaded explicitly through
            // view.loadUrl below.
            Log.d("shouldOverrideUrl",url);
            if (MailTo.isMailTo(url)) {// For E-Mail link
                sendEmail(url);
                return true;
            } else if (url.startsWith(("tel:"))) {// For phone call
                openDialer(url);
                return true;
            }
            else if (url.contains("intent://dynlink-uat.example/?link=")) {
                Log.d("url",url);
                String new_url = url.replace("intent","https");
                Log.d("new_url",new_url);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse(new_url));
                startActivity(i);

                return true;
            }
            else if (url.contains("intent://dynlink.example/?link=")) {
                Log.d("url",url);
                String new_url = url.replace("intent","https");
                Log.d("new_url",new_url);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse(new_url));
                startActivity(i);

                return true;
            }
            else if (url.contains("lineb://pay/openChannel/iPassExternalEntry?")){
                Log.d("url",url);
                String new_url = url.replace("lineb","line");

                Log.d("new_url",url);

                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse(new_url));
                startActivity(i);
                return true;
            }
            else if (url.contains("line://pay/openChannel/iPassExternalEntry?")) {
                url.replace("line", "https");


                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse(url));
                startActivity(i);

                return true;
            } else {

                // Any other URL, including plain http and https pages, stays inside this WebView.
                view.loadUrl(url);

            }
            return true;
        }

    }
    public class MessageJsBridge {

        @JavascriptInterface
        public void intentToMessage() {
            Log.d("Js:fromJs", "msg");
            openMessageCenter();
        }
    }
    public void openMessageCenter(){
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        // The get_ad extra is always set to true for launches from this fragment.
        intent.putExtra("get_ad", true);
        startActivity(intent);
    }
    /**
     * Returns true when at least one installed activity resolves the intent, queried with no
     * flags.
     */
    private boolean canHandleIntent(Intent intent) {
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }




    /**
     * Returns true when any running process with foreground importance has this app's process
     * name.
     */
    private static boolean isAppRunningInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the package of the top activity of up to 100 running tasks.
     */
    private static void logRunningActivities(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : taskInfo) {
            Log.e("List", "活動中activity : " + info.topActivity.getPackageName());
        }
    }

    // Brings this app's task to the front when it is not already in the foreground
    private static void moveAppTaskToFront(Context context) {
        Log.v("setTopAPP", "setTopAPP");
        if (!isAppRunningInForeground(context)) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The list is capped at 100 tasks, and on newer Android versions getRunningTasks
            // returns mostly the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo info : taskInfo) {

                // Every task whose top activity belongs to this package is moved, so if several
                // match, the last one moved ends up in front.
                if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                    // MOVE_TASK_NO_USER_ACTION marks the reorder as not started by the user.
                    activityManager.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                }
            }
        }
    }

}
