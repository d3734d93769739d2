// Stand-in for com.honeywell.aidc.BarcodeReadEvent: a decoded barcode.
package com.honeywell.aidc;

import java.util.EventObject;

/**
 * Holds only the data, not the library's code ID or timestamp.
 */
public class BarcodeReadEvent extends EventObject {

    private final String mBarcodeData;

    public BarcodeReadEvent(Object source, String barcodeData) {
        super(source);
        mBarcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return mBarcodeData;
    }
}
