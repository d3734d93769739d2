/*
 * Holds persistable values in the inherited map and can parcel them or write them to, and read
 * them from, XML or a binary file. getPersistableBundleCompat, putPersistableBundleCompat and the
 * save methods call unparcel first, so data still held as a parcel is expanded before use. XML
 * goes through JsUtils with an XmlValueHandler. Nested bundles, Parcelables and Serializables are
 * written as pbundle_as_map, parcelable_object and serializable_object elements, and the last two
 * hold Base64 text that the restore methods decode. Parceling turns off the parcel's
 * file-descriptor allowance through reflected Parcel methods for the duration of the write.
 */
package com.android.xone.statesaver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

@Keep
@TargetApi(Build.VERSION_CODES.FROYO)
public final class PersistableBundleCompat extends BaseBundleCompat implements Cloneable, Parcelable  {
    /**
     * These are the XML element names; the serialize methods write the same strings as literals,
     * so both places must change together.
     */
    static final String TAG_PERSISTABLEMAP = "pbundle_as_map";
    static final String TAG_PARCELABLE = "parcelable_object";
    static final String TAG_SERIALIZABLE = "serializable_object";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CLASSNAME = "classname";
    /**
     * Shares the empty parcel of BaseBundleCompat (assigned in the static block); toString
     * compares against it by identity.
     */
    private static final Parcel EMPTY_PARCEL;
    /**
     * Reads the length prefix first; a negative length gives null instead of a bundle.
     */
    public static final Creator<PersistableBundleCompat> CREATOR = new Creator<PersistableBundleCompat>() {
        @Override
        public PersistableBundleCompat createFromParcel(Parcel in) {
            return parcelToPersistableBundleCompat(in);
        }

        @Override
        public PersistableBundleCompat[] newArray(int size) {
            return new PersistableBundleCompat[size];
        }
    };
    /**
     * Each method is resolved on its first use and then cached for later calls.
     */
    private static Method mParcelablePushAllowFds;
    private static Method mParcelableRestoreAllowFds;

    public PersistableBundleCompat() {
        super();
    }

    public PersistableBundleCompat(int capacity) {
        super(capacity);
    }

    public PersistableBundleCompat(PersistableBundleCompat b) {
        super(b);
    }

    public PersistableBundleCompat(Parcel p, int length) {
        super(p, length);
    }

    /**
     * Copies every entry, then replaces each nested Map with a bundle built recursively. A
     * non-null value that is not an Integer, Long, Double, String, Boolean, one of their arrays
     * (int, long, double, String, boolean), a bundle or a Parcelable throws
     * IllegalArgumentException.
     */
    private PersistableBundleCompat(Map<String, ?> b) {
        super();
        putAll(b);

        for (String key : b.keySet()) {
            Object value = b.get(key);
            if (value instanceof Map) {
                this.putPersistableBundleCompat(key, new PersistableBundleCompat((Map) value));
            } else if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Double) && !(value instanceof String) && !(value instanceof int[]) && !(value instanceof long[]) && !(value instanceof double[]) && !(value instanceof String[]) && !(value instanceof PersistableBundleCompat) && value != null && !(value instanceof Boolean) && !(value instanceof boolean[]) && !(value instanceof Parcelable)) {
                throw new IllegalArgumentException("Bad value in PersistableBundleCompat key=" + key + " value=" + value);
            }
        }
    }

    /**
     * Calls Parcel's private pushAllowFds and returns the boolean it reports, which writeToParcel
     * later hands to restoreAllowFds; any reflection failure becomes a RuntimeException.
     */
    @SuppressLint("PrivateApi")
    private static boolean invokePushAllowFds(Parcel p, boolean control) {
        try {
            if (mParcelablePushAllowFds == null) {
                mParcelablePushAllowFds = Parcel.class.getDeclaredMethod("pushAllowFds", Boolean.TYPE);
                mParcelablePushAllowFds.setAccessible(true);
            }

            return (Boolean)mParcelablePushAllowFds.invoke(p, control);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls Parcel's private restoreAllowFds with the saved setting; any reflection failure
     * becomes a RuntimeException.
     */
    @SuppressLint("PrivateApi")
    private static boolean invokeRestoreAllowFds(Parcel p, boolean control) {
        try {
            if (mParcelableRestoreAllowFds == null) {
                mParcelableRestoreAllowFds = Parcel.class.getDeclaredMethod("restoreAllowFds", Boolean.TYPE);
                mParcelableRestoreAllowFds.setAccessible(true);
            }

            return (Boolean)mParcelableRestoreAllowFds.invoke(p, control);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the int length written before the bundle data; a negative length stands for a null
     * bundle.
     */
    public static PersistableBundleCompat parcelToPersistableBundleCompat(Parcel in) {
        int length = in.readInt();
        return length < 0 ? null : new PersistableBundleCompat(in, length);
    }

    /**
     * Reading is delegated to BinaryBundleFile with the given format code.
     */
    public static PersistableBundleCompat restoreFromBinaryFile(File input, int binaryFileFormat) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        BinaryBundleFile helper = new BinaryBundleFile(input, binaryFileFormat);
        return helper.read();
    }

    /**
     * Behaves like restoreFromBinaryFile, except that every exception is rethrown wrapped in a
     * RuntimeException.
     */
    public static PersistableBundleCompat restoreFromBinaryFileUnsafe(File input, int binaryFileFormat) {
        try {
            return restoreFromBinaryFile(input, binaryFileFormat);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects the parser to be on the bundle's start tag. It scans forward to the first child
     * start tag and reads the whole map from there with JsUtils.readMapXml. If the element or the
     * document ends without a child, an empty bundle is returned.
     */
    public static PersistableBundleCompat restoreFromXml(XmlPullParser in) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, XmlPullParserException {
        int outerDepth = in.getDepth();
        String startingTag = in.getName();
        String[] name = new String[1];

        int event;
        while((event = in.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || in.getDepth() < outerDepth)) {
            if (event == XmlPullParser.START_TAG) {
                return new PersistableBundleCompat(JsUtils.readMapXml(in, startingTag, name, new XmlValueHandler()));
            }
        }

        return new PersistableBundleCompat();
    }

    /**
     * Opens the file as UTF-8 XML and reads one bundle from it; the stream is closed even when
     * parsing throws.
     */
    public static PersistableBundleCompat restoreFromXmlFile(File input) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, XmlPullParserException {
        FileInputStream inputStream = null;

        PersistableBundleCompat result;
        try {
            inputStream = new FileInputStream(input);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "UTF-8");
            result = restoreFromXml(parser);
        } finally {
            Utils.closeSafely(inputStream);
        }

        return result;
    }

    /**
     * Expects the parser to be on a parcelable_object start tag, and takes the class name from
     * attribute index 1. That matches serializeParcelable, which writes name and then classname.
     * The first text node is Base64-decoded, unmarshalled into a fresh parcel rewound to 0, and
     * read by the Creator that ViewLayoutSpec returns for the class. The result is null if no text
     * is found.
     */
    public static Parcelable restoreParcelableFromXml(XmlPullParser in) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, XmlPullParserException {
        int outerDepth = in.getDepth();
        String classname = in.getAttributeValue(1);

        int event;
        while((event = in.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || in.getDepth() < outerDepth)) {
            if (event == XmlPullParser.TEXT) {
                String rawBase64 = in.getText();
                // Leaves the parser on the element's end tag, so the caller continues after this
                // element.
                in.nextTag();
                byte[] parcelByteArray = Base64.decode(rawBase64, Base64.NO_WRAP);
                Creator c = ViewLayoutSpec.getCreator(classname);
                Parcel p = Parcel.obtain();
                try {
                    p.unmarshall(parcelByteArray, 0, parcelByteArray.length);
                    p.setDataPosition(0);
                    return (Parcelable)c.createFromParcel(p);
                } finally {
                    // The parcel is recycled once the Creator has read it, so the Creator must
                    // copy whatever it keeps.
                    p.recycle();
                }
            }
        }

        return null;
    }

    /**
     * Scans the same way as restoreParcelableFromXml, but the decoded bytes go through Java object
     * deserialization; both streams are closed even when readObject throws.
     */
    public static Serializable restoreSerializableFromXml(XmlPullParser in) throws IOException, ClassNotFoundException, XmlPullParserException {
        int outerDepth = in.getDepth();

        int event;
        while((event = in.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || in.getDepth() < outerDepth)) {
            if (event == XmlPullParser.TEXT) {
                String rawBase64 = in.getText();
                in.nextTag();
                byte[] serializedAsArray = Base64.decode(rawBase64, Base64.NO_WRAP);
                ByteArrayInputStream bais = null;
                ObjectInputStream ois = null;

                Serializable result;
                try {
                    bais = new ByteArrayInputStream(serializedAsArray);
                    ois = new ObjectInputStream(bais);
                    result = (Serializable)ois.readObject();
                } finally {
                    Utils.closeAllSafely(ois, bais);
                }

                return result;
            }
        }

        return null;
    }

    /**
     * Writes the Parcelable with flags 0 into a temporary parcel, marshals it, and stores the
     * bytes as single-line Base64. The name and classname attributes are written in that order,
     * because the restore side reads the class name by index.
     */
    public static void serializeParcelable(XmlSerializer out, Parcelable p, String key) throws IOException {
        Parcel parcel = Parcel.obtain();
        String b64EncodedParcel;
        try {
            p.writeToParcel(parcel, 0);
            b64EncodedParcel = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
        out.startTag((String)null, "parcelable_object");
        out.attribute((String)null, "name", key);
        out.attribute((String)null, "classname", p.getClass().getName());
        out.text(b64EncodedParcel);
        out.endTag((String)null, "parcelable_object");
    }

    /**
     * Nests the bundle's map XML inside a pbundle_as_map element whose name attribute is the key.
     */
    public static void serializePersistableBundleCompat(XmlSerializer out, PersistableBundleCompat persistableBundle, String key) throws IOException, XmlPullParserException {
        out.startTag((String)null, "pbundle_as_map");
        out.attribute((String)null, "name", key);
        persistableBundle.saveToXml(out);
        out.endTag((String)null, "pbundle_as_map");
    }

    /**
     * Serializes the object into memory and writes it as single-line Base64. A serialization
     * failure surfaces as an IOException before any tag is started.
     */
    public static void serializeSerializable(XmlSerializer out, Serializable s, String key) throws IOException {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;

        byte[] serializedAsArray;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(s);
            serializedAsArray = baos.toByteArray();
        } finally {
            Utils.closeAllSafely(oos, baos);
        }

        String b64EncodedSerialized = Base64.encodeToString(serializedAsArray, Base64.NO_WRAP);
        out.startTag((String)null, "serializable_object");
        out.attribute((String)null, "name", key);
        out.text(b64EncodedSerialized);
        out.endTag((String)null, "serializable_object");
    }

    /**
     * super.clone() runs only for its CloneNotSupportedException check; the copy that is returned
     * comes from the copy constructor.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        return new PersistableBundleCompat(this);
    }

    /**
     * Returns null when the key is absent, when it maps to null, or when it holds another type;
     * only the last case calls typeWarning.
     */
    public PersistableBundleCompat getPersistableBundleCompat(String key) {
        this.unparcel();
        Object o = this.mMap.get(key);
        if (o == null) {
            return null;
        } else {
            try {
                return (PersistableBundleCompat)o;
            } catch (ClassCastException e) {
                this.typeWarning(key, o, "Bundle", e);
                return null;
            }
        }
    }

    public void putPersistableBundleCompat(String key, PersistableBundleCompat value) {
        this.unparcel();
        this.mMap.put(key, value);
    }

    /**
     * Expands any parceled data first, so the helper writes the current map.
     */
    public void saveToBinaryFile(File output, int binaryFileFormat) {
        this.unparcel();
        BinaryBundleFile helper = new BinaryBundleFile(output, binaryFileFormat);
        helper.write(this);
    }

    public void saveToXml(XmlSerializer out) throws IOException, XmlPullParserException {
        this.unparcel();
        JsUtils.writeMapXml(this.mMap, out, new XmlValueHandler());
    }

    /**
     * Writes UTF-8 XML through XmlBundleSerializer and flushes before closing the stream; the
     * stream is closed even when writing fails.
     */
    public void saveToXml(File output) throws IOException, XmlPullParserException {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(output);
            XmlSerializer serializer = new XmlBundleSerializer();
            serializer.setOutput(outputStream, "UTF-8");
            this.saveToXml(serializer);
            serializer.flush();
        } finally {
            Utils.closeSafely(outputStream);
        }

    }

    /**
     * Does not unparcel: parceled content is reported by its size, or as EMPTY_PARCEL when
     * identical to the shared empty parcel; otherwise the map is printed.
     */
    @Override
    public synchronized String toString() {
        if (this.mParcelledData != null) {
            return this.mParcelledData == EMPTY_PARCEL ? "PersistableBundleCompat[EMPTY_PARCEL]" : "PersistableBundleCompat[mParcelledData.dataSize=" + this.mParcelledData.dataSize() + "]";
        } else {
            return "PersistableBundleCompat[" + this.mMap.toString() + "]";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * File descriptors are disallowed while the bundle is written, and the previous setting is
     * restored afterwards, even when the write throws.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        boolean oldAllowFds = invokePushAllowFds(parcel, false);

        try {
            this.writeToParcelInner(parcel, flags);
        } finally {
            invokeRestoreAllowFds(parcel, oldAllowFds);
        }

    }

    static {
        EMPTY_PARCEL = BaseBundleCompat.EMPTY_PARCEL;
    }
}
