// Stand-in for com.google.android.material.chip.Chip: a CheckBox that checks only when checkable and may carry a close action.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class Chip extends CheckBox {

    private boolean mCheckable;
    private boolean mCloseIconVisible;
    private View.OnClickListener mOnCloseIconClickListener;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckable(boolean checkable) {
        mCheckable = checkable;
        if (!checkable && isChecked()) {
            setChecked(false);
        }
    }

    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a check is refused when the chip is not checkable; unchecking still goes through,
        // whereas Material's Chip ignores any change while not checkable.
        if (!mCheckable && checked) {
            return;
        }
        super.setChecked(checked);
    }

    public void setCloseIconVisible(boolean closeIconVisible) {
        // The flag is only stored, because this stub draws no close icon, unlike Material's Chip,
        // so a tap never reaches the close listener.
        mCloseIconVisible = closeIconVisible;
    }

    public boolean isCloseIconVisible() {
        return mCloseIconVisible;
    }

    public void setOnCloseIconClickListener(View.OnClickListener listener) {
        mOnCloseIconClickListener = listener;
    }

    /** Runs the close action, as a tap on the close icon does. */
    public boolean performCloseIconClick() {
        if (mOnCloseIconClickListener != null && mCloseIconVisible) {
            mOnCloseIconClickListener.onClick(this);
            return true;
        }
        return false;
    }
}
