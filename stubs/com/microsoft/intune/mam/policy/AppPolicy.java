// Stand-in for com.microsoft.intune.mam.policy.AppPolicy: the management policy of an app.
package com.microsoft.intune.mam.policy;

public interface AppPolicy {
    boolean getIsPinRequired();
}
