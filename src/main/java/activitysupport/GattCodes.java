/*
 * Turns the integer status codes and connection states that a BluetoothGattCallback receives into
 * readable names for logs and error messages. Both methods are plain lookups with no shared state,
 * and a value they do not know still gets its own text by appending the number to a fixed prefix.
 */
package activitysupport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Names of the GATT status codes and connection states that BluetoothGattCallback reports.
 */
public final class GattCodes {
    /** The generic GATT error (0x85) that many stacks report on a dropped connection. */
    public static final int GATT_ERROR = 0x85;

    private GattCodes() {
    }

    /**
     * Matches the status against the platform's BluetoothGatt constants and the local GATT_ERROR.
     * A status that matches no case falls to the default, so 1234 gives
     * "GATT_UNKNOWN_STATUS_1234".
     */
    public static String describeStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "GATT_CONNECTION_CONGESTED";
            case 19: return "GATT_CONN_TERMINATE_PEER_USER";
            // This label comes from the class's own constant rather than from BluetoothGatt.
            case GATT_ERROR: return "GATT_ERROR";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            default: return "GATT_UNKNOWN_STATUS_" + status;
        }
    }

    /**
     * Only the four BluetoothProfile states get names; any other value, such as 9, gives
     * "STATE_UNKNOWN_9".
     */
    public static String describeState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "STATE_DISCONNECTING";
            default: return "STATE_UNKNOWN_" + state;
        }
    }
}
