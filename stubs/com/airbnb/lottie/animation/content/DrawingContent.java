// Stand-in for com.airbnb.lottie.animation.content.DrawingContent (Lottie): a content that draws itself.
package com.airbnb.lottie.animation.content;

import android.graphics.Canvas;
import android.graphics.Matrix;

public interface DrawingContent extends Content {
    void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha);
}
