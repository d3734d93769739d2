// Stand-in for com.google.android.gms.maps.model.PatternItem: one dash, gap or dot of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    private final int mType;
    private final Float mLength;

    public PatternItem(int type, Float length) {
        mType = type;
        mLength = length;
    }

    public int getType() {
        return mType;
    }

    public Float getLength() {
        return mLength;
    }
}
