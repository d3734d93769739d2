/*
 * Holds the ordered children of a SOAP XML node and moves them between a pull parser and a
 * serializer. The children live in two parallel sequences: the objects in a Vector, and their type
 * codes in a StringBuilder, one char each at the same index. Every insertion updates both. parse
 * fills them from parser events, the accessors read them by index, and writeChildren sends each
 * child back through the serializer call that matches its type.
 */
package xml.soap;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A node of a SOAP document that holds children: elements and text, each with its type as the
 * pull parser names them (XmlPullParser.TEXT, CDSECT, IGNORABLE_WHITESPACE...; {@link #ELEMENT}
 * for an element).
 */
public class XmlNode {
    /**
     * 2 is also the value of XmlPullParser.START_TAG, so elements share the parser's numbering.
     */
    public static final int ELEMENT = 2;

    public Vector children;
    public StringBuilder types;

    public XmlNode() {
    }

    public void addChild(int type, Object child) {
        addChild(getChildCount(), type, child);
    }

    public void addChild(int index, int type, Object child) {
        if (child == null) {
            throw new NullPointerException("child == null");
        }
        // Both sequences are created together on the first insertion; a node with no children
        // keeps both null.
        if (children == null) {
            children = new Vector();
            types = new StringBuilder();
        }
        // The check runs before anything is inserted, so a rejected child leaves both sequences
        // unchanged.
        if (type == ELEMENT && !(child instanceof SoapElement)) {
            throw new IllegalArgumentException("Element child must be a SoapElement");
        }
        // The index must be between 0 and the child count. The Vector insert runs first, so an
        // out-of-range index throws before the types change.
        children.insertElementAt(child, index);
        types.insert(index, (char) type);
    }

    public void append(int type, Object child) {
        addChild(type, child);
    }

    /**
     * A new element, not yet added anywhere.
     */
    public SoapElement findChild(String namespace, String name) {
        return new SoapElement(namespace, name);
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * The index must be below getChildCount(); a node without children has a null Vector.
     */
    public Object getChild(int index) {
        return children.elementAt(index);
    }

    public int getType(int index) {
        return types.charAt(index);
    }

    public String getText(int index) {
        return isText(index) ? (String) getChild(index) : null;
    }

    public boolean isText(int index) {
        int type = getType(index);
        return type == XmlPullParser.TEXT || type == XmlPullParser.IGNORABLE_WHITESPACE
                || type == XmlPullParser.CDSECT;
    }

    public SoapElement getElement(int index) {
        Object child = getChild(index);
        return child instanceof SoapElement ? (SoapElement) child : null;
    }

    /**
     * The first child element with that name (and namespace, when one is given), or null.
     */
    public SoapElement getElement(String namespace, String name) {
        for (int i = 0; i < getChildCount(); i++) {
            SoapElement element = getElement(i);
            // A null namespace matches any namespace; name must not be null.
            if (element != null && name.equals(element.getName())
                    && (namespace == null || namespace.equals(element.getNamespace()))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Reads children until the end tag of the enclosing element (or the end of the document),
     * leaving the parser on it.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean leave = false;
        do {
            // Each pass reads the parser's current event instead of advancing first.
            int type = parser.getEventType();
            switch (type) {
                case XmlPullParser.START_TAG: {
                    SoapElement child = new SoapElement(parser.getNamespace(), parser.getName());
                    addChild(ELEMENT, child);
                    child.parse(parser);
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                // End tags and the end of the document stop the loop without advancing the parser.
                case XmlPullParser.END_TAG:
                    leave = true;
                    break;
                default:
                    if (parser.getText() != null) {
                        // A resolved entity reference is kept as plain text. One with no text but
                        // a name is kept as an ENTITY_REF holding the name, and an event with
                        // neither adds nothing.
                        addChild(type == XmlPullParser.ENTITY_REF ? XmlPullParser.TEXT : type, parser.getText());
                    } else if (type == XmlPullParser.ENTITY_REF && parser.getName() != null) {
                        addChild(XmlPullParser.ENTITY_REF, parser.getName());
                    }
                    // nextToken, not next, so comments, CDSECT sections and whitespace arrive as
                    // events of their own.
                    parser.nextToken();
            }
        } while (!leave);
    }

    public void writeChildren(XmlSerializer writer) throws IOException {
        for (int i = 0; i < getChildCount(); i++) {
            int type = getType(i);
            Object child = getChild(i);
            switch (type) {
                // Each type goes to its own serializer call, so an ENTITY_REF child is written
                // back as a reference rather than as escaped text; a type with no case here
                // throws.
                case ELEMENT:
                    ((SoapElement) child).writeTo(writer);
                    break;
                case XmlPullParser.TEXT:
                    writer.text((String) child);
                    break;
                case XmlPullParser.IGNORABLE_WHITESPACE:
                    writer.ignorableWhitespace((String) child);
                    break;
                case XmlPullParser.CDSECT:
                    writer.cdsect((String) child);
                    break;
                case XmlPullParser.COMMENT:
                    writer.comment((String) child);
                    break;
                case XmlPullParser.ENTITY_REF:
                    writer.entityRef((String) child);
                    break;
                case XmlPullParser.PROCESSING_INSTRUCTION:
                    writer.processingInstruction((String) child);
                    break;
                case XmlPullParser.DOCDECL:
                    writer.docdecl((String) child);
                    break;
                default:
                    throw new IllegalStateException("Unknown child type " + type);
            }
        }
    }
}
