/*
 * Tests the NFC script runtime against a fake NDEF tag built from a proxied tag service whose
 * message lives in FakeTag.stored. A Screen activity supplies the data object, and the runtime
 * runs the script's callback nodes on that object. Each write or read call puts the adapter in
 * reader mode. The test then dispatches a tag and idles the main looper so the callback runs. The
 * write and read tests share one FakeTag, so a later read sees the earlier write. The empty-tag
 * test runs a real node script and checks the value it stores.
 */
package com.pelvera.android.nfc.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.BaseActivity;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/** Scripts write an NDEF text to a tag held to the phone and read it back; the screen's object gets the results. */
@RunWith(RobolectricTestRunner.class)
public class XoneNFCRuntimeTest {
    /**
     * Reaches callbacks as the uppercase hex string "04A17F".
     */
    private static final byte[] TAG_ID = {0x04, (byte) 0xA1, 0x7F};

    /** The edit screen in front, showing an object whose nodes the reader callbacks run. */
    public static class Screen extends BaseActivity {
        /**
         * Assigned by the test after setup and returned as the screen's data object.
         */
        IXoneObject data;

        @Override
        public IXoneObject getDataObject() {
            return data;
        }
    }

    /** An NDEF tag in the field: it keeps what is written to it. */
    private static final class FakeTag {
        /**
         * Kept across tag() calls, so a Tag built later reads what an earlier one wrote; null
         * means the tag holds no message.
         */
        NdefMessage stored;

        /**
         * Each call builds a new Tag whose NDEF extras copy stored at that moment. The proxy's
         * ndefRead and ndefWrite read and replace stored directly. Any other service call returns
         * true, 0 or null by its return type.
         */
        Tag tag() {
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "ndefRead":
                                return stored;
                            case "ndefWrite":
                                stored = (NdefMessage) args[1];
                                return 0;
                            case "toString":
                                return "tag";
                            default:
                                Class<?> type = method.getReturnType();
                                if (type == boolean.class) return true;
                                if (type == int.class) return 0;
                                return null;
                        }
                    });
            Bundle ndef = new Bundle();
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, stored);
            // The extras describe a writable tag of NDEF type 4 with room for 256 bytes.
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
            Tag tag = new Tag(TAG_ID, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
            // The host's tag technology connects without telling the tag; the tag is in NDEF mode.
            tag.setConnectedTechnology(TagTechnology.NDEF);
            return tag;
        }
    }

    /**
     * The NFC feature, the hardware flag and the adapter's enabled state are all set before the
     * runtime asks for the adapter.
     */
    private static NfcAdapter enabledAdapter() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void textWrittenToATagIsReadBackByTheNextScript() {
        Application app = RuntimeEnvironment.getApplication();
        NfcAdapter adapter = enabledAdapter();

        List<Object[]> nodes = new ArrayList<>();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The proxy records each two-argument ExecuteNode call as a node name and its arguments;
        // every other call returns false or null.
        screen.data = (IXoneObject) Proxy.newProxyInstance(IXoneObject.class.getClassLoader(), new Class<?>[]{IXoneObject.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ExecuteNode") && args.length == 2) {
                        nodes.add(new Object[]{args[0], args[1]});
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        XoneNFCRuntime nfc = new XoneNFCRuntime(app, null);
        FakeTag tag = new FakeTag();

        nfc.writeNdefMessageAsync("hello", "onwritten");
        // A pending write turns on reader mode until a tag arrives.
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(tag.tag());
        // The runtime posts the callback to the main thread, and idling runs it.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] text = tag.stored.getRecords()[0].getPayload();
        // A text record's first byte holds the language-code length in its low 6 bits; with a
        // two-letter code, the text starts at byte 3.
        assertEquals("hello", new String(Arrays.copyOfRange(text, 1 + (text[0] & 0x3F), text.length), StandardCharsets.UTF_8));
        assertEquals("onwritten", nodes.get(0)[0]);
        // The callback's first argument is the tag id in hex.
        assertEquals("04A17F", ((Object[]) nodes.get(0)[1])[0]);
        // Reader mode is turned off after the one write has been handled.
        assertFalse(shadowOf(adapter).isInReaderMode());

        nfc.readNdefMessageAsync("onread");
        shadowOf(adapter).dispatchTagDiscovered(tag.tag());
        shadowOf(Looper.getMainLooper()).idle();

        Object[] read = (Object[]) nodes.get(1)[1];
        assertEquals("onread", nodes.get(1)[0]);
        // The read callback's second argument wraps the message the tag held.
        assertEquals(tag.stored, ((NdefMessageWrapper) read[1]).message);
    }

    /** A tag without an NDEF message runs the read node of the screen's object with a null message, not the previous tag's. */
    @Test
    public void emptyTagGivesTheReadNodeANullMessage() throws Exception {
        // The leido node sets CIUDAD to the tag id when the message is present and to "vacio" when
        // it is null.
        XoneApplication appData = DemoApp.load(null, "<leido><action name=\"runscript\"><param name=\"id\"/><param name=\"mensaje\"/>"
                + "<script language=\"javascript\">self.setValue(\"CIUDAD\", mensaje == null ? \"vacio\" : id);</script></action></leido>");
        assertTrue(appData.GetCollection("Clientes").LoadAll());
        NfcAdapter adapter = enabledAdapter();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The screen shows the first loaded Clientes object, so the node's self is that object.
        screen.data = appData.GetCollection("Clientes").get(0);
        XoneNFCRuntime nfc = new XoneNFCRuntime(RuntimeEnvironment.getApplication(), null);
        FakeTag tag = new FakeTag();
        tag.stored = new NdefMessage(NdefRecord.createTextRecord("es", "hola"));

        nfc.readNdefMessageAsync("leido");
        shadowOf(adapter).dispatchTagDiscovered(tag.tag());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("04A17F", screen.data.get("CIUDAD"));

        // With no stored message, the new Tag's extras carry none, so the read must not reuse the
        // earlier message.
        tag.stored = null;
        nfc.readNdefMessageAsync("leido");
        shadowOf(adapter).dispatchTagDiscovered(tag.tag());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vacio", screen.data.get("CIUDAD"));
    }

    /** A tag's mail link is read as a URI with its scheme, as a web link is. */
    @Test
    public void mailLinkOfATagIsReadAsAUri() {
        NdefRecordWrapper link = new NdefRecordWrapper(NdefRecord.createUri("mailto:ana@example.com"));
        // The URI's scheme comes back without its colon, as "mailto".
        assertEquals("mailto", link.getUri().get("scheme"));
    }
}
