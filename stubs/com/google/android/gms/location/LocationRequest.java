// Stand-in for com.google.android.gms.location.LocationRequest: how often and how precisely location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_PASSIVE = 105;

    private final int mPriority;
    private final long mIntervalMillis;
    private final float mMinUpdateDistanceMeters;

    LocationRequest(int priority, long intervalMillis, float minUpdateDistanceMeters) {
        mPriority = priority;
        mIntervalMillis = intervalMillis;
        mMinUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return mMinUpdateDistanceMeters;
    }

    /** Collects the settings of a LocationRequest. */
    public static final class Builder {
        private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
        private long mIntervalMillis;
        private float mMinUpdateDistanceMeters;

        public Builder(long intervalMillis) {
            if (intervalMillis < 0) {
                throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
            }
            mIntervalMillis = intervalMillis;
        }

        public Builder(int priority, long intervalMillis) {
            this(intervalMillis);
            mPriority = priority;
        }

        public Builder setPriority(int priority) {
            mPriority = priority;
            return this;
        }

        /**
         * Unlike the constructor and the library's builder, this setter accepts a negative
         * interval without complaint.
         */
        public Builder setIntervalMillis(long intervalMillis) {
            mIntervalMillis = intervalMillis;
            return this;
        }

        /**
         * A negative distance is kept, where the library's builder rejects it.
         */
        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            mMinUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mPriority, mIntervalMillis, mMinUpdateDistanceMeters);
        }
    }
}
