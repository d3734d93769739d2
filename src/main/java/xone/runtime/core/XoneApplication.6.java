/*
 * Forwards script-context calls to the ScriptContextHolder that contextHolder returns, so state
 * changes and runtime objects go to whatever holder that call yields at the time. The two caches
 * are public maps that any caller can read or write directly.
 */
package xone.runtime.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import cache.ExpressionCache;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptConverters;
import dbutils.RecordsetUtils;

import exceptions.ScriptException2;
import exceptions.XoneException;

import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.IntentSource;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XoneActivityHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;

import app.data.QueryParams;
import scripting.ScriptContextHolder;

import utils.LanguageBundle;
import utils.NumberUtils;
import utils.StringUtils;

import app.xml.NodeUtils;
import app.xml.XmlDocument;

import xone.runtime.events.EventOnPushRegistered;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
    /**
     * Not final and not typed, so any caller may swap in a different map or store keys and values
     * of any type.
     */
    public Map cachedValues;

    /**
     * Final, so the reference stays fixed once the object is built, though the map's contents can
     * still change.
     */
    public final Map cachedResults;

    @Override
    public void setContextState(int state) {
        // The result is cast, so an object of another type makes this throw ClassCastException.
        ScriptContextHolder holder = (ScriptContextHolder) contextHolder.get();
        // When get returns null, the state change is dropped silently instead of failing.
        if (holder != null) {
            holder.setState(state);
        }
    }

    /**
     * Unlike setContextState there is no null check here, so a call made while get returns null
     * throws NullPointerException.
     */
    @Override
    public void pushRuntimeObject(IRuntimeObject object) {
        ((ScriptContextHolder) contextHolder.get()).addRuntimeObject(object);
    }

}
