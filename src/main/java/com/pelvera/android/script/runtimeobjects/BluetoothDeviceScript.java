/*
 * Presents one BluetoothDevice and an RSSI reading to scripts as a read-only object. JavaScript
 * calls the ScriptAllowed getters directly. The VBScript-style path looks up names in a static,
 * lower-cased type-info map and resolves reads through Invoke, which dispatches to the same
 * getters. Every write or function call through Invoke throws.
 */
package com.pelvera.android.script.runtimeobjects;

import vbs.runtime.PropertyRuntimeObject;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@SuppressLint({"MissingPermission"})
@Keep
public final class BluetoothDeviceScript extends BaseFunction implements IRuntimeObject {

    // Built once when the class loads; keys are lower-case so lookups match after GetTypeInfo
    // lowers the requested name.
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
    private final BluetoothDevice btDevice;
    private final IXoneApp appData;
    // Fixed at construction and never refreshed, so it reflects the reading the object was created
    // with.
    private final short nRssi;

    public BluetoothDeviceScript(IXoneApp appData, BluetoothDevice device, short rssi) {
        super();

        // Rejecting a null device up front means no getter can hit a null device.
        if (device == null) {
            throw new IllegalArgumentException("Bluetooth device argument cannot be null");
        }

        this.appData = appData;
        btDevice = device;
        nRssi = rssi;
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> mapValues = new Hashtable<>();
        FunctionInfoBuilder siInfo = new FunctionInfoBuilder("name", Modes.MODE_MULTI);
        mapValues.put(siInfo.getName().toLowerCase(Locale.US), siInfo);

        siInfo = new FunctionInfoBuilder("macaddress", Modes.MODE_MULTI);
        mapValues.put(siInfo.getName().toLowerCase(Locale.US), siInfo);

        siInfo = new FunctionInfoBuilder("bondstate", Modes.MODE_MULTI);
        mapValues.put(siInfo.getName().toLowerCase(Locale.US), siInfo);

        siInfo = new FunctionInfoBuilder("deviceclass", Modes.MODE_MULTI);
        mapValues.put(siInfo.getName().toLowerCase(Locale.US), siInfo);

        siInfo = new FunctionInfoBuilder("rssi", Modes.MODE_MULTI);
        mapValues.put(siInfo.getName().toLowerCase(Locale.US), siInfo);
        return mapValues;
    }

    @Override
    public String getName() {
        return "BluetoothDevice";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public ExecutionContext getScope() {
        // Requires appData to be a ScriptRuntime2; any other implementation fails here and in
        // GetPropertyManager with a ClassCastException.
        return ((ScriptRuntime2)appData).getExecutionContext();
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        PropertyRuntimeObject prObj;
        // An unknown name gives a null node, but a PropertyRuntimeObject is still built around it.
        NamedNode nameNode = GetTypeInfo(name);
        prObj = new PropertyRuntimeObject(name, this, (ScriptRuntime2) appData, nameNode);
        prObj.setArgs(args);
        return prObj;
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        // Lowering makes "MacAddress" and "macaddress" the same key; a null name throws here.
        name = name.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(name)) {
            return mapTypeInfo.get(name);
        }
        return null;
    }

    @Override
    public Object Invoke(String name, int type, Object[] args) {
        String lowerName = name.toLowerCase(Locale.US);
        // Types 0 and 1 always throw, 2 reads a property, and any other type throws as read-only.
        switch (type) {
            case 0:
                throw new UnsupportedOperationException(getName() + ": Function " + name + " not implemented");
            case 1:
                throw new UnsupportedOperationException(getName() + ": Properties are read-only");
            case 2:
                // Example: Invoke("RSSI", 2, args) lowers to "rssi" and returns the stored
                // reading; an unlisted name breaks out to the final throw.
                switch (lowerName) {
                    case "deviceclass":
                        return getDeviceClass();
                    case "name":
                        return getDeviceName();
                    case "rssi":
                        return getRssi();
                    case "macaddress":
                        return getMacAddress();
                    case "bondstate":
                        return getBondState();
                }
                break;
            default:
                throw new UnsupportedOperationException(getName() + ": Property " + name + " is read-only");
        }

        throw new UnsupportedOperationException(getName() + ": Property " + name + " not implemented");
    }

    @ScriptAllowed
    public String getBondState() {
        int bondState = btDevice.getBondState();
        // Only the three known bond states map to strings; any other value throws instead of
        // returning.
        switch (bondState) {
            case BluetoothDevice.BOND_BONDING:
                return "bonding";
            case BluetoothDevice.BOND_BONDED:
                return "bonded";
            case BluetoothDevice.BOND_NONE:
                return "none";
            default:
                throw new IllegalStateException("Unknown bond state " + bondState);
        }
    }

    @ScriptAllowed
    public int getDeviceClass() {
        // The class code is read from the device each time rather than cached.
        return btDevice.getBluetoothClass().getDeviceClass();
    }

    @ScriptAllowed
    public String getDeviceName() {
        return btDevice.getName();
    }

    @ScriptAllowed
    public String getMacAddress() {
        return btDevice.getAddress();
    }

    @ScriptAllowed
    public int getRssi() {
        return nRssi;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "BluetoothDeviceScript";
    }
}
