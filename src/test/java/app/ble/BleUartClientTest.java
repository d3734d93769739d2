/*
 * Exercises BleSerialPort against Robolectric's Bluetooth shadows. A script thread calls connect,
 * which blocks. Meanwhile the test thread waits for the GATT object the port opens, gives it a
 * service with the four UART characteristics, reports the connection, and waits for the script
 * thread to end. The test then writes text and checks the bytes the shadow GATT last received.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.pelvera.android.script.runtimeobjects.BleSerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A script connects to a BLE serial device: GATT connection, service discovery, then a text write. */
@RunWith(RobolectricTestRunner.class)
public class BleUartClientTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private static BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(BleUuid.Service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each characteristic gets read and write properties and permissions, so any of them can
        // be written or read during the test.
        for (BleUuid uuid : new BleUuid[]{BleUuid.Rx, BleUuid.Tx, BleUuid.RxCredits, BleUuid.TxCredits}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 5 seconds and returns without failing when time runs out; the assertion
        // that follows reports the state. Each pass runs the main looper so callbacks posted to it
        // are delivered.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void connectedPortWritesTextAsOneTwentyByteFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BleSerialPort port = new BleSerialPort(app);

        // Connect blocks its caller until the device is connected and its service found.
        Thread script = new Thread(() -> port.connect(ADDRESS, 5000));
        script.start();
        // The GATT object exists only once the port has asked the device to connect, so the
        // service and the connection event must be set on that object.
        idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt remote = shadowOf(gatt);
        // The service is added before the connection is reported, so it is already in place when
        // discovery follows the connection.
        remote.addDiscoverableService(uartService());
        remote.notifyConnection(ADDRESS);
        idleUntil(() -> !script.isAlive());
        assertFalse(script.isAlive());

        port.write("hi");
        shadowOf(Looper.getMainLooper()).idle();

        // The expected frame is the text plus CR LF, zero-padded to 20 bytes: h, i, 0x0D, 0x0A,
        // then 16 zero bytes.
        assertArrayEquals(Arrays.copyOf("hi\r\n".getBytes(StandardCharsets.UTF_8), 20), remote.getLatestWrittenBytes());
    }
}
