package com.valdanex.EHealthpay.control_view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Wraps a layout holding one password field: the first EditText found in it.
 */
public class PasswordInputView {
    private EditText editText;

    public PasswordInputView(View layout) {
        editText = findEditText(layout);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        editText.setText("");
    }
}
