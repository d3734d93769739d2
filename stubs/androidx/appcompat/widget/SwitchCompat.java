package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Switch;

/**
 * Stand-in for AppCompat's SwitchCompat: the platform switch, whose thumb and track take tints.
 */
public class SwitchCompat extends Switch {
    public SwitchCompat(Context context) {
        super(context);
    }
}
