/*
 * Defines a final application class that takes on several runtime, resource-loading,
 * content-provider, resettable and Parcelable interfaces, and whose body holds one public map
 * field and no methods.
 */
package xone.runtime.core;

import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ResourceLoader2;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import scripting.JsUtils;

import security.PolicyEntry;
import security.PolicyMap;
import security.SecurityConfig;
import security.SecurityPolicy;

import debugserver.ExecutionLog;

import app.data.FooterHelper;
import app.data.TextState;
import app.xml.XmlDocument;

import vbs.runtime.EvaluationStatement;
import vbs.runtime.ScriptElement;
import vbs.runtime.StatementBlock;
import vbs.runtime.StatementCompiler;

import httpclient.HttpClient;
import hostrules.ValueSet;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.runtime.activities.RestartActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;

/**
 * Being final, the class cannot be subclassed, so every implementation of the listed interfaces
 * lives in this one type.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
    /**
     * The Map is raw, so keys and values are plain Objects and readers must cast what they get
     * back. Final fixes only the reference: because the field is public, any caller can still add,
     * replace or remove entries.
     */
    public final Map cachedObjects;


}
