package com.pelvera.android.javascript.objects.xml.serializer;

import androidx.annotation.Keep;

import activitysupport.AppContext;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.w3c.dom.Node;

/**
 * The script constructor XMLSerializer: new XMLSerializer().serializeToString(node) gives the XML
 * text of a DOM node.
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
                Object node = args.length > 0 ? Context.jsToJava(args[0], Node.class) : null;
                return serializeToString((Node) node);
            }
        });
        return serializer;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return construct(cx, scope, args);
    }

    public static String serializeToString(Node node) {
        if (node == null) {
            throw ScriptRuntime.typeError("serializeToString: argument is not a node");
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                    node.getNodeType() == Node.DOCUMENT_NODE ? "no" : "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw ScriptRuntime.constructError("Error", "Cannot serialize XML: " + ex.getMessage());
        }
    }
}
