/*
 * Carries one deferred view creation from a frame to the view host. Every field is final and set
 * once by the constructor. The referenced objects and the request list are stored as given, not
 * copied, so the holder cannot be repointed but what it refers to can still change.
 */
package app.webcommand;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import activitysupport.AppContext;
import activitysupport.WebInteractionListener;
import layout.LayoutNode;

/**
 * A field view whose createView a frame hands to the screen's view host instead of calling it
 * itself: the view, the arguments of its createView, and the group it belongs to.
 */
public final class ChangeEvent {
    public final View view;
    public final Context context;
    public final AppContext app;
    /**
     * Name of the group the view belongs to, kept verbatim.
     */
    public final String group;
    public final WebInteractionListener host;
    public final IXoneObject dataObject;
    public final LayoutNode node;
    /**
     * The four flags are carried through exactly as the frame computed them; nothing here
     * validates or combines them.
     */
    public final boolean visible;
    public final boolean focusable;
    public final boolean clickable;
    public final boolean externalEnabled;
    /**
     * Width, height, position and padding are plain ints stored without checks or scaling.
     */
    public final int width;
    public final int height;
    public final int left;
    public final int top;
    /**
     * widthBase and heightBase travel next to width and height and are stored as given.
     */
    public final int widthBase;
    public final int heightBase;
    public final int padding;
    /**
     * The caller's own list object, so additions made to it after construction show through here.
     */
    public final List<ViewRequest> requests;

    /**
     * The arguments follow the field order exactly. Many adjacent int and boolean parameters mean
     * a swapped pair at a call site still compiles, so call sites must keep this order.
     */
    public ChangeEvent(View view, Context context, AppContext app, String group, WebInteractionListener host,
                       IXoneObject dataObject, LayoutNode node, boolean visible, boolean focusable, boolean clickable,
                       boolean externalEnabled, int width, int height, int left, int top, int widthBase, int heightBase,
                       int padding, List<ViewRequest> requests) {
        this.view = view;
        this.context = context;
        this.app = app;
        this.group = group;
        this.host = host;
        this.dataObject = dataObject;
        this.node = node;
        this.visible = visible;
        this.focusable = focusable;
        this.clickable = clickable;
        this.externalEnabled = externalEnabled;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.widthBase = widthBase;
        this.heightBase = heightBase;
        this.padding = padding;
        this.requests = requests;
    }
}
