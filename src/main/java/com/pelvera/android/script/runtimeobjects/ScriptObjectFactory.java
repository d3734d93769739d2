/*
 * Turns a script-facing name into a runtime object by reflection. Two fixed tables map lower-case
 * names to class names. create reads the first and builds a new object every time, while
 * getReserved reads the second and caches results per loaded app in a weakly keyed map guarded by
 * a lock. Both go through make, which loads the class and picks a constructor whose every
 * parameter it can supply.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import activitysupport.AppContext;
import helpers.ReflectionUtils;

/**
 * The runtime objects that app scripts reach by name: createObject("FileManager") and the global
 * getters of the script engine make a new one each time; the reserved objects (systemSettings,
 * clipboard, ...) are made once per loaded app. Names match without regard to case. Each class
 * is made with its public constructor that takes the most of the application (as Context,
 * AppContext) and the loaded app (as IXoneApp, ScriptRuntime2); a Bundle parameter is given
 * none, so the object starts empty. A class that this build lacks gives null, as an unknown name
 * does.
 */
public final class ScriptObjectFactory {
    private static final String PACKAGE = "com.pelvera.android.script.runtimeobjects.";

    /**
     * Names for create. Written only in the static block, so later reads need no lock.
     */
    private static final Map<String, String> objectClasses = new HashMap<>();
    /**
     * Names for getReserved. A name in one table is never found by the other method.
     */
    private static final Map<String, String> reservedClasses = new HashMap<>();

    static {
        objectClasses.put("filemanager", PACKAGE + "XOneFileManager");
        objectClasses.put("websocket", PACKAGE + "XOneWebSocket");
        objectClasses.put("androidintent", PACKAGE + "AndroidIntent");
        objectClasses.put("iniparser", PACKAGE + "IniParser");
        objectClasses.put("wifimanager", PACKAGE + "XOneWifiManager");
        objectClasses.put("sqlmanager", PACKAGE + "SqlManager");
        objectClasses.put("systemdebug", PACKAGE + "SystemDebug");
        objectClasses.put("accountmanager", PACKAGE + "ScriptAccountManager");
        objectClasses.put("gpstools", PACKAGE + "GpsTools");
        objectClasses.put("worker", PACKAGE + "WebWorker");
        objectClasses.put("oauth2", PACKAGE + "ScriptOauth2");
        objectClasses.put("irmanager", PACKAGE + "IrManager");
        objectClasses.put("keystore", "com.pelvera.android.javascript.objects.XOneKeyStore");
        objectClasses.put("accessibilitymanager", PACKAGE + "XOneAccessibilityManager");
        objectClasses.put("beaconymanager", PACKAGE + "BeaconyManager");
        objectClasses.put("soundmanager", PACKAGE + "SoundManager");
        objectClasses.put("vibrationmanager", PACKAGE + "VibrationManager");
        objectClasses.put("wearableconnection", PACKAGE + "WearableConnection");
        objectClasses.put("devicemanager", PACKAGE + "DeviceManager");
        objectClasses.put("xonenfc", "com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");
        objectClasses.put("amazonappstore", PACKAGE + "AmazonAppStore");
        objectClasses.put("bluetoothserialport", PACKAGE + "BluetoothSerialPort");
        objectClasses.put("itrondevicemanager", PACKAGE + "ItronDeviceManager");
        objectClasses.put("bundle", "com.pelvera.android.javascript.ScriptBundleWrapper");
        objectClasses.put("barcodegenerator", PACKAGE + "XOneBarcodeGenerator");

        reservedClasses.put("pushmessage", PACKAGE + "PushMessage");
        reservedClasses.put("systemsettings", PACKAGE + "SystemSettings");
        reservedClasses.put("fingerprintmanager", PACKAGE + "XOneFingerprintManager");
        reservedClasses.put("biometricsmanager", PACKAGE + "XOneBiometricsManager");
        reservedClasses.put("clipboard", PACKAGE + "XOneClipboard");
        reservedClasses.put("packagemanager", PACKAGE + "XOnePackageManager");
        reservedClasses.put("deviceinfo", PACKAGE + "DeviceInfo");
        reservedClasses.put("blemanager", PACKAGE + "BleManager");
        reservedClasses.put("bleserial", PACKAGE + "BleSerialPort");
        reservedClasses.put("sensormanager", PACKAGE + "ScriptSensorManager");
        reservedClasses.put("paymentmanager", PACKAGE + "PaymentManager");
        reservedClasses.put("appbroadcastmanager", PACKAGE + "AppBroadcastManager");
        reservedClasses.put("live", PACKAGE + "XoneLiveScriptObject");
        reservedClasses.put("smsservice", "com.pelvera.android.sms.SmsService");
    }

    /**
     * Weakly keyed by the loaded app, so an app's cached objects can be collected once nothing
     * else holds the app. Every access is inside synchronized (reservedObjects).
     */
    private static final Map<IXoneApp, Map<String, IRuntimeObject>> reservedObjects = new WeakHashMap<>();

    private ScriptObjectFactory() {
    }

    /** A new object of the named type, or null when no such type exists. */
    public static IRuntimeObject create(AppContext app, String typeName) {
        // A null name becomes "", which has no entry, so make gets a null class name and returns
        // null. When getXoneApp() is null, no parameter is filled with the loaded app.
        return make(objectClasses.get(typeName == null ? "" : typeName.toLowerCase(Locale.US)), app, app.getXoneApp());
    }

    /** The reserved object of that name for the loaded app, made on first use; null when none. */
    public static IRuntimeObject getReserved(AppContext app, String name) {
        final IXoneApp appData = app.getXoneApp();
        // Without a loaded app there is no cache key, so nothing is made.
        if (appData == null || name == null) {
            return null;
        }
        final String key = name.toLowerCase(Locale.US);
        synchronized (reservedObjects) {
            Map<String, IRuntimeObject> objects = reservedObjects.get(appData);
            if (objects == null) {
                objects = new HashMap<>();
                reservedObjects.put(appData, objects);
            }
            IRuntimeObject object = objects.get(key);
            // A null result is stored too, so a name with no class or no fitting constructor is
            // tried once per app and then answered as null. containsKey tells that stored null
            // apart from a name never asked.
            if (object == null && !objects.containsKey(key)) {
                // The constructor runs while the lock is held, so getReserved calls for every app
                // wait until it returns.
                object = make(reservedClasses.get(key), app, appData);
                objects.put(key, object);
            }
            return object;
        }
    }

    private static IRuntimeObject make(String className, AppContext app, IXoneApp appData) {
        final Class<?> clazz = className == null ? null : ReflectionUtils.getClassOrNull(className);
        if (clazz == null) {
            return null;
        }
        Constructor<?> best = null;
        Object[] bestArgs = null;
        for (Constructor<?> constructor : clazz.getConstructors()) {
            final Class<?>[] types = constructor.getParameterTypes();
            final Object[] args = new Object[types.length];
            boolean fits = true;
            // Each parameter is filled with the first that fits: the AppContext, else the loaded
            // app, else null for a Bundle. Any other type rules the constructor out. Because the
            // AppContext is tried first, an Object parameter receives it.
            for (int i = 0; fits && i < types.length; i++) {
                if (types[i].isInstance(app)) {
                    args[i] = app;
                } else if (appData != null && types[i].isInstance(appData)) {
                    args[i] = appData;
                } else if (types[i] == android.os.Bundle.class) {
                    args[i] = null;
                } else {
                    fits = false;
                }
            }
            // The most parameters wins; on a tie the first one seen stays. For example, given
            // public (Context) and (Context, IXoneApp) constructors and a loaded app, the
            // two-parameter one is chosen. best == null is checked first, so bestArgs is never
            // read unset.
            if (fits && (best == null || types.length > bestArgs.length)) {
                best = constructor;
                bestArgs = args;
            }
        }
        // No public constructor could be filled, for example one needing a String, so the caller
        // gets null, as for an unknown name.
        if (best == null) {
            return null;
        }
        // The cast throws ClassCastException if a listed class does not implement IRuntimeObject.
        return (IRuntimeObject) ReflectionUtils.invokeConstructor(best, bestArgs);
    }
}
