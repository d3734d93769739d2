/*
 * Immutable model of a trim-path modifier with animatable start, end and offset values and a
 * TrimPathType mode. toContent wraps it in a TrimPathContent bound to the parent layer.
 */
package app.model.shape;

import com.airbnb.lottie.animation.content.Content;
import app.content.TrimPathContent;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;

public final class ShapeTrimPath implements ContentModel {
    public final boolean hidden;
    public final AnimatableFloatValue end;
    public final String name;
    public final AnimatableFloatValue offset;
    public final AnimatableFloatValue start;
    /**
     * Either Simultaneously or Individually. TrimPathType.fromInt maps 1 and 2 to these and throws
     * IllegalArgumentException for any other number.
     */
    public final TrimPathType type;

    public ShapeTrimPath(String name, TrimPathType type, AnimatableFloatValue start, AnimatableFloatValue end, AnimatableFloatValue offset, boolean hidden) {
        this.name = name;
        this.type = type;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.hidden = hidden;
    }

    /**
     * Unlike the stroke and path models, no drawable is passed on. TrimPathContent receives only
     * the parent layer and this model.
     */
    @Override
    public Content toContent(LottieDrawable drawable, LottieComposition layer, BaseLayer parentToLookup) {
        return new TrimPathContent(parentToLookup, this);
    }

    public AnimatableFloatValue getEnd() {
        return end;
    }

    public String getName() {
        return name;
    }

    public AnimatableFloatValue getOffset() {
        return offset;
    }

    public AnimatableFloatValue getStart() {
        return start;
    }

    public TrimPathType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        // The name, type and hidden flag are left out of this text.
        return "Trim Path: {start: " + start + ", end: " + end + ", offset: " + offset + "}";
    }
}
