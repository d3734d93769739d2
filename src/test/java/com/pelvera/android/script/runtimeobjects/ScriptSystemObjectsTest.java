/*
 * Each test loads the demo app through the harness and sets up the Robolectric shadow of a device
 * service, such as permissions, the clock, a battery broadcast, accounts, sensors, Wi-Fi, media or
 * device policy. It then runs a short script against the matching global or createObject object
 * and checks either the script's value or what the shadow recorded. Asynchronous answers come back
 * through globals declared beforehand and polled by waitFor, which idles the main looper between
 * reads. Script calls that may block run on a separate thread, while the test thread idles the
 * looper or bounds the wait with a timeout. A few tests open an edit form of Clientes first, so
 * that an activity exists when the script needs one.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Script objects that act on the device and its services: settings, clipboard, battery, packages,
 * intents, broadcasts, workers, accounts, vibrator, GPS tools, log, biometrics, Wi-Fi, payments,
 * sound, sensors, app store and device policy.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSystemObjectsTest {
    /**
     * A fresh harness, and so a freshly loaded demo app, for each test.
     */
    private ScriptHarness h;

    @Before
    public void loadDemoApp() throws Exception {
        h = new ScriptHarness();
    }

    @Test
    public void systemSettingsTellsWhetherAPermissionIsGranted() {
        // Only CAMERA is granted, so READ_CONTACTS reports false; joining both answers in one
        // string checks them in a single run.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("true/false", h.run("systemSettings.isPermissionGranted('android.permission.CAMERA') + '/'"
                + " + systemSettings.isPermissionGranted('android.permission.READ_CONTACTS');"));
    }

    @Test
    public void systemSettingsGivesTheUptimesMinutesPastTheHour() {
        // One day, two hours and three minutes of uptime: minutes must give 3, the part below the
        // hour, not the total 1563.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofDays(1).plusHours(2).plusMinutes(3));
        assertEquals(3, ((Number) h.run("systemSettings.getDeviceUptime().minutes;")).intValue());
    }

    @Test
    public void clipboardHoldsTheTextThatAScriptSets() {
        // Checked both at the system clipboard and through the script's own getter. String() turns
        // whatever getText returns into a script string, which run hands back as a Java String.
        h.run("clipboard.setText('pedido 42');");
        ClipboardManager manager = (ClipboardManager) h.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pedido 42", manager.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("pedido 42", h.run("String(clipboard.getText());"));
    }

    @Test
    public void smsServiceKeepsTheRetryIntervalThatTheSenderReads() {
        // The value the script stores is read back through the sender service's static getter, as
        // a long.
        h.run("smsService.setRetryInterval(60);");
        assertEquals(60L, com.pelvera.android.sms.SmsSenderService.getRetryInterval(h.app));
    }

    @Test
    public void deviceInfoReadsTheBatteryLevelAsAPercentage() {
        // A sticky broadcast stays available to later receivers, which is how battery state is
        // read. Level 57 of scale 60 gives 57 / 60 = 0.95, so 95 per cent.
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 60));
        assertEquals(95, ((Number) h.run("deviceInfo.getBatteryLevelPercentage();")).intValue());
    }

    @Test
    public void packageManagerFindsTheInstalledPackages() {
        // The test's own package counts as installed and a made-up name does not, giving
        // "true/false".
        assertEquals("true/false", h.run("packageManager.isInstalled('" + h.app.getPackageName() + "') + '/'"
                + " + packageManager.isInstalled('no.such.package');"));
    }

    @Test
    public void androidIntentSendsTheBroadcastThatTheScriptBuilt() {
        // Robolectric records every broadcast in order; the last one is the one this script sent.
        h.run("var i = createObject('AndroidIntent'); i.setAction('demo.ORDER'); i.putStringExtra('id', '7'); i.sendBroadcast();");
        List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("demo.ORDER", last.getAction());
        assertEquals("7", last.getStringExtra("id"));
    }

    @Test
    public void androidIntentCarriesTheBundleThatTheScriptFilled() {
        // A property set on the script's Bundle must arrive as a string extra inside the nested
        // bundle named datos.
        h.run("var b = new Bundle(); b.id = '7'; var i = createObject('AndroidIntent'); i.setAction('demo.BUNDLE');"
                + " i.putBundleExtra('datos', b); i.sendBroadcast();");
        List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
        assertEquals("7", sent.get(sent.size() - 1).getBundleExtra("datos").getString("id"));
    }

    @Test
    public void androidIntentHandsTheActivitysResultToTheScriptCallback() throws Exception {
        // The form is the running activity that starts the picked activity and receives its
        // result.
        android.app.Activity form = h.openEditForm("Clientes", 0);
        h.declareGlobal("resultado");
        h.run("var i = createObject('AndroidIntent'); i.setAction('demo.PICK');"
                + " i.startActivityForResult(function(code, datos) { resultado = code + ':' + datos.id; });");
        Intent started = shadowOf(form).getNextStartedActivity();
        // RESULT_OK is -1, so the callback builds '-1:7' from the code and the id extra.
        shadowOf(form).receiveResult(started, android.app.Activity.RESULT_OK, new Intent().putExtra("id", "7"));
        assertEquals("-1:7", h.waitFor("resultado"));
    }

    @Test
    public void appBroadcastManagerDeliversToTheRegisteredCallback() {
        h.declareGlobal("got");
        // Register and send happen in one script. The receiver only runs once the main looper is
        // idled below, so got is read directly afterwards, without waitFor.
        h.run("appBroadcastManager.register({ action: 'demo.SYNC', onReceive: function(i) { got = 'recibido'; } });"
                + "appBroadcastManager.send({ action: 'demo.SYNC', data: { extras: { n: 'tres' } } });");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("recibido", h.run("got;"));
    }

    @Test
    public void webWorkerRunsTheCallbackOnItsExecutor() {
        // start() returns a future wrapper; get() waits for the callback and gives its value, 3 *
        // 4 = 12.
        assertEquals(12, ((Number) h.run("var w = createObject('Worker'); w.setCallback(function() { return 3 * 4; });"
                + "w.start().get();")).intValue());
    }

    @Test
    public void webWorkersThatOverlapLeaveSelfAsItWasBeforeThem() throws Exception {
        java.util.concurrent.CountDownLatch aIn = new java.util.concurrent.CountDownLatch(1),
                bIn = new java.util.concurrent.CountDownLatch(1), release = new java.util.concurrent.CountDownLatch(1);
        // Puts 'outside' as self in the script scope before any worker runs.
        h.run("0;", Collections.singletonMap("self", "outside"));
        // Order: a enters and waits on bIn; b enters, releases a and waits on release; a ends
        // while b still runs, then b ends. Both share the executor named overlap with 2; if only
        // one callback could run at a time, b would never start and a would wait forever.
        FutureScriptWrapper<?> a = new WebWorker().setExecutor("overlap", 2).setCallback(passOn(aIn, bIn)).start();
        aIn.await();
        FutureScriptWrapper<?> b = new WebWorker().setExecutor("overlap", 2).setCallback(passOn(bIn, release)).start();
        a.get();
        release.countDown();
        b.get();
        // After these interleaved ends, self must still read as it did before either worker
        // started.
        assertEquals("outside", h.run("String(self);"));
    }

    /** A worker's callback that counts the first latch down and waits for the second. */
    private static org.mozilla.javascript.BaseFunction passOn(java.util.concurrent.CountDownLatch done,
                                                              java.util.concurrent.CountDownLatch then) {
        // A native function, so the callback runs as Java and can block on the latches.
        return new org.mozilla.javascript.BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope,
                               org.mozilla.javascript.Scriptable thisObj, Object[] args) {
                done.countDown();
                try {
                    // Blocks the worker's thread until the other side counts down. An interrupt
                    // becomes an unchecked exception, since call cannot throw checked ones.
                    then.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        };
    }

    @Test
    public void accountManagerListsTheDeviceAccounts() {
        // The account shadow holds the single account the script lists and reads back.
        shadowOf(AccountManager.get(h.app)).addAccount(new Account("ana@demo", "demo.type"));
        assertEquals("ana@demo:demo.type", h.run("var a = createObject('AccountManager').getAccounts()[0];"
                + "a.getAccountName() + ':' + a.getAccountType();"));
    }

    @Test
    public void vibrationManagerPlaysThePatternOnTheVibrator() {
        // The pattern is in milliseconds: wait 0, on 200, off 100, on 200. The check only needs
        // the vibrator to be running.
        h.run("createObject('VibrationManager').vibrate([0, 200, 100, 200]);");
        Vibrator vibrator = (Vibrator) h.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void gpsToolsMeasuresTheDistanceBetweenTwoPoints() {
        // Two points about 505 km apart; the delta accepts anything from 500 to 510 km.
        double metres = ((Number) h.run("createObject('GpsTools').distanceBetweenCoordinates(40.4168, -3.7038, 41.3874, 2.1686);")).doubleValue();
        assertEquals(505000, metres, 5000);
    }

    @Test
    public void gpsToolsMeasuresTheDistanceBetweenTwoPairsOfNumbers() {
        // The same two points, given as one array of [latitude, longitude] pairs.
        double metres = ((Number) h.run("createObject('GpsTools').distanceTo([[40.4168, -3.7038], [41.3874, 2.1686]]);")).doubleValue();
        assertEquals(505000, metres, 5000);
    }

    @Test
    public void gpsToolsLeavesTheGapBetweenTheEndsOfAnOpenPathOffThePath() {
        // The path runs 40,-3 to 40,-2 to 41,-2. [40, -2.5] lies on the first segment, so it is on
        // the path. [40.5, -2.5] is the midpoint of the line joining the two ends, which an open
        // path leaves out, so it gives false.
        assertEquals("true/false", h.run("var gps = createObject('GpsTools'), path = ['40,-3', '40,-2', '41,-2'];"
                + " gps.isLocationOnPath([40, -2.5], path) + '/' + gps.isLocationOnPath([40.5, -2.5], path);"));
    }

    @Test
    public void systemDebugWritesTheTextToTheLog() {
        // Cleared so that only lines written during this test are searched.
        ShadowLog.clear();
        h.run("createObject('SystemDebug').writeStringToLog('paso 3 hecho');");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log line containing the text passes, whatever its tag or level.
            logged |= item.msg != null && item.msg.contains("paso 3 hecho");
        }
        assertTrue(logged);
    }

    @Test
    public void biometricsAndFingerprintManagersAnswerWhatTheDeviceHas() {
        ((ShadowBiometricManager) Shadow.extract(h.app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        ((ShadowFingerprintManager) Shadow.extract(h.app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // Biometrics is set unable to authenticate and fingerprint hardware is present, so the
        // script must report false and true.
        assertEquals("false/true", h.run("biometricsManager.isHardwareAvailable() + '/' + fingerprintManager.isHardwareAvailable();"));
    }

    @Test
    public void wifiManagerHandsTheScannedNetworksToTheCallback() throws Exception {
        WifiManager wifi = (WifiManager) h.app.getSystemService(Context.WIFI_SERVICE);
        // One scanned network: SSID Almacen, signal level -50, frequency 2412.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Almacen", "00:11:22:33:44:55", "[WPA2]", -50, 2412)));
        h.declareGlobal("encontradas");
        // The callback gets the list of networks and records its count and the first SSID.
        h.run("createObject('WifiManager').scanAvailableNetworks(function(redes) { encontradas = redes.length + ':' + redes[0].getSsid(); });");
        assertEquals("1:Almacen", h.waitFor("encontradas"));
    }

    @Test
    public void paymentManagerReportsAPaymentAsNotPaid() throws Exception {
        // Opens a form so that an activity is showing when the payment starts.
        h.openEditForm("Clientes", 0);
        h.declareGlobal("pago");
        // With the lorlavan provider here, the payment must end in onError, so pago reads 'no
        // pagado'.
        h.run("paymentManager.getProvider('lorlavan').payment({ orderNumber: 'P-1', referenceId: 'R-1', productDescription: 'Pedido',"
                + " amount: '12.50', onResult: function() { pago = 'pagado'; }, onError: function() { pago = 'no pagado'; } });");
        assertEquals("no pagado", h.waitFor("pago"));
    }

    @Test
    public void soundManagerPlaysTheFileAndReportsTheEnd() throws Exception {
        java.io.File sound = new java.io.File(h.app.getAppPath(), "aviso.mp3");
        // The script's './aviso.mp3' has to resolve to this file in the app path.
        java.nio.file.Files.write(sound.toPath(), new byte[]{1, 2, 3});
        // Media info is keyed by the file's URI as Utils.getFileUri gives it, with a duration of
        // 100 ms and no preparation delay. The player the script starts must ask for that same
        // source for the info to apply.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, com.pelvera.android.utils.Utils.getFileUri(h.app, sound)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        h.declareGlobal("sonado");
        h.run("createObject('SoundManager').play({ file: './aviso.mp3', onCompleted: function() { sonado = 'fin'; } });");
        // Idling 200 ms of main-looper time runs past the 100 ms duration, so completion can fire.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("fin", h.waitFor("sonado"));
    }

    @Test
    public void deviceManagerHidesAnApp() {
        android.app.admin.DevicePolicyManager policy = (android.app.admin.DevicePolicyManager) h.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName admin = new android.content.ComponentName(h.app, "demo.Admin");
        // Makes a device owner and delegates package access to the app's own package before the
        // script hides another app.
        shadowOf(policy).setDeviceOwner(admin);
        policy.setDelegatedScopes(admin, h.app.getPackageName(),
                Collections.singletonList(android.app.admin.DevicePolicyManager.DELEGATION_PACKAGE_ACCESS));
        android.content.pm.PackageInfo caja = new android.content.pm.PackageInfo();
        caja.packageName = "com.demo.caja";
        caja.applicationInfo = new android.content.pm.ApplicationInfo();
        caja.applicationInfo.packageName = caja.packageName;
        // Installed so that the package the script hides exists.
        shadowOf(h.app.getPackageManager()).installPackage(caja);
        // setAppVisibility must return true, and the hidden state is then checked directly on the
        // policy manager.
        assertEquals(true, h.run("createObject('DeviceManager').setAppVisibility('com.demo.caja', false);"));
        assertTrue(policy.isApplicationHidden(null, "com.demo.caja"));
    }

    @Test
    public void sensorManagerListsTheSensorsAndHandsTheScriptEachReadingsValues() throws Exception {
        SensorManager sensors = (SensorManager) h.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A single accelerometer, so the script's list has length 1.
        shadowOf(sensors).addSensor(accelerometer);
        h.declareGlobal("lecturas");
        assertEquals("1 accelerometer accelerometer", h.run("var lista = sensorManager.getSensorList();"
                + " sensorManager.listen({ type: 'accelerometer', onSensorChanged: function(e) {"
                + " var v = e.getValues(); lecturas = (lecturas ? lecturas + ';' : '') + e.getType() + ' ' + v[0] + ',' + v[1] + ',' + v[2]; } });"
                + " lista.length + ' ' + lista[0].getType() + ' ' + sensorManager.getSensor('accelerometer').getType();"));

        // One reading of 0, 9.5 and 1, which the script formats as 'accelerometer 0,9.5,1'.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.5f, 1f}).build());
        assertEquals("accelerometer 0,9.5,1", h.waitFor("lecturas"));
        // A reading that comes while the script still handles the last one is dropped, so the next one waits for it.
        Thread.sleep(300);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1.5f, 9f, 0f}).build());
        // Polls up to 100 times, 50 ms apart, until a second reading, marked by ';', has been
        // appended.
        for (int i = 0; i < 100 && !h.run("lecturas;").toString().contains(";"); i++) {
            Thread.sleep(50);
        }
        // The script prints numbers without trailing zeros, so 1.5, 9.0 and 0.0 become 1.5,9,0.
        assertEquals("accelerometer 0,9.5,1;accelerometer 1.5,9,0", h.run("lecturas;"));
    }

    @Test
    public void sensorManagerGivesNoRotationInTheNaturalOrientation() {
        // 0 is the rotation of the natural orientation.
        assertEquals(0, ((Number) h.run("sensorManager.getDisplayOrientation();")).intValue());
    }

    @Test
    public void amazonAppStoreAnswersThatThePurchaseIsNotSupported() throws Exception {
        java.util.concurrent.FutureTask<Object> purchase = new java.util.concurrent.FutureTask<>(
                () -> h.run("var answer = createObject('AmazonAppStore').purchase('demo.premium'); answer.isEmpty() + ' ' + answer;"));
        new Thread(purchase).start();
        for (int i = 0; i < 500 && !purchase.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        String answer = (String) purchase.get(1, java.util.concurrent.TimeUnit.SECONDS);
        // The answer must not be empty and must print as a purchase response whose status is
        // NOT_SUPPORTED.
        assertTrue(answer, answer.startsWith("false PurchaseResponse: ") && answer.endsWith("requestStatus NOT_SUPPORTED"));
    }

    @Test
    public void systemSettingsStopsWaitingForAnAgentThatNeverAnswers() throws Exception {
        android.content.pm.PackageInfo agent = new android.content.pm.PackageInfo();
        // An agent package with one receiver is installed, so the settings object finds an agent
        // to ask; nothing ever replies to it.
        agent.packageName = helpers.LiveUpdateChecker.AGENT_PACKAGE;
        android.content.pm.ActivityInfo receiver = new android.content.pm.ActivityInfo();
        receiver.packageName = agent.packageName;
        receiver.name = "com.pelvera.mdm.receivers.MessagesReceiver";
        agent.receivers = new android.content.pm.ActivityInfo[]{receiver};
        shadowOf(h.app.getPackageManager()).installPackage(agent);
        java.util.concurrent.FutureTask<Object> asked = new java.util.concurrent.FutureTask<>(() -> h.run("systemSettings.isPasswordSecured();"));
        new Thread(asked).start();
        // The call runs on another thread and must give false within 15 s.
        assertEquals(false, asked.get(15, java.util.concurrent.TimeUnit.SECONDS));
    }
}
