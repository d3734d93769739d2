// Stand-in for com.microsoft.intune.mam.client.identity.MAMPolicyManager: the policy in force for the app; with no agent, the default policy, which asks for no PIN.
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {

    private static final AppPolicy DEFAULT_POLICY = new AppPolicy() {
        @Override
        public boolean getIsPinRequired() {
            return false;
        }
    };

    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy(Context context) {
        return DEFAULT_POLICY;
    }

    public static AppPolicy getPolicy() {
        return DEFAULT_POLICY;
    }
}
