/*
 * Builds one on-screen frame of a data-driven form as a RelativeLayout, then keeps it in step with
 * an IXoneObject. Callers first run init, which stores the LayoutNode, owner, base sizes and
 * scales and tags the view "##FRAME##" plus its name; load then runs loadFrameContent.
 * loadFrameContent binds the data object, resolves a FrameProperties through setupFrame, and
 * applies background, size, alignment and padding. It then walks the node's children, building
 * nested frames recursively or property views, and placing them in rows through addChildView and a
 * shared FlowState. refreshFrame later restyles the frame and refreshes the existing children,
 * finding them by tag, while modal sub-frames disable their sibling views through setModalState
 * and click handlers run script callbacks on a serial executor.
 */
package com.pelvera.android.framework.views;

import activitysupport.ErrorInfo;

import app.webcommand.ChangeEvent;
import app.webcommand.ViewRequest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import app.animation.AnimationFactory;
import app.events.BindingList;
import app.ui.drawable.BorderDrawable;
import flow.FlowState;
import frames.FrameStyler;
import layout.LayoutItem;
import layout.LayoutNode;
import app.data.AttributeUtils;
import app.data.FrameProperties;
import app.task.ContentPageLoadTask;
import app.data.KeyValue;
import views.BasicContentFrame;
import views.ScrollableContentFrame;
import widgets.ViewFactory;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventLogger;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import activitysupport.AppContext;
import activitysupport.EventListener;
import activitysupport.FloatingView;
import activitysupport.ObjectListView;
import activitysupport.PathChecker;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.ViewLocator;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;
import activitysupport.XoneNamedObject;

import utils.NumberUtils;
import utils.StringUtils;

import util.ColorParser;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Abstract base for content frames; createFrame picks ScrollableContentFrame for collapsible nodes
 * and BasicContentFrame otherwise, and the frame is its own click and long-click listener so
 * script callbacks can be dispatched by frame name.
 */
@ScriptAllowed
public abstract class ContentFramePage extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, XoneNamedObject, ViewLocator {
    /**
     * Set by setupFrame to max(layout height, 0), so MATCH_PARENT (-1) and WRAP_CONTENT (-2) both
     * give 0; a zero value lets loadFrameContent add sub-frame predicted heights, and refreshFrame
     * resets predictedHeight to it.
     */
    public int measuredHeight;
    /**
     * The layout node this frame renders; its item name becomes frameName and its child keys drive
     * the build and refresh loops, so init must set it before load or refresh.
     */
    public LayoutNode frameDef;
    /**
     * Created by applyCellAnimation from the owner collection's "cell-animation" property; null
     * means there is nothing to play.
     */
    public Animation cellAnimation;
    /**
     * This frame's own pixel width, and offsetY its height, taken as given when the cache is used
     * or computed from the CSS size otherwise; both are passed to children as their parent size.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Owner of the frame, passed down to every sub-frame and child view; may be null, which turns
     * off async view creation and the open-in-background notification.
     */
    public WebInteractionListener container;
    /**
     * Copied from init's heightInSet and widthInSet; used as the Utils.percentOf factor for
     * padding, z order and elevation.
     */
    public int heightScale;
    public int widthScale;
    /**
     * Style of this frame, resolved in setupFrame or refreshFrame; most drawing and sizing reads
     * from it.
     */
    public FrameProperties cssFrame;
    /**
     * Set to null by init, so setupFrame queues a ViewRequest for a bitmap background only if a
     * list is assigned afterwards; the same reference is passed to every child view.
     */
    public List pendingBitmaps;
    /**
     * Base width and height handed over by init; together with the app base values they scale
     * every dimension.
     */
    public int baseWidth;
    public int baseHeight;
    /**
     * Taken from inCollection; when true the frame gets no click listeners and logFrameEvent
     * writes nothing.
     */
    public boolean embedded;
    /**
     * Taken from canCopyToCache or init; setupFrame applies the index and value overrides of a
     * cached view only when both this and useCache are true.
     */
    public boolean dynamicLoad;
    /**
     * False while loadFrameContent runs and true only once its child loop ends without an
     * exception; refreshSubFrame uses it to choose between loading and refreshing a sub-frame.
     */
    public boolean loaded;
    public boolean expanded;
    public String frameName;
    public IXoneObject dataObject;
    /**
     * Remembers that the style came from a cached descriptor, so refreshFrame repeats the index
     * and value overrides.
     */
    public boolean useCachedFrame;
    /**
     * Sum of the predicted heights of sub-frames that open rows, collected only while
     * measuredHeight is 0 during a load.
     */
    public int predictedHeight;
    /**
     * Passed by the parent as 2 when the parent itself had more than one sibling and 1 otherwise,
     * and handed to child view creation.
     */
    public int siblingCount;
    /**
     * True when FrameStyler reports CSS still pending; applyBackground is then called with
     * isCached set to true and draws nothing.
     */
    public boolean hasPendingCss;
    /**
     * True when an ancestor frame is modal; ORed into the modal flag given to each nested frame.
     */
    public boolean parentModal;

    /**
     * UI handler given by init and passed unchanged to nested frames.
     */
    public Handler handler;

    /**
     * Only the exact text "100%" counts; "100 %" or null do not.
     */
    public static boolean isFullSize(String defaultSizeValue)
    {
        return "100%".equals(defaultSizeValue);
    }

    /**
     * Returns MATCH_PARENT as "-1" for "100%" and WRAP_CONTENT as "-2" for anything else, so the
     * dimension helpers receive the Android constant as text; callers use it only when no width or
     * height is set, which gives "-2".
     */
    public static String defaultSizeValue(String v){
        return String.valueOf(isFullSize(v) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A collapsible node gets the scrollable subclass, any other node the basic one.
     */
    public static ContentFramePage createFrame(final Context context, boolean collapsible){
        return (collapsible ? new ScrollableContentFrame(context) : new BasicContentFrame(context));
    }

    /**
     * Does nothing here, though init calls it; getObjectId works from dataObject regardless of
     * what is passed.
     */
    public void setObjectId(Object pId)
    {
    }

    /**
     * A callback counts only if the data object holds an "onclick" binding under this frame's node
     * name; with no data object or node there is none.
     */
    private boolean hasOnClick(){
        if (dataObject == null)
            return false;

        if (frameDef == null)
            return false;

        String sName = frameDef.getItem().getName();

        return dataObject.getEventCallback("onclick", sName) != null;
    }

    /**
     * Either the "onlongclick" or the "onlongpress" binding is enough, matching the order
     * onLongClick tries them.
     */
    private boolean hasOnLongClick(){
        if (dataObject == null)
            return false;

        if (frameDef == null)
            return false;

        String sName = frameDef.getItem().getName();

        return (dataObject.getEventCallback("onlongclick", sName) != null)
                || (dataObject.getEventCallback("onlongpress", sName) != null);
    }

    public ContentFramePage(Context context) {
        super(context);
    }

    /**
     * Null when no data object is bound; otherwise the collection that owns it.
     */
    public IXoneCollection getDataCollection() {
        IXoneObject po = getDataObject();
        if (po == null)
            return null;

        return po.getOwnerCollection();
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    private Context getApplicationContext(){
        return getContext().getApplicationContext();
    }

    /**
     * Fetched through the application context, so no Activity reference is kept by the manager
     * lookup.
     */
    private InputMethodManager getInputMethodManager() {
        return  (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Places a floating child at the "top" and "left" field properties converted to pixels,
     * applies "zorder" as elevation, and adds the view later through a posted runnable.
     */
    private void applyFloatingPosition(final View v, final String vFieldName, int parentWidth, int parentHeight){
        final AppContext app = getApp();
        final Context context = getContext();

        // Across this class the values from getThemeId and getVersionCode are the base width and
        // height given to the Utils dimension helpers.
        final int appBaseWidth = app.getThemeId();
        final int appBaseHeight = app.getVersionCode();

        String top = dataObject.FieldPropertyValue(vFieldName, "top");
        String left = dataObject.FieldPropertyValue(vFieldName, "left");

        int topPos = Utils.getDimensionPxWithBaseAll(context, top, appBaseHeight, parentHeight, baseHeight);
        int leftPos = Utils.getDimensionPxWithBaseAll(context, left, appBaseWidth, parentWidth, baseWidth);

        // No positioning rules are added, so the margins place the view from this frame's top-left
        // corner.
        RelativeLayout.LayoutParams lparam = toRelativeParams(v.getLayoutParams());
        lparam.setMargins(leftPos, topPos, 0, 0);

        if (v instanceof FloatingView)
            ((FloatingView)v).setFloating(true);

        // View.setZ exists only from API 21, so on older devices "zorder" is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String zOrder = dataObject.FieldPropertyValue(vFieldName, "zorder");
            if (!TextUtils.isEmpty(zOrder))
                v.setZ(Utils.percentOf(Utils.getDimensionPxWithBaseAll(context, zOrder, appBaseWidth, parentWidth, baseWidth), widthScale));
        }

        // Deferred with post so the view is added after the current build step; the view must have
        // no parent by then, which holds because floating property views are never passed to
        // addChildView.
        post(() -> addViewWithParams(v, lparam));
    }

    /**
     * Adds a child to either a row LinearLayout or this RelativeLayout; in the relative case it
     * updates the FlowState so the next child knows which view to sit to the right of or below.
     */
    public final void addChildView(final ViewGroup parent, final View v, boolean isNewLine, FlowState ft){
        if (parent instanceof LinearLayout) {

            // Inside a row wrapper the view keeps its own params, or wraps its content on both
            // axes when it has none.
            ViewGroup.LayoutParams lparam = v.getLayoutParams();
            if (lparam == null) {
                lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            parent.addView(v, lparam);
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lparam = toRelativeParams(v.getLayoutParams());

            // The first child of the container opens the flow with all row markers cleared and no
            // rules, so it sits at the top-left.
            if (parent.getChildCount() == 0){
                ft.leadId = v.getId();
                ft.rowStartId = 0;
                ft.rowStartIndex = 0;
                ft.rowEndIndex = 0;
                ft.checkBoxId = 0;
            } else if (!isNewLine ){
                if (v instanceof XOneCheckBox){
                    ft.checkBoxId = v.getId();
                }

                lparam.addRule(RelativeLayout.RIGHT_OF, ft.anchorId);

                // Once a previous row exists, BELOW rowStartId keeps the second and later rows
                // under it; for example, with row start 7 and anchor 9, the view is right of 9 and
                // below 7.
                if (ft.rowStartId != 0){
                    lparam.addRule(RelativeLayout.BELOW, ft.rowStartId);
                }

                ft.leadId = v.getId();
                // getChildCount() is read on this frame before addView, so rowEndIndex is the
                // index the new child takes when the parent is this frame.
                ft.rowEndIndex = getChildCount();
            } else {
                // New row: the view goes below the current lead and opens row indices at the next
                // child index, clearing any checkbox of the previous row.
                lparam.addRule(RelativeLayout.BELOW, ft.leadId);

                ft.leadId = v.getId();

                ft.rowStartIndex = getChildCount();
                ft.rowEndIndex = getChildCount();
                ft.checkBoxId = 0;
            }

            parent.addView(v, lparam);
        }
    }

    /**
     * Draws the frame background from the CSS: a local or downloaded image, a rounded fill, or a
     * rectangle with per-side borders, and sets elevation when no image is used.
     */
    public void applyBackground( final FrameProperties css, boolean isCached){
        if (css ==  null)
            return;

        // Cached or CSS-pending frames keep whatever background they have.
        if (isCached)
            return;

        int iForeColor = css.foreColor;
        // A fore color of 0 means unset and becomes black; it serves as the border color in the
        // drawables below.
        if (iForeColor ==  0)
            iForeColor = android.graphics.Color.BLACK;

        final AppContext app = getApp();
        int[] bgColor = null;

        // Any parse failure is printed and leaves bgColor null, which is then handed as null to
        // createRoundedBackground.
        try {
            Vector vColore =  ColorParser.parseColorList(app.getAppTag(), css.bgColor);
            bgColor = new int[vColore.size()];
            for (int i = 0; i < vColore.size(); i++)
                bgColor[i] = (Integer)vColore.get(i);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        if (!StringUtils.isEmpty(css.imageBackground)) {
            // Text that is not a valid URL is treated as a file name resolved against the app
            // files path.
            if (!URLUtil.isValidUrl(css.imageBackground)) {
                File f = Utils.getFileFromPaths(app.getUserAgent(), app.getAppFilesPath(), css.imageBackground, false, 2);
                Drawable dr = Drawable.createFromPath(f.getAbsolutePath());
                ContentPageLoadTask.setPageBackground(ContentFramePage.this, dr);

                // setBackground(Drawable) from View is chosen here over the script method
                // setBackground(Object...), since Java tries exact matches before varargs.
                if (dr != null)
                    setBackground(dr);
            } else {
                //download drawable from uri
                final Context context = getContext();
                // For a URL the image is fetched by a ContentPageLoadTask into "cache/media" and
                // run serially, so the background appears later.
                ContentPageLoadTask bgTask = new ContentPageLoadTask(context, this, css, false, "cache/media");
                bgTask.runSeriallyAsyncTask();
            }
        } else {
            // Without a frame border the transparent base is set first and a rounded drawable
            // drawn without a border replaces it.
            if (!css.hasFrameBorder) {
                setBackgroundColor(Color.TRANSPARENT);

                Drawable dw = XoneBaseActivity.createRoundedBackground(
                        ContentFramePage.this,
                        css,
                        bgColor,
                        iForeColor,
                        false,
                        null);

                setBackground(dw);
            }else {

                // Only when all four sides have a border is the rounded drawable asked to draw
                // one.
                if (css.borderLeft && css.borderTop && css.borderRight && css.borderBottom) {
                    Drawable dw = XoneBaseActivity.createRoundedBackground(
                            ContentFramePage.this,
                            css,
                            bgColor,
                            iForeColor,
                            true,
                            null);

                    setBackground(dw);
                }else {
                    //Background Transparent
                    setBackgroundColor(Color.TRANSPARENT);

                    // A partial border with no parsed fill defaults the fill to black.
                    if (bgColor ==  null) {
                        bgColor = new int[1];
                        bgColor[0] = android.graphics.Color.BLACK;
                    }

                    // Each side uses borderWidth only if that side is on; with width 2 and only
                    // top and bottom, the widths are 0, 2, 0, 2.
                    BorderDrawable borderDrawable = new BorderDrawable(
                            new RectShape(),
                            iForeColor,
                            bgColor[0],
                            css.borderLeft ? css.borderWidth: 0,
                            css.borderTop ? css.borderWidth: 0,
                            css.borderRight ? css.borderWidth: 0,
                            css.borderBottom ? css.borderWidth: 0
                    );

                    setBackground(borderDrawable);
                }
            }

            // Elevation is set only in the no-image branch, only from API 21, and uses offsetX as
            // the parent width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(css.elevation)) {
                    Context context = getContext();

                    final int appBaseWidth = app.getThemeId();
                    float elevation = Utils.percentOf(Utils.getDimensionPxWithBaseAll(context, css.elevation, appBaseWidth, offsetX, baseWidth), widthScale);

                    setElevation(elevation);
                }
            }
        }
    }

    /**
     * Reads the four frame padding properties, scales each from the app base to this frame's base
     * and then by the percent factor, and applies them.
     */
    public void applyPadding(View v, IXoneObject po, String objectName){
        try{
            double dPaddingLeft = Utils.parseDoubleOrDefault(
                    po.NodePropertyValue("frame", objectName, "lpadding"),
                    0d);

            double dPaddingRight = Utils.parseDoubleOrDefault(
                    po.NodePropertyValue("frame", objectName, "rpadding"),
                    0d);

            double dPaddingTop = Utils.parseDoubleOrDefault(
                    po.NodePropertyValue("frame",objectName, "tpadding"),
                    0d);

            double dPaddingBottom = Utils.parseDoubleOrDefault(
                    po.NodePropertyValue("frame", objectName, "bpadding"),
                    0d);

            final AppContext app = getApp();

            final int appBaseWidth = app.getThemeId();
            final int appBaseHeight = app.getVersionCode();

            // Values are multiplied by 10 before scaling, so an "lpadding" of "1.5" starts as 15.
            int paddingLeft = (int)(dPaddingLeft * 10);
            paddingLeft = Utils.percentOf(Utils.scaleValue(paddingLeft, appBaseWidth, baseWidth), widthScale) ;

            int paddingTop = (int)(dPaddingTop * 10);
            paddingTop = Utils.percentOf(Utils.scaleValue(paddingTop, appBaseHeight, baseHeight), heightScale);

            int paddingRight = (int)(dPaddingRight * 10);
            paddingRight = Utils.percentOf(Utils.scaleValue(paddingRight, appBaseWidth, baseWidth), widthScale);

            int paddingBottom = (int)(dPaddingBottom * 10);
            paddingBottom = Utils.percentOf(Utils.scaleValue(paddingBottom, appBaseHeight, baseHeight), heightScale);

            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }catch (Exception ex){
            ex.printStackTrace();
            v.setPadding(1,1,1,1);
        }
    }

    /**
     * A null or empty set means every name matches, so a refresh without a set touches everything.
     */
    public boolean isInSet(String objectName, Set set){
        if ((set == null) || (set.isEmpty()))
            return true;

        return set.contains(objectName);
    }

    /**
     * Resolves this frame's CSS, applies background and size, and attaches click listeners;
     * loadFrameContent calls it after binding dataObject and frameName.
     */
    public final void setupFrame(int parentWidth, int parentHeight, int widthInSet, int heightInSet, boolean useCache){
        AppContext app = getApp();

        if (cssFrame == null) {
            // The main frame, or any frame loaded from cache, builds its style straight from the
            // data object.
            if ((frameName.equals("##MAINFRAME##")) || useCache) {
                cssFrame = new FrameProperties(dataObject, frameName);
                // Only non-main frames record that their style came from the cache.
                if (!frameName.equals("##MAINFRAME##"))
                    useCachedFrame = useCache;
            } else {
                useCachedFrame = false;

                // Otherwise the style is the descriptor the view tree holds under this frame name,
                // with frame attributes applied on top.
                if (dataObject instanceof XoneBaseView) {
                    cssFrame = (FrameProperties)((XoneBaseView)dataObject).findChildView(frameName);
                    AttributeUtils.applyFrame(dataObject, cssFrame, frameName);
                }

                // Data objects without a view tree, or without a matching child, still get a style
                // built from the data object.
                if (cssFrame == null)
                    cssFrame = new FrameProperties(dataObject, frameName);
            }
        }else{
            // A style already set, for example one passed to loadFrameContent as node, only has
            // the frame attributes reapplied.
            AttributeUtils.applyFrame(dataObject, cssFrame, frameName);
        }

        if (dataObject instanceof PathChecker)
            hasPendingCss = FrameStyler.checkCssPending(dataObject, frameDef,  frameName);

        //hasFrameBorder
        if ((dataObject instanceof XoneBaseView) && (useCache) && (dynamicLoad)) {
            XoneBaseView oView = (XoneBaseView) dataObject;

            //Main frame or cell frame
            if ((getParent() == null) || (!(getParent() instanceof ContentFramePage))) {
                if (((XoneBaseView) dataObject).getIndex() != 0) {
                    cssFrame.foreColor = ((XoneBaseView) dataObject).getIndex();
                    cssFrame.hasFrameBorder = true;
                    setPadding(0,0,0,0);
                }
            }

            // A non-empty value replaces the background color.
            String fg = oView.getValue();
            if (!TextUtils.isEmpty(fg))
                cssFrame.bgColor = fg;
        }

        applyBackground(cssFrame, hasPendingCss);

        // With the cache the parent size is used as given; otherwise an empty width or height
        // falls back to "-2", WRAP_CONTENT, before conversion to pixels.
        if (useCache){
            offsetX = parentWidth;
            offsetY = parentHeight;
        }else {
            String sWidth =  (!TextUtils.isEmpty(cssFrame.width) ? cssFrame.width : defaultSizeValue(cssFrame.width));
            String sHeight =  (!TextUtils.isEmpty(cssFrame.height) ? cssFrame.height : defaultSizeValue(cssFrame.height));

            final Context context = getContext();
            final int appBaseWidth = app.getThemeId();
            final int appBaseHeight = app.getVersionCode();

            offsetX = Utils.getDimensionPxWithBaseAll(context, sWidth, appBaseWidth, parentWidth, baseWidth);
            offsetY = Utils.getDimensionPxWithBaseAll(context, sHeight, appBaseHeight, parentHeight, baseHeight);
        }

        //check if descriptor is bitmap
        if (getBackground() instanceof BitmapDrawable) {
            if (pendingBitmaps != null)
                pendingBitmaps.add( new ViewRequest(this, frameName, app.getAppFilesPath(), cssFrame.imageBackground, Utils.percentOf(offsetX, widthInSet), Utils.percentOf(offsetY, heightInSet)));
        }

        // Reuses the current params if any, so rules set by a parent earlier are kept, and only
        // size and margins change.
        ViewGroup.LayoutParams lp = buildLayoutParams(cssFrame, ContentFramePage.this, getLayoutParams(), parentWidth, parentHeight, widthInSet, heightInSet);
        setLayoutParams(lp);

        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed height is kept here.
        measuredHeight = Math.max(lp.height, 0);

        // Logged after sizing so the event follows a completed setup; embedded frames are skipped
        // inside logFrameEvent.
        logFrameEvent(dataObject, frameName);

        // Frames inside a collection get no listeners, so taps reach the list rather than the
        // frame.
        if (!embedded) {
            if (hasOnClick())
                setOnClickListener(ContentFramePage.this);

            if (hasOnLongClick())
                setOnLongClickListener(ContentFramePage.this);
        }
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean isExpanded(){
        return expanded;
    }

    /**
     * Gives posted runnables a single call for adding a view with relative params.
     */
    public final void addViewWithParams(View v, RelativeLayout.LayoutParams p){
        addView(v, p);
    }

    /**
     * Accepts an Activity context or a ContextThemeWrapper over one; the cast to T is unchecked,
     * so a mismatch shows up as ClassCastException where the result is assigned.
     */
    public <T extends XoneBaseActivity> T getActivity(){
        Context[] actContext = {getContext()};

        if (actContext[0] instanceof Activity)
            return (T)actContext[0];

        if (actContext[0] instanceof ContextThemeWrapper)
            return (T)((ContextThemeWrapper)actContext[0]).getBaseContext();

        //Should never happens
        throw new UnsupportedOperationException("Cannot get base activity");
    }

    public FrameProperties getCSSFrame() {
        return cssFrame;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getName() {
        return frameName;
    }

    /**
     * Prefers the data object's own id if it names itself, then its trimmed id string, then
     * getId(); null when no data object is bound.
     */
    @Override
    public Object getObjectId() {
        IXoneObject po = dataObject;
        if (po == null)
            return null;

        try {
            if (po instanceof XoneNamedObject)
                return ((XoneNamedObject) po).getObjectId();

            String sId = po.GetObjectIdString();
            if (!TextUtils.isEmpty(sId))
                return sId.trim();

            return dataObject.getId();
        } catch (Exception ex) {
            // Runtime exceptions pass through unchanged and checked ones are wrapped, so callers
            // only see unchecked failures.
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;

            throw new RuntimeException(ex);
        }
    }

    public int getPredictedHeight() {
        return predictedHeight;
    }

    @Override
    public View findViewByName(String name) {
        View v = findViewWithTag("##FRAME##" + name);
        if (v != null)
            return v;

        return findViewWithTag(name);
    }

    /**
     * Errors go to the hosting activity's handleError, which requires an Activity context.
     */
    public void reportError(Throwable internalException){
        XoneBaseActivity act = getActivity();
        act.handleError(internalException);
    }

    /**
     * Used from posted runnables, where an exception would otherwise escape on the UI thread with
     * no caller to catch it.
     */
    public final void applyBackgroundSafe(final FrameProperties css, boolean isCached){
        try{
            applyBackground(css, isCached);
        }catch (Exception ex){
            reportError(ex);
        }
    }

    /**
     * Refreshes one nested frame found by its tag, loading it if it never finished loading, then
     * sets its visibility and modal state and notifies the container.
     */
    public final void refreshSubFrame(IXoneObject po, boolean inCollection, int refreshMode, int widthInSet, int heightInSet, Set set, boolean isNewLine, LayoutNode currentNode, LayoutItem currentNodeItem){
        boolean isForce = false, isHidden = false, frameModalState = false;
        PropertyDescriptor pNode = null;

        final String sObjName = currentNode.getItem().getName();

        final String tag = "##FRAME##" + sObjName;
        // A sub-frame that was never added, for example one that failed to load, is silently
        // skipped.
        ContentFramePage cFrame = (ContentFramePage)findViewWithTag(tag);
        if (cFrame == null)
            return;

        if (po instanceof XoneBaseView)
            pNode = ((XoneBaseView)po).findChildView(currentNodeItem.getName());

        // An unloaded sub-frame is loaded with this frame's pixel size as its parent size and
        // without the cache; a loaded one is refreshed with the same set.
        if (!cFrame.isLoaded())
            cFrame.loadFrameContent(po, pNode, offsetX, offsetY, inCollection, widthInSet, heightInSet, false, false);
        else
            cFrame.refreshFrame(po, pNode, inCollection, refreshMode, widthInSet, heightInSet, set);

        // Pending CSS counts as a reason to hide the sub-frame on this pass.
        if (po instanceof PathChecker){
            isForce = FrameStyler.checkCssPending(po, frameDef, sObjName);
        }

        frameModalState = StringUtils.parseBoolean(po.NodePropertyValue("frame", sObjName, "modal"), false);

        if (isForce)
        {
            isHidden = true;
            // Visibility is read before hiding so the modal release below happens only for a frame
            // that was shown.
            boolean wasVisible = (cFrame.getVisibility() == View.VISIBLE);
            cFrame.setVisibility(View.GONE);
            // The visibility is read before hiding, so only a frame that was shown re-enables
            // its siblings.
            if (frameModalState && wasVisible)
                setModalState(cFrame, false);

        }else {
            // A shown modal frame disables the views around it; its predicted height counts only
            // when it opens a row.
            cFrame.setVisibility(View.VISIBLE);
            if (frameModalState)
                setModalState(cFrame, true);
            
            if (isNewLine)
                predictedHeight += cFrame.getPredictedHeight();
        }

        // List containers are not notified; any other non-null container is told the frame's
        // current visibility.
        if (!(container instanceof ObjectListView))
            if (container != null)
                container.openXoneObjectInBackground(getContext(), cFrame, po, sObjName, isHidden, cFrame.getVisibility());

        logFrameEvent(po, sObjName);
    }

    /**
     * Refreshes one property view by its tag, passing this frame's size, bases and pending bitmap
     * list.
     */
    public final void refreshView(IXoneObject po, boolean inCollection, int refreshMode, int widthInSet, int heightInSet, Set set, boolean forceRefresh, LayoutNode currentNode, LayoutItem currentNodeItem){

        final AppContext app = getApp();
        // A view outside the set is refreshed only if forced; refreshFrame forces it whenever the
        // frame's own name is in the set, so listing a frame refreshes all its properties.
        if ((!isInSet(currentNode.getItem().getName(), set)) && (!forceRefresh))
            return;

        // The view must have been created by loadFrameContent, which tags it with its plain name;
        // anything else is skipped.
        View v = findViewWithTag(currentNode.getItem().getName());

        if (!(v instanceof IXoneView))
            return;

        PropertyDescriptor pNode = null;
        String objectName = currentNodeItem.getName();

        // Both branches pass mode 1 to Refresh, so every mode ends in the same detail refresh.
        if (refreshMode == 1) {
            if (po instanceof XoneBaseView)
                pNode = ((XoneBaseView) po).findParentView(objectName);

            ((IXoneView)v).Refresh(getContext(), app, container, po, currentNode, inCollection, pNode, offsetX, offsetY, baseWidth, baseHeight, refreshMode, pendingBitmaps, widthInSet, heightInSet);
        }else{
            if (po instanceof XoneBaseView)
                pNode = ((XoneBaseView)po).findParentView(objectName);

            //force detail mode
            ((IXoneView)v).Refresh(getContext(), app,  container, po, currentNode, inCollection, pNode, offsetX, offsetY, baseWidth, baseHeight, 1, pendingBitmaps, widthInSet, heightInSet);
        }

        logPropertyEvent(po, objectName);
    }

    /**
     * Recursively enables or disables every descendant of parentView except the subtree rooted at
     * mTopMostParent, telling IXoneView children through setExternalEnabled as well.
     */
    public void setChildrenEnabled(ContentFramePage mTopMostParent, ViewGroup parentView, boolean isEnabled) {
        int childCount = parentView.getChildCount();
        View mChild;

        for (int i = 0; i < childCount; i++) {
            mChild = parentView.getChildAt(i);

            // The modal frame and everything inside it are skipped, so it stays usable while the
            // rest changes.
            if (!mChild.equals(mTopMostParent)) {
                if (mChild instanceof IXoneView) {
                    IXoneView croppedChild = ((IXoneView) mChild);
                    croppedChild.setExternalEnabled(isEnabled);
                }

                mChild.setEnabled(isEnabled);

                if (mChild instanceof ViewGroup) {
                    ViewGroup tViewGroup = (ViewGroup) mChild;
                    setChildrenEnabled(mTopMostParent, tViewGroup, isEnabled);
                }
            }
        }
    }

    /**
     * The data object must belong to a collection, since its collection properties are read
     * directly; an empty style leaves any earlier animation in place.
     */
    public final void applyCellAnimation(final IXoneObject po){
        IXoneCollection coll = po.getOwnerCollection();
        String animationStyle = coll.CollPropertyValue("cell-animation");

        if (TextUtils.isEmpty(animationStyle))
            return;

        String animationDelay = coll.CollPropertyValue("cell-animation-delay");
        // A missing or unreadable delay is given 300 as the default.
        int delay = NumberUtils.parseIntOrDefault(animationDelay, 300);

        cellAnimation = AnimationFactory.createAnimation(getContext(), animationStyle, delay);
    }

    /**
     * Entry point that marks the frame as a dynamic load, unlike nested frames, which are loaded
     * with canCopyToCache false.
     */
    public void loadContent(IXoneObject po, PropertyDescriptor node, int parentWidth, int parentHeight, boolean inCollection, int widthInSet, int heightInSet, boolean useCache){
        loadFrameContent(po, node, parentWidth, parentHeight, inCollection, widthInSet, heightInSet, useCache, true);
    }

    public void load(IXoneObject po, PropertyDescriptor node, int parentWidth, int parentHeight, boolean inCollection, int widthInSet, int heightInSet, boolean useCache){
        loadContent(po, node, parentWidth, parentHeight, inCollection, widthInSet, heightInSet, useCache);
    }

    /**
     * Binds data, styles the frame, then builds each child in node order: nested frames
     * recursively, property views async through the view host or synchronously, all placed through
     * rows.
     */
    public void loadFrameContent(final IXoneObject po, final PropertyDescriptor node, int parentWidth, int parentHeight, boolean inCollection, int widthInSet, int heightInSet, boolean useCache, boolean canCopyToCache){
        dataObject = po;
        embedded = inCollection;
        dynamicLoad = canCopyToCache;
        // Stays false if any child throws, so a later refresh of the parent retries this load.
        loaded = false;
        // frameDef must be set by init; it is read before any null check further down.
        frameName = frameDef.getItem().getName();

        // A style passed in is used directly and only has attributes reapplied in setupFrame.
        if (node instanceof FrameProperties)
            cssFrame = (FrameProperties)node;

        setupFrame(parentWidth, parentHeight, widthInSet, heightInSet, useCache);

        if (cssFrame != null) {
            FrameStyler.applyAlign(ContentFramePage.this, cssFrame.align);
        }

        applyPadding(ContentFramePage.this, po, frameName);
        applyCellAnimation(po);

        // A new FlowState per load, so row markers never carry over between loads.
        FlowState flowState = new FlowState();

        AppContext app = getApp();

        if (frameDef != null) {
            List vChilds = frameDef.getChildKeys();
            int objectsCount = vChilds.size();

            ViewGroup parent = ContentFramePage.this;

            boolean isNewLine = true;

            for (int i = 0; i < objectsCount; i++) {

                //RETRIEVE CURRENT NODE
                LayoutNode currentNode = frameDef.getChild((String) vChilds.get(i));
                LayoutItem currentNodeItem = currentNode.getItem();

                final String sObjName = currentNodeItem.getName();

                // A newline node at the start of a row opens a horizontal LinearLayout; following
                // newline nodes and the first non-newline node go into it. For A(newline),
                // B(newline), C(plain), all three share one wrapper.
                if ((currentNode.isNewline()) && (isNewLine)) {
                        LinearLayout tmp = new LinearLayout(getContext());
                        tmp.setOrientation(LinearLayout.HORIZONTAL);
                        // The app id lets RelativeLayout rules refer to the wrapper.
                        tmp.setId(getApp().getId());

                        FrameStyler.applyAlign(tmp, cssFrame.align);

                        tmp.setPadding(0,0,0,0);

                        addChildView(ContentFramePage.this, tmp, true, flowState );

                        parent = tmp;
                        isNewLine = false;
                }

                // Excluded children are still created and added, but hidden and, for property
                // views, not filled.
                boolean isExcluded = ((po instanceof PathChecker) && (((PathChecker) po).isExcluded(sObjName)));

                if (currentNode.isPageNode()) {
                    //Frame->Frame
                    ContentFramePage frameContent = createFrame(getContext(), currentNode.isCollapsible());

                    // The nested frame gets the same handler, owner, bases and scales; it is modal
                    // if its own "modal" property is set or any ancestor is.
                    frameContent.init(
                            handler,
                            currentNode,
                            container,
                            getObjectId(),
                            baseWidth,
                            baseHeight,
                            (siblingCount > 1 ? 2 : 1),
                            StringUtils.parseBoolean(po.NodePropertyValue("frame", sObjName, "modal"), false) || parentModal,
                            dynamicLoad,
                            widthInSet,
                            heightInSet
                    );

                    // An excluded nested frame is never loaded, so isLoaded stays false and
                    // refreshSubFrame may load it later.
                    if (!isExcluded) {
                        PropertyDescriptor pFrameDesc = null;
                        if (po instanceof XoneBaseView)
                            pFrameDesc = ((XoneBaseView) po).findChildView(sObjName);

                        // This frame's pixel size is the nested frame's parent size; the cache is
                        // off and the load is not marked dynamic.
                        frameContent.loadFrameContent(po, pFrameDesc, offsetX, offsetY, inCollection, widthInSet, heightInSet, false, false);
                    }

                    // A floating frame is placed by "left" and "top", defaulting to "0", instead
                    // of joining a row.
                    boolean isFloating = StringUtils.parseBoolean(po.NodePropertyValue("frame", sObjName, "floating"), false);
                    if (isFloating) {
                        String left = AttributeUtils.getOrDefault(po.NodePropertyValue("frame", sObjName, "left"), "0");
                        String top = AttributeUtils.getOrDefault(po.NodePropertyValue("frame", sObjName, "top"), "0");

                        addFloatingView(frameContent, frameContent.getCSSFrame(), left, top, offsetX, offsetY, widthInSet, heightInSet);
                    }else{
                        addChildView(parent, frameContent, isNewLine, flowState );
                    }

                    // Set even for floating or excluded frames, so the next sibling goes right of
                    // this one.
                    flowState.anchorId = frameContent.getId();

                    boolean  isModal = StringUtils.parseBoolean(po.NodePropertyValue("frame", sObjName, "modal"), false);
                    // Hiding an excluded modal frame re-enables its siblings; showing one disables
                    // them.
                    if (isExcluded) {
                        frameContent.setVisibility(View.GONE);

                        if (isModal)
                            setModalState(frameContent, false);

                    }else{
                        frameContent.setVisibility(View.VISIBLE);

                        // Heights are summed only for frames opening a row and only while this
                        // frame has no fixed height.
                        if (isNewLine && (measuredHeight == 0))
                            predictedHeight += frameContent.getPredictedHeight();

                        if (isModal)
                            setModalState(frameContent, true);
                    }
                } else {
                    //Propxx
                    View v = ViewFactory.createView(getContext(), po, sObjName);
                    XoneBaseActivity.applyAccessibility(v, po, sObjName);

                    v.setId(app.getId());
                    v.setTag(sObjName);

                    // Floating property views skip row placement and are added later by
                    // applyFloatingPosition.
                    boolean isFloating = StringUtils.parseBoolean(po.FieldPropertyValue(sObjName, "floating"), false);
                    if (!isFloating) {
                        addChildView(parent, v, isNewLine, flowState );
                    }

                    if (!isExcluded) {
                        // Only non-excluded views become the anchor for the next sibling.
                        flowState.anchorId = v.getId();

                        EventListener viewHost = (container == null ? null : container.getXoneActivity().getViewHost());

                        // With a view host and "show-async" not false, building is handed off as a
                        // ChangeEvent; otherwise the view is built here.
                        if ((viewHost != null) && (StringUtils.parseBoolean(po.FieldPropertyValue(sObjName, "show-async"), true))) {
                            ChangeEvent e = new ChangeEvent(
                                    v,
                                    getContext(),
                                    app,
                                    po.FieldPropertyValue(sObjName, "group"),
                                    container,
                                    po,
                                    currentNode,
                                    true,
                                    true,
                                    (i == (objectsCount - 1)),
                                    inCollection,
                                    parentWidth,
                                    parentHeight,
                                    baseWidth,
                                    baseHeight,
                                    widthInSet,
                                    heightInSet,
                                    siblingCount,
                                    pendingBitmaps);

                            viewHost.onEvent(e);
                        } else {
                            //synch loading
                            try {
                                PropertyDescriptor pNode = null;

                                if (po instanceof XoneBaseView)
                                    pNode = ((XoneBaseView)po).findParentView(sObjName);

                                ((IXoneView) v).createView(getContext(), app, container, po, currentNode, true, true, (i == (objectsCount - 1)), inCollection, pNode, offsetX, offsetY, baseWidth, baseHeight, siblingCount, pendingBitmaps, widthInSet, heightInSet);

                                // createView may leave the id at 0, which would break RIGHT_OF and
                                // BELOW rules naming it.
                                if (v.getId() == 0)
                                    v.setId(app.getId());

                                // Only now, with the view built, is a floating property view
                                // positioned and queued for adding.
                                if (isFloating)
                                    applyFloatingPosition(v, sObjName, offsetX, offsetY);

                            } catch (Exception ex) {
                                // A view that failed to build is removed before the error is
                                // rethrown with its node and data, so no half-built view stays on
                                // screen.
                                ViewParent pnt = v.getParent();

                                if (pnt instanceof ViewGroup)
                                    ((ViewGroup) pnt).removeView(v);

                                throw ErrorInfo.create(currentNode, po, ex);
                            }
                        }

                    } else {
                        v.setVisibility(View.GONE);
                    }
                }

                //configure checkbox rows
                if (!currentNode.isNewline()) {
                    flowState.rowStartId = flowState.leadId;

                    //Add alignment
                    if ((flowState.rowStartIndex < flowState.rowEndIndex) && (flowState.checkBoxId != 0)) {
                        for (int j = flowState.rowStartIndex; j <= flowState.rowEndIndex; j++) {
                            View template = getChildAt(j);

                            if (flowState.checkBoxId != 0) {
                                if (template.getId() != flowState.checkBoxId) {
                                    // Children of this frame added by addChildView carry
                                    // RelativeLayout params, so the cast holds for them.
                                    RelativeLayout.LayoutParams common = (RelativeLayout.LayoutParams) template.getLayoutParams();
                                    common.addRule(RelativeLayout.ALIGN_TOP, flowState.checkBoxId);
                                    common.addRule(RelativeLayout.ALIGN_BOTTOM, flowState.checkBoxId);
                                    template.setLayoutParams(common);
                                }
                            }
                        }
                    }

                    parent = ContentFramePage.this;
                    isNewLine = true;
                } else {
                    // A newline node keeps the row open for the following node.
                    isNewLine = false;
                }
            }
        }

        // Reached only when every child was created without an exception.
        loaded = true;
    }

    //***************************FLOATING LOGIC**************************//

    public final FrameLayout.LayoutParams buildFrameLayoutParams(FrameProperties css, int parentWidth, int parentHeight, int offsetX, int offsetY, int widthInSet, int heightInSet)
    {
        // Builds FrameLayout params for a floating frame: size from the CSS, margins from the CSS
        // plus the given pixel offsets.
        final Context context = getContext();
        final AppContext app = getApp();

        final int appBaseWidth = app.getThemeId();
        final int appBaseHeight = app.getVersionCode();

        String sWidth = AttributeUtils.getOrDefault(css.width, defaultSizeValue(css.width));
        String sHeight = AttributeUtils.getOrDefault(css.height, defaultSizeValue(css.height));

        int iWidth = Utils.getDimensionPxWithBaseAll(context, sWidth, appBaseWidth, parentWidth, baseWidth);
        int iHeight = Utils.getDimensionPxWithBaseAll(context, sHeight, appBaseHeight, parentHeight, baseHeight);

        FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(
                Utils.percentOf(iWidth, widthInSet),
                Utils.percentOf(iHeight, heightInSet)
        );

        int margin_left = offsetX;
        int margin_top = offsetY;

        int left = Utils.percentOf(Utils.getDimensionPxWithBase(context, css.leftMargin, appBaseWidth, parentWidth, baseWidth), widthInSet);
        int top = Utils.percentOf(Utils.getDimensionPxWithBase(context, css.topMargin, appBaseHeight, parentHeight, baseHeight), heightInSet);
        int right = Utils.percentOf(Utils.getDimensionPxWithBase(context, css.rightMargin, appBaseWidth, parentWidth, baseWidth), widthInSet);
        int bottom = Utils.percentOf(Utils.getDimensionPxWithBase(context, css.bottomMargin, appBaseHeight, parentHeight, baseHeight), heightInSet);

        // The half-step uses integer division; widthInSet 400 gives 400/100/2 = 2 subtracted,
        // while 100 gives 0, so left = css margin + offsetX - 2 in the first case.
        result.setMargins(left + (int)((float) margin_left - widthInSet / 100 / 2), top + (int)((float) margin_top - heightInSet / 100 / 2), right, bottom);

        return result;
    }

    public ViewGroup.LayoutParams buildLayoutParams(FrameProperties css, ViewGroup instance, ViewGroup.LayoutParams inputParams, int parentWidth, int parentHeight, int widthInSet, int heightInSet)
    {
        // Builds or updates this frame's layout params from the CSS size and margins, scaled by
        // the percent factors.
        final AppContext app = getApp();

        ViewGroup.LayoutParams params = inputParams;

        //Check width
        String sWidth = AttributeUtils.getOrDefault(css.width, defaultSizeValue(css.width));
        String sHeight = AttributeUtils.getOrDefault(css.height, defaultSizeValue(css.height));

        final int appBaseWidth = app.getThemeId();
        final int appBaseHeight = app.getVersionCode();

        int iWidth = Utils.getDimensionPxWithBaseAll(getContext(), sWidth, appBaseWidth, parentWidth, baseWidth);
        int iHeight = Utils.getDimensionPxWithBaseAll(getContext(), sHeight, appBaseHeight, parentHeight, baseHeight);

        // New params match the container type; any other type leaves params null and reaches the
        // exception below.
        if (inputParams ==  null){
            if (instance instanceof LinearLayout) {
                params = new LinearLayout.LayoutParams(
                        Utils.percentOf(iWidth, widthInSet),
                        Utils.percentOf(iHeight, heightInSet)
                );
            }else if (instance instanceof FrameLayout){
                params = new FrameLayout.LayoutParams(
                        Utils.percentOf(iWidth, widthInSet),
                        Utils.percentOf(iHeight, heightInSet)
                );
            } else if (instance instanceof RelativeLayout) {
                params = new RelativeLayout.LayoutParams(
                        Utils.percentOf(iWidth, widthInSet),
                        Utils.percentOf(iHeight, heightInSet));
            }
        }else{
            // Existing params are changed in place, so rules already on them are kept.
            params.width = Utils.percentOf(iWidth, widthInSet);
            params.height = Utils.percentOf(iHeight, heightInSet);
        }

        // Margins apply only to params that support them.
        if (params instanceof ViewGroup.MarginLayoutParams){
            int left = Utils.percentOf(Utils.getDimensionPxWithBase(getContext(), css.leftMargin, appBaseWidth, parentWidth, baseWidth), widthInSet);
            int top = Utils.percentOf(Utils.getDimensionPxWithBase(getContext(), css.topMargin, appBaseHeight, parentHeight, baseHeight), heightInSet);
            int right = Utils.percentOf(Utils.getDimensionPxWithBase(getContext(), css.rightMargin, appBaseWidth, parentWidth, baseWidth), widthInSet);
            int bottom = Utils.percentOf(Utils.getDimensionPxWithBase(getContext(), css.bottomMargin, appBaseHeight, parentHeight, baseHeight), heightInSet);

            ((ViewGroup.MarginLayoutParams)params).setMargins(left, top, right, bottom);
        }

        if (params == null)
            throw new NullPointerException("Error in getFrameLayoutParams(): Cannot obtain LayoutParams instance");

        return params;
    }

    public void addFloatingView(View childView, FrameProperties css, String strLeft, String strTop, int parentWidth, int parentHeight, int widthInSet, int heightInSet){
        // Positions a view at "left"/"top" pixel offsets inside this frame, on top-start gravity.
        final AppContext app = getApp();

        final int appBaseWidth = app.getThemeId();
        final int appBaseHeight = app.getVersionCode();

        FrameLayout.LayoutParams lp = buildFrameLayoutParams(css, parentWidth, parentHeight,
                Utils.getDimensionPxWithBaseAll(getContext(), strLeft, appBaseWidth, parentWidth, baseWidth),
                Utils.getDimensionPxWithBaseAll(getContext(), strTop, appBaseHeight, parentHeight, baseHeight), widthInSet, heightInSet);

        lp.gravity = Gravity.TOP|Gravity.START;

        // A z order within the current child count inserts the view at that index so later
        // children draw over it; any other value appends it.
        if ((css.zOrder >= 0) && (css.zOrder < getChildCount()))
            addView(childView, css.zOrder, lp);
        else
            addView(childView, lp);
    }

    //****************************PUBLIC FRAME REFRESH*****************************//
    public void refresh(IXoneObject po, boolean inCollection, int refreshMode, int widthInSet, int heightInSet, Set set){
        // Refreshes with the current style as the node.
        refreshFrame(po, cssFrame, inCollection, refreshMode, widthInSet, heightInSet, set);
    }

    /**
     * Rebinds the data object and, if this frame is in the set, re-resolves and reapplies its
     * style, then refreshes each child, nested frames through refreshSubFrame and properties
     * through refreshView.
     */
    public void refreshFrame(IXoneObject po, PropertyDescriptor node, boolean inCollection, int refreshMode, int widthInSet, int heightInSet, Set set){
        //Update data object
        dataObject = po;

        final String objectName = frameDef.getItem().getName();
        // A set without this frame's name leaves style alone but still lets named children
        // refresh.
        boolean inSet = isInSet(objectName, set);

        if (inSet) {
            // A style passed in wins; otherwise the view tree's descriptor is used when there is
            // one, and the current style is kept if not.
            if (node instanceof FrameProperties) {
                cssFrame = (FrameProperties)node;
                AttributeUtils.applyFrame(po, cssFrame, objectName);
            } else if (po instanceof XoneBaseView) {
                FrameProperties v = (FrameProperties) ((XoneBaseView) po).findChildView(objectName);
                if (v != null) {
                    cssFrame = v;
                    AttributeUtils.applyFrame(po, cssFrame, objectName);
                }
            }

            if (cssFrame == null)
                cssFrame = new FrameProperties(po, objectName);

            if (po instanceof PathChecker)
                hasPendingCss = FrameStyler.checkCssPending(po, frameDef, objectName);

            // Unlike setupFrame, this also clears the border when the index is 0, so a frame whose
            // index drops to 0 loses it.
            if ((po instanceof XoneBaseView) && (useCachedFrame)) {
                XoneBaseView oView = (XoneBaseView)po;
                //Main frame or cell frame
                if ((getParent() == null) || (!(getParent() instanceof ContentFramePage))) {
                    if (oView.getIndex() != 0) {
                        cssFrame.foreColor = oView.getIndex();
                        cssFrame.hasFrameBorder = true;
                        setPadding(0,0,0,0);
                    }else {
                        cssFrame.hasFrameBorder = false;
                    }
                }

                String fg = oView.getValue();
                if (!TextUtils.isEmpty(fg))
                    cssFrame.bgColor = fg;
            }

            applyBackground(cssFrame, hasPendingCss);

            if (cssFrame != null)
                FrameStyler.applyAlign(ContentFramePage.this, cssFrame.align);

            applyPadding(ContentFramePage.this, po, objectName);
        }

        // Starts from the fixed height; refreshSubFrame adds to it for shown frames that open
        // rows.
        predictedHeight = measuredHeight;

        if (frameDef == null)
            return;

        List vChilds = frameDef.getChildKeys();
        LayoutNode currentNode;
        LayoutItem currentNodeItem;

        boolean isNewLine = true;

        for (int i = 0; i < vChilds.size(); i++) {
            //RETRIEVE CURRENT NODE
            currentNode = frameDef.getChild((String) vChilds.get(i));
            currentNodeItem = currentNode.getItem();

            // Mirrors the load loop's row tracking, so isNewLine tells refreshSubFrame whether the
            // frame opens a row.
            if (currentNode.isNewline()) {
                if (isNewLine) {
                    isNewLine = false;
                }
            }

            //Check View
            if (currentNode.isPageNode()) {
                //Refresh subFrame
                refreshSubFrame(po, inCollection, refreshMode, widthInSet, heightInSet, set, isNewLine, currentNode, currentNodeItem);
            }else {
                // Whether this frame is in the set acts as the force flag for each property.
                refreshView(po, inCollection, refreshMode, widthInSet, heightInSet, set, inSet, currentNode, currentNodeItem);
            }

            if (!currentNode.isNewline()) {
                isNewLine = true;
            }
        }
    }

    //*****************INSTANCE INIT*****************************//
    public void init(
            Handler uiHandler,
            LayoutNode frameDef,
            WebInteractionListener owner,
            Object pObjectId,
            int globalBaseWidth,
            int globalBaseHeight,
            int siblingCount,
            boolean parentModal,
            boolean bDynamicLoad,
            int widthInSet,
            int heightInSet) {

        // Must run before any load; it sets the node, owner, bases and scales that loading reads.
        handler = uiHandler;

        setObjectId(pObjectId);

        // Each frame gets a new app id, which sibling layout rules refer to.
        setId(getApp().getId());

        widthScale = widthInSet;
        heightScale = heightInSet;

        this.frameDef = frameDef;
        this.container = owner;

        baseWidth = globalBaseWidth;
        baseHeight =globalBaseHeight;

        StringBuilder sb = new StringBuilder();
        // The "##FRAME##" prefix keeps frame tags apart from property tags; an empty name gives
        // the bare prefix.
        sb.append("##FRAME##");

        String frameName = this.frameDef.getItem().getName();
        if (!TextUtils.isEmpty(frameName))
            sb.append(frameName);

        setTag(sb.toString());
        setBackgroundColor(Color.TRANSPARENT);

        // Clears the bitmap queue, so only a list assigned afterwards collects requests.
        pendingBitmaps = null;
        this.siblingCount = siblingCount;

        this.parentModal = parentModal;

        dynamicLoad = bDynamicLoad;
    }

    /**
     * Enabling a modal frame disables every other view under its nearest parent frame, and
     * disabling it re-enables them; the frame must already have a parent.
     */
    public void setModalState(ContentFramePage containerFrame, boolean toEnabled) {
        ViewParent parentView = containerFrame.getParent();
        // Stops the direct parent from taking touch events from the frame.
        parentView.requestDisallowInterceptTouchEvent(true);

        setEnabled(true);

        // Starts at the frame's own parent, so the nearest ContentFramePage above it is found.
        ContentFramePage realParentView = findParentFrame(containerFrame);

        if (realParentView != null) {
            setChildrenEnabled(containerFrame, realParentView, !toEnabled);
        }
    }

    /**
     * Walks up parents until one is a ContentFramePage; returns null at the top of the tree.
     */
    public final ContentFramePage findParentFrame(ViewParent parentView)
    {
        if (parentView.getParent() instanceof ContentFramePage) {
            return (ContentFramePage)parentView.getParent();
        } else if (parentView.getParent() != null) {
            return findParentFrame(parentView.getParent());
        }else{
            return null;
        }
    }

    /**
     * Returns RelativeLayout params as they are, converts margin or plain params, and gives
     * wrap-content params when there are none.
     */
    public final RelativeLayout.LayoutParams toRelativeParams(ViewGroup.LayoutParams aParam) {
        if (aParam instanceof RelativeLayout.LayoutParams)
            return (RelativeLayout.LayoutParams)aParam;
        else if (aParam instanceof ViewGroup.MarginLayoutParams)
            return new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)aParam);
        else if (aParam !=  null)
            return new RelativeLayout.LayoutParams(aParam);

        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
    }

    @Override
    public void onClick(View view) {
        // Does nothing without a data object or an "onclick" binding under the frame name.
        if (dataObject == null)
            return;

        String name = getName();
        BindingList lst = dataObject.getEventCallback("onclick", name);
        if (lst == null)
            return;

        // A multi-level expand container is told which node was tapped before the script runs.
        if (container instanceof XOneMultiLevelExpandView)
            ((XOneMultiLevelExpandView)container).setSelectedTreeNode(view);

        IXoneApp app = dataObject.getOwnerApp();
        EventOnClick ev = new EventOnClick(app, dataObject, name, null);
        // The script receives the event under the name "e".
        Object[] arguments = new Object[] { new KeyValue("e", ev) };

        ScreenController act = getActivity();
        Handler handler = act.getHandler();

        // SERIAL_EXECUTOR runs these tasks one at a time in submission order, so quick taps do not
        // run callbacks in parallel.
        EventCallbackAsyncTask t = new EventCallbackAsyncTask(act, dataObject, handler, lst, arguments, null, null);t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public boolean onLongClick(View view) {

        // Returns false when nothing handles the press, so the platform can treat it as
        // unconsumed.
        if (dataObject == null)
            return false;

        String name = getName();

        // "onlongclick" is tried first and "onlongpress" only if that is missing.
        BindingList lst = dataObject.getEventCallback("onlongclick", name);
        if (lst == null)
            lst = dataObject.getEventCallback("onlongpress", name);

        if (lst == null)
            return false;

        if (container instanceof XOneMultiLevelExpandView)
            ((XOneMultiLevelExpandView)container).setSelectedTreeNode(view);

        IXoneApp app = dataObject.getOwnerApp();
        EventOnClick ev = new EventOnClick(app, dataObject, name, null);
        Object[] arguments = new Object[] { new KeyValue("e", ev) };

        ScreenController act = getActivity();
        Handler handler = act.getHandler();

        EventCallbackAsyncTask t = new EventCallbackAsyncTask(act, dataObject, handler, lst, arguments, null, null);t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // A dispatched callback consumes the long press.
        return true;
    }

    /**
     * Plays the animation set by applyCellAnimation, if any.
     */
    public void startCellAnimation(){
        if (cellAnimation == null)
            return;

        startAnimation(cellAnimation);
    }

    //******************************public SCRIPT API*************************************//
    @ScriptAllowed
    @Keep
    public void setBackground(final Object...args) {
        // Script API taking one argument: a value read as a nonzero integer is a color, and
        // anything read as zero, or falling back to zero, is an image path or URL.
        Utils.checkArgsNotNull("SetBackground", args);
        Utils.checkArgCount("SetBackground", args, 1);

        String value = StringUtils.asString(args[0]);
        int type = StringUtils.parseInt(value, 0);

        // Before setupFrame has resolved a style nothing changes.
        if (cssFrame == null)
            return;

        // The change is made on a new FrameProperties built from cssFrame; cssFrame itself is not
        // reassigned.
        FrameProperties css = new FrameProperties(cssFrame);
        if (type != 0) { //color

            css.bgColor = value;
            css.imageBackground = null;
        } else {
            css.bgColor = null;
            css.imageBackground = value;
        }

        // Cacheable frames pass isCached as true, so applyBackground leaves them unchanged.
        boolean isCached = frameDef.isCacheable();

        // Views may only be changed on the UI thread; from other threads the work is posted and
        // errors go to the activity.
        if (Utils.isMainThread())
            applyBackground(css, isCached);
        else
            post(() -> applyBackgroundSafe(css, isCached));
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @ScriptAllowed
    @Keep
    public void setFocus(final Object...arguments){
        // Script API: focuses the view tagged with the given name and, for text fields, shows the
        // soft keyboard.
        Utils.checkArgsNotNull("SetFocus", arguments);
        Utils.checkArgCount("SetFocus", arguments, 1);

        String refName = StringUtils.asString(arguments[0]);
        View view = findViewWithTag(refName);

        // A wrapped edit text is replaced by its inner text view, which is what takes focus.
        if (view instanceof XOneEditText)
            view = ((XOneEditText)view).getRealTextView();

        if (view ==  null)
            return;

        final View focused = view;
        // Focus is posted to the view so it runs on the UI thread after pending layout.
        view.post(() -> focused.requestFocusFromTouch());

        // The keyboard is only requested for EditText views.
        if (!(view instanceof EditText))
            return;

        final InputMethodManager inputMgr = getInputMethodManager();

        view.post(() -> showKeyboard(inputMgr, focused));
    }

    /**
     * SHOW_FORCED asks the input method to show the keyboard even when no hardware keyboard event
     * triggered it.
     */
    public static void showKeyboard(InputMethodManager inputMgr, View view){
        inputMgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    @Override
    @Keep
    @ScriptAllowed
    public String toString() {
        // Describes the frame with its data object and collection when they are bound.
        StringBuilder sb = new StringBuilder();
        sb.append("XOne content frame view object.");

        IXoneObject po = getDataObject();
        if (po != null)
            sb.append("\nData object: ")
                    .append(po);

        IXoneCollection coll = getDataCollection();
        if (coll != null)
            sb.append("\nData collection: ")
                    .append(coll);

        return sb.toString();
    }

    /**
     * po must be non-null, since its collection is read directly.
     */
    public final void logFrameEvent(IXoneObject po, String objectName) {
        if (embedded)
            return;

        EventLogger.logEvent(getApp(), po, po.getOwnerCollection(), "frame", objectName);
    }

    public final void logPropertyEvent(IXoneObject po, String objectName) {
        // Unlike logFrameEvent, this logs even for embedded frames.
        EventLogger.logEvent(getApp(), po, po.getOwnerCollection(), "prop", objectName);
    }

    // The names the list and pager adapters use

    public static ContentFramePage newInstance(Context context, boolean collapsible) {
        // Same as createFrame.
        return createFrame(context, collapsible);
    }

    public void initialize(Handler uiHandler, LayoutNode frameDef, WebInteractionListener owner, Object pObjectId,
                           int globalBaseWidth, int globalBaseHeight, int siblingCount, boolean parentModal,
                           boolean bDynamicLoad, int widthInSet, int heightInSet) {
        // Same as init.
        init(uiHandler, frameDef, owner, pObjectId, globalBaseWidth, globalBaseHeight, siblingCount, parentModal,
                bDynamicLoad, widthInSet, heightInSet);
    }

    /** First fill of a page: as load. */
    public void createContents(IXoneObject po, PropertyDescriptor node, int parentWidth, int parentHeight,
                               boolean inCollection, int widthInSet, int heightInSet, boolean useCache) {
        // Same as load, which marks the load as dynamic.
        load(po, node, parentWidth, parentHeight, inCollection, widthInSet, heightInSet, useCache);
    }

    /** Later fills of a loaded page: as refreshFrame. */
    public void updateContents(IXoneObject po, PropertyDescriptor node, boolean inCollection, int refreshMode,
                               int widthInSet, int heightInSet, Set set) {
        // Same as refreshFrame with the given style node.
        refreshFrame(po, node, inCollection, refreshMode, widthInSet, heightInSet, set);
    }

    /** The page came into view for the first time: its cell animation, if any, plays. */
    public void onShown() {
        // Same effect as startCellAnimation.
        if (cellAnimation != null) {
            startAnimation(cellAnimation);
        }
    }
}
