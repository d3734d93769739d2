package com.android.xone.statesaver;

import android.os.Parcelable;

/**
 * Read access to a saved bundle of values by key, as code that restores state uses it.
 */
public interface StateBundle {
    String getString(String key);

    <T extends Parcelable> T getParcelable(String key);
}
