package app.model.shape;

import java.util.List;

import app.content.Content;
import app.content.StrokeContent;
import app.core.AnimatedDrawable;
import app.core.Composition;
import app.layer.ContentNodeLookup;
import app.model.animatable.AnimatableFloatValue;
import app.model.animatable.AnimatableOpacityValue;
import app.model.animatable.AnimatableWidthValue;

/**
 * Animatable stroke.
 */
public final class ShapeStroke implements ShapeContent {
    public final Cap cap;
    public final AnimatableFloatValue color;
    /**
     * The list is stored as passed. Later changes to the caller's list show up in this stroke.
     */
    public final List<AnimatableFloatValue> dashes;
    public final boolean hidden;
    public final AnimatableOpacityValue opacity;
    public final Join join;
    public final AnimatableFloatValue dashOffset;
    public final AnimatableWidthValue width;
    /**
     * Unlike color, width and opacity, the miter limit is a fixed float and is not animated.
     */
    public final float miterLimit;
    public final String name;

    public ShapeStroke(String name, AnimatableFloatValue color,
                List<AnimatableFloatValue> dashes, AnimatableOpacityValue opacity, AnimatableWidthValue width,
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
     * Stroke content is bound to the drawable and the parent lookup. The layer argument is
     * ignored.
     */
    @Override
    public Content toContent(AnimatedDrawable drawable, Composition layer, ContentNodeLookup parentToLookup) {
        return new StrokeContent(drawable, parentToLookup, this);
    }

    public Cap getCap() {
        return cap;
    }

    public AnimatableOpacityValue getOpacity() {
        return opacity;
    }

    public AnimatableFloatValue getColor() {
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

    public AnimatableWidthValue getWidth() {
        return width;
    }

    public AnimatableFloatValue getDashOffset() {
        return dashOffset;
    }

    public boolean isHidden() {
        return hidden;
    }
}
