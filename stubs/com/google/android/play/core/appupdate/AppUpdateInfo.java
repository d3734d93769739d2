// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo: what the store says about an update of this app.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final String mPackageName;
    private final int mAvailableVersionCode;
    private final int mUpdateAvailability;

    AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability) {
        mPackageName = packageName;
        mAvailableVersionCode = availableVersionCode;
        mUpdateAvailability = updateAvailability;
    }

    public String packageName() {
        return mPackageName;
    }

    public int availableVersionCode() {
        return mAvailableVersionCode;
    }

    public int updateAvailability() {
        return mUpdateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // Always false here; the real class answers from the store's data.
        return false;
    }
}
