// Stand-in for com.google.android.gms.location.LocationSettingsResponse: the answer that the location settings allow the requests.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    private final boolean mGpsUsable;
    private final boolean mNetworkLocationUsable;

    LocationSettingsResponse(boolean gpsUsable, boolean networkLocationUsable) {
        mGpsUsable = gpsUsable;
        mNetworkLocationUsable = networkLocationUsable;
    }

    public boolean isGpsUsable() {
        return mGpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return mNetworkLocationUsable;
    }
}
