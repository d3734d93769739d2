/*
 * Backs a ViewPager with one PageGroupLayout per group name. instantiateItem checks the name and
 * returns a cached view when readOnly is set. On the first uncached call it registers the group
 * with the activity's events handler. It then reuses a view tagged with the group name, or builds
 * one bound to that group's layout. On the main thread the new view is attached at once; from any
 * other thread the attach is posted to the pager. Caching happens only when readOnly is true, and
 * destroyItem then leaves views attached so that cached views stay valid. Errors go to the
 * activity's handleError when the context is an XoneBaseActivity, and are otherwise printed.
 */
package app.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.pelmevio.ActivityHooks;
import app.views.PageGroupLayout;

import layout.LayoutNode;

public final class GroupPagerAdapter extends PagerAdapter {
    public final int designId;
    public final int elementIndex;
    public final int elementType;
    public final int gridRows;
    public final int groupPaddingX;
    public final int groupPaddingY;
    public final Handler handler;
    public final LayoutNode layoutData;
    public final IXoneObject ownerObject;
    public final List<String> groupNames;
    public final boolean readOnly;
    /**
     * Created lazily. Maps a position to its group view, is filled only when readOnly is set and
     * is emptied by setGroups.
     */
    public Map<Integer, PageGroupLayout> cachedGroups;
    /**
     * Cleared after the first call that gets past the cache check, so only the first group the
     * pager asks for is registered with the events handler.
     */
    public boolean firstInstantiate;

    public GroupPagerAdapter(Handler handler,
                             IXoneObject xoneObject,
                             LayoutNode layoutData,
                             List<String> groupNames,
                             boolean readOnly,
                             int nElementType,
                             int nElementIndex,
                             int nDesignId,
                             int gridRows,
                             int paddingX,
                             int paddingY) {
        this.handler = handler;
        this.ownerObject = xoneObject;
        this.layoutData = layoutData;
        this.groupNames = groupNames;
        this.readOnly = readOnly;
        this.elementType = nElementType;
        this.elementIndex = nElementIndex;
        this.designId = nDesignId;
        this.gridRows = gridRows;
        this.groupPaddingX = paddingX;
        this.groupPaddingY = paddingY;
        this.firstInstantiate = true;
    }

    @Override
    public PageGroupLayout instantiateItem(ViewGroup viewPager, int position) {
        try {
            String currentGroup = groupNames.get(position);
            // A null or empty name, or a position outside the list, throws here. The catch below
            // then reports the error and returns an empty PageGroupLayout.
            if (TextUtils.isEmpty(currentGroup))
                throw new NullPointerException("EditGroupAdapter.instantiateItem(): Cannot find group in position" + position);

            PageGroupLayout cachedView = getCachedGroup(position);
            if (null != cachedView)
                return cachedView;

            if(firstInstantiate)
            {
                // The pager's context must be an XoneBaseActivity, or the cast throws and the
                // error path below is taken.
                ActivityHooks eventsHandler = ((XoneBaseActivity)viewPager.getContext()).getEventsHandler();
                if(null != eventsHandler)
                    eventsHandler.registerGroup(currentGroup);
            }
            firstInstantiate = false;

            // A view already carrying this group's tag is reused instead of being built again.
            PageGroupLayout groupView = viewPager.findViewWithTag(Utils.concat("##GROUP##", currentGroup));
            if (groupView == null) {
                FrameLayout.LayoutParams groupLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                groupLayoutParams.setMargins(
                        0,
                        0,
                        0,
                        0);
                // Zero margins and gravity on all four sides make the group fill the pager.
                groupLayoutParams.gravity = Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM;

                PageGroupLayout groupLayout;
                groupLayout = new PageGroupLayout(viewPager.getContext());
                LayoutNode groupData = layoutData.getGroupLayout(currentGroup);
                groupLayout.bind(
                        handler,
                        ownerObject,
                        groupData,
                        currentGroup,
                        elementType,
                        elementIndex,
                        designId,
                        gridRows);

                final PageGroupLayout finalGroupLayout = groupLayout;
                if (Utils.isMainThread())
                {
                    viewPager.addView(finalGroupLayout, groupLayoutParams);
                    // The -1, -1 come first and the group padding is passed in the last two slots.
                    // The tag is set only after showPages succeeds.
                    finalGroupLayout.showPages(
                            -1,
                            -1,
                            groupPaddingX,
                            groupPaddingY
                    );
                    finalGroupLayout.setTag(Utils.concat("##GROUP##", currentGroup));
                    groupView = finalGroupLayout;
                }
                else
                {
                    // Off the main thread, the view is returned and cached before it is attached.
                    // Until the posted runnable runs, findViewWithTag cannot find it, and
                    // showPages and the tag have not been applied yet.
                    groupView = finalGroupLayout;
                    GroupPagerAdapter target = this;

                    viewPager.post(() -> target.addGroupViewLater(viewPager, finalGroupLayout, groupLayoutParams, currentGroup));
                }
            }

            // Does nothing unless readOnly is set.
            cacheGroup(position, groupView);

            return groupView;
        } catch (Exception err) {
            reportViewError(viewPager, err);
            // The fallback view is never added to the pager. It only gives the pager a non-null
            // object for the position.
            return new PageGroupLayout(viewPager.getContext());
        }
    }

    @Override
    public void destroyItem(ViewGroup viewPager, int position, @NonNull Object o) {
        // Cached group views stay attached
        if (readOnly)
            return;

        // Views may only be removed on the main thread, so other threads post the removal to the
        // pager.
        if (Utils.isMainThread()) {
            viewPager.removeView((View) o);
        }
        else
        {
            viewPager.post(() -> removeGroupView(viewPager, o));
        }
    }

    /**
     * The last two ints are passed to showPages in the slots that the main-thread path fills with
     * padding. addGroupViewLater passes groupPaddingX and groupPaddingY here, so both paths match.
     */
    public static void addGroupView(@NonNull ViewGroup viewPager,
                                     PageGroupLayout groupLayout,
                                     FrameLayout.LayoutParams groupLayoutParams,
                                     final int nDesignId,
                                     final int nElementId,
                                     final String currentGroup)
    {
        try
        {
            viewPager.addView(groupLayout, groupLayoutParams);

            groupLayout.showPages(
                    -1,
                    -1,
                    nDesignId,
                    nElementId);

            groupLayout.setTag(Utils.concat("##GROUP##", currentGroup));
        }
        catch (Exception err)
        {
            // Errors are reported and not rethrown, because this runs from a posted runnable where
            // no caller could catch them.
            reportViewError(viewPager, err);
        }
    }

    /**
     * Without a view there is no context, so the stack trace is printed. The same happens when the
     * context is not an XoneBaseActivity.
     */
    public static void reportViewError(View childView, Exception err) {
        if (null == childView)
            err.printStackTrace();
        else {
            Context context = childView.getContext();
            if (context instanceof XoneBaseActivity)
                ((XoneBaseActivity)context).handleError(err);
            else
                err.printStackTrace();
        }
    }

    public static void removeGroupView(@NonNull ViewGroup viewPager, Object o)
    {
        viewPager.removeView((View) o);
    }

    public final void cacheGroup(int position, PageGroupLayout groupView) {
        if (!readOnly)
            return;

        if (null == cachedGroups)
            cachedGroups = new HashMap<>();

        cachedGroups.put(position, groupView);
    }

    public final PageGroupLayout getCachedGroup(int position) {
        PageGroupLayout cachedGroup;
        if (null == cachedGroups)
            cachedGroup = null;
        else if (!cachedGroups.containsKey(position))
            cachedGroup = null;
        else
            cachedGroup = cachedGroups.get(position);

        // Returns null when no map exists yet or the position has no entry.
        return cachedGroup;
    }

    @Override
    public int getCount() {
        return groupNames.size();
    }

    public String getGroupName(int position) {
        return groupNames.get(position);
    }

    /**
     * Empties the cache first, because cached positions would otherwise point at the old groups.
     * Then the adapter's own list is refilled in place, so that list must be mutable.
     */
    public void setGroups(List<String> groupNames) {
        if (null != cachedGroups)
            cachedGroups.clear();
        this.groupNames.clear();
        this.groupNames.addAll(groupNames);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            String currentGroup = groupNames.get(position);
            // The title is the group's "name" property on the owner collection. Any exception,
            // including a bad position, yields an empty title.
            return ownerObject.getOwnerCollection().GroupPropertyValue(currentGroup, "name");
        } catch (Exception err) {
            return "";
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    public final void addGroupViewLater(ViewGroup viewPager, PageGroupLayout finalGroupLayout, FrameLayout.LayoutParams groupLayoutParams, String currentGroup)
    {
        addGroupView(
                viewPager,
                finalGroupLayout,
                groupLayoutParams,
                this.groupPaddingX,
                this.groupPaddingY,
                currentGroup
        );
    }
}
