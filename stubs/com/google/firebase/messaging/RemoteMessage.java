// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message (its extras bundle) received or to be sent upstream.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getTo() {
        return mBundle.getString("google.to");
    }

    public String getMessageId() {
        String id = mBundle.getString("google.message_id");
        return id != null ? id : mBundle.getString("message_id");
    }

    public String getMessageType() {
        return mBundle.getString("message_type");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            // Keys starting with "gcm." end up in the data map here, unlike Firebase, which leaves
            // them out as well.
            if (value instanceof String && !key.startsWith("google.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(mBundle);
        return intent;
    }

    /** Builds an upstream message. */
    public static final class Builder {
        private final Bundle mBundle = new Bundle();
        private final Map<String, String> mData = new HashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            mBundle.putString("google.to", to);
        }

        public Builder setMessageId(String messageId) {
            mBundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            Bundle bundle = new Bundle(mBundle);
            for (Map.Entry<String, String> e : mData.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            return new RemoteMessage(bundle);
        }
    }
}
