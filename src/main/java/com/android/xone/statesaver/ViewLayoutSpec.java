package com.android.xone.statesaver;

import android.os.Parcelable;

/**
 * Finds the Parcelable.Creator of a class by name, to rebuild a saved Parcelable.
 */
public final class ViewLayoutSpec {
    private ViewLayoutSpec() {
    }

    public static Parcelable.Creator getCreator(String className) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {
        final Class<?> type = Class.forName(className, true, ViewLayoutSpec.class.getClassLoader());
        return (Parcelable.Creator) type.getField("CREATOR").get(null);
    }
}
