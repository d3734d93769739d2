// Stand-in for com.airbnb.lottie.model.animatable.AnimatableShapeValue (Lottie): the outline of a path shape.
// The stand-in keeps the outline, not its keyframes.
package com.airbnb.lottie.model.animatable;

import com.airbnb.lottie.model.content.ShapeData;

public class AnimatableShapeValue {
    private final ShapeData value;

    public AnimatableShapeValue(ShapeData value) {
        this.value = value;
    }

    public ShapeData getValue() {
        return value;
    }
}
