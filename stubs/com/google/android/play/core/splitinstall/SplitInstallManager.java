// Stand-in for com.google.android.play.core.splitinstall.SplitInstallManager: installs feature modules and tells listeners how it goes.
package com.google.android.play.core.splitinstall;

import com.google.android.gms.tasks.Task;

import java.util.Set;

public interface SplitInstallManager {

    Set<String> getInstalledModules();

    void registerListener(SplitInstallStateUpdatedListener listener);

    void unregisterListener(SplitInstallStateUpdatedListener listener);

    Task<Integer> startInstall(SplitInstallRequest request);

    Task<SplitInstallSessionState> getSessionState(int sessionId);
}
