// Stand-in for com.google.android.gms.location.LocationAvailability: whether fixes can be had now.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return "LocationAvailability[" + mAvailable + "]";
    }
}
