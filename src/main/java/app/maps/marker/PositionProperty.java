package app.maps.marker;

import a4.l_2;

import android.util.Property;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Exposes a marker's position as a LatLng "position" property so Property-based animators can move
 * it.
 */
public final class PositionProperty extends Property<l_2, LatLng> {
    public PositionProperty() {
        super(LatLng.class, "position");
    }

    @NonNull
    @Override
    public LatLng get(@NonNull l_2 marker) {
        return marker.c();
    }

    @Override
    public void set(@NonNull l_2 marker, @NonNull LatLng position) {
        marker.p(position);
    }
}
