/*
 * Exposes an Android NdefMessage to Rhino scripts. Each NdefRecord is wrapped in
 * NdefRecordWrapper, and arrays are converted to NativeArray or NativeInt8Array through
 * ScriptConverters. A null message reads as empty: empty arrays, a record count of zero, null from
 * getRecord, and a fixed placeholder string.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.script.ScriptConverters;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import utils.NumberUtils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public final class NdefMessageWrapper {

    /**
     * May be null; the methods below check for that before using it.
     */
    public final NdefMessage message;

    public NdefMessageWrapper(final NdefMessage message) {
        this.message = message;
    }

    @ScriptAllowed
    public NativeArray getAllRecords() {
        if (message == null) {
            return new NativeArray(0L);
        }

        final NdefRecord[] records = message.getRecords();
        if (records == null) {
            return new NativeArray(0L);
        }

        final NdefRecordWrapper[] recordArray = new NdefRecordWrapper[records.length];

        for (int i = 0; i < records.length; i++) {
            recordArray[i] = new NdefRecordWrapper(records[i]);
        }

        // If the converter returns null, an empty script array is returned instead, so scripts
        // never receive null.
        NativeArray result = (NativeArray) ScriptConverters.toScriptValue(recordArray);

        return result == null ? new NativeArray(0L) : result;
    }

    @ScriptAllowed
    public NdefRecordWrapper getRecord(Object... args) {
        Utils.checkArgCount("GetRecord", args, 1);
        int recordIndex = NumberUtils.toInt(args[0], -1);
        if (recordIndex < 0) {
            throw new IllegalArgumentException("GetRecord(): Invalid record index " + recordIndex);
        }

        if (message == null) {
            return null;
        }

        NdefRecord[] records = message.getRecords();
        if (records == null) {
            return null;
        }

        if (records.length - 1 < recordIndex) {
            return null;
        }

        return new NdefRecordWrapper(records[recordIndex]);
    }

    @ScriptAllowed
    public int getRecordCount() {
        return message == null ? 0 : message.getRecords().length;
    }

    @ScriptAllowed
    public NativeInt8Array toByteArray() {
        if (message == null) {
            return new NativeInt8Array(0);
        }

        // Converts the message's full encoded bytes, falling back to an empty Int8Array if the
        // conversion yields null.
        NativeInt8Array result = ScriptConverters.bytesToInt8Array(message.toByteArray());

        return result == null ? new NativeInt8Array(0) : result;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        if (message == null) {
            return "Empty NDEF message";
        }

        return message.toString();
    }
}
