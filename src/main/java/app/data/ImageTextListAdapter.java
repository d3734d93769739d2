/*
 * Lists collection panels as rows of text plus an image, and treats a null item list as empty.
 * Each bind stores the item key in the row's tag and the image path in the image view's tag, then
 * posts the image load so it runs after layout. The posted task checks the tag again, so a
 * recycled row that has been rebound to another item skips the outdated load. Images are loaded
 * through the app singleton, scaled to the view's size, and fall back to the placeholder resource
 * on any exception.
 */
package app.data;

import app.model.CollectionPanel;
import app.model.CollectionProperties;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.xoneApp;

import java.util.List;

public final class ImageTextListAdapter extends BaseAdapter {
    public final Context context;
    public final List items;

    public ImageTextListAdapter(final Context context, final List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        final List list = this.items;
        // A null list is allowed and counts as zero rows; getItem has no such check.
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return (long)position;
    }

    public static void loadImageInto(final ImageView image, final String imagePath) {
        try {
            // Width and height are read when the method runs, so they are zero if the view has not
            // been laid out yet; this is why getView posts the call.
            int width = image.getWidth();
            int height = image.getHeight();
            Drawable drawable = xoneApp.getInstance().loadScaledDrawable(imagePath, ResDrawables.imagePlaceholder, width, height, false);
            image.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
            image.setImageResource(ResDrawables.imagePlaceholder);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.items == null) {
            // This is reached only when the list is null, and getCount already reports zero rows
            // in that case.
            return (View) null;
        } else {
            CollectionProperties item = ((CollectionPanel) this.items.get(position)).getProperties();
            LinearLayout rowView;
            if (convertView == null) {
                rowView = (LinearLayout) View.inflate(this.context, ResLayouts.imageTextItem, (ViewGroup) null);
                rowView.setTag(item.getKey());
                // Explicit list layout params are set because inflating with no parent drops the
                // root element's params.
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                rowView = (LinearLayout) convertView;
                rowView.setTag(item.getKey());
            }

            TextView textItem = (TextView) rowView.findViewById(ResIds.itemText);
            textItem.setText(item.getLabel());
            final ImageView iv = (ImageView) rowView.findViewById(ResIds.itemImage);
            final String imagePath = item.getImagePath();
            iv.setTag(imagePath);
            if (TextUtils.isEmpty(imagePath)) {
                // An empty or null path shows the placeholder immediately, with no posted load.
                iv.setImageResource(ResDrawables.imagePlaceholder);
            } else {
                // Load after layout so the view size is known
                iv.post(() -> {
                    if (imagePath.equals(iv.getTag())) {
                        loadImageInto(iv, imagePath);
                    }
                });
            }

            return rowView;
        }
    }
}
