/*
 * Declares the final application class, which takes on the application, script runtime, resource
 * loader, resettable, content provider and Parcelable contracts at once, and exposes two public,
 * mutable fields that hold collaborators for other code to read or replace.
 */
package xone.runtime.core;

import app.script.ScriptObjectUtils;
import vbs.runtime.VariableSymbol;

import protocol.ContentNodeLookup;
import protocol.PacketWriter;
import engine.CollectionLoadException;
import engine.FooterHelper;
import app.data.TextState;
import engine.TypeNames;
import logging.ExecutionLog;
import cache.ExpressionCache;
import vbs.runtime.ObjectScope;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.android.xone.statesaver.StateBundle;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

import exceptions.XoneException;

import net.HttpClient;
import activitysupport.ActivityLauncher;
import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.CssParseException;
import framework.MessageProvider;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ScriptRuntime2;
import activitysupport.StyleSheet;
import activitysupport.XmlNode;
import app.xml.TreeNode;
import app.xml.XmlDocument;

import xone.runtime.callbacks.GoogleSignInTask;

/**
 * Because the class is final, these interface contracts are met only by this type and cannot be
 * overridden in a subclass.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader, Resettable, ContentProvider2, Parcelable {
    /**
     * The class is itself a ResourceLoader, yet this field holds a separate loader; it has no
     * initializer, so it is null until some caller assigns it, and any reader must allow for that.
     */
    public ResourceLoader fileSystem;

    /**
     * Like fileSystem, it is public and starts as null, and nothing guards writes, so any caller
     * can replace it at any time.
     */
    public MessageProvider debuggerHandler;


}
