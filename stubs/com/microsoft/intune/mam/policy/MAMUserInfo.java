// Stand-in for com.microsoft.intune.mam.policy.MAMUserInfo: the user enrolled with the management agent.
package com.microsoft.intune.mam.policy;

public interface MAMUserInfo {
    String getPrimaryUser();
}
