/*
 * Runs a password reset form inside a fragment. As soon as the fragment is created, it requests
 * approval for forgetPassword with the account from its arguments. The submit button checks the
 * three fields before it asks for resetPassword. apiCallback handles every reply: onSmsCodeSent
 * stores the token that resetPassword later sends, and onPasswordReset finishes the host activity.
 * A separate icon saves a capture of the whole window to the gallery.
 */
package com.valdanex.EHealthpay.e_health.new_demand.forgetpassword.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.control_view.PasswordInputView;
import com.valdanex.EHealthpay.main.presenter.AccountPresenter;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.utils.MediaStoreSaver;

import java.util.regex.Pattern;

/**
 * Password change form with three fields. Every server action goes through presenter.requestAuth
 * first, and that action name comes back as action in onApproved, which chooses the
 * presenter call.
 */
public class ForgetPasswordFragment extends Fragment {
    /**
     * The text of passwordField must be all digits. It is sent as the second argument to
     * resetPassword and as the last argument to updatePassword.
     */
    private PasswordInputView passwordField;
    private PasswordInputView newPasswordField;
    private PasswordInputView confirmPasswordField;
    /**
     * Stays "" unless the arguments carry showtoolbar exactly equal to "true". onCreateView reads
     * it, so it depends on onCreate having run first.
     */
    private String showToolbar = "";
    private String account;
    /**
     * Empty until onSmsCodeSent stores the cookies string from the forgetPassword reply.
     */
    private String token = "";

    private AccountPresenter presenter;
    ImageView screenshotIcon;
    /**
     * Set in onCreateView. saveScreenshot and captureScreen use it, so they only work once the
     * view has been created.
     */
    private Activity activity;
    /**
     * Passed to AccountPresenter as its reply sink. Every failure callback, and the update
     * success, only shows the server message in a toast.
     */
    private ResultViews.FormView apiCallback = new ResultViews.FormView() {
        @Override public void onUpdatePasswordFailed(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override public void onForgetPasswordFailed(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override public void onPasswordUpdated(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        // The token is kept for resetPassword. A reset approved before this callback runs sends
        // the initial empty token.
        @Override public void onSmsCodeSent(String method, String message, String code, String cookies) {
            token = cookies;
            if (ApiConfig.enabled) {
                Toast.makeText(getContext(), "密碼:" + code, Toast.LENGTH_LONG).show();
            }
        }

        // action is the name given to requestAuth. Any name other than these three
        // does nothing.
        @Override public void onApproved(String action, String approval) throws Exception {
            if (action.equals("forgetPassword")) {
                presenter.forgetPassword(approval, account);
            } else if (action.equals("resetPassword")) {
                presenter.resetPassword(approval, passwordField.getText(), newPasswordField.getText(), token);
            } else if (action.equals("updPassword")) {
                // Here the new password comes before the current one, which is the reverse of the
                // order used for resetPassword.
                presenter.updatePassword(approval, MainApplication.instance.getUid(),
                        newPasswordField.getText(), passwordField.getText());
            }
        }

        @Override public void onPasswordReset(String message) {
            // back
            ((ForgetPasswordActivity)getActivity()).finishWithSuccess();
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override public void onFailed(String code, String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override public void onResetPasswordFailed(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            submitPasswordReset();
        }
    };

    /**
     * The checks run in order, and only the first failure is reported. Example: the values 1234,
     * 5678 and 5679 pass the length and digit checks but fail the match, so the mismatch toast is
     * shown and only the confirm field is cleared. The confirm field is not digit-checked by
     * itself, but it must equal the new password, which is.
     */
    private void submitPasswordReset() {
        if (passwordField.getText().length() < 4 || newPasswordField.getText().length() < 4 ||
                confirmPasswordField.getText().length() < 4) {
            Toast.makeText(getContext(), R.string.member_password_err, Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("\\d+", passwordField.getText())) {
            Toast.makeText(getContext(), R.string.member_password_verification_err, Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("\\d+", newPasswordField.getText())) {
            Toast.makeText(getContext(), R.string.member_password_number_err, Toast.LENGTH_SHORT).show();
        } else if (!newPasswordField.getText().equals(confirmPasswordField.getText())) {
            Toast.makeText(getContext(), R.string.login_forget_checkpwd_err, Toast.LENGTH_SHORT).show();
            confirmPasswordField.clear();
        } else {
            requestAction("resetPassword");
        }
    }

    /**
     * An exception from requestAuth is printed and shown to the user.
     */
    private void requestAction(String action) {
        try {
            presenter.requestAuth(action);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        presenter = new AccountPresenter(getContext(), apiCallback);
        // args is used without a null check, so the fragment must be created with arguments. A
        // missing account gives "".
        account = args.getString("account", "");

        if (args.getString("showtoolbar") != null && args.getString("showtoolbar").equals("true")) {
            showToolbar = args.getString("showtoolbar");
        }

        // Approval for forgetPassword starts here, before any view exists.
        requestAction("forgetPassword");
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forget, container, false);

        LinearLayout passwordFieldView = view.findViewById(R.id.edit_password);
        passwordField = new PasswordInputView(passwordFieldView);

        LinearLayout newPasswordFieldView = view.findViewById(R.id.edit_new_password);
        newPasswordField = new PasswordInputView(newPasswordFieldView);

        LinearLayout confirmPasswordFieldView = view.findViewById(R.id.edit_checknew_password);
        confirmPasswordField = new PasswordInputView(confirmPasswordFieldView);

        Button submitButton = view.findViewById(R.id.enter);
        submitButton.setOnClickListener(submitListener);


        // When showtoolbar was "true", the host activity must be a ForgetPasswordActivity for the
        // cast below to work.
        if (showToolbar.equals("true")) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            TextView titleView =  view.findViewById(R.id.textView_toolbar_title);
            ((ForgetPasswordActivity)getActivity()).setupToolbar(R.string.title_forget, toolbar, titleView);
        }

        screenshotIcon = view.findViewById(R.id.icon_screenshot);
        screenshotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreenshot();
            }
        });
        activity = getActivity();

        return view;

    }

    /**
     * An exception while capturing or saving is logged and shown as a failed save.
     */
    void saveScreenshot() {
        try {
            // The capture covers the root view of the host activity's whole window, not only this
            // fragment.
            Bitmap mainBitmap = captureScreen();

            Uri uri = MediaStoreSaver.saveImageToGallery(getContext().getContentResolver(), mainBitmap, "MainHome", "Screen Capture");
            // A null Uri from MediaStoreSaver is treated as a failed save.
            if (uri != null) {
                Toast.makeText(activity, R.string.screenshot_success,Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.screenshot_failed,Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.d("Screen Capture",e.toString());
            Toast.makeText(activity, R.string.screenshot_failed,Toast.LENGTH_LONG).show();
        }

    }

    private Bitmap captureScreen() {
        View v = activity.getWindow().getDecorView().getRootView(); // 此頁面所有的 view
        // The drawing cache is enabled only long enough to build the bitmap from it, then turned
        // off again.
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bmp;
    }
}
