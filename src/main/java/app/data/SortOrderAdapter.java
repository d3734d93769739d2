/*
 * Builds a list of sortable columns, each row with an ascending and a descending toggle button. It
 * keeps the chosen columns in an insertion-ordered map from column name to the id of the pressed
 * button. A button click toggles that button, switches off the opposite one, updates the map and
 * sends the whole sort as a comma-separated string to the handler. Each button's on or off state
 * is stored as its tag (Integer 0 or 1), and each row view carries its column name as its tag,
 * which the click and checkbox code read through getParent. The ignoreChecks flag mutes
 * onCheckedChanged while a click sets the checkbox in code.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;

import config.ConfigSource;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class SortOrderAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    public final List rows;
    public final Handler handler;
    public final Context context;
    /**
     * The insertion order sets column priority in the sort string, and putting a column that is
     * already present keeps its original place.
     */
    public final LinkedHashMap sortOrder;
    public boolean ignoreChecks;

    /**
     * Builds a string such as "name ASC,date DESC" from the map, writing ASC for the ascending
     * button id and DESC for any other value. An empty map gives an empty string, and the result
     * is sent under the key "sort" with arg1 101.
     */
    public final void notifySortChanged() {
        StringBuilder sortString = new StringBuilder();
        Iterator iterator = this.sortOrder.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (sortString.length() > 0) {
                sortString.append(",");
            }

            sortString.append(key);
            Integer value = (Integer) this.sortOrder.get(key);
            if (value != null && value == ResIds.sortAscButton) {
                sortString.append(" ASC");
            } else {
                sortString.append(" DESC");
            }
        }

        Message msg = this.handler.obtainMessage();
        msg.arg1 = 101;
        Bundle bundle = new Bundle();
        bundle.putString("sort", sortString.toString());
        msg.setData(bundle);
        msg.arg1 = 101;
        this.handler.sendMessage(msg);
    }

    public final void onSortButtonClick(View view) {
        // The flag is set before toggling so that onCheckedChanged, if it runs for the setChecked
        // call inside toggleSortOrder, returns without acting; finally clears it even if toggling
        // throws.
        this.ignoreChecks = true;

        try {
            this.toggleSortOrder(view);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.ignoreChecks = false;
        }

    }

    // sortOrder: -1 toggles the current state, 0 turns the button off, any other value turns it on
    public final boolean updateSortButton(View view, int sortOrder) {
        int img_on;
        int img_off;
        if (view.getId() == ResIds.sortAscButton) {
            img_on = ResDrawables.sortAscOn;
            img_off = ResDrawables.sortAscOff;
        } else {
            img_on = ResDrawables.sortDescOn;
            img_off = ResDrawables.sortDescOff;
        }

        if (sortOrder != -1) {
            if (sortOrder == 0) {
                ((ImageButton) view).setImageResource(img_off);
                view.setTag((Object) 0);
                return false;
            } else {
                ((ImageButton) view).setImageResource(img_on);
                view.setTag((Object) 1);
                return true;
            }
        } else if (view.getTag() == Integer.valueOf(1)) {
            ((ImageButton) view).setImageResource(img_off);
            view.setTag((Object) 0);
            return false;
        } else {
            ((ImageButton) view).setImageResource(img_on);
            view.setTag((Object) 1);
            return true;
        }
    }

    /**
     * The view's parent must be the row that holds both buttons and the checkbox, with the column
     * name as its tag.
     */
    public final void toggleSortOrder(View view) {
        CheckBox checkbox = (CheckBox) ((View) view.getParent()).findViewById(ResIds.sortCheckBox);
        View btnOther;
        if (view.getId() == ResIds.sortAscButton) {
            btnOther = ((View) view.getParent()).findViewById(ResIds.sortDescButton);
        } else {
            btnOther = ((View) view.getParent()).findViewById(ResIds.sortAscButton);
        }

        // Example: pressing ascending on an unsorted column "name" turns it on, stores name mapped
        // to the ascending id, and then forces descending off, so the map keeps at most one
        // direction per column.
        boolean checked = this.updateSortButton(view, -1);
        String columnName = (String) ((View) view.getParent()).getTag();
        if (checked) {
            this.sortOrder.put(columnName, view.getId());
        } else {
            // Turning a button off removes the column from the map entirely, because the other
            // button is also off after this.
            this.sortOrder.remove(columnName);
        }

        this.updateSortButton(btnOther, 0);
        // The checkbox mirrors whether the pressed button is now on.
        checkbox.setChecked(view.getTag() == Integer.valueOf(1));
        this.notifySortChanged();
    }

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rows.get(position);
    }

    @Override
    public long getItemId(int index) {
        return (long) index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parent == null) {
            return new View(this.context);
        } else {
            if (convertView == null) {
                convertView = View.inflate(this.context, ResLayouts.sortItem, null);
            }
            // The row tag is reset on every bind because convertView may be a recycled row that
            // showed another column.
            convertView.setTag(((ConfigSource) this.rows.get(position)).getFieldName());
            Integer stored = (Integer) this.sortOrder.get(convertView.getTag());

            View btnAsc = convertView.findViewById(ResIds.sortAscButton);
            if (btnAsc != null) {
                // Every bind sets both buttons from the stored sort order for this row's column.
                this.updateSortButton(btnAsc, stored != null && stored == ResIds.sortAscButton ? 1 : 0);
                btnAsc.setOnClickListener(v -> this.onSortButtonClick(v));
            }

            View btnDesc = convertView.findViewById(ResIds.sortDescButton);
            if (btnDesc != null) {
                // Any stored value other than the ascending id lights the descending button.
                this.updateSortButton(btnDesc, stored != null && stored != ResIds.sortAscButton ? 1 : 0);
                btnDesc.setOnClickListener(v -> this.onSortButtonClick(v));
            }

            CheckBox checkbox = (CheckBox) convertView.findViewById(ResIds.sortCheckBox);
            if (checkbox != null) {
                // The checkbox is hidden in every row, so the user cannot toggle it directly.
                checkbox.setVisibility(View.GONE);
            }

            TextView label = (TextView) convertView.findViewById(ResIds.sortLabel);
            if (label != null) {
                label.setText(((ConfigSource) this.rows.get(position)).getTitle());
                label.setClickable(false);
            }

            return convertView;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Either checkbox state turns both buttons off and drops the column from the map, but only
        // unchecking sends the new sort to the handler.
        if (!this.ignoreChecks) {
            View btnAsc = ((View) buttonView.getParent()).findViewById(ResIds.sortAscButton);
            View btnDesc = ((View) buttonView.getParent()).findViewById(ResIds.sortDescButton);
            if (isChecked) {
                this.updateSortButton(btnAsc, 0);
                this.updateSortButton(btnDesc, 0);
                String columnName = (String) ((View) btnAsc.getParent()).getTag();
                this.sortOrder.remove(columnName);
                columnName = (String) ((View) btnDesc.getParent()).getTag();
                this.sortOrder.remove(columnName);
            } else {
                this.updateSortButton(btnAsc, 0);
                this.updateSortButton(btnDesc, 0);
                String columnName = (String) ((View) btnAsc.getParent()).getTag();
                this.sortOrder.remove(columnName);
                columnName = (String) ((View) btnDesc.getParent()).getTag();
                this.sortOrder.remove(columnName);
                this.notifySortChanged();
            }
        }

    }

    public SortOrderAdapter(Context context, Handler handler, List rows) {
        this.context = context;
        this.handler = handler;
        this.rows = rows;
        this.sortOrder = new LinkedHashMap();
    }
}
