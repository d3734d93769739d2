/*
 * Supplies ViewPager pages, each an EditFramePage built from a LayoutNode. When the layout counts
 * as single-source, each position picks a page sub-layout through ViewLayout.getPage, and getCount
 * counts page children plus one shared slot for any non-page children. Otherwise there is one page
 * built from the whole layout. instantiateItem first looks for a view already in the container
 * with the frame tag. If none is found it builds and initialises a page, gives it a default click
 * listener, wraps it when needed, attaches it, registers it with the activity's events handler and
 * then builds its layout.
 */
package app.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.WebInteractionListener;

import app.pelmevio.ActivityHooks;
import app.views.PageGroupLayout;
import app.voice.ClickListener;

import layout.LayoutNode;
import layout.ViewLayout;

public final class FramePagerAdapter extends PagerAdapter
{
    public final int tagOffset;
    public final int layoutFlags;
    public final int pageWidth;
    public final int pageHeight;
    public final boolean singleSource;
    public final int frameLimit;
    public final int frameIndexBase;
    public final LayoutNode layoutData;
    public final IXoneObject ownerObject;
    public final XoneBaseActivity activity;

    public FramePagerAdapter(XoneBaseActivity activity,
                             IXoneObject ownerObject,
                             LayoutNode layoutData,
                             int frameIndexBase,
                             int frameLimit,
                             int pageWidth,
                             int pageHeight,
                             int layoutFlags,
                             int tagOffset) {
        this.activity = activity;
        this.ownerObject = ownerObject;
        this.layoutData = layoutData;
        this.frameIndexBase = frameIndexBase;
        this.frameLimit = frameLimit;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.layoutFlags = layoutFlags;
        this.tagOffset = tagOffset;
        // isSingleSource reads layoutData, so this must stay after that field is set. The result
        // is fixed here and does not follow later changes to the layout.
        this.singleSource = isSingleSource();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position)
    {
        LayoutNode pageLayout = singleSource ? ViewLayout.getPage(layoutData, position) : layoutData;

        // A view already in the container with this tag is returned as it is, without being
        // wrapped, re-added or registered again.
        String viewTag = "##FRAME##" + pageLayout.getElement().getName();
        EditFramePage cachedView = container.findViewWithTag(viewTag);

        if(cachedView != null)
            return cachedView;

        try
        {
            EditFramePage framePage = new EditFramePage(container.getContext());
            // The container must implement WebInteractionListener. Otherwise the cast throws, and
            // the exception is rethrown below as a RuntimeException.
            framePage.init(
                    pageLayout,
                    (WebInteractionListener) container,
                    ownerObject,
                    layoutData.getFrameOptions(),
                    frameIndexBase,
                    frameLimit,
                    pageWidth,
                    pageHeight,
                    1,
                    layoutFlags,
                    tagOffset);

            // The default listener is installed only if init left the page without one. Its click
            // sound is turned off.
            if (null == framePage.getOnClickListener())
            {
                framePage.setOnClickListener(new ClickListener(activity));
                framePage.setSoundEffectsEnabled(false);
            }

            // The wrapper, when one is made, is what gets added and returned, so destroyItem and
            // isViewFromObject deal with the wrapper and not with the page.
            View view = wrapInFrame(container, framePage);
            container.addView(view);
            // The frame is registered by the page's hashCode, not by the view object.
            ActivityHooks eventsHandler = activity.getEventsHandler();
            if (null != eventsHandler)
                eventsHandler.registerFrame(framePage.hashCode());

            // The layout is built only after the page has been added to the container.
            framePage.buildLayout();

            return view;
        }
        catch (Exception err)
        {
            // PagerAdapter.instantiateItem cannot declare checked exceptions, so those are
            // wrapped. Runtime exceptions are rethrown unchanged.
            if (err instanceof RuntimeException)
                throw (RuntimeException)err;
            else
                throw new RuntimeException(err);
        }
    }

    public final boolean isSingleSource()
    {
        // Single-source means the layout has pages, or it has exactly one child and that child is
        // a page. Two or more children without hasPages give false.
        if (layoutData.hasPages())
            return true;

        if (layoutData.size() == 1)
            return layoutData.values().iterator().next().isPage();

        return false;
    }

    @Override
    public int getCount()
    {
        if (!singleSource)
            return 1;

        // Example: children [page, page, field, field] give 2 + 1 = 3 pages. nMultiLayouts is set
        // to 1 rather than incremented, so all non-page children share one page.
        int nSingleLayouts = 0;
        int nMultiLayouts = 0;

        for (LayoutNode node : layoutData.values())
        {
            if (node.isPage())
                nSingleLayouts++;
            else
                nMultiLayouts = 1;
        }

        return nSingleLayouts + nMultiLayouts;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the object that instantiateItem returned, which is the wrapper when one was
        // made.
        container.removeView((View) object);
    }

    /**
     * Only a ViewPager inside a PageGroupLayout gets the extra FrameLayout. In that case the
     * wrapper, not the frame, is the page object.
     */
    public final View wrapInFrame(ViewGroup container, View view) {
        if (container instanceof ViewPager && (container.getParent() instanceof PageGroupLayout)) {

            // Add the view inside a frame when the pager sits in a PageGroupLayout
            ViewGroup frame = new FrameLayout(view.getContext());
            frame.addView(view);
            return frame;
        } else {
            return view;
        }
    }
}
