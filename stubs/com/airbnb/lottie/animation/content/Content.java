// Stand-in for com.airbnb.lottie.animation.content.Content (Lottie): one drawable piece of a shape layer.
package com.airbnb.lottie.animation.content;

import java.util.List;

public interface Content {
    String getName();

    /** Gives this content the contents that stand before and after it in its group. */
    void setContents(List<Content> contentsBefore, List<Content> contentsAfter);
}
