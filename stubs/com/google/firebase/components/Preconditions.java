// Stand-in for com.google.firebase.components.Preconditions (firebase-components): argument checks.
package com.google.firebase.components;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
