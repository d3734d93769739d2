/*
 * Holds the fixed UUIDs of the GATT service and characteristics that BleGattCallbacks looks up.
 * Each constant parses its string once when the enum loads, so a malformed string would make class
 * initialization fail with IllegalArgumentException.
 */
package app.ble;

import java.util.UUID;

public enum BleUuid {
    /**
     * 0000fefb-0000-1000-8000-00805f9b34fb
     */
    Service("0000fefb-0000-1000-8000-00805f9b34fb"),
    /**
     * 00000001-0000-1000-8000-008025000000
     */
    Rx("00000001-0000-1000-8000-008025000000"),
    /**
     * 00000002-0000-1000-8000-008025000000
     */
    Tx("00000002-0000-1000-8000-008025000000"),
    /**
     * 00000003-0000-1000-8000-008025000000
     */
    RxCredits("00000003-0000-1000-8000-008025000000"),
    /**
     * 00000004-0000-1000-8000-008025000000
     */
    TxCredits("00000004-0000-1000-8000-008025000000"),
    /**
     * 00002902-0000-1000-8000-00805f9b34fb
     */
    TxAndTxCredits("00002902-0000-1000-8000-00805f9b34fb");

    public final UUID uuid;

    BleUuid(final String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }
}
