// Stand-in for com.airbnb.lottie.model.content.ContentModel (Lottie): a shape model that builds its content.
package com.airbnb.lottie.model.content;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

public interface ContentModel {
    Content toContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer);
}
