package com.sl.h5games.widget;

import android.app.Dialog;
import android.content.Context;

import com.sl.yx.R;

/** The loading dialog shown while a request or a page loads. */
public class CustomProgress extends Dialog {
    public CustomProgress(Context context) {
        super(context);
        setContentView(R.layout.custom_progress);
        // A touch outside does not close it, but Back still cancels it.
        setCanceledOnTouchOutside(false);
    }
}
