package tint;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Builds the colour list of a check box, switch thumb or track: a colour for each of checked,
 * unchecked, checked-disabled and unchecked-disabled, each given or not. A state without its own
 * colour takes that of the enabled state with the same check.
 */
public final class TintBuilder {
    private Integer checked;
    private Integer unchecked;
    private Integer checkedDisabled;
    private Integer uncheckedDisabled;

    public TintBuilder checked(String color) {
        return checkedColor(Color.parseColor(color));
    }

    public TintBuilder unchecked(String color) {
        return uncheckedColor(Color.parseColor(color));
    }

    public TintBuilder checkedDisabled(String color) {
        checkedDisabled = Color.parseColor(color);
        return this;
    }

    public TintBuilder uncheckedDisabled(String color) {
        uncheckedDisabled = Color.parseColor(color);
        return this;
    }

    public TintBuilder checkedColor(int color) {
        checked = color;
        return this;
    }

    public TintBuilder uncheckedColor(int color) {
        unchecked = color;
        return this;
    }

    public boolean isEmpty() {
        return checked == null && unchecked == null && checkedDisabled == null && uncheckedDisabled == null;
    }

    public ColorStateList build() {
        int on = checked != null ? checked : (unchecked != null ? unchecked : Color.BLACK);
        int off = unchecked != null ? unchecked : on;
        int onDisabled = checkedDisabled != null ? checkedDisabled : on;
        int offDisabled = uncheckedDisabled != null ? uncheckedDisabled : off;
        int[][] states = {
                {-android.R.attr.state_enabled, android.R.attr.state_checked},
                {-android.R.attr.state_enabled},
                {android.R.attr.state_checked},
                {}
        };
        return new ColorStateList(states, new int[]{onDisabled, offDisabled, on, off});
    }
}
