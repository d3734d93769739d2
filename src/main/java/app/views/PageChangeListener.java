package app.views;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.views.PageContainerView;

/**
 * Tells a page container which page got selected, and whether a swipe between pages is in
 * progress, during which page selections are not scheduled.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final PageContainerView container;

    public PageChangeListener(PageContainerView container) {
        this.container = container;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        container.selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        container.setIsMoving(state != ViewPager.SCROLL_STATE_IDLE);
    }
}
