/*
 * A CoordinatorLayout that hosts one group of form frames: a full-size page pager, floating frame
 * pages placed by margins, and an optional modal overlay. bind must run first; it stores the frame
 * tree, data object and sizes, and creates or reuses the pager. showPages then initializes the
 * pager and adds a page for each floating child, after which isReady reports true. refreshPages
 * passes a set of names through three stages: direct frames, tagged child views, then pager and
 * modal. Each stage removes the names it handled from the caller's set, and the method stops once
 * the set is empty.
 */
package app.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvera.android.framework.ResDimens;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.data.AttributeUtils;
import app.data.FrameProperties;

import utils.StringUtils;

import activitysupport.ErrorInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.FloatingView;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import layout.LayoutNode;
import layout.ViewLayout;

/**
 * Implements View.OnClickListener only for the modal close button; onClick ignores every other
 * view id.
 */
public class PageGroupLayout extends CoordinatorLayout implements View.OnClickListener
{
    /**
     * Root of the frame tree, whose direct children are this group's frames; set by bind.
     */
    public LayoutNode frameTree;
    /**
     * Group size, used as the fallback parent size for modal frames and frame params, and as the
     * base for default page sizes in showPages.
     */
    public int baseWidth;
    public int baseHeight;
    /**
     * Offsets passed into every dimension conversion and on to the pages built here.
     */
    public int offsetX;
    public int offsetY;
    public IXoneObject xoneObject;
    public String groupId;
    public Handler handler;
    /**
     * Pager created or reused by bind and added at full size.
     */
    public PageContainerView pagesView;
    public boolean initialized;
    /**
     * Non-null only while a modal is open; showModalFrame checks it so that only one modal is
     * shown at a time.
     */
    public FrameLayout modalLayer;

    public PageGroupLayout(Context context)
    {
        super(context);
    }

    public String getGroup()
    {
        return groupId;
    }

    /**
     * The width of the screen edge band, in pixels, whose touches open this group when it is a
     * side drawer: 20 dp.
     */
    public float getTouchScrollMargin()
    {
        // At density 2.0 this is 40 pixels; at 1.5 it is 30.
        return 20 * getResources().getDisplayMetrics().density;
    }

    public String getGroupId()
    {
        return groupId;
    }

    /**
     * Changes only the stored id; the pager keeps the tag it was given in bind.
     */
    public void setGroup(String group)
    {
        groupId = group;
    }

    /**
     * True only after showPages has finished; nothing in this class resets it.
     */
    public boolean isReady ()
    {
        return initialized;
    }

    /**
     * A maximum of -1 means derive it from the base size minus the value the activity reports.
     * Requires bind first, since pagesView and frameTree are used, and a context that is an
     * XoneBaseActivity.
     */
    public void showPages(int maxPageWidth, int maxPageHeight, int liquidPercent, int liquidMaxPercent) {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if(maxPageWidth == -1) {
            maxPageWidth = baseWidth - activity.getOrientationMode();
        }
        if(maxPageHeight == -1) {
            maxPageHeight = baseHeight - activity.getLayoutMode();
        }

        // The pager is set up before the floating pages are added, so they are appended later and
        // drawn above it unless a zOrder places them lower.
        pagesView.initPages(
                handler,
                frameTree.getElement().getName(),
                frameTree,
                xoneObject,
                0,
                maxPageWidth,
                maxPageHeight,
                false,
                liquidPercent,
                liquidMaxPercent);

        addVisiblePages(liquidPercent, liquidMaxPercent);

        // Set last, so isReady stays false if pager setup or page building throws.
        initialized = true;
    }

    /**
     * Adds a frame page for every floating node of the frame tree
     */
    public final void addVisiblePages(int liquidPercent, int liquidMaxPercent)
    {
        // Only direct children of the root are visited; floating nodes deeper in the tree get no
        // page here.
        for (LayoutNode frame : frameTree.getChildren().values()) {
            /**
             * Only floating nodes get their own frame page
             */
            if (!frame.isFloating())
                continue;

            ViewGroup.LayoutParams groupParams;
            // addFramePage reads this layout's params width and height, so params are created when
            // missing; both sizes are then the WRAP_CONTENT constant rather than pixels.
            groupParams = this.getLayoutParams();
            if(groupParams == null) {
                groupParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.setLayoutParams(groupParams);
            }
            EditFramePage editFrame = new EditFramePage(getContext());
            // The page is initialized and built before it is attached, sized against the group
            // params and positioned with the group offsets.
            editFrame.init(frame, pagesView, xoneObject, frameTree.isHidden(), groupParams.width, groupParams.height, offsetX, offsetY, 1, liquidPercent, liquidMaxPercent);
            editFrame.buildLayout();

            addFramePage(editFrame, frame.getElement().getName(), frame, liquidPercent, liquidMaxPercent);
        }
    }

    /**
     * With a null or empty set, neither early return fires and all stages run. Example: {"A"},
     * where A is a direct child frame, is emptied by updateFrames, and nothing else runs.
     */
    public void refreshPages(Context refreshContext, LayoutNode formFrameTree, int desiredPage, int actualPage, boolean autoRefresh, Set<String> refreshWebviews, int liquidPercent, int liquidMaxPercent){

        if(updateFrames(refreshContext, refreshWebviews))
            return;

        if(refreshChildViews(refreshWebviews, liquidPercent, liquidMaxPercent))
            return;

        // The pager is looked up by the root node's name, while bind tags it with groupId, so the
        // pager is refreshed only when the two match.
        PageContainerView pages = (PageContainerView)findViewWithTag(Utils.concat("##GROUPPAGER##", frameTree.getElement().getName()));
        if(pages != null)
            pages.refreshFramePage(refreshContext, formFrameTree, desiredPage, actualPage, autoRefresh, refreshWebviews, liquidPercent, liquidMaxPercent);

        if(modalLayer != null){
            if(modalLayer.getChildCount() <= 0)
                return;

            // Only the first child is refreshed; showModalFrame adds the frame page before the
            // button bar, so that child is the page.
            View editFramePage = modalLayer.getChildAt(0);
            if(editFramePage instanceof EditFramePage) {
                ((EditFramePage) editFramePage).refreshAll(1, null, 200, 200);
            }
        }
    }

    /**
     * Refreshes each direct child whose subtree holds a requested name, or every child when no
     * names are given. Only child names are recorded, so a requested grandchild name stays in the
     * set and the method returns false, letting later stages try it.
     */
    public final boolean updateFrames(Context executionContext, Set<String> refreshWebviews) {
        Iterator frameIterator;

        frameIterator = frameTree.getChildren().values().iterator();
        IXoneObject parentObject;
        parentObject = frameTree.getDataObject();
        List<String> updatedFrames = new ArrayList<String>();

        while (frameIterator.hasNext()) {
            LayoutNode frameLeaf = (LayoutNode)frameIterator.next();
            String frameName = frameLeaf.getElement().getName();

            if(!containsAnyFrame(frameLeaf, refreshWebviews))
                continue;

            updatedFrames.add(frameName);

            ViewGroup frameView = (ViewGroup)findViewWithTag("##FRAME##" + frameName);
            boolean visibility = frameLeaf.isHidden();
            // Frame pages refresh themselves and get the root's hidden flag as their enabled
            // argument; other frame views only have their attributes reapplied from the parent
            // data object.
            if(frameView instanceof EditFramePage) {
                boolean enabled = frameTree.isHidden();
                ((EditFramePage) frameView).refreshWithForce(1, refreshWebviews, 100, 100, enabled);
            } else {
                FrameProperties frameProps = new FrameProperties(parentObject, frameName, 1);
                AppContext application = getApp();
                AttributeUtils.applyFrameAttributes(
                        executionContext,
                        application.getAppName(),
                        application.getAppFilesPath(),
                        frameView,
                        frameProps,
                        true,
                        false,
                        visibility,
                        application.getScreenWidth(),
                        application.getScreenHeight());
            }
        }

        // True means specific names were requested and every one was a direct child frame.
        if(refreshWebviews == null || refreshWebviews.isEmpty()){
            return false;
        } else {
            refreshWebviews.removeAll(updatedFrames);
            return refreshWebviews.isEmpty();
        }
    }

    /**
     * Matches direct child views of this layout against the requested names by string tag.
     * FloatingViews that are not showing, and tags with no node in the frame tree, are skipped and
     * stay in the set.
     */
    public final boolean refreshChildViews(Set<String> refreshWebviews, int liquidPercent, int liquidPercentMax){
        /**
         * ################ REFRESCO DE LOS CONTROLES ###################
         */
        if(refreshWebviews == null || refreshWebviews.isEmpty())
            return false;

        List<String> refreshedWebviews = new ArrayList<String>();

        AppContext application = getApp();
        int children = getChildCount();
        for(int i = 0; i < children; i++){
            View child = getChildAt(i);
            if(!(child instanceof IXoneView))
                continue;

            if(child instanceof FloatingView && !(((FloatingView) child).isShowing()))
                continue;

            Object childTag = child.getTag();
            if(!(childTag instanceof CharSequence))
                continue;

            String viewTag = childTag.toString();
            for(String refreshUrl : refreshWebviews) {
                if(refreshUrl == null || !viewTag.equals(refreshUrl))
                    continue;

                LayoutNode lt = ViewLayout.findNode(frameTree, viewTag);
                if(lt == null)
                    continue;


                try {
                    // The name is recorded before Refresh, so a view whose refresh throws still
                    // counts as handled and is removed from the set.
                    refreshedWebviews.add(refreshUrl);
                    ((IXoneView) child).Refresh(
                            getContext(),
                            application,
                            pagesView,
                            xoneObject,
                            lt,
                            false,
                            null,
                            baseWidth,
                            baseHeight,
                            offsetX,
                            offsetY,
                            0,
                            null,
                            liquidPercent,
                            liquidPercentMax);

                } catch(Exception ex) {
                    // Errors go to the activity's error display when a context is present;
                    // getActivity casts the context, so it must be a ScreenController.
                    ErrorReporter edit = getActivity();
                    if(edit != null) {
                        ErrorInfo.Failure errorInfo = ErrorInfo.create(lt, xoneObject, ex);
                        edit.showError(errorInfo);
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        }

        refreshWebviews.removeAll(refreshedWebviews);
        return refreshWebviews.isEmpty();
    }

    /**
     * Depth-first search. Example: with set {"C"} and tree A to B to C, A and B do not match,
     * recursion reaches C, and true is returned.
     */
    public final boolean containsAnyFrame(LayoutNode translatedTree, Set<String> refreshedFrames){
        /**
         * Si no especificamos ningún Frame es que actualizamos sin importar
         */
        if(refreshedFrames == null || refreshedFrames.isEmpty())
            return true;

        /**
         * Si el Actual es directamente el frame a refrescar también es True
         */
        String frameId = translatedTree.getElement().getName();
        if(refreshedFrames.contains(frameId))
            return true;

        /**
         * Comprobar recursivamente si uno de los children es el frame a refrescar
         */
        for (LayoutNode frame : translatedTree.values()) {
            if(containsAnyFrame(frame, refreshedFrames))
                return true;
        }

        return false;
    }

    /**
     * Must run before showPages, refreshPages or showModalFrame, which all use these fields.
     * Calling it again reuses the pager tagged with the same groupId instead of adding a second
     * one; page-swipe is read only when the pager is created.
     */
    public void bind(Handler messageHandler, IXoneObject xone, LayoutNode frameTreeTranslated, String groupId, int baseWidth, int baseHeight, int offsetX, int offsetY)
    {
        this.handler = messageHandler;
        this.frameTree = frameTreeTranslated;
        this.xoneObject = xone;
        this.groupId = groupId;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        setBackgroundColor(Color.TRANSPARENT);

        PageContainerView container = (PageContainerView) findViewWithTag(Utils.concat("##GROUPPAGER##", groupId));
        if(container == null) {
            container = new PageContainerView(getContext());
            container.initLayout(offsetX, offsetY);
            addView(container, new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
            container.setGroupSwipe(StringUtils.parseBoolean(XoneBaseActivity.getCollectionProperty(xone.getOwnerCollection(), "page-swipe"), false));
            container.setTag(Utils.concat("##GROUPPAGER##", groupId));
        }
        pagesView = container;
    }

    /**
     * While modalLayer is set, further calls do nothing until the close button clears it.
     */
    public void showModalFrame(WebInteractionListener container, View selectedExtendedFrame, String frameName)
    {
        if(this.modalLayer != null)
            return;

        this.modalLayer = new FrameLayout(getContext());
        this.modalLayer.setId(ResIds.modalLayer);
        this.modalLayer.setBackgroundColor(this.getResources().getColor(ResDimens.modalBackground));
        FrameLayout.LayoutParams fmParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fmParams.gravity = Gravity.FILL;


        addView(this.modalLayer, fmParams);

        // The layer swallows every touch, so pages beneath cannot be tapped while it is open.
        this.modalLayer.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return PageGroupLayout.consumeTouchEvent(view, motionEvent);
            }
        });


        LayoutNode frameNode = ViewLayout.findNode(frameTree, frameName);

        // Parent size comes from the nearest WebInteractionListener ancestor of the selected view,
        // or from the group base size when there is none.
        ViewGroup frameViewGroup = findFrameParent(selectedExtendedFrame);
        int parentWidth = frameViewGroup == null ? this.baseWidth : frameViewGroup.getWidth();
        int parentHeight = frameViewGroup == null ? this.baseHeight : frameViewGroup.getHeight();

        String attributeWidth = xoneObject.NodePropertyValue("frame", frameName, "width");
        String attributeHeight = xoneObject.NodePropertyValue("frame", frameName, "height");

        AppContext application = getApp();
        // The fallback passed to valueOrDefault is MATCH_PARENT when the attribute is exactly
        // "100%", otherwise WRAP_CONTENT.
        int width = Utils.getDimension(getContext(), AttributeUtils.valueOrDefault(attributeWidth,
                "100%".equals(attributeWidth) ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT)),
                application.getScreenWidth(), parentWidth, offsetX);
        int height = Utils.getDimension(getContext(), AttributeUtils.valueOrDefault(attributeHeight,
                "100%".equals(attributeHeight) ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT)),
                application.getScreenHeight(), parentHeight, offsetY);

        // The scale is 100 divided by the larger dimension's share of the base size. For example,
        // width 540 of baseWidth 1080 (width at least height) gives 100 / 0.5 = 200, used for both
        // percentages. A zero share divides to infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        int frameWidthPercent = (int)(100f / (width >= height ? (float)width / baseWidth :(float)height / baseHeight));

        EditFramePage frame = new EditFramePage(getContext());
        // The container argument takes the place that pagesView fills for floating pages.
        frame.init(frameNode, container, xoneObject, frameTree.isHidden(), parentWidth, parentHeight, offsetX, offsetY, 1, frameWidthPercent,frameWidthPercent);
        frame.setModalView(true);

        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
        if(frameParams == null)
            frameParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only the size is carried over; gravity CENTER places the frame in the middle of the
        // full-size layer.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(frameParams.width, frameParams.height);
        layoutParams.gravity = Gravity.CENTER;

        this.modalLayer.addView(frame, layoutParams);

        // Add close button
        addButtonBar(this.modalLayer);

        // The frame is built after it and the button bar are attached to the layer.
        frame.buildLayout();

        // Stops the pager from intercepting touches while the modal is open; onClick releases this
        // again.
        pagesView.requestDisallowInterceptTouchEvent(true);

    }

    /**
     * Position comes from the data object's left and top for this frame, each defaulting to 0.
     * This layout's params must already be set, as addVisiblePages ensures; otherwise reading
     * their width throws.
     */
    public final void addFramePage(EditFramePage frame, String frameName, LayoutNode frameTreeLeaf, int liquidPercent, int liquidPercentMax)
    {
        String xPropertyValue = AttributeUtils.valueOrDefault(xoneObject.NodePropertyValue("frame", frameName, "left"), "0");
        String yPropertyValue = AttributeUtils.valueOrDefault(xoneObject.NodePropertyValue("frame", frameName, "top"), "0");
        ViewGroup.LayoutParams groupParams = this.getLayoutParams();

        FrameProperties cssFrame = frame.getCssFrame();

        addFrameView(frame, cssFrame, frameName, xPropertyValue, yPropertyValue, groupParams.width, groupParams.height, liquidPercent, liquidPercentMax);
        frame.setVisibility(!frameTreeLeaf.isHidden() ? View.VISIBLE : View.GONE);
    }

    /**
     * x and y are converted against screen size and group size into pixel offsets, which
     * createFrameParams folds into the left and top margins.
     */
    public final void addFrameView(View frame, FrameProperties cssFrame, String parent, String x, String y, int groupWidth, int groupHeight, int liquidPercent, int liquidPercentMax)
    {
        AppContext xoneApp = getApp();
        Context context = getContext();
        int baseScreenWidth = xoneApp.getScreenWidth();
        int baseScreenHeight = xoneApp.getScreenHeight();
        int left = Utils.getDimension(context, x, baseScreenWidth, groupWidth, offsetX);
        int top = Utils.getDimension(context, y, baseScreenHeight, groupHeight, offsetY);
        CoordinatorLayout.LayoutParams frameLayoutParams = createFrameParams(cssFrame, left, top, liquidPercent, liquidPercentMax);
        EditFramePage.applyBehavior(frameLayoutParams, frame, xoneObject, parent, offsetX, offsetY);
        // Anchoring to top-start makes the margins act as absolute offsets from the group's
        // corner.
        frameLayoutParams.gravity = Gravity.TOP | Gravity.START;
        int position =  cssFrame.zOrder;
        // A zOrder within the current child range inserts the frame at that index, beneath later
        // children; for example, zOrder 0 places it under the pager. A negative or too-large
        // zOrder, such as 5 with 3 children, appends it on top.
        if(position >= 0 && position < getChildCount())
            this.addView(frame, cssFrame.zOrder, frameLayoutParams);
        else {
            this.addView(frame, frameLayoutParams);
        }
    }
    /**
     * Looks up buttonId across this whole layout, so a repeat call reuses the button instead of
     * adding another. Size, listener and visibility are reapplied on every call, and clicks go to
     * onClick.
     */
    public final void addButton(ViewGroup surface, int buttonId, int drawableId){
        int SIZE = Utils.percentOf((int)Utils.dpToPx(getContext(), 60), 100);
        ImageButton button = findViewById(buttonId);
        if(button == null){
            button = new ImageButton(getContext());
            button.setBackgroundResource(drawableId);
            button.setId(buttonId);
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(SIZE, SIZE);
            layoutParams.gravity = Gravity.TOP | Gravity.END;
            int margin = Utils.percentOf((int)Utils.dpToPx(getContext(), 5), 100);
            layoutParams.setMargins(margin, margin, margin, margin);

            surface.addView(button, layoutParams);
        }

        button.setMinimumWidth(SIZE);
        button.setMinimumHeight(SIZE);
        button.setOnClickListener(this);
        button.setVisibility(VISIBLE);
    }

    public final void addButtonBar(FrameLayout surface){

        // The bar is added only once while it is attached; closing the modal removes it with the
        // layer, so the next modal gets a new bar.
        LinearLayout buttonBar = findViewById(ResIds.modalButtonBar);
        if(buttonBar != null)
            return;

        buttonBar = new LinearLayout(getContext());
        buttonBar.setId(ResIds.modalButtonBar);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        int margin = (int)Utils.dpToPx(getContext(), 5);
        layoutParams.setMargins(margin, margin, margin, margin);
        surface.addView(buttonBar, layoutParams);
        addButton(buttonBar, ResIds.modalCloseButton, ResDrawables.modalClose);
    }

    /**
     * Clearing modalLayer lets showModalFrame open a new modal, and re-allowing interception
     * restores pager swipes.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == ResIds.modalCloseButton){
            if(modalLayer != null) {
                modalLayer.removeAllViews();
                removeView(modalLayer);
                modalLayer = null;
                pagesView.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    /**
     * Always true, so the modal layer consumes every event it receives.
     */
    public static boolean consumeTouchEvent(View view, MotionEvent motionEvent)
    {
        return true;
    }

    /**
     * Walks up the parent chain recursively and returns null when target is null or no ancestor is
     * a WebInteractionListener. The match is cast to ViewGroup.
     */
    public final ViewGroup findFrameParent(View target) {
        /**
         * Para verlo necesitamos establecer una relación con el padre
         */
        if (target == null)
            return null;

        if (target.getParent() == null)
            return null;

        if (target.getParent() instanceof WebInteractionListener) {
            return (ViewGroup) target.getParent();
        }

        return findFrameParent((View) target.getParent());
    }
    /**
     * Parent size is the group's base size unless cssFrame.frame2 names a frame found by tag.
     * In that case that frame's layout-param width and height are used, which may be MATCH_PARENT
     * or WRAP_CONTENT. Width scales by liquidPercent and height by liquidPercentMax.
     */
    public final CoordinatorLayout.LayoutParams createFrameParams(FrameProperties cssFrame, int left, int top, int liquidPercent, int liquidPercentMax) {

        int parentWidth = baseWidth;
        int parentHeight = baseHeight;
        ViewGroup parentFrame;
        if(!TextUtils.isEmpty(cssFrame.frame2)) {
            parentFrame = findViewWithTag("##FRAME##"+ cssFrame.frame2);
            if(parentFrame != null){
                parentWidth = parentFrame.getLayoutParams().width;
                parentHeight = parentFrame.getLayoutParams().height;
            }
        }

        Context context = getContext();
        AppContext app = getApp();
        int screenWidth = app.getScreenWidth();
        int screenHeight = app.getScreenHeight();

        // As in showModalFrame, the fallback is MATCH_PARENT only for exactly "100%".
        String strWidth = AttributeUtils.valueOrDefault(cssFrame.width, String.valueOf("100%".equals(cssFrame.width) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        String strHeight = AttributeUtils.valueOrDefault(cssFrame.height, String.valueOf("100%".equals(cssFrame.height) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));

        int realWidth = Utils.getDimension(context, strWidth, screenWidth, parentWidth, offsetX);
        int realHeight = Utils.getDimension(context, strHeight, screenHeight, parentHeight, offsetY);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(Utils.percentOf(realWidth, liquidPercent), Utils.percentOf(realHeight, liquidPercentMax));

        /**
         * Margins are scaled by the liquid percentages; left and top also carry the frame position.
         */
        int gridLeft = Utils.getMarginDimension(context, cssFrame.leftMargin, screenWidth, parentWidth,  offsetX);
        int ggridTop = Utils.getMarginDimension(context, cssFrame.topMargin, screenHeight, parentHeight, offsetY);
        int ggridRight = Utils.getMarginDimension(context, cssFrame.rightMargin, screenWidth, parentWidth, offsetX);
        int ggridBottom = Utils.getMarginDimension(context, cssFrame.bottomMargin, screenHeight, parentHeight, offsetY);

        // liquidPercent / 100 / 2 is integer division done before the float subtraction: 150 gives
        // 0, so left is kept, while 400 gives 2, shifting the frame 2 pixels left. Right and
        // bottom carry no position term.
        lp.setMargins(Utils.percentOf(gridLeft, liquidPercent) + (int)((float)left - liquidPercent / 100 / 2),
                Utils.percentOf(ggridTop, liquidPercentMax) + (int)((float)top - liquidPercentMax / 100 / 2),
                Utils.percentOf(ggridRight, liquidPercent) ,
                Utils.percentOf(ggridBottom, liquidPercentMax));

        return lp;
    }

    /**
     * Reads the application singleton on each call instead of keeping a stored reference.
     */
    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Casts the view's context, which throws ClassCastException when the context is not a
     * ScreenController.
     */
    private ScreenController getActivity()
    {
        return (ScreenController)getContext();
    }

    public PageContainerView getPagesView() {
        return pagesView;
    }

    /**
     * Reports no horizontal scrolling in either direction, so ancestors that ask children before
     * taking horizontal drags treat this group as unscrollable.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }


}
