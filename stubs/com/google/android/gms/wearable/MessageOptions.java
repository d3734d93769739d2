// Stand-in for com.google.android.gms.wearable.MessageOptions: the priority of a sent message, written into the service call's parcel.
package com.google.android.gms.wearable;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageOptions implements Parcelable {

    public static final int MESSAGE_PRIORITY_LOW = 0;
    public static final int MESSAGE_PRIORITY_HIGH = 1;

    private final int mPriority;

    public MessageOptions(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPriority);
    }

    public static final Creator<MessageOptions> CREATOR = new Creator<MessageOptions>() {
        @Override
        public MessageOptions createFromParcel(Parcel in) {
            return new MessageOptions(in.readInt());
        }

        @Override
        public MessageOptions[] newArray(int size) {
            return new MessageOptions[size];
        }
    };
}
