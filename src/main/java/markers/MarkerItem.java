package markers;

import android.graphics.Color;
import android.view.Gravity;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A marker of a clustered map: its position, texts and icon file, and the look of the cluster that
 * it leads (icon file, size, text size, colour and gravity).
 */
public final class MarkerItem implements ClusterItem {
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final String iconPath;
    public String clusterIconPath;
    public int clusterIconWidth;
    public int clusterIconHeight;
    public float clusterTextSize = 12f;
    public int clusterTextColor = Color.BLACK;
    public int clusterTextGravity = Gravity.CENTER;

    public MarkerItem(LatLng position, String title, String snippet, String iconPath) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.iconPath = iconPath;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getClusterIconPath() {
        return clusterIconPath;
    }

    /** True when a cluster icon file with a size is set. */
    public boolean hasCustomClusterIcon() {
        return clusterIconPath != null && clusterIconWidth > 0 && clusterIconHeight > 0;
    }

    public int getClusterIconWidth() {
        return clusterIconWidth;
    }

    public int getClusterIconHeight() {
        return clusterIconHeight;
    }

    public float getClusterTextSize() {
        return clusterTextSize;
    }

    public int getClusterTextColor() {
        return clusterTextColor;
    }

    public int getClusterTextGravity() {
        return clusterTextGravity;
    }
}
