package app.anim;

import com.pelvera.android.framework.R;

/**
 * Animations of the hotswap screens.
 */
public abstract class AnimIds {
    /** Runs on an app of the list while it downloads. */
    public static int itemAnimation = R.anim.hotswap_item_loading;
}
