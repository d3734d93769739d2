// Stand-in for com.google.android.play.core.splitinstall.SplitInstallRequest: the modules to install.
package com.google.android.play.core.splitinstall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SplitInstallRequest {

    private final List<String> mModuleNames;

    SplitInstallRequest(List<String> moduleNames) {
        mModuleNames = Collections.unmodifiableList(new ArrayList<>(moduleNames));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getModuleNames() {
        return mModuleNames;
    }

    /** Collects the modules of a request. */
    public static class Builder {
        /**
         * Only module names are kept; the real builder also takes languages.
         */
        private final List<String> mModuleNames = new ArrayList<>();

        public Builder addModule(String moduleName) {
            mModuleNames.add(moduleName);
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest(mModuleNames);
        }
    }
}
