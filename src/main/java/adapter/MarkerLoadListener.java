package adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import app.route.GeoUtils;

import item.MarkerItem;

/**
 * The points of interest of an OpenStreetMap view, in the order they were loaded, as the rows of
 * its side list: one text row per point with its description.
 */
public final class MarkerLoadListener extends BaseAdapter {
    public final XOneOpenStreetMapView mapView;
    public final List<MarkerItem> items = new ArrayList<>();

    public MarkerLoadListener(XOneOpenStreetMapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Adds the point as the last row. Called on the UI thread, like the other adapter calls.
     */
    public void addMarker(MarkerItem item) {
        if (item == null) {
            return;
        }
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * The point whose marker has the id, or null.
     */
    public MarkerItem findById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (MarkerItem item : items) {
            if (TextUtils.equals(id, item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The box around every point, or null when there is none.
     */
    public BoundingBox getBounds() {
        final List<GeoPoint> positions = new ArrayList<>();
        for (MarkerItem item : items) {
            if (item.getPosition() != null) {
                positions.add(item.getPosition());
            }
        }
        return positions.isEmpty() ? null : GeoUtils.boundsOfList(positions);
    }

    public void reset() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MarkerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        final int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        final String text = getItem(position).getDescription();
        row.setText(text == null ? "" : text);
        return row;
    }
}
