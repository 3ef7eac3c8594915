package com.valdanex.EHealthpay.donation.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

public class DonationWebFragment extends WebViewFragment {


	private String startUrl = String.format(ApiConfig.getPathPairUrl(), "donate", "?action=unit");
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
	private String pendingUrl = null;

	private void setToolbarTitle(int titleRes) {
		((DonationActivity) getActivity()).updateCount(titleRes);
	}

    public void createDialogBuilder() {
        dialogBuilder = new AlertDialog.Builder(activity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setUrl(startUrl);
		super.setMode("donation");
		super.setLoggedIn(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWebSettings() {
        createDialogBuilder();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(false);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("Pay_Msg","alert");
                result.confirm();
                if(pendingUrl == null) {
                    dialog = dialogBuilder.setMessage(message).setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    }).create();
                    dialog.show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("Pay_Msg","comfire");
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.d("Pay_Msg","prompt");
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
		webView.setWebViewClient(new DonationWebViewClient());
	}

	@Override
	public void setTitleForMode(String mode) {
		switch (mode) {
			case "donation":
				setToolbarTitle(R.string.title_donation);
				titleRes = R.string.title_donation;
				break;
		}
	}

	class DonationWebViewClient extends PageWebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap facIcon) {
			super.onPageStarted(view, url, facIcon);
			if(pendingUrl != null && url.equals(startUrl))
			{
				activity.finish();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.d("Pay_Msg",url);
			if(pendingUrl != null) {
				if (url != null && url.equals(pendingUrl)) {
					boolean canGoBack = view.canGoBack();
					if(canGoBack == false)
					{
						activity.finish();
						return true;
					}
				}
			}
			if (url.equals("https://portal.example/"))
			{
				Intent intent = new Intent(getActivity(), MainActivity.class);
				getActivity().startActivity(intent);
				getActivity().finish();
				return true;
			}
			else if (MailTo.isMailTo(url)) {
				sendEmail(url);
				return true;
			} else if (url.startsWith("tel:")) {
				openDialer(url);
				return true;
			} else {
				pendingUrl = url;
				view.loadUrl(url);
				return true;
			}
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
