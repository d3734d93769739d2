// Stand-in for com.google.android.play.core.splitinstall.SplitInstallManagerFactory: gives a SplitInstallManager; there is no store here, so no module is installed and an install fails with API_NOT_AVAILABLE.
package com.google.android.play.core.splitinstall;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

public final class SplitInstallManagerFactory {

    private SplitInstallManagerFactory() {
    }

    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager() {
            @Override
            public Set<String> getInstalledModules() {
                return Collections.emptySet();
            }

            // Listeners are dropped and never called, whereas the real manager reports install
            // progress to them.
            @Override
            public void registerListener(SplitInstallStateUpdatedListener listener) {
            }

            @Override
            public void unregisterListener(SplitInstallStateUpdatedListener listener) {
            }

            @Override
            public Task<Integer> startInstall(SplitInstallRequest request) {
                return Tasks.forException(new SplitInstallException(SplitInstallException.API_NOT_AVAILABLE));
            }

            @Override
            public Task<SplitInstallSessionState> getSessionState(int sessionId) {
                return Tasks.forException(new SplitInstallException(SplitInstallException.API_NOT_AVAILABLE));
            }
        };
    }
}
