/*
 * Turns a SoapRequest tree into an envelope and an answer envelope back into a value. Before
 * write, callers set request and headers; write emits Envelope, Header and Body in that order, the
 * request tree written recursively inside Body. After read, getResult or getContent holds the
 * converted first element of the answer's Body. read parses the whole answer into SoapElement
 * nodes, finds Body among the root's children, then either throws the Fault or converts the first
 * element.
 */
package soap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import xml.soap.SoapElement;
import xml.soap.XmlNode;

/**
 * A SOAP envelope: version 110 (SOAP 1.1) or 120 (SOAP 1.2). It writes the request with the
 * header elements, and reads an answer: its body's first element becomes a {@link SoapRequest}
 * (an element holding only text gives a text value), and a Fault is thrown as a
 * {@link SoapFaultException}.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * A SOAP Fault answer.
     */
    public static class SoapFaultException extends IOException {
        /**
         * Null when the fault holds neither a faultcode nor a Code element.
         */
        public final String faultCode;

        public SoapFaultException(String faultCode, String faultString) {
            super(faultString);
            this.faultCode = faultCode;
        }
    }

    public final int version;
    public final String env;
    public SoapRequest request;
    public SoapElement[] headers;
    public Object result;

    public SoapEnvelope(int version) {
        this.version = version;
        // Any version of 120 or more picks the SOAP 1.2 namespace; every other value, 110
        // included, picks SOAP 1.1.
        this.env = version >= VER12 ? ENV12 : ENV11;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", env);
        writer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
        writer.startTag(env, "Envelope");
        // Header is written even when headers is null or empty, so the envelope always has one.
        writer.startTag(env, "Header");
        if (headers != null) {
            for (SoapElement header : headers) {
                if (header != null) {
                    header.writeTo(writer);
                }
            }
        }
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        if (request != null) {
            writeRequest(writer, request);
        }
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /**
     * A nested SoapRequest is written under its own name and namespace, so the property name it
     * was added under is dropped; plain values become child elements in the parent's namespace,
     * with a null value giving an empty element.
     */
    private static void writeRequest(XmlSerializer writer, SoapRequest request) throws IOException {
        String ns = request.getNamespace() == null ? "" : request.getNamespace();
        writer.startTag(ns, request.getName());
        for (int i = 0; i < request.getPropertyCount(); i++) {
            Object value = request.getProperty(i);
            if (value instanceof SoapRequest) {
                writeRequest(writer, (SoapRequest) value);
            } else {
                writer.startTag(ns, request.getPropertyName(i));
                if (value != null) {
                    writer.text(String.valueOf(value));
                }
                writer.endTag(ns, request.getPropertyName(i));
            }
        }
        writer.endTag(ns, request.getName());
    }

    /**
     * Reads the answer envelope; the result is then in {@link #getResult()}.
     */
    public void read(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        XmlNode document = new XmlNode();
        SoapElement root = new SoapElement(parser.getNamespace(), parser.getName());
        // The document node holds the root element as its element child.
        document.addChild(XmlNode.ELEMENT, root);
        root.parse(parser);
        SoapElement body = null;
        // Names are compared without namespace, so Body matches in both versions; if several
        // match, the last one wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            SoapElement child = root.getElement(i);
            if (child != null && "Body".equals(child.getName())) {
                body = child;
            }
        }
        // Cleared first so the value of an earlier read does not survive an answer without a Body.
        result = null;
        if (body == null) {
            return;
        }
        // Only the first element child of Body counts; if Body holds no element, result stays
        // null.
        for (int i = 0; i < body.getChildCount(); i++) {
            SoapElement child = body.getElement(i);
            if (child == null) {
                continue;
            }
            if ("Fault".equals(child.getName())) {
                throw fault(child);
            }
            result = toValue(child);
            return;
        }
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        read(parser);
    }

    private static SoapFaultException fault(SoapElement fault) {
        // The search goes depth-first, so it finds SOAP 1.1 faultcode directly under Fault and
        // SOAP 1.2 Code; textOf then takes nested text too, e.g. Code holding Value "soap:Sender"
        // gives "soap:Sender".
        String code = textOf(findDeep(fault, "faultcode", "Code"));
        String text = textOf(findDeep(fault, "faultstring", "Text"));
        // An element that is found but holds no text gives "", not null, so the default message is
        // used only when no faultstring or Text element exists.
        return new SoapFaultException(code, text == null ? "SOAP fault" : text);
    }

    private static SoapElement findDeep(SoapElement element, String name1, String name2) {
        for (int i = 0; i < element.getChildCount(); i++) {
            SoapElement child = element.getElement(i);
            if (child == null) {
                continue;
            }
            if (name1.equals(child.getName()) || name2.equals(child.getName())) {
                return child;
            }
            SoapElement found = findDeep(child, name1, name2);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String textOf(SoapElement element) {
        if (element == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                sb.append(element.getText(i));
            } else if (element.getElement(i) != null) {
                String inner = textOf(element.getElement(i));
                if (inner != null) {
                    sb.append(inner);
                }
            }
        }
        // Only the joined text is trimmed; whitespace between its pieces stays.
        return sb.toString().trim();
    }

    /**
     * An element with child elements becomes a SoapRequest; one with only text, that text.
     */
    private static Object toValue(SoapElement element) {
        // For example, Price holding "12" gives "12", while Item holding A "1" and B "2" gives a
        // SoapRequest Item with A="1" and B="2". Repeated child names are all kept, in order.
        boolean hasElements = false;
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getElement(i) != null) {
                hasElements = true;
                break;
            }
        }
        if (!hasElements) {
            String text = textOf(element);
            return text == null ? "" : text;
        }
        SoapRequest value = new SoapRequest(element.getNamespace(), element.getName());
        for (int i = 0; i < element.getChildCount(); i++) {
            SoapElement child = element.getElement(i);
            if (child != null) {
                value.addProperty(child.getName(), toValue(child));
            }
        }
        return value;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Returns the same field as getResult.
     */
    public Object getContent() {
        return result;
    }
}
