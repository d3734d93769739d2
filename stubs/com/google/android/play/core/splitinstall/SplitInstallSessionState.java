// Stand-in for com.google.android.play.core.splitinstall.SplitInstallSessionState: the progress of one module install session.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {

    private final int mSessionId;
    private final int mStatus;

    public SplitInstallSessionState(int sessionId, int status) {
        mSessionId = sessionId;
        mStatus = status;
    }

    public int sessionId() {
        return mSessionId;
    }

    public int status() {
        return mStatus;
    }
}
