/*
 * Listens to every global layout pass of the activity's first content child. When the window's
 * visible height changes, it sets that child's height to the visible height while the keyboard is
 * up and back to MATCH_PARENT when it is down. assistActivity must run after setContentView,
 * because the constructor takes child 0 of android.R.id.content.
 */
package com.valdanex.EHealthpay.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Full-screen windows do not shrink for the soft keyboard: the content view is resized to the
 * part the keyboard leaves visible.
 */
public class SoftKeyboardResizer {
    private final View content;
    /**
     * Starts at 0, so the first layout pass with a real visible height always goes through the
     * check.
     */
    private int lastVisibleHeight;

    public static void assistActivity(Activity activity) {
        // No reference is returned; the registered listener holds the instance for as long as the
        // view tree lives.
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        // The visible frame excludes the parts of the window covered by system UI such as the
        // keyboard.
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        // Equal heights return early; otherwise the requestLayout below would start another layout
        // pass and call back here without end.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        // Example: the root is 2000 high. If 1100 is visible, 900 is hidden, more than 2000/4 =
        // 500, so the height becomes 1100. If 1950 is visible, only 50 is hidden and MATCH_PARENT
        // is restored.
        int fullHeight = content.getRootView().getHeight();
        // More than a quarter of the screen hidden: the keyboard is up
        content.getLayoutParams().height = fullHeight - visibleHeight > fullHeight / 4
                ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        // The layout params are changed in place, so nothing applies until a layout is requested.
        content.requestLayout();
        lastVisibleHeight = visibleHeight;
    }
}
