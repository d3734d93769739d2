// Stand-in for com.airbnb.lottie.animation.content.PathContent (Lottie): a content that yields a path.
package com.airbnb.lottie.animation.content;

import android.graphics.Path;

public interface PathContent extends Content {
    Path getPath();
}
