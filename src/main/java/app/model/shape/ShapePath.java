/*
 * Immutable model of a named, indexed path shape whose geometry is an animatable shape value. It
 * implements Lottie's ContentModel, so toContent can turn it into a ShapePathContent drawn on the
 * given parent layer.
 */
package app.model.shape;

import com.airbnb.lottie.animation.content.Content;
import app.content.ShapePathContent;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.animatable.AnimatableShapeValue;

public final class ShapePath implements ContentModel {
    public final int index;
    public final boolean hidden;
    public final String name;
    public final AnimatableShapeValue type;

    public ShapePath(String name, int index, AnimatableShapeValue type, boolean hidden) {
        this.name = name;
        this.index = index;
        this.type = type;
        this.hidden = hidden;
    }

    /**
     * The composition argument is not used. The new content receives the drawable, the parent
     * layer and this model itself.
     */
    @Override
    public Content toContent(LottieDrawable drawable, LottieComposition layer, BaseLayer parentToLookup) {
        return new ShapePathContent(drawable, parentToLookup, this);
    }

    public String getName() {
        return name;
    }

    public AnimatableShapeValue getType() {
        return type;
    }

    public boolean isHidden() { return hidden; }

    @Override
    public String toString() {
        return "ShapePath{" + "name=" + name + ", index=" + index + '}';
    }

}
