// Stand-in for com.google.android.play.core.splitinstall.SplitInstallException: why a module install could not start.
package com.google.android.play.core.splitinstall;

public class SplitInstallException extends RuntimeException {

    public static final int API_NOT_AVAILABLE = -5;

    private final int mErrorCode;

    public SplitInstallException(int errorCode) {
        super("Split Install Error(" + errorCode + ")");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
