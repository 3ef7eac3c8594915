/*
 * Runs the member sign-up screen. It checks the phone number, a numeric password typed twice and
 * the terms checkbox, then gets an approval and adds the member via MemberPresenter. On success
 * the form is hidden and an SMS verification fragment is added over it. Tapping the terms link
 * opens a web page fragment in the same container. pageStack records the tags of the pages opened
 * over the form, and both the back key and the toolbar up arrow go through handleBack, which pops
 * one page and restores the form once none are left.
 */
package com.valdanex.EHealthpay.member.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.control_view.PasswordInputView;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.BaseActivity;
import com.valdanex.EHealthpay.member.presenter.MemberPresenter;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ResultViews;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AddpwdActivity extends BaseActivity {

    /**
     * The sign-up form; it is made invisible while a page opened over it is showing.
     */
    private RelativeLayout memberLayout;
    /**
     * Container for the fragment pages; it is visible only while such a page is open.
     */
    private LinearLayout confirmLayout;
    private ImageView bannerImage;
    private PasswordInputView passwordInput;
    private CheckBox agreementCheckBox;
    private EditText phoneNumberInput;
    private PasswordInputView passwordAgainInput;
    private TextView item1Text;
    private TextView item2Text;
    private TextView item3Text;
    private TextView item4Text;
    private TextView titleText;
    /**
     * Same object as this, used inside the anonymous listener and for Toasts.
     */
    private Activity activity;
    /**
     * Tags of the pages opened over the form, newest last; handleBack reads and removes the last
     * one, and an empty list means the form is showing.
     */
    private ArrayList<String> pageStack = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Built with the GroupView constructor, so only addMember and the inherited requestAuth are
     * used on it.
     */
    private MemberPresenter presenter;
    @Override

    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots of this window and keeps it off non-secure displays while
        // passwords are typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_addpwd);
        activity = this;
        MainApplication.instance.registerActivity(this);
        // registerListener is a field initializer, so it already exists by the time onCreate
        // passes it here.
        presenter = new MemberPresenter(activity, registerListener);
        initViews();
        // A phone number passed by the caller pre-fills the field; without that extra the field
        // stays empty.
        if(getIntent().getExtras() != null && getIntent().hasExtra("phonenumber")){
            phoneNumberInput.setText(getIntent().getStringExtra("phonenumber"));
        }


    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.textView_toolbar_title);
        super.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Empty title, so only the custom titleText inside the toolbar shows a title.
        actionBar.setTitle("");
        actionBar .setDisplayHomeAsUpEnabled(true);
        memberLayout = findViewById(R.id.member_layout);
        confirmLayout = findViewById(R.id.confirm_layout);
        toolbar = findViewById(R.id.toolbar);
        bannerImage = findViewById(R.id.imageView);
        Glide.with(this).load(R.drawable.bg_register).into(bannerImage);
        item1Text = findViewById(R.id.text_item1);
        String item1_text = getResources().getString(R.string.member_item1);
        SpannableString item1_span = new SpannableString(item1_text);
        // Only the first character of each item string is colored orange (span 0 to 1), so each
        // string must be at least one character long.
        item1_span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),0, 1, 0);
        item1Text.setText(item1_span);
        item2Text = findViewById(R.id.text_item2);
        String item2_text = getResources().getString(R.string.member_item2);
        SpannableString item2_span = new SpannableString(item2_text);
        item2_span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),0, 1, 0);
        item2Text.setText(item2_span);
        item3Text = findViewById(R.id.text_item3);
        String item3_text = getResources().getString(R.string.member_item3);
        SpannableString item3_span = new SpannableString(item3_text);
        item3_span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),0, 1, 0);
        item3Text.setText(item3_span);
        item4Text = findViewById(R.id.text_item4);
        String item4_text = getResources().getString(R.string.member_item4);
        SpannableString item4_span = new SpannableString(item4_text);
        item4_span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),0, 1, 0);
        item4Text.setText(item4_span);
        LinearLayout phoneInputLayout = findViewById(R.id.edit_phonenumber);
        phoneNumberInput = phoneInputLayout.findViewById(R.id.phone_number);
        View passwordView = findViewById(R.id.edir_password);
        // PasswordInputView wraps the included layout; its getText returns a String, which the
        // checks in onClick compare and match.
        passwordInput = new PasswordInputView(passwordView);
        View passwordView_again = findViewById(R.id.edir_password_again);
        passwordAgainInput = new PasswordInputView(passwordView_again);
        LinearLayout agreementLayout =  findViewById(R.id.checkbox_etrms);
        agreementCheckBox = agreementLayout.findViewById(R.id.checkBox);
        TextView etrmsText = findViewById(R.id.text_etrms);
        String etrmsLabel = getResources().getString(R.string.etrms);
        SpannableString termsSpan = new SpannableString(etrmsLabel);
        // Only the last six characters of the label become the link. For example, a 20-character
        // label makes characters 14 to 19 clickable. The label must be at least six characters
        // long.
        termsSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        showUtosPage();
                    }
                }, etrmsLabel.length()-6, etrmsLabel.length(), 0);
        termsSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)),etrmsLabel.length()-6, etrmsLabel.length(), 0);
        // 讓連結可以被點選
        etrmsText.setText(termsSpan);
        etrmsText.setMovementMethod(LinkMovementMethod.getInstance());



    }

    /**
     * Hides the form and adds SmsVerifyFragment with the account, password, uid and code it needs;
     * one back press then removes it through the fragment back stack and pageStack together.
     */
    private void showSmsPage(String uid,String code) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        memberLayout.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.VISIBLE);
        Fragment fragment = new SmsVerifyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account",phoneNumberInput.getText().toString());
        // The password typed on this screen is handed to the fragment in its arguments.
        bundle.putString("password",passwordInput.getText());
        bundle.putString("uid",uid);
        bundle.putString("code",code);
        fragment.setArguments(bundle);
        transaction.add(R.id.fragmentlayout, fragment, "sms");
        transaction.addToBackStack(null);
        transaction.commit();
        pageStack.add("sms");
        enableHomeButton();
    }

    /**
     * An existing fragment tagged "utos" is shown again; otherwise a new WebViewFragment is added
     * and put on the back stack.
     */
    private void showUtosPage() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        memberLayout.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag("utos") != null) {
            transaction.show(getSupportFragmentManager().findFragmentByTag("utos")).commit();
        }
        else {
            Fragment fragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            // The URL template gets "about" and "utos" as its two format arguments.
            bundle.putString("url", String.format(ApiConfig.getActionUrlTemplate(),"about","utos"));
            bundle.putString("mode","utos");
            fragment.setArguments(bundle);
            transaction.add(R.id.fragmentlayout, fragment, "utos");
            transaction.addToBackStack(null);
            transaction.commit();
        }
        pageStack.add("utos");
        enableHomeButton();
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes what handleBack sees.
     */
    public ArrayList<String> getPageStack() {
        return pageStack;
    }

    public void setPageStack(ArrayList<String> pageStack) {
        this.pageStack = pageStack;
    }

    /**
     * Sets the custom toolbar TextView, not the ActionBar title, which is kept empty.
     */
    public void setToolbarTitle(int resId) {
        titleText.setText(resId);
    }

    //點按鈕
    public void onClick(View view) {
        // Checks run in order and stop at the first failure with a Toast; for example, password
        // "12a4" passes the length check but fails the digits-only check.
        if(view.getId() == R.id.button) {
            // Only the length is checked, so any ten characters pass.
            if(phoneNumberInput.getText().toString().length() < 10 ) {
                Toast.makeText(activity,R.string.member_phone_err , Toast.LENGTH_SHORT).show();
                return;
            }
            if(passwordInput.getText().length() < 4) {
                Toast.makeText(activity,R.string.member_password_err , Toast.LENGTH_SHORT).show();
                return;
            }
            // Pattern.matches requires the whole string to be digits; the length check above
            // already ruled out an empty password.
            boolean isNumPwd = Pattern.matches("\\d+", passwordInput.getText());
            if(!isNumPwd) {
                Toast.makeText(activity,R.string.member_password_number_err , Toast.LENGTH_SHORT).show();
                return;
            }
            if(!agreementCheckBox.isChecked()) {
                Toast.makeText(activity,R.string.member_use_rule , Toast.LENGTH_SHORT).show();
                return;
            }
            if(passwordAgainInput.getText().isEmpty()) {
                Toast.makeText(activity,R.string.member_checkpwd_add , Toast.LENGTH_SHORT).show();
                return;
            }
            if(!passwordInput.getText().equals(passwordAgainInput.getText())) {
                Toast.makeText(activity,R.string.member_checkpwd_err , Toast.LENGTH_SHORT).show();
                // Only the confirmation is cleared on a mismatch; the first password stays.
                passwordAgainInput.clear();
                return;
            }

            try {
                // This is the first of two requests. onApproved sends addMember with the approval
                // it receives. Exceptions are printed and shown to the user.
                presenter.requestAuth("register");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    private ResultViews.GroupView registerListener = new ResultViews.GroupView() {
        @Override
        public void onApproved(String action, String approval) {
            try {
                presenter.addMember(approval,phoneNumberInput.getText().toString(),passwordInput.getText());
            } catch (Exception e) {
                // Exceptions here are only printed, and no Toast is shown, unlike in the button's
                // catch.
                e.printStackTrace();
            }
        }

        @Override
        public void onAddMemberFailed(String msg) {
            Toast.makeText(activity,msg , Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onMemberAdded(String uid, String msg, String code) {
            Log.e("uid",uid);
            Log.e("uid",msg);
            Log.e("uid",code);
            // Reached only when addMember got status_code "200".
            showSmsPage(uid,code);
        }

        @Override
        public void onFailed(String error_code, String msg) {
            Toast.makeText(activity,msg , Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Steps back one page and returns true only when the fragment is a WebViewFragment whose
     * WebView has a previous page; otherwise handleBack pops the whole fragment.
     */
    private boolean goBackInWebFragment(final Fragment fragment) {
        WebView webView = getWebView(fragment);
        if (webView != null) {
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null fragment or any other fragment type, because instanceof is false for
     * both.
     */
    private WebView getWebView(final Fragment fragment) {
        if (fragment instanceof WebViewFragment) {
            return ((WebViewFragment) fragment).getWebView();
        }
        return null;
    }

    /**
     * Finds the toolbar again and sets it as the action bar before enabling the up arrow.
     */
    private void enableHomeButton()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Web tops first try to go back inside the page, and any other case drops the top tag and pops
     * one fragment transaction. For example, with ["sms","utos"] and the web page on its first
     * page, back removes "utos", pops its fragment and sets the SMS title. With nothing opened,
     * the activity finishes.
     */
    private void handleBack()
    {
        if (pageStack.size() > 0) {
            String top = pageStack.get(pageStack.size()-1);
            if ((top.equals("credit") || top.equals("utos")) && goBackInWebFragment(getSupportFragmentManager().findFragmentByTag(top))) {
                return;
            }
            pageStack.remove(pageStack.size()-1);
            getSupportFragmentManager().popBackStack();
            // No page is left, so the form comes back and the container is hidden.
            if (pageStack.size() == 0) {
                memberLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.INVISIBLE);
            }
            else {
                // A tag with no case here leaves the title unchanged.
                switch (pageStack.get(pageStack.size()-1)) {
                    case "sms":
                        setToolbarTitle(R.string.title_sms);
                        break;
                    case "confim":
                        setToolbarTitle(R.string.title_confim);
                        break;
                }
            }
        }
        else {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the system never finishes the activity directly;
        // handleBack decides whether to pop a page or finish.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow uses the same logic as the back key, and the super call still runs
        // afterwards.
        if (id == android.R.id.home) {
            handleBack();
        }
        return super.onOptionsItemSelected(item);
    }
}
