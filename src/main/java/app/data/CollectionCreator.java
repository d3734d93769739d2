/*
 * Android parceling calls this creator to rebuild XoneDataCollection objects from a Parcel and to
 * allocate typed arrays for them.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import xone.runtime.core.XoneDataCollection;

    public  class CollectionCreator 
    	implements Parcelable.Creator {

        @Override
        public XoneDataCollection createFromParcel(final Parcel _source) {
            return new XoneDataCollection(_source);
        }

        @Override
        public XoneDataCollection[] newArray(final int _size) {
            // Every slot starts null; the caller fills it.
            return new XoneDataCollection[_size];
        }
    }
