// Stand-in for com.google.mlkit.common.sdkinternal.MlKitContext: the registry of ML Kit components;
// a component is made on first request with its no-argument constructor and shared afterwards.
package com.google.mlkit.common.sdkinternal;

import java.util.HashMap;
import java.util.Map;

public class MlKitContext {

    private static final MlKitContext INSTANCE = new MlKitContext();

    private final Map<Class<?>, Object> components = new HashMap<>();

    public static MlKitContext getInstance() {
        return INSTANCE;
    }

    public synchronized <T> T get(Class<T> anInterface) {
        Object component = components.get(anInterface);
        if (component == null) {
            try {
                component = anInterface.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No component for " + anInterface.getName(), e);
            }
            components.put(anInterface, component);
        }
        return anInterface.cast(component);
    }
}
