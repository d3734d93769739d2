package item;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.io.File;
import java.util.UUID;

import app.route.LabelMarkerDrawable;
import markers.MarkerIcon;
import resources.DrawableIds;

/**
 * One point of interest of an OpenStreetMap view: the data object it shows, its address, position,
 * description, anchor and icon, and the map marker placed for it. Built with a PoiItemBuilder.
 */
public final class MarkerItem {
    public Marker marker;
    public final IXoneObject dataObject;
    public final String address;
    public final GeoPoint position;
    public final String description;
    public final float anchorX;
    public final float anchorY;
    public final Drawable icon;

    private MarkerItem(PoiItemBuilder builder) {
        this.marker = builder.marker;
        this.icon = builder.icon;
        this.dataObject = builder.dataObject;
        this.address = builder.address;
        this.position = builder.position != null ? builder.position
                : builder.marker != null ? builder.marker.getPosition() : null;
        this.description = builder.description;
        this.anchorX = builder.anchorX;
        this.anchorY = builder.anchorY;
    }

    /** The id of its map marker, or null before it has one. */
    public String getId() {
        return marker == null ? null : marker.getId();
    }

    /**
     * Makes the map marker of this point (once; later calls give the same one): at its position and
     * anchor, titled with its address, with its description as snippet and its data object as the
     * related object; a tap goes to the view.
     */
    public Marker createOverlay(XOneOpenStreetMapView view) {
        if (marker != null) {
            return marker;
        }
        final Marker overlay = new Marker(view.getOpenStreetMap());
        if (position != null) {
            overlay.setPosition(position);
        }
        overlay.setAnchor(anchorX, anchorY);
        if (icon != null) {
            overlay.setIcon(icon);
        }
        overlay.setTitle(address);
        overlay.setSnippet(description);
        overlay.setRelatedObject(dataObject);
        overlay.setId(UUID.randomUUID().toString());
        overlay.setOnMarkerClickListener(view);
        marker = overlay;
        return overlay;
    }

    public Marker getMarker() {
        return marker;
    }

    /** The data object, or the one the marker holds as its related object. */
    public IXoneObject getDataObject() {
        if (dataObject != null) {
            return dataObject;
        }
        if (marker != null && marker.getRelatedObject() instanceof IXoneObject) {
            return (IXoneObject) marker.getRelatedObject();
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public GeoPoint getPosition() {
        return position;
    }

    /** The description, else the marker's title, else the address. */
    public String getDescription() {
        if (description != null) {
            return description;
        }
        if (marker != null && marker.getTitle() != null) {
            return marker.getTitle();
        }
        return address;
    }

    public static final class PoiItemBuilder {
        private Marker marker;
        private IXoneObject dataObject;
        private String address;
        private GeoPoint position;
        private String description;
        private float anchorX = 0.5f;
        private float anchorY = 1.0f;
        private Drawable icon;

        public PoiItemBuilder setMarker(Marker marker) {
            this.marker = marker;
            return this;
        }

        public PoiItemBuilder setDataObject(IXoneObject dataObject) {
            this.dataObject = dataObject;
            return this;
        }

        public PoiItemBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        public PoiItemBuilder setPosition(GeoPoint position) {
            this.position = position;
            return this;
        }

        /**
         * The marker's icon: the image file when it exists, else the default marker; with a label,
         * its text is drawn above that image in the label's font and colours.
         */
        public PoiItemBuilder setIcon(Context context, String imagePath, MarkerIcon markerIcon) {
            if (context == null) {
                return this;
            }
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).isFile()) {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
            if (bitmap == null) {
                final Drawable fallback = context.getResources().getDrawable(DrawableIds.defaultMarker);
                bitmap = Bitmap.createBitmap(Math.max(1, fallback.getIntrinsicWidth()),
                        Math.max(1, fallback.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                fallback.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                fallback.draw(canvas);
            }
            if (markerIcon == null || TextUtils.isEmpty(markerIcon.text)) {
                this.icon = new BitmapDrawable(context.getResources(), bitmap);
                return this;
            }
            final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                    context.getResources().getDisplayMetrics());
            this.icon = new LabelMarkerDrawable(bitmap, markerIcon.text, markerIcon.getTypeface(),
                    markerIcon.textColor, textSize, markerIcon.backgroundColor, markerIcon.borderColor);
            return this;
        }

        public PoiItemBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PoiItemBuilder setAnchorX(float anchorX) {
            this.anchorX = anchorX;
            return this;
        }

        public PoiItemBuilder setAnchorY(float anchorY) {
            this.anchorY = anchorY;
            return this;
        }

        public MarkerItem build() {
            return new MarkerItem(this);
        }
    }
}
