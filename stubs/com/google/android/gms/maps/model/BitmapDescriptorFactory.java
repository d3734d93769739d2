// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory: makes marker images from bitmaps and image files.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(BitmapFactory.decodeFile(absolutePath));
    }
}
