/*
 * Gives scripts an XMLSerializer constructor whose objects turn an XML node back into text.
 * serializeToString unwraps the script wrapper to its XmlNode. The write method then walks the
 * tree depth first, emitting start tag, attributes, text, each child in list order and end tag.
 * Its output goes into an XmlPull serializer backed by a StringWriter, whose contents become the
 * result.
 */
package com.pelvera.android.javascript.objects.xml.serializer;

import android.util.Xml;

import androidx.annotation.Keep;

import activitysupport.AppContext;
import activitysupport.NodeAttributes;
import activitysupport.XmlNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.xmlpull.v1.XmlSerializer;

import xone.runtime.core.XoneXmlObjectWrapper;

/**
 * The script constructor XMLSerializer: new XMLSerializer().serializeToString(node) gives the XML
 * text of a scripts' XML node (as DOMParser gives it): its element, attributes, text and children.
 */
public class NativeXMLSerializer extends BaseFunction {
    public final AppContext app;

    @Keep
    public NativeXMLSerializer(AppContext app) {
        this.app = app;
    }

    @Override
    public String getFunctionName() {
        return "XMLSerializer";
    }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        NativeObject serializer = new NativeObject();
        ScriptRuntime.setBuiltinProtoAndParent(serializer, scope, TopLevel.Builtins.Object);
        ScriptableObject.putProperty(serializer, "serializeToString", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // jsToJava unwraps the script value, so a wrapped node arrives as its Java object;
                // with no argument, null is passed and rejected by the type check.
                return serializeToString(args.length > 0 ? Context.jsToJava(args[0], Object.class) : null);
            }
        });
        return serializer;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return construct(cx, scope, args);
    }

    public static String serializeToString(Object node) {
        // Either the wrapper that scripts hold or a bare XmlNode is accepted.
        if (node instanceof XoneXmlObjectWrapper) {
            node = ((XoneXmlObjectWrapper) node).getNode();
        }
        if (!(node instanceof XmlNode)) {
            // Any other value, null included, becomes a script TypeError.
            throw ScriptRuntime.typeError("serializeToString: argument is not a node");
        }
        try {
            StringWriter writer = new StringWriter();
            XmlSerializer out = Xml.newSerializer();
            // The output must be set before any tag is written; since startDocument is never
            // called, the text starts directly with the root tag.
            out.setOutput(writer);
            write(out, (XmlNode) node);
            // Flushing pushes output still buffered in the serializer into the writer before its
            // text is read.
            out.flush();
            return writer.toString();
        } catch (IOException ex) {
            throw ScriptRuntime.constructError("Error", "Cannot serialize XML: " + ex.getMessage());
        }
    }

    private static void write(XmlSerializer out, XmlNode node) throws IOException {
        // Tags and attributes are written with a null namespace.
        out.startTag(null, node.getName());
        NodeAttributes attributes = node.getAttributes();
        // A null attribute list counts as no attributes; each attribute is written under its local
        // name.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            out.attribute(null, attributes.getLocalName(i), attributes.getValue(i));
        }
        // A node's text is written before any child element, so it always precedes the children in
        // the output.
        if (node.getText() != null) {
            out.text(node.getText());
        }
        List children = node.getChildren();
        // Recursion goes as deep as the tree; each child must be an XmlNode, or the cast throws.
        for (int i = 0; children != null && i < children.size(); i++) {
            write(out, (XmlNode) children.get(i));
        }
        // The end tag reuses the node's name so that it matches the start tag written above.
        out.endTag(null, node.getName());
    }
}
