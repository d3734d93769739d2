/*
 * Gives scripts a DOMParser constructor whose objects turn XML text into the scripts' XML node
 * type. Each construction builds a new plain object carrying one parseFromString function, which
 * reads the text, loads it into an XmlDocument and wraps the document's node. Calling DOMParser
 * without new gives the same kind of object.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import androidx.annotation.Keep;

import activitysupport.AppContext;
import activitysupport.ScriptRuntime2;

import app.xml.XmlDocument;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;

import xone.runtime.core.XoneXmlObjectWrapper;

/**
 * The script constructor DOMParser: new DOMParser().parseFromString(text, mimeType) gives the root
 * element of the text as the scripts' XML node (XoneXmlObjectWrapper), which selectNodes,
 * selectSingleNode, getAttribute and getParent walk and XMLSerializer writes back.
 */
public class NativeDOMParser extends BaseFunction {
    public final AppContext app;

    @Keep
    public NativeDOMParser(AppContext app) {
        this.app = app;
    }

    @Override
    public String getFunctionName() {
        return "DOMParser";
    }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        NativeObject parser = new NativeObject();
        // Giving the new object the built-in Object prototype and the scope as parent makes it
        // behave like an ordinary script object.
        ScriptRuntime.setBuiltinProtoAndParent(parser, scope, TopLevel.Builtins.Object);
        ScriptableObject.putProperty(parser, "parseFromString", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Only the first argument is read, so a mimeType passed second has no effect; a
                // call with no arguments parses the empty string.
                String text = args.length > 0 ? Context.toString(args[0]) : "";
                return Context.javaToJS(parseFromString(app, text), scope);
            }
        });
        return parser;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling DOMParser as a plain function returns the same parser object that new
        // DOMParser() would.
        return construct(cx, scope, args);
    }

    public static XoneXmlObjectWrapper parseFromString(AppContext app, String text) {
        try {
            XmlDocument document = XmlDocument.create();
            // The text reaches the loader as UTF-8 bytes; the cast means app must also be an
            // Android Context.
            document.load((android.content.Context) app, "DOMParser",
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), false);
            return new XoneXmlObjectWrapper((ScriptRuntime2) app.getXoneApp(), document.getXmlNode());
        } catch (Exception ex) {
            // Any failure in this block, a failed cast of app included, reaches the script as a
            // SyntaxError carrying the cause's message.
            throw ScriptRuntime.constructError("SyntaxError", "Cannot parse XML: " + ex.getMessage());
        }
    }
}
