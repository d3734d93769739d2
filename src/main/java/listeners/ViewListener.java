/*
 * Passes page selections from a ViewPager to the slider given at construction; scroll offsets and
 * scroll state changes are ignored.
 */
package listeners;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.views.XOneContentSlider;

/**
 * Tells a contents slider which page the user moved to.
 */
public final class ViewListener implements ViewPager.OnPageChangeListener {
    public final XOneContentSlider slider;

    public ViewListener(XOneContentSlider slider) {
        this.slider = slider;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Position is the zero-based index of the page just selected.
        slider.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
