/*
 * Exercises BluetoothSerialPort and BluetoothDeviceSelector against Robolectric's Bluetooth
 * shadows. setUp enables the adapter and names one remote device. openSelector starts the selector
 * and broadcasts that device as found, and firstRow lays out the device list so its first row
 * exists. socketOf reads the port's private socket so tests can see what the port writes and feed
 * it bytes to read. The tests cover choosing and connecting, reads, buffer writes, read timeout,
 * waiting for the adapter to turn on, forced pairing, and the battery level in a BLE scan result.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.R;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import views.DeviceItemView;

/** Scripts choose a Bluetooth device in the selector, then talk to it over the serial port. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialPortTest {
    /**
     * Address of the single remote device that every test in the class uses.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device object named here is the one the found broadcast reports, so its name is what
        // the selector's row must show.
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("Printer");
    }

    private BluetoothDeviceSelector openSelector(Intent intent) {
        BluetoothDeviceSelector selector = Robolectric.buildActivity(BluetoothDeviceSelector.class, intent).setup().get();
        // The found broadcast puts the device into the list; idling the main looper lets the
        // selector's receiver handle it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idle();
        return selector;
    }

    private static DeviceItemView firstRow(BluetoothDeviceSelector selector) {
        RecyclerView list = selector.findViewById(R.id.deviceList);
        // A RecyclerView creates no child rows until it is measured and laid out, so an exact 480
        // by 800 pass is forced before child 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (DeviceItemView) list.getChildAt(0);
    }

    private static BluetoothSocket socketOf(BluetoothSerialPort port) throws Exception {
        // Reflection on the private bluetoothSocket field. The socket's shadow exposes the bytes
        // written to it and lets bytes be fed in as if received.
        Field field = BluetoothSerialPort.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(port);
    }

    @Test
    public void chosenDeviceIsConnectedAndTalkedTo() throws Exception {
        // A script reaches the port through its global getter.
        BluetoothSerialPort port = (BluetoothSerialPort) new ScriptHarness().run("BluetoothSerialPort;");
        // Asks for the selector activity; the test then builds it from the intent the application
        // recorded.
        port.selectBluetoothDevice();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothDeviceSelector.class.getName(), started.getComponent().getClassName());
        BluetoothDeviceSelector selector = openSelector(started);
        assertTrue(adapter.isDiscovering());

        DeviceItemView row = firstRow(selector);
        assertEquals("Printer", row.getName().getText().toString());
        assertEquals(ADDRESS, row.getAddress().getText().toString());
        // Choosing a row must close the selector. The connect call below, with no address, relies
        // on that choice having been kept.
        row.performClick();
        assertTrue(selector.isFinishing());

        // Connect with no address takes the device chosen in the selector.
        port.connect();
        assertTrue(port.isOpen());
        assertTrue(port.write("PING"));
        // Reads back the 4 bytes that write("PING") put on the socket's output side.
        InputStream sent = shadowOf(socketOf(port)).getOutputStreamSink();
        byte[] buffer = new byte[4];
        assertEquals(4, sent.read(buffer));
        assertEquals("PING", new String(buffer, StandardCharsets.UTF_8));

        OutputStream received = shadowOf(socketOf(port)).getInputStreamFeeder();
        received.write("OK".getBytes(StandardCharsets.UTF_8));
        received.flush();
        // The two bytes fed into the socket's input must come back as a string from read(2).
        assertEquals("OK", port.read(2));
    }

    @Test
    public void readGivesOnlyTheBytesThatArrived() throws Exception {
        BluetoothSerialPort port = (BluetoothSerialPort) new ScriptHarness().run("BluetoothSerialPort;");
        port.connect(ADDRESS);
        OutputStream received = shadowOf(socketOf(port)).getInputStreamFeeder();
        received.write("OK".getBytes(StandardCharsets.UTF_8));
        received.flush();
        // Asks for 8 bytes when only 2 have arrived: read must return those 2 and not wait for the
        // other 6.
        assertEquals("OK", port.read(8));
    }

    @Test
    public void writeOfABufferSendsTheBytesFromTheOffsetToTheEndIndex() throws Exception {
        // Two writes of the same 4-element array. The first, from offset 2 to the end, sends
        // elements 2 and 3. The second, with offset 1 and endIndex 2, sends element 1 alone, so
        // the range stops before endIndex. That gives the 3 bytes read below.
        BluetoothSerialPort port = (BluetoothSerialPort) new ScriptHarness().run("var port = BluetoothSerialPort;"
                + " port.connect('" + ADDRESS + "'); port.write({ data: new Int8Array([72, 79, 76, 65]), offset: 2 });"
                + " port.write({ data: new Int8Array([72, 79, 76, 65]), offset: 1, endIndex: 2 }); port;");
        byte[] buffer = new byte[3];
        assertEquals(3, shadowOf(socketOf(port)).getOutputStreamSink().read(buffer));
        assertEquals("LAO", new String(buffer, StandardCharsets.UTF_8));
    }

    @Test
    public void readWithNothingArrivingGivesUpAfterTheTimeoutInMilliseconds() throws Exception {
        BluetoothSerialPort port = (BluetoothSerialPort) new ScriptHarness().run("BluetoothSerialPort;");
        port.connect(ADDRESS);
        // Timeout of 10 ms. The 5000 ms bound below only catches a read that hangs instead of
        // giving up.
        port.setTimeout(10);
        long start = System.currentTimeMillis();
        try {
            port.read(2);
            fail("read did not give up");
        } catch (RuntimeException expected) {
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // Disconnect in finally so the socket is closed whether or not read threw.
            port.disconnect();
        }
    }

    @Test
    public void switchedOffAdapterIsSearchedOnceItReportsItIsOn() {
        shadowOf(adapter).setEnabled(false);
        // setup runs the selector's lifecycle while the adapter is reported off.
        Robolectric.buildActivity(BluetoothDeviceSelector.class, new Intent(app, BluetoothDeviceSelector.class)).setup();
        // Switching the adapter on takes a while: discovery waits until the adapter says it is on.
        assertFalse(adapter.isDiscovering());

        // The state-change broadcast with STATE_ON must start discovery once the main looper runs
        // the receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void forcedAuthenticationPairsAnUnbondedDeviceAndKeepsTheSelectorOpen() {
        BluetoothDeviceSelector selector = openSelector(
                new Intent(app, BluetoothDeviceSelector.class).putExtra("forceauthentication", true));

        // The device is not bonded, so with forceauthentication a tap must show the pairing toast,
        // leave the selector open and save no address.
        firstRow(selector).performClick();

        assertEquals(app.getString(R.string.bluetooth_pairing_requested), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());
        assertEquals(null, BluetoothSerialPort.getBluetoothPreferences(app).getString("address", null));
    }

    @Test
    public void scanResultReportsTheBatteryLevelOfItsAdvertisement() {
        // Flags, then service data of the Battery Service (0x180F) holding 87 %.
        byte[] advertisement = {0x02, 0x01, 0x06, 0x04, 0x16, 0x0F, 0x18, 87};
        // RSSI of -60 and a timestamp of 0. The record is parsed from the bytes, so the battery
        // level has to come from its service data.
        ScanResult result = new ScanResult(printer, ScanRecord.parseFromBytes(advertisement), -60, 0L);

        BleScanResultScript script = new BleScanResultScript(null, result);

        assertEquals(87, script.getBatteryLevel());
        assertEquals(-60, script.getRssi());
        assertEquals(ADDRESS, script.getMacAddress());
    }
}
