package hotswap;

import com.pelvera.android.framework.R;

/**
 * Messages of the hotswap actions that a push can ask for.
 */
public final class HotswapAction {
    /** Shown when a push asks to start the hotswap server. */
    public static int START = R.string.hotswap_server_starting;

    private HotswapAction() {
    }
}
