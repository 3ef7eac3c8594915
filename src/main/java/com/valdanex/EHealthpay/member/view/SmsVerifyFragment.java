/*
 * Middle step of the password setup flow: the user enters an SMS code, MemberPresenter checks it,
 * and ConfirmFragment is then pushed with uid, account and password. A "showtoolbar" argument of
 * "true" selects MainActivity as host, and any other value selects AddpwdActivity. The page-name
 * list is shared with that host. Every server call goes through sendSmsRequest, and the
 * requestAuth answer returns to jsonListener.onApproved with the same action name, which calls
 * resendSmsCode or checkResendCode. When ApiConfig.enabled is set, the expected code is also kept
 * in code and compared locally first.
 */
package com.valdanex.EHealthpay.member.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.control_view.PasswordInputView;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.member.presenter.MemberPresenter;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews.JsonView;

import java.util.ArrayList;

public class SmsVerifyFragment extends Fragment {
    private Activity activity;
    private MainActivity mainActivity;
    private AddpwdActivity addpwdActivity;
    private String uid;
    private MemberPresenter presenter;
    private PasswordInputView smscode;
    private Toolbar toolbar;
    public TextView toolbarTitle;
    private String nextPage = "";
    private String password;
    /**
     * Expected SMS code, used only when ApiConfig.enabled. It is first taken from the arguments
     * and replaced on each onSmsResent.
     */
    private String code = "";
    private ArrayList<String> stack;
    private String account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        activity = getActivity();
        uid = bundle.getString("uid");
        account = bundle.getString("account");
        password = bundle.getString("password");
        if (ApiConfig.enabled) {
            code = bundle.getString("code");
        }
        // The presenter must exist before the MainActivity branch below calls sendSmsRequest.
        presenter = new MemberPresenter(getActivity(), jsonListener);
        if (bundle.getString("showtoolbar") != null && bundle.getString("showtoolbar").equals("true")) {
            nextPage = getArguments().getString("showtoolbar");
            mainActivity = (MainActivity) getActivity();
            stack = mainActivity.getBackStack();
            // Under MainActivity a code is requested as soon as the fragment is created. Under
            // AddpwdActivity no request is sent here, and the code comes from the arguments.
            sendSmsRequest("resend");
        } else {
            addpwdActivity = (AddpwdActivity) getActivity();
            stack = addpwdActivity.getPageStack();
            addpwdActivity.setToolbarTitle(R.string.title_sms);
            if (ApiConfig.enabled) {
                Toast.makeText(activity, "密碼:" + code, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms, container, false);
        Button btnConfirm = view.findViewById(R.id.button2);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input shorter than four characters is rejected before any request is made.
                if (smscode.getText().length() < 4) {
                    Toast.makeText(activity, R.string.sms_resend_err, Toast.LENGTH_SHORT).show();
                } else {
                    if (ApiConfig.enabled) {
                        // With ApiConfig.enabled, a mismatch with the stored code stops the flow
                        // here, and no server check is made.
                        if (smscode.getText().equals(code)) {
                            sendSmsRequest("verify");
                        } else {
                            Toast.makeText(activity, R.string.sms_resend_code_err, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        sendSmsRequest("verify");
                    }
                }
            }
        });
        if (nextPage.equals("true")) {
            toolbar = view.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbarTitle = view.findViewById(R.id.textView_toolbar_title);
            mainActivity.setupToolbarTitle(R.string.title_sms, toolbar, toolbarTitle);
        }
        TextView tvResend = view.findViewById(R.id.text_verification);
        String resend = getResources().getString(R.string.sms_verification_again);
        SpannableString ss = new SpannableString(resend);
        // the last four characters act as the "resend" link
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendSmsRequest("resend");
            }
        }, resend.length() - 4, resend.length(), 0);
        // Both spans cover the same last four characters. R.string.sms_verification_again must end
        // with the link text and be at least four characters long, or setSpan gets a negative
        // start and throws.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), resend.length() - 4, resend.length(), 0);
        tvResend.setText(ss);
        // LinkMovementMethod is what routes taps to the ClickableSpan. Without it the resend text
        // would not react.
        tvResend.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout ll = view.findViewById(R.id.edit_password);
        // smscode exists only after this point, but it is read only from click handlers and the
        // "verify" callback, which run later.
        smscode = new PasswordInputView(ll);
        return view;
    }

    /**
     * requestAuth comes first. onApproved then returns a token, with the same action name in
     * object.
     */
    private void sendSmsRequest(String action) {
        try {
            presenter.requestAuth(action);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private JsonView jsonListener = new JsonView() {
        @Override
        public void onApproved(String action, String approval) throws Exception {
            // action echoes the action passed to requestAuth. Values other than "resend" and
            // "verify" are ignored.
            if (action.equals("resend")) {
                // Resending identifies the user by the uid and account from the arguments.
                presenter.resendSmsCode(approval, uid, account);
            } else if (action.equals("verify")) {
                if (ApiConfig.enabled) {
                    // With ApiConfig.enabled, the stored code is sent, which the button handler
                    // has already matched to the input. Otherwise the typed text is sent
                    // unchanged.
                    presenter.checkResendCode(approval, uid, code);
                } else {
                    presenter.checkResendCode(approval, uid, smscode.getText());
                }
            }
        }

        @Override
        public void onFailed(String code, String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsCodeCheckFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsResendFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsCodeChecked(String verifiedUid, String message) {
            // On verify success, verifiedUid replaces uid. That value is what ConfirmFragment
            // receives.
            uid = verifiedUid;
            // Sign-in flags are set here without login cookies, which ConfirmFragment stores after
            // its own login.
            MainApplication.instance.setSignedIn(true);
            MainApplication.instance.setSecureVersion(true);
            MainApplication.instance.setAccount(account);
            showConfirmFragment();
        }

        @Override
        public void onSmsResent(String method, String message, String smsCode) {
            if (ApiConfig.enabled) {
                // Replacing code means a later local check compares against the newest resent
                // code, not the first one.
                code = smsCode;
                Toast.makeText(activity, "密碼:" + smsCode, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Adds ConfirmFragment under the tag "confim" and hides the fragment tagged "sms", so the host
     * must have added this fragment with that tag. The transaction goes on the back stack, so Back
     * returns here. "confim" is then appended to the shared page list and handed back to the host.
     */
    private void showConfirmFragment() {
        Fragment fragment = new ConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("account", account);
        bundle.putString("password", password);
        FragmentTransaction ft = null;
        Fragment fromPage = null;
        if (nextPage.equals("true")) {
            ft = mainActivity.getSupportFragmentManager().beginTransaction();
            // Passing "showtoolbar" on keeps ConfirmFragment on the same MainActivity path.
            bundle.putString("showtoolbar", "true");
            fragment.setArguments(bundle);
            ft.add(R.id.activity_main, fragment, "confim");
            fromPage = mainActivity.getSupportFragmentManager().findFragmentByTag("sms");
        } else {
            ft = addpwdActivity.getSupportFragmentManager().beginTransaction();
            fragment.setArguments(bundle);
            ft.add(R.id.fragmentlayout, fragment, "confim");
            fromPage = addpwdActivity.getSupportFragmentManager().findFragmentByTag("sms");
        }
        ft.hide(fromPage).show(fragment);
        ft.addToBackStack(null);
        ft.commit();
        stack.add("confim");
        if (nextPage.equals("true")) {
            mainActivity.setBackStack(stack);
        } else {
            addpwdActivity.setPageStack(stack);
        }
    }
}
