package com.valdanex.EHealthpay.e_health.new_demand.forgetpassword.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.view.BaseActivity;

import java.util.ArrayList;

public class ForgetPasswordActivity extends BaseActivity {

    private ArrayList<String> fragmentStack = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_forget_password);
        showForgetAccount();
    }

    private void showForgetAccount() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.myFragment, new ForgetAccountFragment(), "forgetaccount");
        transaction.addToBackStack(null);
        transaction.commit();
        fragmentStack.add("forgetaccount");
    }

    public void pushFragment(String tag) {
        fragmentStack.add(tag);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            popFragment();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            popFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    public void setupToolbar(int titleRes, Toolbar toolbar, TextView title) {
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        title.setText(titleRes);
    }
    // Closes the activity when only the first fragment is left, otherwise pops the back stack
    private void popFragment() {
        int size = fragmentStack.size() - 1;
        if (size == 0)
            finish();
        else {
            fragmentStack.remove(size);
            getSupportFragmentManager().popBackStack();
        }
    }
}
