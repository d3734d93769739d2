/*
 * Represents one characteristic operation on a connection. The data-carrying constructor keeps its
 * own copy of a slice of the caller's bytes and a write type. The shorter constructors carry no
 * payload and count as already answered. readValue marks the request answered and makes the
 * payload the expected value, which matchesValue later compares incoming bytes against. The
 * setters return this so calls can be chained.
 */
package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

public final class CharacteristicRequest extends BleRequest {
    public final byte[] payload;
    public final bledata.WriteType writeType;
    public byte[] expectedValue;

    /**
     * Incremented on every matchesValue call, before any comparison, so it counts attempts rather
     * than matches.
     */
    public int writeCount = 0;
    public boolean responded = false;

    public CharacteristicRequest(BleManager.Connection connection) {
        this(connection, null);
    }

    /**
     * Returns null when value is null or offset is past its end. Otherwise it copies at most
     * length bytes from offset: a 10-byte value with offset 4 and length 20 gives 6 bytes, and
     * offset 10 gives an empty array. A negative length or offset makes the allocation or the copy
     * throw.
     */
    public static byte[] copyRange(byte[] value, int offset, int length) {
        if (value != null && offset <= value.length) {
            int size = Math.min(value.length - offset, length);
            byte[] r = new byte[size];
            System.arraycopy(value, offset, r, 0, size);
            return r;
        }

        return null;
    }

    public CharacteristicRequest(BleManager.Connection connection, BluetoothGattCharacteristic characteristic) {
        super(connection, characteristic);
        this.payload = null;
        this.writeType = bledata.WriteType.Zero;
        // A request built without data starts out answered, so isUnanswered returns false for it
        // from the outset.
        this.responded = true;
    }

    public CharacteristicRequest(BleManager.Connection connection, BluetoothGattCharacteristic characteristic, byte[] value, int offset, int length, bledata.WriteType writeType) {
        super(connection, characteristic);
        this.payload = copyRange(value, offset, length);
        this.writeType = writeType;
    }

    @Override
    public CharacteristicRequest setEventListener(blecallbacks.EventListener listener) {
        super.setEventListener(listener);
        return this;
    }

    public boolean matchesValue(BluetoothDevice device, byte[] value) {
        this.writeCount++;
        if(this.responded) {
            Object listener = this.listener;
            if (listener != null) {
                android.support.v4.media.session.b_2.a(listener);
                new blevalues.DataValue(this.payload);
                throw null;
            }
        }

        //Here we should compare both array to ensure everything is fine
        return Arrays.equals(value, this.expectedValue);
    }

    public CharacteristicRequest withTrigger(Trigger trigger) {
        super.setTrigger(trigger);
        return this;
    }

    public CharacteristicRequest withCallback(blecallbacks.ResultCallback callback) {
        super.setTarget(callback);
        return this;
    }

    @Override
    public BleRequest setTarget(Object target) {
        android.support.v4.media.session.b_2.a(target);
        super.setTarget(target);
        return this;
    }

    @Override
    public CharacteristicRequest setStatusListener(blecallbacks.StatusListener listener) {
        super.setStatusListener(listener);
        return this;
    }

    @Override
    public CharacteristicRequest setErrorListener(blecallbacks.ErrorListener listener) {
        super.setErrorListener(listener);
        return this;
    }

    /**
     * Makes the payload the expected value, so a later matchesValue with equal bytes returns true.
     */
    public byte[] readValue(int expectedCount) {
        this.responded = true;
        return this.expectedValue = this.payload;
    }

    public bledata.WriteType getWriteType() {
        return this.writeType;
    }

    public boolean isUnanswered() {
        return !this.responded;
    }
}
