/*
 * XML element node that keeps its own namespace declarations and attributes alongside the children
 * handled by XmlNode. parse reads declarations and attributes from the parser's current start tag
 * and lets XmlNode read the content. It then requires and consumes the matching end tag. writeTo
 * emits the declarations as prefixes, then the start tag, attributes, children and end tag. Child
 * lookups go to the delegate node instead of this element when one is set.
 */
package xml.soap;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class SoapElement extends XmlNode {
    /**
     * Each entry is a String[3] of namespace, name and value; null until the first setAttribute.
     */
    public Vector attributes;
    public XmlNode delegate;
    /**
     * Each entry is a String[2] of prefix and URI in declaration order; null until the first
     * addNamespace.
     */
    public Vector namespaces;
    public final String namespace;
    public final String name;

    public SoapElement() {
        super();
        this.namespace = null;
        this.name = null;
    }

    public SoapElement(String nspace, String name) {
        super();
        this.namespace = nspace;
        this.name = name;
    }

    @Override
    public SoapElement getElement(String ns, String child) {
        XmlNode del = this.delegate;
        if (del == null) {
            return super.getElement(ns, child);
        } else {
            return del.getElement(ns, child);
        }
    }

    @Override
    public void parse(XmlPullParser xmlpull) throws IOException, XmlPullParserException {
        // The count at depth minus one is what ancestors declared, so the range covers only this
        // start tag's own declarations; e.g. counts 2 and 4 add entries 2 and 3.
        for (int cnt = xmlpull.getNamespaceCount(xmlpull.getDepth() - 1);
             cnt < xmlpull.getNamespaceCount(xmlpull.getDepth()); cnt++) {
            this.addNamespace(xmlpull.getNamespacePrefix(cnt),
                    xmlpull.getNamespaceUri(cnt));
        }

        for (int i = 0; i < xmlpull.getAttributeCount(); i++) {
            this.setAttribute(xmlpull.getAttributeNamespace(i),
                    xmlpull.getAttributeName(i),
                    xmlpull.getAttributeValue(i));
        }

        // An empty tag such as <a/> still reports a separate END_TAG, so one nextToken reaches it.
        if (xmlpull.isEmptyElementTag()) {
            xmlpull.nextToken();
        } else {
            xmlpull.nextToken();
            super.parse(xmlpull);
            // E.g. <a></a> ends with a single empty IGNORABLE_WHITESPACE child, while <a/> has no
            // children.
            if (this.getChildCount() == 0) {
                this.addChild(XmlPullParser.IGNORABLE_WHITESPACE, "");
            }
        }

        // With the default constructor both namespace and name are null, which require treats as
        // matching any end tag; otherwise a mismatch throws.
        xmlpull.require(XmlPullParser.END_TAG, this.getNamespace(), this.getName());
        xmlpull.nextToken();
    }

    public int getAttributeCount() {
        return attributes == null ? 0 : attributes.size();
    }

    /**
     * Index accessors expect 0 <= index < getAttributeCount(); with no attributes the vector is
     * null and any index throws.
     */
    public String getAttributeName(int index) {
        return ((String[]) attributes.elementAt(index))[1];
    }

    public String getAttributeNamespace(int index) {
        return ((String[]) attributes.elementAt(index))[0];
    }

    public String getAttributeValue(int index) {
        return ((String[]) attributes.elementAt(index))[2];
    }

    public String getName() {
        return name;
    }


    public String getNamespace() {
        return namespace;
    }


    public String getNamespacePrefix(int pos) {
        return ((String[]) namespaces.elementAt(pos))[0];
    }


    public String getNamespaceUri(int pos) {
        return ((String[]) namespaces.elementAt(pos))[1];
    }


    public void setAttribute(String namespace, String name, String value) {
        if (attributes == null) attributes = new Vector();

        // A null namespace is stored as empty so the equals checks below never see null in slot 0.
        if (namespace == null) namespace = "";

        // An existing entry with the same namespace and name is updated, or removed when value is
        // null; only a miss appends.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            String[] cur = (String[]) attributes.elementAt(i);
            if (cur[0].equals(namespace) && cur[1].equals(name)) {
                if (value == null)
                    attributes.removeElementAt(i);
                else
                    cur[2] = value;
                return;
            }
        }
        attributes.addElement(new String[]{namespace, name, value});
    }

    public void setDelegate(XmlNode node) {
        this.delegate = node;
    }

    public void addNamespace(String prefix, String namespace) {
        if (this.namespaces == null) namespaces = new Vector();

        namespaces.addElement(new String[]{prefix, namespace});
    }

    /**
     * Prefixes must be bound before startTag so the serializer declares them on this element.
     */
    public void writeTo(XmlSerializer writer) throws IOException {
        if (namespaces != null) {
            for (int i = 0; i < namespaces.size(); i++) {
                writer.setPrefix(getNamespacePrefix(i), getNamespaceUri(i));
            }
        }

        writer.startTag(this.getNamespace(), this.getName());
        int cnt = getAttributeCount();
        for (int i = 0; i < cnt; i++) {
            writer.attribute(getAttributeNamespace(i), getAttributeName(i), getAttributeValue(i));
        }

        writeChildren(writer);
        writer.endTag(this.getNamespace(), this.getName());
    }


}
