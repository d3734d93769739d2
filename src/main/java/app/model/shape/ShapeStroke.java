/*
 * Immutable description of an animatable stroke: color, opacity, width, dash lengths and dash
 * offset change over time, while cap, join and miter limit are fixed. toContent hands the model to
 * a StrokeContent. The dashes list is stored as given, so the caller's list is shared.
 */
package app.model.shape;

import java.util.List;

import com.airbnb.lottie.animation.content.Content;
import app.content.StrokeContent;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableColorValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;

/**
 * Animatable stroke.
 */
public final class ShapeStroke implements ContentModel {
    public final Cap cap;
    public final AnimatableColorValue color;
    public final List<AnimatableFloatValue> dashes;
    public final boolean hidden;
    public final AnimatableIntegerValue opacity;
    public final Join join;
    public final AnimatableFloatValue dashOffset;
    public final AnimatableFloatValue width;
    /**
     * A plain float, not an animatable value, so the miter limit stays constant for the whole
     * animation.
     */
    public final float miterLimit;
    public final String name;

    /**
     * Arguments are stored without checks, so any null reaches StrokeContent unchanged.
     */
    public ShapeStroke(String name, AnimatableColorValue color,
                List<AnimatableFloatValue> dashes, AnimatableIntegerValue opacity, AnimatableFloatValue width,
                AnimatableFloatValue dashOffset, Cap cap, Join join, float miterLimit,
                boolean hidden) {
        this.name = name;
        this.color = color;
        this.dashes = dashes;
        this.opacity = opacity;
        this.width = width;
        this.dashOffset = dashOffset;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
        this.hidden = hidden;
    }

    /**
     * As in ShapePath, the composition parameter is ignored. Only the drawable, the parent layer
     * and this model go to the new content.
     */
    @Override
    public Content toContent(LottieDrawable drawable, LottieComposition layer, BaseLayer parentToLookup) {
        return new StrokeContent(drawable, parentToLookup, this);
    }

    public Cap getCap() {
        return cap;
    }

    public AnimatableIntegerValue getOpacity() {
        return opacity;
    }

    public AnimatableColorValue getColor() {
        return color;
    }

    public Join getJoin() {
        return join;
    }

    public List<AnimatableFloatValue> getDashes() {
        return dashes;
    }

    public float getMiterLimit() {
        return miterLimit;
    }

    public String getName() {
        return name;
    }

    public AnimatableFloatValue getWidth() {
        return width;
    }

    public AnimatableFloatValue getDashOffset() {
        return dashOffset;
    }

    public boolean isHidden() {
        return hidden;
    }
}
