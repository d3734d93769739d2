// Stand-in for androidx.camera.video.FileOutputOptions: the file a video recording is written to, with its duration and size limits (0 means no limit).
package androidx.camera.video;

import java.io.File;

public final class FileOutputOptions {

    private final File mFile;
    private final long mDurationLimitMillis;
    private final long mFileSizeLimit;

    FileOutputOptions(Builder builder) {
        mFile = builder.mFile;
        mDurationLimitMillis = builder.mDurationLimitMillis;
        mFileSizeLimit = builder.mFileSizeLimit;
    }

    public File getFile() {
        return mFile;
    }

    public long getDurationLimitMillis() {
        return mDurationLimitMillis;
    }

    public long getFileSizeLimit() {
        return mFileSizeLimit;
    }

    /** Builds FileOutputOptions for a file. */
    public static final class Builder {
        final File mFile;
        long mDurationLimitMillis;
        long mFileSizeLimit;

        public Builder(File file) {
            // A null file is kept here; CameraX's Builder throws for a null file.
            mFile = file;
        }

        public Builder setDurationLimitMillis(long durationLimitMillis) {
            if (durationLimitMillis < 0)
                throw new IllegalArgumentException("The specified duration limit can't be negative.");
            mDurationLimitMillis = durationLimitMillis;
            return this;
        }

        public Builder setFileSizeLimit(long fileSizeLimitBytes) {
            if (fileSizeLimitBytes < 0)
                throw new IllegalArgumentException("The specified file size limit can't be negative.");
            mFileSizeLimit = fileSizeLimitBytes;
            return this;
        }

        public FileOutputOptions build() {
            return new FileOutputOptions(this);
        }
    }
}
