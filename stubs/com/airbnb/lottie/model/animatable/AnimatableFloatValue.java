// Stand-in for com.airbnb.lottie.model.animatable.AnimatableFloatValue (Lottie): a float property of a shape.
// The stand-in keeps the property's value, not its keyframes.
package com.airbnb.lottie.model.animatable;

public class AnimatableFloatValue {
    private final float value;

    public AnimatableFloatValue() {
        this(0f);
    }

    public AnimatableFloatValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
