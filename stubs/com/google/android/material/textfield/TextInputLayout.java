// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical layout that puts its EditText in an inner frame and shows the hint on it; counter and end-icon settings are kept.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    public static final int END_ICON_CUSTOM = -1;
    public static final int END_ICON_NONE = 0;
    public static final int END_ICON_PASSWORD_TOGGLE = 1;
    public static final int END_ICON_CLEAR_TEXT = 2;
    public static final int END_ICON_DROPDOWN_MENU = 3;

    private final FrameLayout mInputFrame;
    private EditText mEditText;
    private CharSequence mHint;
    private boolean mHintEnabled = true;
    private boolean mHintAnimationEnabled = true;
    private boolean mCounterEnabled;
    private int mEndIconMode = END_ICON_NONE;
    private ColorStateList mDefaultHintTextColor;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mInputFrame = new FrameLayout(context);
        super.addView(mInputFrame, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A second EditText is also added and replaces the tracked one, whereas Material's layout
        // throws IllegalArgumentException.
        if (child instanceof EditText) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(params);
            mInputFrame.addView(child, flp);
            mEditText = (EditText) child;
            if (mHint == null) {
                mHint = mEditText.getHint();
            }
            applyHint();
            applyEndIcon();
        } else {
            super.addView(child, index, params);
        }
    }

    public EditText getEditText() {
        return mEditText;
    }

    private void applyHint() {
        if (mEditText != null && mHintEnabled && mHint != null) {
            // The hint goes on the EditText itself with no floating label, whereas Material's
            // layout takes it off the EditText and draws it above.
            mEditText.setHint(mHint);
        }
        if (mEditText != null && mDefaultHintTextColor != null) {
            mEditText.setHintTextColor(mDefaultHintTextColor);
        }
    }

    private void applyEndIcon() {
        // Password toggle only masks the text and shows no toggle icon; the other modes do nothing
        // here.
        if (mEditText != null && mEndIconMode == END_ICON_PASSWORD_TOGGLE) {
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        applyHint();
    }

    public CharSequence getHint() {
        return mHintEnabled ? mHint : null;
    }

    public void setHintEnabled(boolean enabled) {
        mHintEnabled = enabled;
        applyHint();
    }

    public boolean isHintEnabled() {
        return mHintEnabled;
    }

    public void setHintAnimationEnabled(boolean enabled) {
        mHintAnimationEnabled = enabled;
    }

    public boolean isHintAnimationEnabled() {
        return mHintAnimationEnabled;
    }

    public void setCounterEnabled(boolean enabled) {
        mCounterEnabled = enabled;
    }

    public boolean isCounterEnabled() {
        return mCounterEnabled;
    }

    public void setEndIconMode(int endIconMode) {
        mEndIconMode = endIconMode;
        applyEndIcon();
    }

    public int getEndIconMode() {
        return mEndIconMode;
    }

    public void setDefaultHintTextColor(ColorStateList textColor) {
        mDefaultHintTextColor = textColor;
        applyHint();
    }

    public ColorStateList getDefaultHintTextColor() {
        return mDefaultHintTextColor;
    }
}
