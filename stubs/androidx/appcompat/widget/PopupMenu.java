// Stand-in for androidx.appcompat.widget.PopupMenu: the framework PopupMenu.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

/**
 * A framework PopupMenu subclass, unlike AppCompat's standalone class.
 */
public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public PopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
