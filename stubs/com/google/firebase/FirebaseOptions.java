// Stand-in for com.google.firebase.FirebaseOptions: the ids and keys a FirebaseApp is set up with.
package com.google.firebase;

public final class FirebaseOptions {

    private final String mApplicationId;
    private final String mApiKey;
    private final String mDatabaseUrl;
    private final String mStorageBucket;
    private final String mProjectId;
    private final String mGcmSenderId;

    FirebaseOptions(Builder b) {
        mApplicationId = b.mApplicationId;
        mApiKey = b.mApiKey;
        mDatabaseUrl = b.mDatabaseUrl;
        mStorageBucket = b.mStorageBucket;
        mProjectId = b.mProjectId;
        mGcmSenderId = b.mGcmSenderId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getDatabaseUrl() {
        return mDatabaseUrl;
    }

    public String getStorageBucket() {
        return mStorageBucket;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    /** Collects the options. */
    public static final class Builder {
        private String mApplicationId;
        private String mApiKey;
        private String mDatabaseUrl;
        private String mStorageBucket;
        private String mProjectId;
        private String mGcmSenderId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // Only null or empty fails here; the library also rejects an id of whitespace only, so
            // "  " builds in this stub but throws IllegalStateException there.
            if (mApplicationId == null || mApplicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
