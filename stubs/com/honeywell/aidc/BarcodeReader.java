// Stand-in for com.honeywell.aidc.BarcodeReader: the scanner's reader, which keeps its listeners and properties; no scanner is attached here, so it cannot be claimed and reads nothing.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners are kept but never called, so no read, failure or trigger event ever arrives. claim
 * always throws. setProperty stores any name and never throws UnsupportedPropertyException for
 * unknown names, unlike the library's reader.
 */
public final class BarcodeReader {

    /** Told of each read and failed scan. */
    public interface BarcodeListener extends EventListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    /** Told when the trigger changes. */
    public interface TriggerListener extends EventListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> mBarcodeListeners = new ArrayList<>();
    private final List<TriggerListener> mTriggerListeners = new ArrayList<>();
    private final Map<String, Object> mProperties = new HashMap<>();
    private boolean mClosed;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        mTriggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        mTriggerListeners.remove(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        mProperties.put(name, value);
    }

    public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
        mProperties.put(name, value);
    }

    public void setProperty(String name, int value) throws UnsupportedPropertyException {
        mProperties.put(name, value);
    }

    public void setProperties(Map<String, Object> properties) {
        mProperties.putAll(properties);
    }

    public Map<String, Object> getAllProperties() {
        return new HashMap<>(mProperties);
    }

    public void claim() throws ScannerUnavailableException {
        throw new ScannerUnavailableException("No scanner is attached to this device");
    }

    public void release() {
    }

    public void close() {
        mClosed = true;
        mBarcodeListeners.clear();
        mTriggerListeners.clear();
    }
}
