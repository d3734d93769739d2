// Stand-in for com.airbnb.lottie.model.layer.BaseLayer (Lottie): the layer that holds a shape's contents. The
// project's contents only keep a reference to it, so it declares no member.
package com.airbnb.lottie.model.layer;

public abstract class BaseLayer {
}
