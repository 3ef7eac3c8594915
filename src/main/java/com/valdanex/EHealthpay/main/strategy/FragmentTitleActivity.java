package com.valdanex.EHealthpay.main.strategy;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.view.BaseActivity;

/**
 * A toolbar with a title over one fragment container. Subclasses set the title, add the fragment
 * and decide what Back does.
 */
public abstract class FragmentTitleActivity extends BaseActivity {

    public abstract void navigateBack();

    public abstract void setTitleView(TextView titleView);

    public abstract void addContentFragment(int fragmentContentId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_fragment_title);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitleView(findViewById(R.id.textView_toolbar_title));
        addContentFragment(R.id.fragmentlayout);
    }

    protected Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateBack();
        }
        return super.onOptionsItemSelected(item);
    }
}
