package com.pelvera.android.javascript.objects.xml.parser;

import androidx.annotation.Keep;

import activitysupport.AppContext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The script constructor DOMParser: new DOMParser().parseFromString(text, mimeType) gives the DOM
 * document of the text, whose Java methods and properties scripts then use.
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
        ScriptRuntime.setBuiltinProtoAndParent(parser, scope, TopLevel.Builtins.Object);
        ScriptableObject.putProperty(parser, "parseFromString", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                String text = args.length > 0 ? Context.toString(args[0]) : "";
                return Context.javaToJS(parseFromString(text), scope);
            }
        });
        return parser;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return construct(cx, scope, args);
    }

    public static Document parseFromString(String text) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(text)));
        } catch (Exception ex) {
            throw ScriptRuntime.constructError("SyntaxError", "Cannot parse XML: " + ex.getMessage());
        }
    }
}
