package com.valdanex.EHealthpay.e_health.new_demand.forgetpassword.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.annotation.Nullable;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.utils.MediaStoreSaver;

public class ForgetAccountFragment extends Fragment {
    private EditText phoneField;
    private Button enterButton;
    private Toolbar toolbar;
    private TextView titleView;
    private Activity activity;

    ImageView screenshotIcon;

    private View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (phoneField.getText().toString().length() < 10)
                Toast.makeText(getActivity(), R.string.member_phone_err, Toast.LENGTH_SHORT).show();
            else
                showForgetPassword();
        }
    };
    private Bitmap captureScreen() {
        View rootView = activity.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private void showForgetPassword() {
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment destination = new ForgetPasswordFragment();
        Bundle args = new Bundle();
        args.putString("account", phoneField.getText().toString());
        args.putString("showtoolbar", "true");
        destination.setArguments(args);

        transaction.add(R.id.myFragment, destination, "forgetpass");
        transaction.addToBackStack(null);
        transaction.commit();
        ((ForgetPasswordActivity) getActivity()).pushFragment("forgetpass");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void saveScreenshot()
    {
        try {
            Bitmap bitmap = captureScreen();
            if (MediaStoreSaver.saveImageToGallery(getContext().getContentResolver(), bitmap, "MainHome", "Screen Capture") != null) {
                Toast.makeText(activity, R.string.screenshot_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex)
        {
            Log.d("Screen Capture", ex.toString());
            Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgetaccount, container, false);
        phoneField = v.findViewById(R.id.edit_phone);
        enterButton = v.findViewById(R.id.enter);
        enterButton.setOnClickListener(enterClickListener);
        toolbar = v.findViewById(R.id.toolbar);
        titleView = v.findViewById(R.id.textView_toolbar_title);
        ((ForgetPasswordActivity) getActivity()).setupToolbar(R.string.title_forget, toolbar, titleView);
        screenshotIcon = v.findViewById(R.id.icon_screenshot);
        screenshotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveScreenshot();

            }
        });
        activity = getActivity();
        return v;
    }
}
