/*
 * Supplies icon-and-label rows to an AdapterView from two parallel lists. labels fixes the row
 * count and the value returned by getItem, while entries supplies each row's image path and
 * displayed text, so entries must be at least as long as labels. Rows are inflated from the
 * icon-label layout or reused from convertView. Any failure during binding yields an empty View
 * instead of propagating.
 */
package app.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.CollectionProperties;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.List;

public final class IconLabelAdapter extends BaseAdapter {
    public final List labels;
    public final List entries;
    public final Context context;

    public IconLabelAdapter(final Context context, List labels, final List entries) {
        this.context = context;
        this.labels = labels;
        this.entries = entries;
    }

    @Override
    public final String getItem(final int position) {
        return (String)this.labels.get(position);
    }

    @Override
    public int getCount() {
        return this.labels.size();
    }

    @Override
    public long getItemId(final int position) {
        return (long)position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LinearLayout itemView;
        try {
            if (convertView == null) {
                // The layout is inflated with no parent, so the layout params on its root element
                // in the XML are not applied.
                itemView = (LinearLayout)View.inflate(this.context, ResLayouts.iconLabelItem, (ViewGroup)null);
            } else {
                itemView = (LinearLayout)convertView;
            }

            // Even if inflation returns null, the method still returns a View, so getView never
            // hands back null.
            if (itemView == null) {
                return new View(this.context);
            } else {
                xoneApp app = xoneApp.getInstance();
                if (!TextUtils.isEmpty(((CollectionProperties)this.entries.get(position)).getImagePath())) {
                    ImageView icon = (ImageView)itemView.findViewById(ResIds.iconImage);
                    if (icon != null) {
                        // The icon is set as the view background, scaled to a 48dp square through
                        // dpToPx, with the placeholder drawable id passed along.
                        icon.setBackground(app.loadIcon(this.context, ((CollectionProperties)this.entries.get(position)).getImagePath(), ResDrawables.iconPlaceholder, (int)Utils.dpToPx(this.context, 48.0F), (int)Utils.dpToPx(this.context, 48.0F)));
                    }
                } else {
                    ImageView icon = (ImageView)itemView.findViewById(ResIds.iconImage);
                    if (icon != null) {
                        // Clearing the background matters for a recycled row, which would
                        // otherwise keep the icon of the entry it showed before.
                        icon.setBackground(null);
                    }
                }

                TextView label = (TextView)itemView.findViewById(ResIds.iconLabel);
                if (label != null) {
                    // The displayed text comes from entries, not from labels, even though getItem
                    // returns the label.
                    label.setText(((CollectionProperties)this.entries.get(position)).getLabel());
                }

                return itemView;
            }
        } catch (Exception ex) {
            // This catches every exception, including index errors from an entries list shorter
            // than labels, and shows an empty view instead.
            ex.printStackTrace();
            return new View(this.context);
        }
    }
}
