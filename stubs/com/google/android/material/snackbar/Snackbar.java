// Stand-in for com.google.android.material.snackbar.Snackbar: its layout class, which views test for.
package com.google.android.material.snackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class Snackbar {

    private Snackbar() {
    }

    /** The view that shows a snackbar's message. */
    public static final class SnackbarLayout extends LinearLayout {
        public SnackbarLayout(Context context) {
            super(context);
        }

        public SnackbarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
