package frames;

import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import activitysupport.PathChecker;
import app.task.ViewUtils;
import layout.LayoutNode;

/**
 * Styling steps of a content frame.
 */
public final class FrameStyler {
    private FrameStyler() {
    }

    /** Whether the row object marks the frame's style as changed since it was last applied. */
    public static boolean checkCssPending(IXoneObject row, LayoutNode frameDef, String frameName) {
        return row instanceof PathChecker && ((PathChecker) row).matches(frameName);
    }

    /** The frame's align="..." as the gravity of its content. */
    public static void applyAlign(View view, String align) {
        ViewUtils.applyAlign(view, align);
    }
}
