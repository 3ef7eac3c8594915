/*
 * Runs two password flows, chosen by the "mode" argument: with mode "password" the user changes a
 * known password, and with any other value a forgot-password reset runs. Every server action takes
 * two steps. requestPasswordAction(action) asks the presenter for authorisation, and
 * apiCallback.onApproved(action, hash) then makes the matching presenter call. In reset mode,
 * onCreate at once requests "forgetPassword". The SMS callback stores the returned cookies value,
 * and submitPassword later validates the three fields before requesting "resetPassword" or
 * "updPassword". A successful reset empties the host MainActivity's back stack and the tag list it
 * shares with this fragment.
 */
package com.valdanex.EHealthpay.main.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.control_view.PasswordInputView;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.main.presenter.AccountPresenter;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 *忘記密碼 & 密碼變更
 */
public class ForgetPasswordFragment extends Fragment{

    //UI
    private TextView titleView;
    private Toolbar toolbar;
    private PasswordInputView passwordField;
    private PasswordInputView newPasswordField;
    private PasswordInputView confirmPasswordField;

    //api
    private AccountPresenter presenter;

    //main
    private Activity activity;
    private Tracker analyticsTracker;

    //data
    private String showToolbar = "";
    /**
     * Starts empty and is filled only by onSmsCodeSent, so a reset submitted before that callback
     * sends an empty string as the last argument.
     */
    private String password = "";
    private String account;
    private String uid;
    /**
     * Only the exact value "password" selects change-password mode; a missing argument reads as ""
     * and selects the reset flow.
     */
    private String mode = ""; //modify password

    //tab
    private MainActivity mainActivity;
    /**
     * The list object comes from MainActivity.getBackStack() and is cleared and handed back in
     * clearBackStack.
     */
    private ArrayList<String> fragmentTags;

    public ForgetPasswordFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is dereferenced without a check, so the fragment must be created with
        // arguments.
        Bundle bundle = this.getArguments();
        activity = getActivity();
        uid = bundle.getString("uid", "");
        account = bundle.getString("account", "");
        mode = bundle.getString("mode", "");

        //Account Presenter
        presenter = new AccountPresenter(activity, apiCallback);

        // In reset mode the first auth request goes out before any view exists, and its results
        // arrive later on apiCallback.
        if (!mode.equals("password")){
            // The null check comes first because equals is called on the result; only the exact
            // string "true" turns on the toolbar and casts the host to MainActivity.
            if(bundle.getString("showtoolbar") != null){
                if (bundle.getString("showtoolbar").equals("true")){
                    showToolbar = bundle.getString("showtoolbar");

                    //判斷由那個頁面進去忘記密碼
                    mainActivity = (MainActivity)getActivity();
                    fragmentTags = mainActivity.getBackStack();
                }
            }

            //submit
            requestPasswordAction("forgetPassword");
        }

        //GA
        analyticsTracker = MainApplication.instance.getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forget, container, false);

        //password
        LinearLayout layout_pwd = rootView.findViewById(R.id.edit_password);
        passwordField = new PasswordInputView(layout_pwd);

        //new password
        LinearLayout layout_pwdNew = rootView.findViewById(R.id.edit_new_password);
        newPasswordField = new PasswordInputView(layout_pwdNew);

        //check new password
        LinearLayout layout_checknew_pwd = rootView.findViewById(R.id.edit_checknew_password);
        confirmPasswordField = new PasswordInputView(layout_checknew_pwd);

        //enter button
        Button enterButton = rootView.findViewById(R.id.enter);
        enterButton.setOnClickListener(clickListener);

        // In change-password mode the first field holds the current password, so its label is
        // replaced.
        if(mode.equals("password")) {
            TextView textView_password = rootView.findViewById(R.id.text_password);
            textView_password.setText(R.string.ehealth_password);
        }

        // showToolbar is "true" only when onCreate set it; otherwise the title goes to the host
        // through setPageTitle.
        if(showToolbar.equals("true")) {
            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);

            titleView = rootView.findViewById(R.id.textView_toolbar_title);
            mainActivity.setupToolbarTitle(R.string.title_forget, toolbar, titleView);
        }else {
            //設定頁面title
            setPageTitle("password");
        }

        return rootView;
    }

    /**
     * Acts only for "password" and only when the host is an EHealthActivity; other page types or
     * hosts do nothing.
     */
    public void setPageTitle(String pagetype){
        switch(pagetype){
            case "password":
                if(activity instanceof EHealthActivity){
                    ((EHealthActivity)activity).setToolbarTitle(R.string.title_password);
                    trackScreen(R.string.title_password);
                }
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPassword();
        }
    };

    private void submitPassword() {
        // All three fields need at least 4 characters, so "123" in any of them stops here before
        // the digit checks.
        if (passwordField.getText().length() < 4 || newPasswordField.getText().length() < 4  || confirmPasswordField.getText().length() < 4 ) {
            Toast.makeText(activity, R.string.member_password_err, Toast.LENGTH_SHORT).show();
        } else {
            // Pattern.matches needs the whole string to match, so "12a4" fails while "1234"
            // passes; the message shown depends on the mode.
            if(!Pattern.matches("\\d+", passwordField.getText())){

                if(mode.equals("password")) {
                    Toast.makeText(activity, R.string.member_password_number_err, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity, R.string.member_password_verification_err, Toast.LENGTH_SHORT).show();
                }

            } else if(!Pattern.matches("\\d+", newPasswordField.getText())){
                Toast.makeText(activity, R.string.member_password_number_err, Toast.LENGTH_SHORT).show();
            } else {
                // A mismatch clears only the confirmation field, so the other two keep their
                // input.
                if (!newPasswordField.getText().equals(confirmPasswordField.getText())) {
                    Toast.makeText(activity, R.string.login_forget_checkpwd_err, Toast.LENGTH_SHORT).show();

                    confirmPasswordField.clear();
                } else {
                    // Reached only after every check passes; the action name chosen here comes
                    // back to onApproved.
                    if(mode.equals("password")) {
                        requestPasswordAction("updPassword");
                    }else{
                        requestPasswordAction("resetPassword");
                    }
                }
            }
        }
    }

    //API Callback
    private ResultViews.FormView apiCallback = new ResultViews.FormView() {

        @Override
        public void onResetPasswordFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsCodeSent(String method, String message, String code, String cookies) {
            // The cookies value is kept in the method field and sent as the last argument of
            // resetPassword.
            setPassword(cookies);

            if(ApiConfig.enabled) {
                Toast.makeText(activity, "密碼:" + code, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onApproved(String action, String hash) throws Exception {
            // The action string decides which presenter call receives the hash; an action with no
            // branch is ignored.
            if(action.equals("forgetPassword")){
                //setting act
                presenter.forgetPassword(hash, account);
            }else if(action.equals("resetPassword")){
                //setting act
                presenter.resetPassword(hash, passwordField.getText(), newPasswordField.getText(), password);
            }else if(action.equals("updPassword")){
                // The uid is taken from MainApplication, not from the uid argument, and the new
                // password is passed before the old one.
                presenter.updatePassword(hash, MainApplication.instance.getUid(), newPasswordField.getText(), passwordField.getText());
            }
        }

        @Override
        public void onPasswordReset(String message) {
            // The back stack is cleared before the toast is shown.
            clearBackStack();
            Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(String errorType, String errorMessage) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onForgetPasswordFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPasswordUpdated(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUpdatePasswordFailed(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Exceptions from requestAuth are printed and shown to the user.
     */
    private void requestPasswordAction(String action){
        try {
            presenter.requestAuth(action);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    private void trackScreen(int stringID) {
        // The screen name is "page~" followed by the resolved string, and a screen-view hit is
        // sent right after it.
        analyticsTracker.setScreenName("page~"+getActivity().getResources().getString(stringID));
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    //清除backstack
    private void clearBackStack() {
        //清除所有backstack
        int count = mainActivity.getSupportFragmentManager().getBackStackEntryCount();
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        // count is read once before the loop, and each entry is popped inclusive of itself.
        for (int i = 0; i < count; i++) {
            fm.popBackStack(getFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // After popping, the host is told to show its main layout again.
        mainActivity.showMainLayout();

        // The shared list is emptied and passed back so MainActivity's record matches the emptied
        // stack.
        fragmentTags.clear();
        mainActivity.setBackStack(fragmentTags);
    }

    private void setPassword(String password) {
        this.password = password;
    }

}
