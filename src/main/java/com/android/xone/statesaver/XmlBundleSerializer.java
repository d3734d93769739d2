/*
 * Wraps the serializer that Xml.newSerializer returns and forwards each XmlSerializer call to it
 * unchanged. The chaining methods startTag, attribute, endTag and both text overloads return this
 * wrapper and not the delegate's return value, so a chain of calls stays on the wrapper. All state
 * lives in the delegate: the output target, open tags, namespace prefixes and depth. As with any
 * serializer, setOutput must come before anything is written.
 */
package com.android.xone.statesaver;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The platform's XML serializer, for bundles saved as XML.
 */
public final class XmlBundleSerializer implements XmlSerializer {
    /**
     * Created per instance, so two wrappers never share output or tag state.
     */
    private final XmlSerializer delegate = Xml.newSerializer();

    @Override
    public void setFeature(String name, boolean state) {
        delegate.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return delegate.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        delegate.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return delegate.getProperty(name);
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        delegate.setOutput(os, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        delegate.setOutput(writer);
    }

    /**
     * Writes the XML declaration with this encoding; a null standalone leaves that attribute out.
     */
    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        delegate.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        delegate.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        delegate.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return delegate.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        // Counts the tags opened and not yet closed in the delegate; it is 0 before the first
        // startTag.
        return delegate.getDepth();
    }

    @Override
    public String getNamespace() {
        return delegate.getNamespace();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        delegate.startTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        delegate.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // The delegate checks that namespace and name match the open tag; this wrapper adds no
        // check of its own.
        delegate.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        // The delegate escapes markup characters in the text.
        delegate.text(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        delegate.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException {
        // The text is written as a CDATA section, without escaping.
        delegate.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException {
        delegate.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        delegate.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        delegate.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException {
        delegate.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        delegate.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        // Pushes buffered output to the stream or writer given to setOutput; endDocument also
        // closes open tags and flushes.
        delegate.flush();
    }
}
