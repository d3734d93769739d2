/*
 * Emulates an NFC tag through Android host card emulation. The static helpers enable the service
 * component and start it with the tag's string form in an intent extra, and onStartCommand parses
 * that string back into the tag field. processCommandApdu sends each incoming APDU through
 * processApdu, which routes it by instruction byte to the select, read, verify or update handler.
 * The handlers share ndefSelected and selectedFile, so a reader must select the NDEF application
 * by name, then select a file by ID, before reading or updating. onDeactivated and onDestroy reset
 * that selection state, and log output is gated by the debugLogging flag.
 */
package com.pelvera.android.nfc.ndef.emulator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

import emulation.ContentNodeLookup;
import emulation.JsArray;
import emulation.ViewLayoutSpec;

import java.util.Arrays;

public final class NdefTagEmulatorService extends HostApduService {

    /**
     * Intent extra key that carries the tag's toString form from startEmulation to onStartCommand,
     * where JsArray.parse turns it back into a tag.
     */
    private static final String EXTRAS_EMULATED_TAG = "emulatedTag";

    /**
     * Names the two HostApduService deactivation constants for log output; any other reason code
     * falls back to its decimal text.
     */
    public static String deactivationReason(final int reason) {
        switch (reason) {
            case DEACTIVATION_LINK_LOSS:
                return "DEACTIVATION_LINK_LOSS";
            case DEACTIVATION_DESELECTED:
                return "DEACTIVATION_DESELECTED";
            default:
                return String.valueOf(reason);
        }
    }

    /**
     * Stays null until the first log call that has something to print resolves it from whether the
     * app is debuggable. Because it is static, that value is then shared by all instances for the
     * life of the process.
     */
    public static Boolean debugLogging = null;
    /**
     * Set on each onStartCommand and cleared in onDestroy. The handlers dereference it directly,
     * so a command that arrives while it is null throws inside processApdu and is answered with
     * SW_FAILURE.
     */
    public JsArray tag;
    /**
     * The elementary file chosen by the last SELECT by ID; NONE until then and again after
     * deactivation or destroy.
     */
    public ViewLayoutSpec selectedFile = ViewLayoutSpec.NONE;
    /**
     * Becomes true only after a SELECT by name whose data matches NDEF_AID. Every other handler
     * checks it first.
     */
    public boolean ndefSelected;

    /**
     * Switches the service component's enabled state through PackageManager; DONT_KILL_APP keeps
     * the calling app's process running while the state changes.
     */
    public static void setServiceEnabled(final Context context, final boolean enabled) {
        final Context applicationContext = context.getApplicationContext();
        final String packageName = applicationContext.getPackageName();
        final PackageManager packageManager = applicationContext.getPackageManager();

        final ComponentName componentName = new ComponentName(packageName, NdefTagEmulatorService.class.getName());

        packageManager.setComponentEnabledSetting(componentName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void startEmulation(final Context context, final JsArray tag) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context argument");
        }

        if (tag == null) {
            throw new IllegalArgumentException("Empty tag argument");
        }

        final Context applicationContext = context.getApplicationContext();

        // stopEmulation disables the component, so enabling must come after it, or the service
        // would be left disabled when startService runs.
        stopEmulation(applicationContext);
        setServiceEnabled(applicationContext, true);

        final Intent intent = new Intent(applicationContext, NdefTagEmulatorService.class);
        intent.putExtra(EXTRAS_EMULATED_TAG, tag.toString());
        applicationContext.startService(intent);
    }

    /**
     * Stops the service and then disables its component, which undoes what startEmulation set up.
     */
    public static void stopEmulation(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        applicationContext.stopService(new Intent(applicationContext, NdefTagEmulatorService.class));
        setServiceEnabled(applicationContext, false);
    }

    /**
     * Returns before touching debugLogging when there is nothing to log. Null parts are skipped,
     * and a throwable prints its stack trace but adds only "Exception: " plus its simple class
     * name. Byte arrays are rendered as hex by Utils, and an empty result is not logged at all.
     */
    public final void log(final Object... objects) {
        if (objects == null) {
            return;
        }

        int length = objects.length;
        if (length == 0) {
            return;
        }

        if (debugLogging == null) {
            debugLogging = Utils.isAppDebuggable(getApplicationContext());
        }

        if (!debugLogging) {
            return;
        }

        final StringBuilder sb = new StringBuilder();

        for (Object obj : objects) {
            if (obj != null) {
                if (obj instanceof CharSequence) {
                    sb.append(obj.toString());
                } else if (obj instanceof Throwable) {
                    Throwable t = (Throwable) obj;
                    t.printStackTrace();
                    String sClassName = t.getClass().getSimpleName();
                    sb.append("Exception: ");
                    sb.append(sClassName);
                } else if (obj instanceof byte[]) {
                    sb.append(Utils.bytesToHexLiteral((byte[]) obj));
                } else {
                    sb.append(obj.toString());
                }
            }
        }

        final String out = sb.toString();
        if (out.isEmpty()) {
            return;
        }

        Log.v("NdefTagEmulatorService", out);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (commandApdu != null && commandApdu.length > 5 && commandApdu[1] == 0x20) {
            // VERIFY commands carry the tag password, only the header is logged
            log("Request APDU: ", Arrays.copyOf(commandApdu, 5), " (data omitted)");
        } else {
            log("Request APDU: ", commandApdu);
        }
        // processApdu never lets an exception escape, so a status word is always returned to the
        // reader.
        byte[] responseApdu = processApdu(commandApdu);
        log("Response APDU: ", responseApdu);
        return responseApdu;
    }

    /**
     * Only class byte 0x00 is accepted. Any exception thrown by a handler is logged and becomes
     * SW_FAILURE, including index errors from an APDU shorter than its header or Lc implies.
     */
    public final byte[] processApdu(final byte[] apdu) {
        try {
            if (apdu[0] != 0x00) {
                log("Invalid class byte");
                return ContentNodeLookup.SW_CLASS_NOT_SUPPORTED;
            }

            // Instruction byte: SELECT, READ BINARY, VERIFY, UPDATE BINARY
            switch (apdu[1]) {
                case (byte) 0xA4:
                    return handleSelect(apdu);
                case (byte) 0xB0:
                    return handleReadBinary(apdu);
                case 0x20:
                    return handleVerify(apdu);
                case (byte) 0xD6:
                    return handleUpdateBinary(apdu);
                default:
                    log("Unhandled instruction byte: " + Utils.byteToHex(apdu[1]));
                    return ContentNodeLookup.SW_FAILURE;
            }
        } catch (Exception e) {
            log(e);
        }

        return ContentNodeLookup.SW_FAILURE;
    }

    /**
     * P1 at apdu[2] picks the mode: 0x04 selects by application name, 0x00 selects by file ID, and
     * any other value falls through to the failure at the end. Lc is read from apdu[4].
     */
    public final byte[] handleSelect(final byte[] apdu) {
        switch (apdu[2]) {
            case 0x04:
                log("INS_SELECT.P1_SELECT_BY_NAME");
                final byte lc = apdu[4];

                // The data must be exactly as long as NDEF_AID and match it byte for byte. Either
                // mismatch throws, which processApdu turns into SW_FAILURE with ndefSelected left
                // unchanged.
                if ((apdu.length >= lc + 5) && (ContentNodeLookup.NDEF_AID.length == lc)) {
                    for (int i = 0; i < lc; i++) {
                        if (apdu[i + 5] != ContentNodeLookup.NDEF_AID[i]) {
                            throw new IllegalArgumentException("Buffer copy failed, does not match");
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Buffer copy failed");
                }

                // Selecting the application leaves selectedFile as it was.
                ndefSelected = true;

                return ContentNodeLookup.SW_SUCCESS;
            case 0x00:
                log("INS_SELECT.P1_SELECT_BY_ID");
                if (!ndefSelected) {
                    log("NDEF app not selected, returning failure status code");
                    return ContentNodeLookup.SW_FAILURE;
                }

                // Builds the file ID big-endian from the Lc data bytes; for data E1 04, id goes
                // 0xE1, then 0xE100 | 0x04 = 0xE104.
                int id = 0;
                for (int i = 0; i < apdu[4]; i++) {
                    id <<= 8;
                    id |= (apdu[i + 5] & 0xFF);
                }

                switch (id) {
                    case 0xE104:
                        log("NDEF file selected");
                        selectedFile = ViewLayoutSpec.NDEF;
                        return ContentNodeLookup.SW_SUCCESS;
                    case 0xE103:
                        log("CC file selected");
                        selectedFile = ViewLayoutSpec.CC;
                        return ContentNodeLookup.SW_SUCCESS;
                    default:
                        log("Cannot select file, unknown ID: " + id);
                        return ContentNodeLookup.SW_FAILURE;
                }
        }

        // Reached for any P1 other than 0x04 or 0x00. The value is logged as a signed decimal
        // byte.
        log("INS_SELECT: Unknown p1 value: " + apdu[2]);
        return ContentNodeLookup.SW_FAILURE;
    }

    /**
     * Reads from the file chosen by the last SELECT by ID. The offset comes from P1:P2 and the
     * length from apdu[4], and the response is whatever tag.read returns.
     */
    public final byte[] handleReadBinary(final byte[] apdu) {
        log("INS_READ");

        if (!ndefSelected) {
            log("NDEF app not selected, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        if (!tag.isReadable()) {
            return ContentNodeLookup.SW_ACCESS_DENIED;
        }

        // apdu[2] is sign-extended before the shift, so any P1 of 0x80 or higher yields a negative
        // offset, which is rejected. For example, P1=0x01 and P2=0x0F give 0x010F = 271.
        final int offset = (apdu[2] << 8) | (apdu[3] & 0x000000FF);
        if (offset < 0) {
            log("Negative read offset, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        final int length = apdu[4];
        switch (selectedFile) {
            case CC:
                log("Read CC file");
                return tag.read(ViewLayoutSpec.CC, offset, length);
            case NDEF:
                log("Read NDEF file");
                return tag.read(ViewLayoutSpec.NDEF, offset, length);
            default:
                log("Read unknown file");
                return ContentNodeLookup.SW_FAILURE;
        }
    }

    /**
     * An Lc of 0 only asks whether a password is needed, and an Lc of 0x10 carries a 16-byte
     * password; any other Lc fails. Without the application selected, this answers
     * conditions-not-satisfied rather than the generic failure.
     */
    public final byte[] handleVerify(byte[] apdu) {
        log("INS_VERIFY");

        if (!ndefSelected) {
            log("NDEF app not selected, returning use conditions not met failure status code");
            return ContentNodeLookup.SW_CONDITIONS_NOT_SATISFIED;
        }

        final int lc = apdu[4];
        switch (lc) {
            case 0x00: {
                if (tag.isPasswordProtected()) {
                    return ContentNodeLookup.SW_VERIFICATION_REQUIRED;
                }
                return ContentNodeLookup.SW_SUCCESS;
            }
            case 0x10: {
                if (tag.isPasswordProtected()) {
                    final byte[] password = new byte[16];

                    // Password is the 16 bytes following the header
                    System.arraycopy(apdu, 5, password, 0, 16);

                    return tag.checkPassword(password)
                            ? ContentNodeLookup.SW_SUCCESS
                            : ContentNodeLookup.SW_WRONG_PASSWORD;
                }
                // A password sent to a tag that has no password protection is treated as a
                // failure, not a success.
                return ContentNodeLookup.SW_FAILURE;
            }
            default:
                return ContentNodeLookup.SW_FAILURE;
        }
    }

    /**
     * Writes only to the NDEF file, so the CC file cannot be updated. It requires the application
     * to be selected, the NDEF file to be chosen and the tag to be writable, checked in that
     * order.
     */
    public final byte[] handleUpdateBinary(final byte[] apdu) {
        log("INS_NDEF_UPDATE");

        if (!ndefSelected) {
            log("NDEF app not selected, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        if (selectedFile != ViewLayoutSpec.NDEF) {
            log("NDEF file not selected, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        if (!tag.isWritable()) {
            return ContentNodeLookup.SW_ACCESS_DENIED;
        }

        final int offset = (apdu[2] << 8) | (apdu[3] & 0xFF);
        if (offset < 0) {
            log("Negative write offset, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        final int length = apdu[4];
        // Lc is a signed byte, so a value of 0x80 or higher is negative and rejected. The data
        // must also be present; for Lc=0x10 the APDU must be at least 21 bytes long.
        if (length < 0 || apdu.length - 5 < length) {
            log("Invalid write length, returning failure status code");
            return ContentNodeLookup.SW_FAILURE;
        }

        final byte[] data = new byte[length];

        System.arraycopy(apdu, 5, data, 0, length);

        // tag.write returns nothing here, so success is reported once the data is handed over.
        tag.write(ViewLayoutSpec.NDEF, data, offset);

        return ContentNodeLookup.SW_SUCCESS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
    }

    @Override
    public void onDeactivated(int reason) {
        log("onDeactivated(). Reason: ", deactivationReason(reason));
        selectedFile = ViewLayoutSpec.NONE;
        ndefSelected = false;

        if (tag != null && tag.shouldStopOnDeactivation()) {
            stopEmulation(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        // Drops the tag and the selection state so no stale data carries over if the service is
        // created again.
        super.onDestroy();
        log("onDestroy()");
        tag = null;
        selectedFile = ViewLayoutSpec.NONE;
        ndefSelected = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        log("onStartCommand()");

        tag = JsArray.parse(IntentExtras.getString(intent, EXTRAS_EMULATED_TAG, null));
        if (tag == null) {
            log("Service started with empty or invalid tag");
            stopEmulation(getApplicationContext());
        }

        return result;
    }
}
