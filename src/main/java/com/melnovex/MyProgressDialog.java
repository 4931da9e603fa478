package com.melnovex;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The loading dialog: a plain spinner. Its show(...) shows this very dialog, so that isShowing()
 * and dismiss() act on the one that is on screen.
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
        // This must come before setContentView, because Android refuses window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
    }

    /**
     * The spinner has no room for a title or a message; they are taken for the caller's sake.
     */
    public void show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        // The title, message and indeterminate flag are ignored. Only the cancel settings take
        // effect.
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        // This shows this very instance, so showing again after a dismiss reuses the same dialog.
        show();
    }
}
