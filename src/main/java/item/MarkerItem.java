package item;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.UUID;

/**
 * One point of interest of an OpenStreetMap view: the data object it shows, its address, position,
 * description and anchor, and the map marker placed for it. Built with a PoiItemBuilder.
 */
public final class MarkerItem {
    public Marker marker;
    public final IXoneObject dataObject;
    public final String address;
    public final GeoPoint position;
    public final String description;
    public final float anchorX;
    public final float anchorY;

    private MarkerItem(PoiItemBuilder builder) {
        this.marker = builder.marker;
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
