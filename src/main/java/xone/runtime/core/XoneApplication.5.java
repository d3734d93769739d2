/*
 * Declares a final application class that implements runtime, script-engine, resource, content and
 * Parcelable interfaces, and keeps one static atomic id counter shared by all instances plus two
 * synchronized maps per instance.
 */
package xone.runtime.core;

import app.data.FooterHelper;
import app.data.QueryParams;
import app.data.TextState;
import app.script.ScriptConverters;
import app.xml.TreeNode;
import activitysupport.Constants;
import activitysupport.ContentProvider2;
import activitysupport.Disposable;
import activitysupport.IScriptEngine;
import activitysupport.MessageProvider;
import activitysupport.NamedNode;
import activitysupport.ResourceLoader2;
import activitysupport.Resettable;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptDebugController;
import activitysupport.ScriptNode;
import activitysupport.StepAction;
import activitysupport.StyleRule;
import activitysupport.StyleSheet;
import activitysupport.XmlNode;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.FunctionSymbol;
import vbs.runtime.VariableSymbol;
import vbs.runtime.ObjectScope;
import vbs.runtime.ScriptFunction;

import debugging.DebugSession;

import debugger.ExecutionLog;

import includes.ExpressionCache;
import app.script.IncludeFile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import helpers.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;
import helpers.ValueFormatter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import lombok.SneakyThrows;
import org.mozilla.javascript.Scriptable;

import exceptions.XoneException;

import errors.ExceptionWrapper;

/**
 * Being final, no subclass can override its interface methods; the suppressed warnings cover the
 * raw Map fields, whose keys and values go unchecked at compile time.
 */
@ScriptAllowed
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class XoneApplication implements IXoneApp, IScriptEngine, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable
{
	// Static and atomic, so every instance and thread draws from one sequence without locking;
	// incrementAndGet first yields 268435457, and past Integer.MAX_VALUE it wraps to negative.
	public static final AtomicInteger idCounter=new AtomicInteger(268435456);

	// Hashtable locks each single call but not check-then-put sequences, and throws
	// NullPointerException on a null key or value.
	public final Map cacheMap=new Hashtable();

	// Same Hashtable rules as cacheMap; the reference is final, so only entries change.
	public final Map cachedObjects=new Hashtable();


}
