package widget;

import android.content.Context;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a calendar's pages (days, weeks or months), starting on a page in the middle of
 * its range so that it can move both ways.
 */
public final class CalendarViewPager extends ViewPager {
    public CalendarViewPager(Context context) {
        super(context);
    }

    /** Sets the adapter and shows the start page. */
    public void setAdapterDelayed(PagerAdapter adapter, int startPage) {
        setAdapter(adapter);
        setCurrentItem(startPage, false);
    }

    public void setCurrentPage(int page, boolean smoothScroll) {
        setCurrentItem(page, smoothScroll);
    }
}
