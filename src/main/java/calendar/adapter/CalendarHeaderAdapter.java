/*
 * Builds the header row of day labels for a calendar, and update must run before any bind because
 * bindDay reads displayMonth and settings. update stores the first date, settings, flag bits, item
 * count and mode, then redraws. bindDay labels each position with the date that many days after
 * displayMonth. formatDayLabel fills a template with the day name and number according to
 * displayFlags, bolding the number when it is shown. Colours, alignment, text size and font style
 * come from CalendarSettings, and exceptions go to the activity's error reporter or are printed.
 */
package calendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;

import holder.DayViewHolder;

import java.util.Calendar;

import model.CalendarMode;
import model.CalendarSettings;

import app.data.AttributeUtils;

import util.ColorParser;

public final class CalendarHeaderAdapter
    extends RecyclerView.Adapter<DayViewHolder> {
  public final AppContext app;
  public final String language;
  public final String region;
  public final Context context;

  public Calendar displayMonth;
  public CalendarSettings settings;
  public int displayFlags;
  public int itemCount;
  public CalendarMode mode;

  public CalendarHeaderAdapter(Context context) {
    this.context = context;
    app = (AppContext) context.getApplicationContext();
    // language and region are passed only to AttributeUtils.applyTextStyle.
    language = app.getUserAgent();
    region = app.getAppFilesPath();
  }

  private void reportError(Throwable throwable) {
    Activity activity = app.getActivity();
    if (activity instanceof ErrorReporter reporter) {
      reporter.showError(throwable);
      return;
    }

    throwable.printStackTrace();
  }

  /**
   * Month mode always uses the name-only template and ignores format; other modes use format, or
   * name then number when format is empty.
   */
  public final CharSequence formatDayLabel(
      String format,
      String dayName,
      String dayNumber) {
    String label = mode == CalendarMode.Month
        ? "##DAY_NAME##"
        : TextUtils.isEmpty(format)
            ? "##DAY_NAME####DAY_NUMBER##"
            : format;

    // replaceAll takes a regex, and the ## markers hold no regex metacharacters, so they match
    // literally.
    if ((displayFlags & 1) > 0) {
      label = label.replaceAll(
          "##DAY_NAME##",
          dayName);
    }

    if ((displayFlags & 2) > 0) {
      label = label.replaceAll(
          "##DAY_NUMBER##",
          dayNumber);

      // indexOf finds the first run of those digits, so "Tue12" bolds characters 3 to 5; if the
      // template lacks the number marker, nothing is bolded but a spannable is still returned.
      int start = label.indexOf(dayNumber);
      SpannableString spannable = new SpannableString(label);
      if (start >= 0) {
        spannable.setSpan(
            new StyleSpan(Typeface.BOLD),
            start,
            start + dayNumber.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return spannable;
    }

    return label;
  }

  public void bindDay(DayViewHolder holder, int position) {
    try {
      Calendar calendar = (Calendar) displayMonth.clone();
      // Position 0 is displayMonth itself, and later positions roll over month ends.
      calendar.add(Calendar.DAY_OF_MONTH, position);

      TextView textView = holder.getTextView();
      int calendarWeek = calendar.get(Calendar.DAY_OF_WEEK);
      textView.setBackgroundColor(ColorParser.parse(
          settings.backgroundColor,
          "#00000000"));

      // As mapped here, shortNames true selects LENGTH_LONG and false selects LENGTH_SHORT.
      int type = settings.shortNames
          ? DateUtils.LENGTH_LONG
          : DateUtils.LENGTH_SHORT;

      String dayName = DateUtils.getDayOfWeekString(
          calendarWeek,
          type);

      String dayNumber = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

      textView.setText(formatDayLabel(
          settings.dayNameFormat,
          dayName,
          dayNumber));
      textView.setVisibility(View.VISIBLE);

      if ("center".equals(settings.alignment)) {
        textView.setGravity(Gravity.CENTER);
      } else if ("right".equals(settings.alignment)) {
        textView.setGravity(Gravity.RIGHT);
      } else {
        textView.setGravity(Gravity.LEFT);
      }

      // DAY_OF_WEEK runs 1 (Sunday) to 7, so calendarWeek - 1 indexes the array; a one-entry array
      // is ignored, and with five entries a Friday (6) falls back to textColor.
      if (settings.dayColors != null
          && settings.dayColors.length > 1
          && settings.dayColors.length >= calendarWeek) {
        textView.setTextColor(ColorParser.parse(
            settings.dayColors[calendarWeek - 1],
            "#FFFFFFFF"));
      } else {
        textView.setTextColor(ColorParser.parse(
            settings.textColor,
            "#FFFFFFFF"));
      }

      // Size in dip is the offset plus 8, so an offset of 4 gives 12dip.
      textView.setTextSize(
          TypedValue.COMPLEX_UNIT_DIP,
          settings.textSizeOffset.intValue() + 8);

      String fontStyle = settings.fontStyle;
      if (!TextUtils.isEmpty(fontStyle)) {
        AttributeUtils.applyTextStyle(
            textView,
            language,
            region,
            fontStyle,
            false,
            false,
            false);
      }
    } catch (Exception e) {
      reportError(e);
    }
  }

  @NonNull
  @Override
  public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new DayViewHolder(context);
  }

  @Override
  public void onBindViewHolder(
      @NonNull DayViewHolder holder,
      int position) {
    bindDay(holder, position);
  }

  @Override
  public int getItemCount() {
    return itemCount;
  }

  /**
   * Replaces all display state at once and redraws every header cell.
   */
  public void update(
      Calendar displayMonth,
      CalendarSettings settings,
      int displayFlags,
      int itemCount,
      CalendarMode mode) {
    this.displayMonth = displayMonth;
    this.settings = settings;
    this.displayFlags = displayFlags;
    this.itemCount = itemCount;
    this.mode = mode;
    notifyDataSetChanged();
  }
}
