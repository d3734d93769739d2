package app.model.shape;

import app.content.Content;
import app.content.TrimPathContent;
import app.core.AnimatedDrawable;
import app.core.Composition;
import app.layer.ContentNodeLookup;
import app.model.animatable.AnimatableFloatValue;

public final class ShapeTrimPath implements ShapeContent {
    public final boolean hidden;
    public final AnimatableFloatValue end;
    public final String name;
    public final AnimatableFloatValue offset;
    public final AnimatableFloatValue start;
    /**
     * Picks one of the TrimPathType modes. Start, end and offset are animated separately.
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
     * Unlike path and stroke content, trim content gets no drawable, only the lookup and this
     * model.
     */
    @Override
    public Content toContent(AnimatedDrawable drawable, Composition layer, ContentNodeLookup parentToLookup) {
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
        // Name, type and hidden are not included in this text.
        return "Trim Path: {start: " + start + ", end: " + end + ", offset: " + offset + "}";
    }
}
