// Stand-in for androidx.camera.core.FocusMeteringAction: the points to focus and meter on (auto focus, exposure and white balance), and how long until auto focus comes back.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {

    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    private final List<MeteringPoint> mAfPoints;
    private final List<MeteringPoint> mAePoints;
    private final List<MeteringPoint> mAwbPoints;
    private final long mAutoCancelDurationMillis;

    FocusMeteringAction(Builder builder) {
        mAfPoints = Collections.unmodifiableList(builder.mAfPoints);
        mAePoints = Collections.unmodifiableList(builder.mAePoints);
        mAwbPoints = Collections.unmodifiableList(builder.mAwbPoints);
        mAutoCancelDurationMillis = builder.mAutoCancelDurationMillis;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return mAfPoints;
    }

    public List<MeteringPoint> getMeteringPointsAe() {
        return mAePoints;
    }

    public List<MeteringPoint> getMeteringPointsAwb() {
        return mAwbPoints;
    }

    public long getAutoCancelDurationInMillis() {
        return mAutoCancelDurationMillis;
    }

    public boolean isAutoCancelEnabled() {
        return mAutoCancelDurationMillis > 0;
    }

    /** Builds a FocusMeteringAction; a point given without flags is used for all three. */
    public static final class Builder {
        final List<MeteringPoint> mAfPoints = new ArrayList<>();
        final List<MeteringPoint> mAePoints = new ArrayList<>();
        final List<MeteringPoint> mAwbPoints = new ArrayList<>();
        long mAutoCancelDurationMillis = 5000;

        public Builder(MeteringPoint point) {
            this(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        public Builder(MeteringPoint point, int meteringMode) {
            addPoint(point, meteringMode);
        }

        public Builder addPoint(MeteringPoint point) {
            return addPoint(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        /**
         * No checks here: a null point, or a mode outside 1 to 7 (0 adds the point nowhere), is
         * taken as is, while CameraX rejects both with IllegalArgumentException.
         */
        public Builder addPoint(MeteringPoint point, int meteringMode) {
            if ((meteringMode & FLAG_AF) != 0)
                mAfPoints.add(point);
            if ((meteringMode & FLAG_AE) != 0)
                mAePoints.add(point);
            if ((meteringMode & FLAG_AWB) != 0)
                mAwbPoints.add(point);
            return this;
        }

        /**
         * Takes any duration, even 0 or less; CameraX requires at least 1 and throws otherwise.
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            mAutoCancelDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder disableAutoCancel() {
            mAutoCancelDurationMillis = 0;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
