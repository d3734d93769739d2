/*
 * Keeps one process-wide reader that callers configure with chained setters. start puts it in NFC
 * reader mode on an activity, and stop takes it out again. The platform hands each card it sees to
 * onTagDiscovered, which reads the callback and timeout as they are at that moment. It then
 * connects over IsoDep, reports progress and sends one SELECT. Set the callback before a card can
 * arrive; a tag found without one is dropped unread.
 */
package dnie;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import apdu.CommandApdu;
import apdu.ErrorDetail;
import app.dnie.errors.DnieException;

/**
 * Stand-in for the ID card library: reads the electronic ID card over NFC while the given activity is in front: listens in reader
 * mode, connects to the card and selects its ICAO application. Opening the card's secure channel
 * (PACE with the CAN) needs a cryptographic engine that this build does not carry, so a reading
 * ends with a DnieException that says so, through the callback. One reader serves the process.
 */
public final class DnieReader implements NfcAdapter.ReaderCallback {
    /** ICAO eMRTD application identifier. */
    private static final byte[] ICAO_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private static DnieReader instance;

    private final Context context;
    /**
     * Weak, so the process-wide reader does not keep a finished activity alive. If the activity
     * has been collected, stop cannot turn reader mode off.
     */
    private WeakReference<Activity> activityRef;
    private String canNumber;
    private String password;
    private int timeout;
    private boolean readEfcom;
    private boolean readProfileData;
    private boolean readUserImage;
    private boolean readSignatureImage;
    private boolean readAuthenticationCertificate;
    private boolean readSignatureCertificate;
    private DnieCallback callback;

    private DnieReader(Context context) {
        // Only the application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DnieReader getInstance(Context context) {
        // Synchronized so two threads cannot create two readers. The context of any later call is
        // ignored.
        if (instance == null) {
            instance = new DnieReader(context);
        }
        return instance;
    }

    public DnieReader setCanNumber(String canNumber) {
        this.canNumber = canNumber;
        return this;
    }

    public DnieReader setPassword(String password) {
        this.password = password;
        return this;
    }

    public DnieReader setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public DnieReader setReadEfcom(boolean readEfcom) {
        this.readEfcom = readEfcom;
        return this;
    }

    public DnieReader setReadProfileData(boolean readProfileData) {
        this.readProfileData = readProfileData;
        return this;
    }

    public DnieReader setReadUserImage(boolean readUserImage) {
        this.readUserImage = readUserImage;
        return this;
    }

    public DnieReader setReadSignatureImage(boolean readSignatureImage) {
        this.readSignatureImage = readSignatureImage;
        return this;
    }

    public DnieReader setReadAuthenticationCertificate(boolean readAuthenticationCertificate) {
        this.readAuthenticationCertificate = readAuthenticationCertificate;
        return this;
    }

    public DnieReader setReadSignatureCertificate(boolean readSignatureCertificate) {
        this.readSignatureCertificate = readSignatureCertificate;
        return this;
    }

    public DnieReader setCallback(DnieCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Starts listening for the card on the activity. */
    public void start(Activity activity) {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            // Only the adapter's presence is checked here, not whether NFC is switched on.
            throw new IllegalStateException("No NFC adapter on this device");
        }
        activityRef = new WeakReference<>(activity);
        final Bundle options = new Bundle();
        // Checks every second whether the card is still in the field.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
        // Both NFC-A and NFC-B are enabled to reach the card. Skipping the NDEF check keeps the
        // platform from reading the card itself before handing it over.
        adapter.enableReaderMode(activity, this,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
    }

    /** Stops listening; nothing happens when it was not started. */
    public void stop() {
        final Activity activity = activityRef == null ? null : activityRef.get();
        // Cleared first, so a second stop does nothing.
        activityRef = null;
        if (activity == null) {
            return;
        }
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            adapter.disableReaderMode(activity);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Copied once so a setCallback during the read cannot switch targets or null it midway.
        final DnieCallback target = callback;
        if (target == null) {
            return;
        }
        final IsoDep isoDep = IsoDep.get(tag);
        try {
            if (isoDep == null) {
                throw new DnieException("The card is not an ISO 14443-4 card");
            }
            isoDep.connect();
            // A timeout of zero or less keeps the IsoDep default.
            if (timeout > 0) {
                isoDep.setTimeout(timeout);
            }
            target.onProgressUpdated(0, "Card found");
            // ISO 7816-4 SELECT by application id (INS A4, P1 04), with P2 0C asking for no data
            // back, so only the answer's status is checked.
            final ErrorDetail response = new ErrorDetail(isoDep.transceive(
                    new CommandApdu(0x00, 0xA4, 0x04, 0x0C, ICAO_AID, null).getBytes()));
            if (!response.isSuccess()) {
                throw new DnieException("The card has no ICAO application", response);
            }
            throw new DnieException("Secure channel with the card (PACE) is not available in this build");
        } catch (Exception e) {
            target.onDnieReadError(e);
        } finally {
            // Close errors are swallowed so they cannot replace the report already sent.
            try {
                if (isoDep != null) {
                    isoDep.close();
                }
            } catch (Exception ignored) {
                // closed already
            }
        }
    }
}
