/*
 * Property adapter named "center" that reads and writes a Google Maps Circle's center as a LatLng.
 * Code built on android.util.Property, such as ObjectAnimator, can use it to get or move a
 * circle's center.
 */
package app.maps.marker;

import com.google.android.gms.maps.model.Circle;

import android.util.Property;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public final class CenterProperty extends Property<Circle, LatLng> {
    public CenterProperty() {
        super(LatLng.class, "center");
    }

    @NonNull
    @Override
    public LatLng get(@NonNull Circle circle) {
        return circle.getCenter();
    }

    @Override
    public void set(@NonNull Circle circle, @NonNull LatLng center) {
        circle.setCenter(center);
    }
}
