// Stand-in for com.airbnb.lottie.model.animatable.AnimatableColorValue (Lottie): an ARGB color property of a
// shape. The stand-in keeps the property's value, not its keyframes.
package com.airbnb.lottie.model.animatable;

public class AnimatableColorValue {
    private final int value;

    public AnimatableColorValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "#" + Integer.toHexString(value);
    }
}
