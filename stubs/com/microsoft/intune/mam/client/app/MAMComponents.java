// Stand-in for com.microsoft.intune.mam.client.app.MAMComponents: the management agent's components; no agent is installed here, so there are none and nothing is outdated.
package com.microsoft.intune.mam.client.app;

public final class MAMComponents {

    private MAMComponents() {
    }

    public static <T> T get(Class<T> componentClass) {
        return null;
    }

    public static boolean getAgentOutdated() {
        return false;
    }

    public static String getAgentOutdatedMessage() {
        return null;
    }
}
