/*
 * Parses an XML input stream into a tree of TreeNode objects and carries that tree across Android
 * Parcels. load detects the declared encoding and steps past a byte order mark. It then feeds
 * pull-parser events through parseXml to an XmlTreeBuilder, whose finished root replaces root. The
 * static helpers need a rewindable stream: either a FileInputStream, rewound through its channel,
 * or a stream that supports mark and reset.
 */
package app.xml;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import activitysupport.XmlNodeProvider;
import lombok.SneakyThrows;

public final class XmlDocument implements XmlNodeProvider, Parcelable {

    public TreeNode root;

    @Override
    public TreeNode getXmlNode() {
        return root;
    }

    public XmlDocument() {}

    public XmlDocument(Parcel in) {
        root = in.readParcelable(TreeNode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(root, i);
    }

    public static XmlDocument create() {
        return new XmlDocument();
    }

    @SneakyThrows
    public int load(final Context ctx, String elementName, final InputStream reader, boolean classify)  {
        final XmlTreeBuilder tb = new XmlTreeBuilder(this, elementName, classify);

        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        final XmlPullParser xpp = factory.newPullParser();

        // Order matters. The first skip marks the stream start, and detectEncoding reads ahead and
        // then rewinds to that start. The mark must therefore be skipped again before the parser
        // sees the stream.
        skipByteOrderMark(reader);
        final String encoding = detectEncoding(reader);
        skipByteOrderMark(reader);
        xpp.setInput(reader, encoding);
        parseXml(ctx, xpp, tb);
        // Reached only after the whole document parses, so an exception leaves any previous tree
        // in place.
        root = tb.getRoot();

        return 0;

    }

    public static class XmlDocumentCreator implements Parcelable.Creator<XmlDocument> {
        public XmlDocument createFromParcel(Parcel in) {
            return new XmlDocument(in);
        }

        public XmlDocument[] newArray(int size) {
            return new XmlDocument[size];
        }
    }

    public static final Parcelable.Creator<XmlDocument> CREATOR = new XmlDocumentCreator();

    /**
     * Uses nextToken rather than next, so comments and processing instructions also arrive as
     * events. Only the cases below are forwarded, and entity references go to the builder as text.
     */
    public static void parseXml(final Context ctx, XmlPullParser xpp, XmlTreeBuilder tb)
        throws IOException, XmlPullParserException {
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    tb.startDocument();
                    break;
                case XmlPullParser.START_TAG:
                    String nsDesc = xpp.getName();
                    // Attributes are read here, while the parser still sits on the start tag.
                    AttributeMap attrs = new AttributeMap(xpp);
                    tb.startElement(ctx, nsDesc, attrs);
                    break;
                case XmlPullParser.END_TAG:
                    tb.endElement();
                    break;
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                    tb.characters(xpp.getText());
                    break;
            }
            eventType  = xpp.nextToken();
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static String detectEncoding(final InputStream inputStream) throws IOException {
        String result = "UTF-8";
        try {
            final InputStreamReader isr = new InputStreamReader(inputStream);
            final BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("<?xml ")) {
                    final Pattern p = Pattern.compile("^<\\?xml.+?encoding\\s*=\\s*[\"']([^\"']+)[\"'].*?\\?>");
                    final Matcher m = p.matcher(line);
                    if (m.matches()) {
                        final String encoding = m.group(1);
                        if (!TextUtils.isEmpty(encoding)) {
                            result = encoding.toUpperCase(Locale.US);
                            break;
                        }
                    }
                } else if (!TextUtils.isEmpty(line.trim()))
                    break;
            }
        } finally {
            resetStream(inputStream);
        }

        return result;
    }

    /**
     * A FileInputStream goes back to byte 0 regardless of any mark. Other streams return to their
     * last mark; when marks are unsupported, the error is logged and reset is still called.
     */
    public static void resetStream(InputStream inputStream) throws IOException {
        if (inputStream instanceof FileInputStream) {
            FileInputStream fis = (FileInputStream) inputStream;
            fis.getChannel().position(0);
        } else {
            if (!inputStream.markSupported()) {
                Utils.logErrorMessage("ExampleFramework", "XmlDocument.getXmlEncoding(): Marks are not supported on "
                    + inputStream.getClass().getName());
            }
            inputStream.reset();
        }
    }

    public static void skipByteOrderMark(InputStream inputStream) throws IOException {
        /*
        * Skips a Byte Order Mark (BOM) at the start of the stream, if present, before the stream
        * is handed to the xml parser.
        * */
        String UTF8_BOM = "\uFEFF";
        byte[] str = UTF8_BOM.getBytes();
        byte[] bom = new byte[str.length];
        // The Integer.MAX_VALUE read limit keeps the mark valid however far detectEncoding reads
        // afterwards.
        inputStream.mark(Integer.MAX_VALUE);
        // An empty stream throws EOFException. A short read simply fails the comparison and
        // rewinds.
        if (inputStream.read(bom) == -1) {
            throw new EOFException("End of input stream reached");
        }
        if (!Arrays.equals(bom, str)) {
            resetStream(inputStream);
        }
    }
};
