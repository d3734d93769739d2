/*
 * Pages a calendar view through a fixed 2400 positions, each offset from baseCalendar by the
 * view's interval type, with page 1200 at the base. instantiateItem first looks in the container
 * for a page tagged with its position and refreshes it. Otherwise it builds and adds a new page,
 * using the day, week or month builder that matches the view's mode. Day and Week modes write
 * "week-days" into the shared params map before building. Any exception goes to
 * ExceptionWrapper.wrap and the result is thrown.
 */
package calendar.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.android.calendarcontent.views.XoneContentCalendar;

import java.util.Calendar;
import java.util.Map;

import model.CalendarMode;

import androidx.viewpager.widget.PagerAdapter;

import errors.ExceptionWrapper;

public final class CalendarPagerAdapter extends PagerAdapter {
  public final XoneContentCalendar calendarView;
  public final Calendar baseCalendar;
  public final Map params;

  public CalendarPagerAdapter(
      XoneContentCalendar calendarView,
      Calendar baseCalendar,
      Map params) {
    this.calendarView = calendarView;
    this.baseCalendar = baseCalendar;
    this.params = params;
  }

  @Override
  public int getCount() {
    // With 1200 as the base page, this allows 1200 intervals back and 1199 forward, for example
    // 100 years of months back.
    return 2400;
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    return view.equals(o);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    try {
      // The tag lets a page still in the container be refreshed rather than added twice; it is set
      // on the returned view below.
      String tag = "##PAGE##" + position;
      LinearLayout linearLayout = container.findViewWithTag(tag);
      Calendar calendar = (Calendar) baseCalendar.clone();
      // Page 1200 shows the base date; pages before and after step back and forward
      calendar.add(
          calendarView.getIntervalType(),
          position - 1200);

      CalendarMode calendarMode = calendarView.getCalendarMode();
      View view;

      switch (calendarMode) {
        case Day:
          // params is shared by every page, so this value stays in the map for later calls,
          // including month pages, which do not reset it.
          params.put(
              "week-days",
              "1");
          view = linearLayout == null
              ? calendarView.createPartialCalendarView(
                  calendar,
                  params)
              : calendarView.refreshPartialCalendarView(
                  linearLayout,
                  calendar,
                  params);

          if (linearLayout == null) {
            container.addView(view);
          }

          break;
        case Week:
          params.put(
              "week-days",
              "7");
          view = linearLayout == null
              ? calendarView.createPartialCalendarView(
                  calendar,
                  params)
              : calendarView.refreshPartialCalendarView(
                  linearLayout,
                  calendar, params);

          if (linearLayout == null) {
            container.addView(view);
          }

          break;
        // Every mode other than Day and Week, Month included, uses the month grid builders.
        default:
          view = linearLayout == null
              ? calendarView.createCalendarGridMonthView(
                  calendar,
                  params)
              : calendarView.refreshCalendarGridMonthView(
                  linearLayout,
                  calendar,
                  params);

          if (linearLayout == null) {
            container.addView(view);
          }

          break;
      }

      // Tagging the built view lets the next instantiateItem for this position find and reuse it.
      view.setTag(tag);
      return view;
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
  }

  @Override
  public void destroyItem(
      ViewGroup container,
      int position,
      Object view) {
    // Once removed, the page can no longer be found by its tag, so the next instantiateItem for
    // this position builds a new one.
    container.removeView((View) view);
  }
}
