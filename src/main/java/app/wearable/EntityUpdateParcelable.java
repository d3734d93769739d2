/*
 * Value object for one entity attribute update: an entity id byte, an attribute id byte and a
 * string value. It is written as SafeParcel fields 2, 3 and 4 and read back by
 * EntityUpdateParcelableCreator. equals and hashCode both use all three fields, so equal updates
 * behave as one key in hash-based collections.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class EntityUpdateParcelable extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<EntityUpdateParcelable> CREATOR = new EntityUpdateParcelableCreator();

    public final byte entityId;

    public final byte attributeId;

    public final String value;

    public EntityUpdateParcelable(byte entityId, byte attributeId, String value) {
        this.entityId = entityId;
        this.attributeId = attributeId;
        this.value = value;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (object != null) {
            Class<?> instance = object.getClass();
            // Requires the exact same runtime class rather than an instanceof match; value must be
            // non-null here because value.equals is called on it.
            if (EntityUpdateParcelable.class == instance) {
                EntityUpdateParcelable parcelable = (EntityUpdateParcelable) object;
                if (entityId != parcelable.entityId) return false;
                if (attributeId != parcelable.attributeId) return false;
                if (!value.equals(parcelable.value)) return false;
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses seed 1 and multiplier 31: entityId 2, attributeId 3 and value "a" (hash 97) give
        // 1*31+2=33, then 33*31+3=1026, then 1026*31+97=31903; bytes are signed, so negative ids
        // lower the hash.
        int hash = entityId + 31;
        hash = hash * 31 + attributeId;
        return hash * 31 + value.hashCode();
    }

    @Override
    public final String toString() {
        byte entityId = this.entityId;
        byte attrId = this.attributeId;
        String attrValue = value;
        int hc = String.valueOf(attrValue).length();
        // Pre-sizes the builder from the fixed text plus the value's printed length;
        // String.valueOf turns a null value into "null", so this length call cannot throw.
        StringBuilder sb = new StringBuilder(73 + hc);
        sb.append("AmsEntityUpdateParcelable{");
        sb.append(", mEntityId=").append(entityId);
        sb.append(", mAttributeId=").append(attrId);
        sb.append(", mValue='").append(attrValue).append("'}");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int a = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeByte(parcel, 2, entityId);
        SafeParcelWriter.writeByte(parcel, 3, attributeId);
        // With false, a null value writes no field at all instead of a null marker.
        SafeParcelWriter.writeString(parcel, 4, value, false);
        SafeParcelWriter.finishObjectHeader(parcel, a);
    }

}
