package app.maps.marker;

import com.google.android.gms.maps.model.Marker;

import android.util.Property;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Property adapter named "position" that reads and writes a Google Maps Marker's position as a
 * LatLng. Code built on android.util.Property, such as ObjectAnimator, can use it to get or move a
 * marker.
 */
public final class PositionProperty extends Property<Marker, LatLng> {
    public PositionProperty() {
        super(LatLng.class, "position");
    }

    @NonNull
    @Override
    public LatLng get(@NonNull Marker marker) {
        return marker.getPosition();
    }

    @Override
    public void set(@NonNull Marker marker, @NonNull LatLng position) {
        marker.setPosition(position);
    }
}
