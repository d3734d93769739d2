// Stand-in for com.airbnb.lottie.model.animatable.AnimatableIntegerValue (Lottie): an integer property of a
// shape, such as an opacity from 0 to 100. The stand-in keeps the property's value, not its keyframes.
package com.airbnb.lottie.model.animatable;

public class AnimatableIntegerValue {
    private final int value;

    public AnimatableIntegerValue() {
        this(100);
    }

    public AnimatableIntegerValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
