package app.maps.marker;

import a4.e_2;

import android.util.Property;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Exposes a circle's center as a LatLng "center" property so Property-based animators can read and
 * write it.
 */
public final class CenterProperty extends Property<e_2, LatLng> {
    public CenterProperty() {
        super(LatLng.class, "center");
    }

    @NonNull
    @Override
    public LatLng get(@NonNull e_2 circle) {
        return circle.a();
    }

    @Override
    public void set(@NonNull e_2 circle, @NonNull LatLng center) {
        circle.c(center);
    }
}
