// Stand-in for com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener: told of each change of an install session.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
