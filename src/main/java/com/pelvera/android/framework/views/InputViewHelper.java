package com.pelvera.android.framework.views;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvera.interfaces.IXoneObject;

/**
 * Keyboard handling when the selection moves from a field to a button.
 */
public final class InputViewHelper {
    private InputViewHelper() {
    }

    /** Closes the keyboard of the view that was selected before the button. */
    public static void applySoftInputFlags(View previous, IXoneObject dataObject, String buttonName) {
        InputMethodManager imm = (InputMethodManager) previous.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(previous.getWindowToken(), 0);
    }
}
