package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

/**
 * The script side of HTTP calls: its debug log, where HttpCall writes requests and responses.
 */
public final class HttpRuntimeObject {
    private HttpRuntimeObject() {
    }

    public static void DebugLog(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        Utils.logInfo("XOneAndroidFramework", s);
    }
}
