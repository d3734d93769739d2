package app.maps.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;

import markers.MarkerItem;

/**
 * Cluster renderer for MarkerItem that draws single items with their own icon file and draws
 * clusters with a bitmap built from the first item's cluster settings. setMinClusterSize(1) lets
 * groups as small as one item be drawn as clusters. A single item uses the image file at its icon
 * path, or the library's default look when the path is empty. A cluster gets the custom look only
 * if its first item has a non-empty cluster icon path and also reports a custom cluster icon. In
 * that case a lazily created MarkerIconRenderer draws that file as the background, with the
 * bucketed item count as text. Any other cluster falls back to the default cluster look.
 */
public final class MarkerRenderer extends DefaultClusterRenderer<MarkerItem> {
    public final Context context;
    /**
     * Created on the first custom cluster and then reused. Its views keep their last background,
     * colours and gravity, which is why every cluster sets all of them again.
     */
    public MarkerIconRenderer markerIconRenderer;

    public MarkerRenderer(Context context, final com.google.android.gms.maps.GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        setMinClusterSize(1);
    }

    @Override
    public void onBeforeClusterItemRendered(@NonNull MarkerItem item,
                  @NonNull MarkerOptions markerOptions) {
        applyIcon(item, markerOptions);
    }

    // Draws the cluster with the first item's cluster icon and text when it has one, else the default look.
    @Override
    public void onBeforeClusterRendered(@NonNull Cluster<MarkerItem> cluster, @NonNull MarkerOptions markerOptions) {
        Collection clusterItems = cluster.getItems();
        if (clusterItems == null || clusterItems.isEmpty()) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }

        // Only the first item in the collection's iteration order is read. The other items in the
        // cluster do not affect how it looks.
        MarkerItem firstItem = (MarkerItem) clusterItems.iterator().next();
        String iconUrl = firstItem.getClusterIconPath();
        if (TextUtils.isEmpty(iconUrl)) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }

        if (!firstItem.hasCustomClusterIcon()) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }

        if (markerIconRenderer == null)
            markerIconRenderer = new MarkerIconRenderer(context);

        int width = firstItem.getClusterIconWidth();
        int height = firstItem.getClusterIconHeight();
        float textSize = firstItem.getClusterTextSize();
        int textColor = firstItem.getClusterTextColor();
        int textGravity = firstItem.getClusterTextGravity();
        // The count is rounded down to a bucket for display. With the library's default buckets, a
        // cluster of 23 items shows "20+" and a cluster of 7 shows "7".
        String markerText = getClusterText(getBucket(cluster));

        // Drawable.createFromPath returns null when the file cannot be decoded, and the cluster
        // then renders as text on a transparent bitmap.
        Drawable background = Drawable.createFromPath(iconUrl);
        markerIconRenderer.setBackground(background);
        markerIconRenderer.setTextSize(textSize);
        markerIconRenderer.setTextColor(textColor);
        // Width and height are set again for every cluster. This matters because render() can
        // replace MATCH_PARENT with measured sizes from the previous cluster.
        markerIconRenderer.setWidth(width);
        markerIconRenderer.setHeight(height);
        markerIconRenderer.setGravity(textGravity);
        markerIconRenderer.setText(markerText);
        Bitmap bitmap = markerIconRenderer.render();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    public void applyIcon(@NonNull MarkerItem item,
                          @NonNull MarkerOptions markerOptions) {
        String iconUrl = item.getIconPath();
        if (TextUtils.isEmpty(iconUrl)) {
            // An empty icon path falls back to the library's default rendering of a single item.
            super.onBeforeClusterItemRendered(item, markerOptions);
        } else {
            // fromPath loads the image from a file path.
            markerOptions.icon(BitmapDescriptorFactory.fromPath(iconUrl));
        }
    }
}
