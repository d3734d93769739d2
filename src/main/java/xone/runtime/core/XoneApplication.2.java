/*
 * Declares the application runtime object as a final class, marked ScriptAllowed, that takes on
 * several runtime, resource, content and Android Parcelable roles at once and holds one public
 * object cache.
 */
package xone.runtime.core;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.DebugEvaluateStatement;
import vbs.runtime.NamedRuntimeObject;

import parsing.ContentNodeLookup;
import appsupport.UserInterfaceObject;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import exceptions.XoneException;

import activitysupport.Resettable;
import activitysupport.ContentProvider2;
import activitysupport.ResourceLoader;
import activitysupport.ScriptMethod;
import activitysupport.StyleSheet;
import activitysupport.StyleRule;
import activitysupport.SourceLocatedException;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.ResourceLoader2;
import app.xml.NodeUtils;
import app.data.TextState;
import appsupport.SqlDataSource;
import app.data.GpsConnectionData;
import app.data.DebugConnection;
import app.data.RssConnectionData;
import appsupport.ProxyConnectionData;
import parsing.ConnectionStringParser;
import state.AppState;
import vbs.runtime.PropertyRuntimeObject;

/**
 * Being final, the class cannot be subclassed. Parcelable is Android's interface for flattening an
 * object into a Parcel so it can be passed between components.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable
{
    /**
     * Hashtable locks each single call, but a check-then-put sequence still needs outside locking.
     * It throws NullPointerException on a null key or value. The raw Map type makes every read
     * return Object, so callers must cast. Final only fixes the reference: any code can add or
     * remove entries.
     */
    public final Map cachedObjects = new Hashtable();



}
