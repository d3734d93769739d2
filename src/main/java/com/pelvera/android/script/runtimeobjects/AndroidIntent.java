/*
 * Wraps one android.content.Intent so scripts can build and fire it. A script calls the object
 * itself to get a fresh instance, chains setters and put-extra methods that each change the same
 * targetIntent and return this, and then starts an activity or service or sends a broadcast with
 * it. Invoke routes a case-insensitive method name to the matching method, and GetTypeInfo reads
 * parameter metadata from a static table built once by createTypeInfoData. Constants named by
 * class and field are read by reflection and memoized in static maps shared by every instance.
 * Broadcast receivers registered from scripts live in another static map keyed by action, so any
 * instance can later query or unregister them.
 */
package com.pelvera.android.script.runtimeobjects;
import typeinfo.FunctionInfoBuilder;

import app.callbacks.ActivityResultCallback;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.receivers.ScriptBroadcastReceiverWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import intents.IntentExtras;
import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.IntentSource;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.XoneActivityHost;

/**
 * Extending BaseFunction lets a script invoke the object as a function, which call answers with a
 * new instance. IntentSource exposes the built Intent and the execution context to other code.
 */
@ScriptAllowed
@Keep
public final class AndroidIntent extends BaseFunction implements IRuntimeObject, IntentSource {
    /**
     * Parameter metadata keyed by lower-cased function name. It is filled once during class
     * initialization and only read afterwards, through GetTypeInfo.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
    /**
     * Memoized reflection results keyed by "fully.qualified.Class.FIELD" strings, shared by all
     * instances and never cleared. The action and category maps hold String constants, and the
     * flag map holds int constants boxed as Integer.
     */
    private static final Map<String, String> mapCachedActions = new HashMap<>();
    private static final Map<String, String> mapCachedCategories = new HashMap<>();
    private static final Map<String, Integer> mapCachedFlags = new HashMap<>();
    /**
     * Receivers registered from scripts, keyed by action string, so at most one receiver exists
     * per action across all instances. Entries outlive the instance that registered them and leave
     * only through unregisterBroadcastReceiver.
     */
    private static final Map<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = new HashMap<>();

    /**
     * Always the application context, because both constructors call getApplicationContext, so an
     * instance never holds an Activity. Operations that need one fetch it through getActivity at
     * call time.
     */
    private final Context context;
    private final ScriptRuntime2 scriptRuntime;

    /**
     * Not final because getLaunchIntentForPackage swaps in a different Intent; every other builder
     * method changes this object in place.
     */
    private Intent targetIntent;

    /**
     * Starts from an empty Intent with no action, data, component, flags or extras.
     */
    public AndroidIntent(Context context, ScriptRuntime2 scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        targetIntent = new Intent();
        XOneJavascript.addFunctions(this);
    }

    /**
     * Wraps the given Intent without copying it, so later builder calls change the caller's Intent
     * object too. A null intent is not rejected here, and toString checks for it.
     */
    public AndroidIntent(Context context, ScriptRuntime2 scriptRuntime, Intent targetIntent) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        this.targetIntent = targetIntent;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds one FunctionInfoBuilder per script function, with its parameters in call order,
     * stored under the lower-cased name. The numeric and boolean arguments to addParameter are
     * passed as they stand; the same number recurs for parameters of the same kind, for example
     * every "name" parameter uses 1. The table covers only part of what Invoke accepts:
     * SetDataFromFile has a case there but no entry here, so GetTypeInfo returns null for it, and
     * public methods such as putExtra appear in neither.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();
        FunctionInfoBuilder funcSetAction = new FunctionInfoBuilder("SetAction", Modes.MODE_SINGLE);
        funcSetAction.addParameter("action", 1, false);
        funcSetAction.addParameter("field", 1, true);
        map.put(funcSetAction.getName().toLowerCase(Locale.US), funcSetAction);

        FunctionInfoBuilder funcSetData = new FunctionInfoBuilder("SetData", Modes.MODE_SINGLE);
        funcSetData.addParameter("uri", 1, false);
        map.put(funcSetData.getName().toLowerCase(Locale.US), funcSetData);

        FunctionInfoBuilder funcSetType = new FunctionInfoBuilder("SetType", Modes.MODE_SINGLE);
        funcSetType.addParameter("type", 1, false);
        map.put(funcSetType.getName().toLowerCase(Locale.US), funcSetType);

        FunctionInfoBuilder funcSetDataAndType = new FunctionInfoBuilder("SetDataAndType", Modes.MODE_SINGLE);
        funcSetDataAndType.addParameter("uri", 1, false);
        funcSetDataAndType.addParameter("type", 1, false);
        map.put(funcSetDataAndType.getName().toLowerCase(Locale.US), funcSetDataAndType);

        FunctionInfoBuilder funcSetPackage = new FunctionInfoBuilder("SetPackage", Modes.MODE_SINGLE);
        funcSetPackage.addParameter("packagename", 1, false);
        map.put(funcSetPackage.getName().toLowerCase(), funcSetPackage);

        FunctionInfoBuilder funcSetClassName = new FunctionInfoBuilder("SetClassName", Modes.MODE_SINGLE);
        funcSetClassName.addParameter("packagename", 1, false);
        funcSetClassName.addParameter("classname", 1, false);
        map.put(funcSetClassName.getName().toLowerCase(Locale.US), funcSetClassName);

        FunctionInfoBuilder funcAddCategory = new FunctionInfoBuilder("AddCategory", Modes.MODE_SINGLE);
        funcAddCategory.addParameter("category", 1, false);
        map.put(funcAddCategory.getName().toLowerCase(Locale.US), funcAddCategory);

        FunctionInfoBuilder funcAddFlag = new FunctionInfoBuilder("AddFlag", Modes.MODE_SINGLE);
        funcAddFlag.addParameter("flags", 1, false);
        map.put(funcAddFlag.getName().toLowerCase(Locale.US), funcAddFlag);

        FunctionInfoBuilder funcPutStringExtra = new FunctionInfoBuilder("PutStringExtra", Modes.MODE_SINGLE);
        funcPutStringExtra.addParameter("name", 1, false);
        funcPutStringExtra.addParameter("value", 1, false);
        map.put(funcPutStringExtra.getName().toLowerCase(Locale.US), funcPutStringExtra);

        FunctionInfoBuilder funcPutStringArrayExtra = new FunctionInfoBuilder("PutStringArrayExtra", Modes.MODE_SINGLE);
        funcPutStringArrayExtra.addParameter("name", 1, false);
        funcPutStringArrayExtra.addParameter("value", 1, false);
        map.put(funcPutStringArrayExtra.getName().toLowerCase(Locale.US), funcPutStringArrayExtra);

        FunctionInfoBuilder funcPutIntegerExtra = new FunctionInfoBuilder("PutIntegerExtra", Modes.MODE_SINGLE);
        funcPutIntegerExtra.addParameter("name", 1, false);
        funcPutIntegerExtra.addParameter("value", 2, false);
        map.put(funcPutIntegerExtra.getName().toLowerCase(Locale.US), funcPutIntegerExtra);

        FunctionInfoBuilder funcPutIntegerArrayExtra = new FunctionInfoBuilder("PutIntegerArrayExtra", Modes.MODE_SINGLE);
        funcPutIntegerArrayExtra.addParameter("name", 1, false);
        funcPutIntegerArrayExtra.addParameter("value", 2, false);
        map.put(funcPutIntegerArrayExtra.getName().toLowerCase(Locale.US), funcPutIntegerArrayExtra);

        FunctionInfoBuilder funcPutFloatExtra = new FunctionInfoBuilder("PutFloatExtra", Modes.MODE_SINGLE);
        funcPutFloatExtra.addParameter("name", 1, false);
        funcPutFloatExtra.addParameter("value", 5, false);
        map.put(funcPutFloatExtra.getName().toLowerCase(Locale.US), funcPutFloatExtra);

        FunctionInfoBuilder funcPutFloatArrayExtra = new FunctionInfoBuilder("PutFloatArrayExtra", Modes.MODE_SINGLE);
        funcPutFloatArrayExtra.addParameter("name", 1, false);
        funcPutFloatArrayExtra.addParameter("value", 5, false);
        map.put(funcPutFloatArrayExtra.getName().toLowerCase(Locale.US), funcPutFloatArrayExtra);

        FunctionInfoBuilder funcPutDoubleExtra = new FunctionInfoBuilder("PutDoubleExtra", Modes.MODE_SINGLE);
        funcPutDoubleExtra.addParameter("name", 1, false);
        funcPutDoubleExtra.addParameter("value", 5, false);
        map.put(funcPutDoubleExtra.getName().toLowerCase(Locale.US), funcPutDoubleExtra);

        FunctionInfoBuilder funcPutDoubleArrayExtra = new FunctionInfoBuilder("PutDoubleArrayExtra", Modes.MODE_SINGLE);
        funcPutDoubleArrayExtra.addParameter("name", 1, false);
        funcPutDoubleArrayExtra.addParameter("value", 5, false);
        map.put(funcPutDoubleArrayExtra.getName().toLowerCase(Locale.US), funcPutDoubleArrayExtra);

        FunctionInfoBuilder funcPutBooleanExtra = new FunctionInfoBuilder("PutBooleanExtra", Modes.MODE_SINGLE);
        funcPutBooleanExtra.addParameter("name", 1, false);
        funcPutBooleanExtra.addParameter("value", 6, false);
        map.put(funcPutBooleanExtra.getName().toLowerCase(), funcPutBooleanExtra);

        FunctionInfoBuilder funcPutBooleanArrayExtra = new FunctionInfoBuilder("PutBooleanArrayExtra", Modes.MODE_SINGLE);
        funcPutBooleanArrayExtra.addParameter("name", 1, false);
        funcPutBooleanArrayExtra.addParameter("value", 6, false);
        map.put(funcPutBooleanArrayExtra.getName().toLowerCase(), funcPutBooleanArrayExtra);

        FunctionInfoBuilder funcPutBundleExtra = new FunctionInfoBuilder("PutBundleExtra", Modes.MODE_SINGLE);
        funcPutBundleExtra.addParameter("name", 1, false);
        funcPutBundleExtra.addParameter("value", 8, false);
        map.put(funcPutBundleExtra.getName().toLowerCase(), funcPutBundleExtra);

        FunctionInfoBuilder funcPutFileExtra = new FunctionInfoBuilder("PutFileExtra", Modes.MODE_SINGLE);
        funcPutFileExtra.addParameter("name", 1, false);
        funcPutFileExtra.addParameter("filePath", 1, false);
        map.put(funcPutFileExtra.getName().toLowerCase(), funcPutFileExtra);

        FunctionInfoBuilder funcGetLaunchIntentForPackage = new FunctionInfoBuilder("GetLaunchIntentForPackage", Modes.MODE_SINGLE);
        funcGetLaunchIntentForPackage.addParameter("packagename", 1, false);
        map.put(funcGetLaunchIntentForPackage.getName().toLowerCase(Locale.US), funcGetLaunchIntentForPackage);

        FunctionInfoBuilder funcGetMyPackageName = new FunctionInfoBuilder("GetMyPackageName", Modes.MODE_SINGLE);
        map.put(funcGetMyPackageName.getName().toLowerCase(), funcGetMyPackageName);

        FunctionInfoBuilder funcStartActivity = new FunctionInfoBuilder("StartActivity", Modes.MODE_SINGLE);
        map.put(funcStartActivity.getName().toLowerCase(), funcStartActivity);

        // The callback object and node name describe the object form of startActivityForResult;
        // that method also accepts a function as the first argument, and then the options bundle
        // moves to the second position.
        FunctionInfoBuilder funcStartActivityForResult = new FunctionInfoBuilder("StartActivityForResult", Modes.MODE_SINGLE);
        funcStartActivityForResult.addParameter("callbackObjItem", 8, false);
        funcStartActivityForResult.addParameter("callbackNodeName", 1, false);
        funcStartActivityForResult.addParameter("bundleExtras", 8, true);
        map.put(funcStartActivityForResult.getName().toLowerCase(), funcStartActivityForResult);

        FunctionInfoBuilder funcStartService = new FunctionInfoBuilder("StartService", Modes.MODE_SINGLE);
        map.put(funcStartService.getName().toLowerCase(), funcStartService);

        FunctionInfoBuilder funcStopService = new FunctionInfoBuilder("StopService", Modes.MODE_SINGLE);
        map.put(funcStopService.getName().toLowerCase(), funcStopService);

        FunctionInfoBuilder funcSendBroadcast = new FunctionInfoBuilder("SendBroadcast", Modes.MODE_SINGLE);
        funcSendBroadcast.addParameter("receiverpermission", 1, true);
        map.put(funcSendBroadcast.getName().toLowerCase(), funcSendBroadcast);

        FunctionInfoBuilder funcSendOrderedBroadcast = new FunctionInfoBuilder("SendOrderedBroadcast", Modes.MODE_SINGLE);
        funcSendOrderedBroadcast.addParameter("receiverpermission", 1, false);
        map.put(funcSendOrderedBroadcast.getName().toLowerCase(), funcSendOrderedBroadcast);

        FunctionInfoBuilder funcRegisterBroadcastReceiver = new FunctionInfoBuilder("RegisterBroadcastReceiver", Modes.MODE_SINGLE);
        funcRegisterBroadcastReceiver.addParameter("params", 8, false);
        map.put(funcRegisterBroadcastReceiver.getName().toLowerCase(), funcRegisterBroadcastReceiver);

        FunctionInfoBuilder funcUnregisterBroadcastReceiver = new FunctionInfoBuilder("UnregisterBroadcastReceiver", Modes.MODE_SINGLE);
        funcUnregisterBroadcastReceiver.addParameter("action", 1, false);
        map.put(funcUnregisterBroadcastReceiver.getName().toLowerCase(), funcUnregisterBroadcastReceiver);

        FunctionInfoBuilder funcIsReceiverRegistered = new FunctionInfoBuilder("IsReceiverRegistered", Modes.MODE_SINGLE);
        funcIsReceiverRegistered.addParameter("action", 1, false);
        map.put(funcIsReceiverRegistered.getName().toLowerCase(Locale.US), funcIsReceiverRegistered);

        return map;
    }

    /**
     * Reads a static int constant by reflection. Class.forName loads the class by its fully
     * qualified name, and getDeclaredField only sees fields declared on that class itself, not
     * inherited ones. For example ("AddFlag", "android.content.Intent", "FLAG_ACTIVITY_NEW_TASK")
     * returns that flag's value. A missing class or field becomes an IllegalArgumentException
     * prefixed with the script function name. getInt(null) works only for static fields and throws
     * NullPointerException for an instance field, and an IllegalAccessException from a non-public
     * field is rethrown unchanged.
     */
    private static int findStaticIntegerValue(String propertyName, String className, String fieldName) {
        final Field field;
        try {
            field = Class.forName(className).getDeclaredField(fieldName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(propertyName + "(): Error, class " + className + " not found.");
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(propertyName + "(): Error, field " + fieldName + " not found.");
        }

        try {
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Uses the same lookup as findStaticIntegerValue, but for String constants. The cast throws
     * ClassCastException when the field holds another type, and a static field holding null comes
     * back as null.
     */
    private static String findStaticStringValue(String propertyName, String className, String fieldName) {
        final Field field;
        try {
            field = Class.forName(className).getDeclaredField(fieldName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(propertyName + "(): Error, class " + className + " not found.");
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(propertyName + "(): Error, field " + fieldName + " not found.");
        }

        try {
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception as is, without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lookup is case-insensitive because the keys were lower-cased when the table was built. A
     * name with no entry yields null rather than an exception.
     */
    @Override
    public final NamedNode GetTypeInfo(String name) {
        String key = name.toLowerCase(Locale.US);
        Map<String, NamedNode> mapTypeInfo = AndroidIntent.mapTypeInfo;
        if (mapTypeInfo.containsKey(key)) {
            return mapTypeInfo.get(key);
        }

        return null;
    }

    /**
     * Returns null for every member name and argument list.
     */
    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    /**
     * Resolves the Activity to launch from at call time: the app's current FragmentActivity first,
     * then the activity host, otherwise null, which callers turn into a NullPointerException with
     * a message. The cast to T is unchecked, so a caller expecting a narrower type than the object
     * really has fails where it uses the result, not here.
     */
    private <T extends Activity> T getActivity() {
        AppContext app = getApp();

        FragmentActivity activity = app.getCurrentActivity();
        if (activity != null) {
            //noinspection unchecked
            return (T) activity;
        }

        XoneActivityHost xoneActivityHost = app.getActivityHost();
        if (xoneActivityHost != null) {
            //noinspection unchecked
            return (T) xoneActivityHost;
        }

        return null;
    }

    /**
     * Requires the Application object to be an AppContext; any other Application class makes this
     * cast throw ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    /**
     * context already holds the application context, so this returns the same object as the field.
     */
    private Context getContext() {
        return context.getApplicationContext();
    }

    /**
     * Fetches the script variable "self" from the global scope; startActivityForResult uses it as
     * the owner of a function callback. It returns null when there is no global scope or when self
     * is not an IXoneObject, and that null is passed on as is.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }

        Object jsObj = scope.get("self");
        if (jsObj instanceof IXoneObject) {
            return (IXoneObject) jsObj;
        }

        return null;
    }

    /**
     * Lower-cases the name with Locale.US, so "SetAction", "setaction" and "SETACTION" all reach
     * setAction; invokeType is not consulted. Builder methods return this so scripts can chain
     * calls, while the launch and send methods return 0. Unmatched names throw
     * IllegalArgumentException. putExtra, putCharSequenceArrayListExtra and the other ArrayList
     * variants have no case here.
     */
    @Override
    public Object Invoke(String methodName, int invokeType, Object[] args) {
        switch (methodName.toLowerCase(Locale.US)) {
            case "setaction":
                return setAction(args);
            case "setdata":
                return setData(args);
            case "settype":
                return setType(args);
            case "setdatafromfile":
                return setDataFromFile(args);
            case "setdataandtype":
                return setDataAndType(args);
            case "setpackage":
                return setPackage(args);
            case "setclassname":
                return setClassName(args);
            case "addcategory":
                return addCategory(args);
            case "addflag":
                return addFlag(args);
            case "putstringextra":
                return putStringExtra(args);
            case "putstringarrayextra":
                return putStringArrayExtra(args);
            case "putintegerextra":
                return putIntegerExtra(args);
            case "putintegerarrayextra":
                return putIntegerArrayExtra(args);
            case "putfloatextra":
                return putFloatExtra(args);
            case "putfloatarrayextra":
                return putFloatArrayExtra(args);
            case "putdoubleextra":
                return putDoubleExtra(args);
            case "putdoublearrayextra":
                return putDoubleArrayExtra(args);
            case "putbooleanextra":
                return putBooleanExtra(args);
            case "putbooleanarrayextra":
                return putBooleanArrayExtra(args);
            case "putbundleextra":
                return putBundleExtra(args);
            case "putfileextra":
                return putFileExtra(args);
            case "getlaunchintentforpackage":
                return getLaunchIntentForPackage(args);
            case "getmypackagename":
                return getMyPackageName();
            case "startactivity":
                return startActivity();
            case "startactivityforresult":
                return startActivityForResult(args);
            case "startservice":
                return startService();
            case "stopservice":
                return stopService();
            case "sendbroadcast":
                return sendBroadcast(args);
            case "sendorderedbroadcast":
                return sendOrderedBroadcast(args);
            case "registerbroadcastreceiver":
                return registerBroadcastReceiver(args);
            case "unregisterbroadcastreceiver":
                return unregisterBroadcastReceiver(args);
            case "isreceiverregistered":
                return isReceiverRegistered(args);
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property "
                    + methodName + " not implemented.");
        }
    }

    /**
     * Fixed name that prefixes the not-implemented message in Invoke.
     */
    @Override
    public final String getName() {
        return "AndroidIntent";
    }

    /**
     * Delegates to the script runtime given at construction; instances made by call share that
     * runtime.
     */
    @Override
    public ExecutionContext getScope() {
        return scriptRuntime.getExecutionContext();
    }

    /**
     * Returns the live Intent, not a copy, so changes made through it show up in this builder and
     * the reverse. After getLaunchIntentForPackage it returns the replacement.
     */
    @Override
    public Intent getTargetIntent() {
        return targetIntent;
    }

    /**
     * Calling the object from script, as in AndroidIntent(), yields a new instance with an empty
     * Intent that shares this context and runtime. Arguments are ignored, and this instance's
     * Intent is not touched.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new AndroidIntent(this.context, scriptRuntime);
    }

    /**
     * No default method; the name is empty.
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Sets the action from a literal string (one argument) or from a static String constant named
     * by class and field (two arguments). Any other count goes to checkArgCount with 1 as the
     * expected count; if that call returns, neither branch runs and the intent is left as it was.
     * The one-argument form does no empty check, so an empty string goes straight to
     * Intent.setAction.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setAction(Object... params) {
        Utils.checkArgsNotNull("SetAction", params);
        if (!(params.length == 1 || params.length == 2)) {
            Utils.checkArgCount("SetAction", params, 1);
        }

        if (params.length == 1) {
            String action = StringUtils.getString(params[0]);
            targetIntent.setAction(action);
        } else if (params.length == 2){
            String actionClass = StringUtils.getString(params[0]);
            String actionField = StringUtils.getString(params[1]);

            if(TextUtils.isEmpty(actionClass)) {
                throw new IllegalArgumentException("SetAction" + "(): Error, empty class parameter");
            }

            if(TextUtils.isEmpty(actionField)) {
                throw new IllegalArgumentException("SetAction" + "(): Error, empty field parameter");
            }

            // The cache key joins class and field: "android.content.Intent" and "ACTION_VIEW" give
            // "android.content.Intent.ACTION_VIEW".
            String classField = actionClass + "." + actionField;

            Map<String, String> mapCachedActions = AndroidIntent.mapCachedActions;

            String cachedAction = mapCachedActions.get(classField);
            // The cache test is isEmpty rather than a null check, so a constant whose value is
            // null or empty is looked up by reflection again on every call, and its entry is
            // overwritten.
            if (TextUtils.isEmpty(cachedAction)) {
                cachedAction = findStaticStringValue("SetAction", actionClass, actionField);
                mapCachedActions.put(classField, cachedAction);
            }

            targetIntent.setAction(cachedAction);
        }

        return this;
    }

    /**
     * Restricts resolution to one package; an empty name is rejected before the intent is touched.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setPackage(Object... params) {
        Utils.checkArgsNotNull("SetPackage", params);
        Utils.checkArgCount("SetPackage", params, 1);

        String packageName = StringUtils.getString(params[0]);

        if(TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("SetPackage" + "(): Error, empty package name parameter");
        }

        targetIntent.setPackage(packageName);
        return this;
    }

    /**
     * Makes the intent explicit by naming its component as a package plus a fully qualified class
     * name; both parts must be non-empty.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setClassName(Object... params) {
        Utils.checkArgsNotNull("SetClassName", params);
        Utils.checkArgCount("SetClassName", params, 2);

        String packageName = StringUtils.getString(params[0]);
        String className = StringUtils.getString(params[1]);

        if(TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("SetClassName" + "(): Error, empty package name parameter");
        }

        if(TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("SetClassName" + "(): Error, empty class name parameter");
        }

        targetIntent.setClassName(packageName, className);
        return this;
    }

    /**
     * Accepts the same two shapes as setAction: a literal category, or a class and field naming a
     * String constant, cached under "Class.FIELD". Unlike setAction, the literal form rejects an
     * empty string. Categories accumulate, so two calls with different values leave both on the
     * intent.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent addCategory(Object... params) {
        Utils.checkArgsNotNull("AddCategory", params);
        if (!(params.length == 1 || params.length == 2)) {
            Utils.checkArgCount("AddCategory", params, 1);
        }

        if (params.length == 1) {
            String category = StringUtils.getString(params[0]);
            if(TextUtils.isEmpty(category)) {
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty category parameter");
            }

            targetIntent.addCategory(category);
        } else if (params.length == 2){
            String categoryClass = StringUtils.getString(params[0]);
            String categoryField = StringUtils.getString(params[1]);

            if(TextUtils.isEmpty(categoryClass)) {
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty class parameter");
            }

            if(TextUtils.isEmpty(categoryField)) {
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty field parameter");
            }

            String classField = categoryClass + "." + categoryField;

            Map<String, String> mapCachedCategories = AndroidIntent.mapCachedCategories;

            String cachedCategory = mapCachedCategories.get(classField);
            if (TextUtils.isEmpty(cachedCategory)) {
                cachedCategory = findStaticStringValue("AddCategory", categoryClass, categoryField);
                mapCachedCategories.put(classField, cachedCategory);
            }

            targetIntent.addCategory(cachedCategory);
        }

        return this;
    }

    /**
     * Adds flags from a number or from a static int constant named by class and field, cached in
     * mapCachedFlags. Intent.addFlags ORs into the flags already set, so calls accumulate:
     * 0x10000000 followed by 0x04000000 leaves 0x14000000.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent addFlag(Object... params) {
        Utils.checkArgsNotNull("AddFlag", params);
        if (!(params.length == 1 || params.length == 2)) {
            Utils.checkArgCount("AddFlag", params, 1);
        }

        if (params.length == 1) {
            // getInt falls back to -1 when it cannot convert the value, so -1 marks a missing
            // flag; a literal -1 is rejected the same way.
            int flag = NumberUtils.getInt(params[0], -1);
            if(flag == -1) {
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty flag parameter");
            }

            targetIntent.addFlags(flag);
        } else if (params.length == 2){
            String flagClass = StringUtils.getString(params[0]);
            String flagField = StringUtils.getString(params[1]);

            if(TextUtils.isEmpty(flagClass)) {
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty class parameter");
            }

            if(TextUtils.isEmpty(flagField)) {
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty field parameter");
            }

            String classField = flagClass + "." + flagField;

            Map<String, Integer> mapCachedFlags = AndroidIntent.mapCachedFlags;

            Integer cachedFlag = mapCachedFlags.get(classField);
            // Flags are cached with a null check, so a constant equal to 0 is stored and reused
            // after its first lookup.
            if (cachedFlag == null) {
                cachedFlag = findStaticIntegerValue("AddFlag", flagClass, flagField);
                mapCachedFlags.put(classField, cachedFlag);
            }

            targetIntent.addFlags(cachedFlag);
        }

        return this;
    }

    /**
     * Parses the string as a URI without validating it and sets it as the intent's data.
     * Intent.setData also clears any MIME type set earlier, so calling setData after setType drops
     * the type; setDataAndType sets both together.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setData(Object... params) {
        Utils.checkArgsNotNull("SetData", params);
        Utils.checkArgCount("SetData", params, 1);

        String data = StringUtils.getString(params[0]);
        targetIntent.setData(Uri.parse(data));

        return this;
    }

    /**
     * Resolves a script-relative path against the app files path and checks that it names an
     * existing regular file. It then converts the file to a Uri with Utils.getFileUri and sets
     * that as data. A missing path or a directory raises FileNotFoundException, which the catch
     * rethrows unchanged through rethrowUnchecked, so the checked exception reaches the script
     * without being declared.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setDataFromFile(Object... params) {
        try {
            Utils.checkArgsNotNull("SetDataFromFile", params);
            Utils.checkArgCount("SetDataFromFile", params, 1);

            String dataFromFileTarget = StringUtils.getString(params[0]);

            AppContext app = getApp();
            File dataFromFileFile = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), dataFromFileTarget);

            if(!dataFromFileFile.exists()) {
                throw new FileNotFoundException("SetDataFromFile" + "(): File " + dataFromFileFile.getAbsolutePath()
                        + " does not exist");
            } else if(!dataFromFileFile.isFile()) {
                throw new FileNotFoundException("SetDataFromFile" + "(): Path " + dataFromFileFile.getAbsolutePath()
                        + " is not a file");
            }

            Uri dataUri = Utils.getFileUri(context, dataFromFileFile);
            targetIntent.setData(dataUri);

            return this;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Intent.setType clears any data set before it, just as setData clears the type. The string is
     * used without checks.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setType(Object... params) {
        Utils.checkArgsNotNull("SetType", params);
        Utils.checkArgCount("SetType", params, 1);

        String type = StringUtils.getString(params[0]);
        targetIntent.setType(type);

        return this;
    }

    /**
     * If the first argument names a path that exists, it becomes a Uri from Utils.getFileUri;
     * otherwise it is parsed as a URI string as is. The path is checked with new File, so a
     * relative path is taken against the process working directory, not the app files path used by
     * setDataFromFile. Data and type are then set in one call, so neither clears the other.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent setDataAndType(Object... params) {
        Utils.checkArgsNotNull("SetDataAndType", params);
        Utils.checkArgCount("SetDataAndType", params, 2);

        String data = StringUtils.getString(params[0]);
        String type = StringUtils.getString(params[1]);

        Uri dataUri;
        File dataFile = new File(data);
        if (dataFile.exists()) {
            dataUri = Utils.getFileUri(getContext(), dataFile);
        } else {
            dataUri = Uri.parse(data);
        }

        targetIntent.setDataAndType(dataUri, type);

        return this;
    }

    /**
     * Takes a wrapped bundle from script and stores its inner Bundle. Any other object type makes
     * the cast throw ClassCastException before the key is checked.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putBundleExtra(Object... params) {
        Utils.checkArgsNotNull("PutBundleExtra", params);
        Utils.checkArgCount("PutBundleExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        ScriptBundleWrapper value = (ScriptBundleWrapper) params[1];

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutBundleExtra" + "(): Error, empty name parameter");
        } else if(value == null) {
            throw new IllegalArgumentException("PutBundleExtra" + "(): Error, empty value parameter");
        }

        targetIntent.putExtra(key, value.getBundle());

        return this;
    }

    /**
     * The value is converted with a -1 fallback, so an unconvertible value and a real -1 are both
     * rejected as empty; 0 and other negative numbers pass.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerExtra(Object... params) {
        Utils.checkArgsNotNull("PutIntegerExtra", params);
        Utils.checkArgCount("PutIntegerExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        int value = NumberUtils.getInt(params[1], -1);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutIntegerExtra" + "(): Error, empty name parameter");
        } else if(value == -1) {
            throw new IllegalArgumentException("PutIntegerExtra" + "(): Error, empty value parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Converts the value to a string first so an empty value can be rejected;
     * NumberUtils.getBoolean then interprets that string.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putBooleanExtra(Object... params) {
        Utils.checkArgsNotNull("PutBooleanExtra", params);
        Utils.checkArgCount("PutBooleanExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        String valueStr = StringUtils.getString(params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutBooleanExtra" + "(): Error, empty name parameter");
        } else if(TextUtils.isEmpty(valueStr)) {
            throw new IllegalArgumentException("PutBooleanExtra" + "(): Error, empty value parameter");
        }

        boolean value = NumberUtils.getBoolean(valueStr);

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Only the key is checked; an empty value is stored as is.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putStringExtra(Object... params) {
        Utils.checkArgsNotNull("PutStringExtra", params);
        Utils.checkArgCount("PutStringExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        String value = StringUtils.getString(params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutStringExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Stores a file reference as a Uri extra rather than as the path. The path is resolved against
     * the app files path, checked to be an existing regular file, and converted by
     * Utils.getFileUri. The value is checked before the key, so when both are empty the error
     * names the value. FileNotFoundException is rethrown unchanged through rethrowUnchecked.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putFileExtra(Object... params) {
        try {
            Utils.checkArgsNotNull("PutFileExtra", params);
            Utils.checkArgCount("PutFileExtra", params, 2);

            String key = StringUtils.getString(params[0]);
            final String fileTarget = StringUtils.getString(params[1]);

            if(TextUtils.isEmpty(fileTarget)) {
                throw new IllegalArgumentException("PutFileExtra" + "(): Error, empty value parameter");
            } else if(TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("PutFileExtra" + "(): Error, empty name parameter");
            }

            AppContext app = getApp();
            final File fileFile = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), fileTarget);

            if(TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("PutFileExtra" + "(): Error, empty name parameter");
            } else if(!fileFile.exists()) {
                throw new FileNotFoundException("PutFileExtra" + "(): File " + fileFile.getAbsolutePath()
                        + " does not exist");
            } else if(!fileFile.isFile()) {
                throw new FileNotFoundException("PutFileExtra" + "(): Path " + fileFile.getAbsolutePath()
                        + " is not a file");
            }

            Uri uri = Utils.getFileUri(context, fileFile);
            targetIntent.putExtra(key, uri);

            return this;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * params[1] must be a script array, or the NativeArray cast throws ClassCastException.
     * Conversion runs before the key check, so a bad array fails first even when the key is empty.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putStringArrayExtra(Object... params) {
        Utils.checkArgsNotNull("PutStringArrayExtra", params);
        Utils.checkArgCount("PutStringArrayExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        String[] value = (String[]) ScriptConverters.toTypedArray((NativeArray) params[1], String[].class);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutStringArrayExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Converts a script array to int[]. There is no length check, so whatever the conversion
     * returns is stored.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerArrayExtra(Object... params) {
        Utils.checkArgsNotNull("PutIntegerArrayExtra", params);
        Utils.checkArgCount("PutIntegerArrayExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        int[] value = ScriptConverters.toIntArray((NativeArray) params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutIntegerArrayExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Follows the same pattern as putIntegerArrayExtra, producing a boolean[] through
     * ScriptConverters.toBooleanArray.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putBooleanArrayExtra(Object... params) {
        Utils.checkArgsNotNull("PutBooleanArrayExtra", params);
        Utils.checkArgCount("PutBooleanArrayExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        boolean[] value = ScriptConverters.toBooleanArray((NativeArray) params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutBooleanArrayExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * -1 is the conversion fallback, so a value of -1.0 is rejected along with unconvertible
     * input; other negative numbers pass.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putFloatExtra(Object... params) {
        Utils.checkArgsNotNull("PutFloatExtra", params);
        Utils.checkArgCount("PutFloatExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        float value = NumberUtils.getFloat(params[1], -1);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutFloatExtra" + "(): Error, empty name parameter");
        } else if(value == -1) {
            throw new IllegalArgumentException("PutFloatExtra" + "(): Error, empty value parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Converts a script array to float[]; the key is checked only after the conversion.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putFloatArrayExtra(Object... params) {
        Utils.checkArgsNotNull("PutFloatArrayExtra", params);
        Utils.checkArgCount("PutFloatArrayExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        float[] value = ScriptConverters.toFloatArray((NativeArray) params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutFloatArrayExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Applies the same -1 rule as putFloatExtra, here to a double.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putDoubleExtra(Object... params) {
        Utils.checkArgsNotNull("PutDoubleExtra", params);
        Utils.checkArgCount("PutDoubleExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        double value = NumberUtils.getDouble(params[1], -1);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutDoubleExtra" + "(): Error, empty name parameter");
        } else if(value == -1) {
            throw new IllegalArgumentException("PutDoubleExtra" + "(): Error, empty value parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Converts a script array to double[]; the key is checked only after the conversion.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putDoubleArrayExtra(Object... params) {
        Utils.checkArgsNotNull("PutDoubleArrayExtra", params);
        Utils.checkArgCount("PutDoubleArrayExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        double[] value = ScriptConverters.toDoubleArray((NativeArray) params[1]);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutDoubleArrayExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putExtra(key, value);

        return this;
    }

    /**
     * Picks the Intent.putExtra overload from the value's runtime type. String is tested before
     * CharSequence because a String is also a CharSequence and is stored as a String extra;
     * Parcelable comes before Serializable because an object can implement both. Serializable
     * types without a branch of their own, such as Long or Byte, fall to the Serializable
     * overload, so a Long is stored as a Serializable extra rather than a long. A value that
     * matches no branch is dropped silently, and this is still returned.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putExtra(Object... params) {
        Utils.checkArgsNotNull("PutExtra", params);
        Utils.checkArgCount("PutExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        Object value = params[1];

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutExtra" + "(): Error, empty name parameter");
        } else if(value == null) {
            throw new IllegalArgumentException("PutExtra" + "(): Error, empty value parameter");
        }

        if (value instanceof String) {
            String valueCast = (String) value;
            targetIntent.putExtra(key, valueCast);
        } else if (value instanceof CharSequence) {
            CharSequence valueCast = (CharSequence) value;
            targetIntent.putExtra(key, valueCast);
        } else if (value instanceof Integer) {
            Integer valueCast = (Integer) value;
            targetIntent.putExtra(key, valueCast.intValue());
        } else if (value instanceof Short) {
            Short valueCast = (Short) value;
            targetIntent.putExtra(key, valueCast.shortValue());
        } else if (value instanceof Float) {
            Float valueCast = (Float) value;
            targetIntent.putExtra(key, valueCast.floatValue());
        } else if (value instanceof Double) {
            Double valueCast = (Double) value;
            targetIntent.putExtra(key, valueCast.doubleValue());
        } else if (value instanceof Boolean) {
            Boolean valueCast = (Boolean) value;
            targetIntent.putExtra(key, valueCast.booleanValue());
        } else if (value instanceof Parcelable) {
            Parcelable valueCast = (Parcelable) value;
            targetIntent.putExtra(key, valueCast);
        } else if (value instanceof Serializable) {
            Serializable valueCast = (Serializable) value;
            targetIntent.putExtra(key, valueCast);
        }

        return this;
    }

    /**
     * Converts each element of a script array to CharSequence and stores the result as an
     * ArrayList<CharSequence> extra.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putCharSequenceArrayListExtra(Object... params) {
        Utils.checkArgsNotNull("PutCharSequenceArrayListExtra", params);
        Utils.checkArgCount("PutCharSequenceArrayListExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        ArrayList<CharSequence> value = ScriptConverters.toList((NativeArray) params[1], CharSequence.class);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutCharSequenceArrayListExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putCharSequenceArrayListExtra(key, value);

        return this;
    }

    /**
     * Stores the converted elements as an ArrayList<String> extra, which is a different extra type
     * from the String[] stored by putStringArrayExtra.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putStringArrayListExtra(Object... params) {
        Utils.checkArgsNotNull("PutStringArrayListExtra", params);
        Utils.checkArgCount("PutStringArrayListExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        ArrayList<String> value = ScriptConverters.toList((NativeArray) params[1], String.class);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutStringArrayListExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putStringArrayListExtra(key, value);

        return this;
    }

    /**
     * Converts the script array into an ArrayList<Integer> before the key is checked, then stores
     * it with putIntegerArrayListExtra.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerArrayListExtra(Object... params) {
        Utils.checkArgsNotNull("PutIntegerArrayListExtra", params);
        Utils.checkArgCount("PutIntegerArrayListExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection") ArrayList<Integer> value
                = ScriptConverters.toTypedList((NativeArray) params[1], Integer.class, true);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutIntegerArrayListExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putIntegerArrayListExtra(key, value);

        return this;
    }

    /**
     * Elements are converted to Parcelable, and the list is stored with
     * putParcelableArrayListExtra.
     */
    @ScriptAllowed
    @Keep
    public AndroidIntent putParcelableArrayListExtra(Object... params) {
        Utils.checkArgsNotNull("PutParcelableArrayListExtra", params);
        Utils.checkArgCount("PutParcelableArrayListExtra", params, 2);

        String key = StringUtils.getString(params[0]);
        ArrayList<Parcelable> value = ScriptConverters.toList((NativeArray) params[1], Parcelable.class);

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutParcelableArrayListExtra" + "(): Error, empty name parameter");
        }

        targetIntent.putParcelableArrayListExtra(key, value);

        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent getLaunchIntentForPackage(Object... params) {
        Utils.checkArgsNotNull("GetLaunchIntentForPackage", params);
        Utils.checkArgCount("GetLaunchIntentForPackage", params, 1);

        String packageName = StringUtils.getString(params[0]);

        if(TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("GetLaunchIntentForPackage" + "(): Error, empty package name parameter");
        }

        // This replaces the whole intent, so anything set before this call is lost. If the package
        // has no launch intent, the current intent is kept and the call throws.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            throw new IllegalArgumentException("GetLaunchIntentForPackage(): Error, package name "
                    + packageName + " not found");
        }
        // Anything that still holds the old Intent from getTargetIntent keeps it, while this
        // instance now builds on the package manager's intent.
        targetIntent = launchIntent;

        return this;
    }

    /**
     * Returns this app's own package name, which can serve as the package argument of setClassName
     * or setPackage.
     */
    @ScriptAllowed
    @Keep
    public String getMyPackageName() {
        return context.getPackageName();
    }

    /**
     * Accepts two call shapes: (callback function[, options bundle]) or (script object, callback
     * node name[, options bundle]). The chosen listener is added to the launching activity, and
     * the intent is then started with the fixed request code 4000, which matches
     * ActivityResultHandler.getRequestCode. The method always returns 0; the result reaches the
     * script later through the listener.
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Keep
    public int startActivityForResult(Object... params) {
        Utils.checkArgsNotNull("StartActivityForResult", params);
        Utils.checkArgRange("StartActivityForResult", params, 1, 3);

        // Constant request code shared by every launch from this class; ActivityResultHandler
        // returns the same 4000.
        final int requestCode = 4000;
        ActivityResultListener resultListener;
        Bundle activityOptions = null;

        Object firstParam = params[0];
        if(firstParam == null) {
            throw new IllegalArgumentException("StartActivityForResult" + "(): Empty first argument");
        }

        // In the function form, the listener runs the function with the script's current self
        // object, which is null when no self exists. Only params[1] can supply options here; a
        // third argument is not read.
        if(firstParam instanceof Function) {
            Function callback = (Function) firstParam;

            AppContext app = getApp();
            IXoneObject self = getSelfObject();

            resultListener = new ActivityResultCallback(app, self, callback);
            if (params.length != 1) {
                activityOptions = ((ScriptBundleWrapper) params[1]).getBundle();
            }
        } else if (firstParam instanceof IXoneObject) {
            // In the object form, params[1] is read as the node name, so this form needs at least
            // two arguments; params[2], when present, supplies the options.
            IXoneObject self = (IXoneObject) firstParam;
            String callbackNodeName = StringUtils.getString(params[1]);

            resultListener = new ActivityResultHandler(getApp(), self, callbackNodeName);
            if (params.length != 2) {
                activityOptions = ((ScriptBundleWrapper) params[2]).getBundle();
            }
        } else {
            throw new IllegalArgumentException("StartActivityForResult" + "(): Unknown argument of type "
                    + firstParam.getClass().getSimpleName());
        }

        // getActivity may return the current FragmentActivity or the activity host. Whichever it
        // is must implement ActivityLauncher, or this cast throws ClassCastException before the
        // null check is reached.
        ActivityLauncher activity = (ActivityLauncher) getActivity();
        if(activity == null) {
            throw new NullPointerException("No activity present to launch intent");
        }

        // The listener is added before launching so it is in place when the result comes back; a
        // new listener is added on every call.
        activity.addActivityResultListener(resultListener);
        // The Bundle overload of startActivityForResult exists only from API 16, which is why the
        // method carries @TargetApi(JELLY_BEAN).
        if (activityOptions == null) {
            activity.startActivityForResult(targetIntent, requestCode);
        } else {
            activity.startActivityForResult(targetIntent, requestCode, activityOptions);
        }

        return 0;
    }

    /**
     * Launches from an Activity rather than from the stored application context, because starting
     * an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on the intent.
     */
    @ScriptAllowed
    public int startActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new NullPointerException("StartActivity" + "(): No activity present to launch intent");
        }

        activity.startActivity(targetIntent);
        return 0;
    }

    /**
     * Uses the application context. The ComponentName returned by startService is discarded, and 0
     * is returned either way.
     */
    @ScriptAllowed
    @Keep
    public int startService() {
        context.startService(targetIntent);

        return 0;
    }

    /**
     * The boolean telling whether a running service was stopped is discarded; the call returns 0.
     */
    @ScriptAllowed
    @Keep
    public int stopService() {
        context.stopService(targetIntent);

        return 0;
    }

    /**
     * Takes an optional receiver permission. With none, or an empty one, every matching receiver
     * can get the broadcast; otherwise only receivers holding that permission do. Returns 0 once
     * the send call returns.
     */
    @ScriptAllowed
    @Keep
    public int sendBroadcast(Object... params) {
        Utils.checkArgRange("SendBroadcast", params, 0, 1);
        // getRawArg supplies null when no argument is given, and there is no checkArgsNotNull
        // here, so a null argument is treated as no permission.
        String permission = StringUtils.getString(Utils.getRawArg(params, 0, null), null);

        if (TextUtils.isEmpty(permission)) {
            context.sendBroadcast(targetIntent);
        } else {
            context.sendBroadcast(targetIntent, permission);
        }


        return 0;
    }

    /**
     * Sends an ordered broadcast, where receivers run one at a time by priority. An absent or
     * empty permission is passed as null, which requires no permission of receivers.
     */
    @ScriptAllowed
    @Keep
    public int sendOrderedBroadcast(Object... params) {
        Utils.checkArgRange("SendOrderedBroadcast", params, 0, 1);
        String permission = StringUtils.getString(Utils.getRawArg(params, 0, null), null);

        if (TextUtils.isEmpty(permission)) {
            context.sendOrderedBroadcast(targetIntent, null);
        } else {
            context.sendOrderedBroadcast(targetIntent, permission);
        }

        return 0;
    }

    /**
     * Expects one script object with action, optional permission and onReceive fields, for example
     * {action: "my.ACTION", onReceive: fn}. It registers a ScriptBroadcastReceiverWrapper for that
     * single action on the application context, so the receiver is not tied to any activity's
     * lifetime, and then records it by action. A second registration for an action already in the
     * map throws IllegalStateException, whichever instance made the first.
     */
    @ScriptAllowed
    @Keep
    public int registerBroadcastReceiver(Object... params) {
        Utils.checkArgsNotNull("RegisterBroadcastReceiver", params);
        Utils.checkArgCount("RegisterBroadcastReceiver", params, 1);

        Object scriptObj = params[0];
        if(!(scriptObj instanceof NativeObject)) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Invalid parameter type");
        }

        NativeObject scriptObject = (NativeObject) scriptObj;

        String actionParam = ScriptObjectUtils.getString(scriptObject, "action", null);
        String permissionParam = ScriptObjectUtils.getString(scriptObject, "permission", null);
        // Only a missing onReceive is rejected; its type is not checked here before it is handed
        // to the wrapper.
        Object callback = ScriptObjectUtils.getValue(scriptObject, "onReceive");

        if(TextUtils.isEmpty(actionParam)) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Empty action parameter");
        }

        if(callback == null) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Empty onReceive parameter");
        }

        Map<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = AndroidIntent.mapRegisteredReceivers;
        if (mapRegisteredReceivers.containsKey(actionParam)) {
            throw new IllegalStateException("RegisterBroadcastReceiver(): Receiver for action "
                    + actionParam + " already registered");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionParam);

        ScriptBroadcastReceiverWrapper receiver = new ScriptBroadcastReceiverWrapper(callback);

        // With a permission, only broadcasters holding it can reach this receiver. The null
        // scheduler makes onReceive run on the main thread.
        if (TextUtils.isEmpty(permissionParam)) {
            context.registerReceiver(receiver, filter);
        } else {
            context.registerReceiver(receiver, filter, permissionParam, null);
        }

        // The receiver is recorded only after registerReceiver returns, so a failed registration
        // leaves no entry in the map.
        mapRegisteredReceivers.put(actionParam, receiver);

        return 0;
    }

    /**
     * Unregisters the receiver recorded for an action; an action with no entry is a no-op that
     * returns 0. The map entry is removed only after unregisterReceiver, so if that call throws
     * the entry stays.
     */
    @ScriptAllowed
    @Keep
    public int unregisterBroadcastReceiver(Object... params) {
        Utils.checkArgsNotNull("UnregisterBroadcastReceiver", params);
        Utils.checkArgCount("UnregisterBroadcastReceiver", params, 1);

        String actionParam = StringUtils.getString(params[0], null);
        if(TextUtils.isEmpty(actionParam)) {
            throw new IllegalArgumentException("UnregisterBroadcastReceiver" + "(): Empty action parameter");
        }

        Map<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = AndroidIntent.mapRegisteredReceivers;
        if (!mapRegisteredReceivers.containsKey(actionParam)) {
            return 0;
        }

        ScriptBroadcastReceiverWrapper receiver = mapRegisteredReceivers.get(actionParam);

        context.unregisterReceiver(receiver);
        mapRegisteredReceivers.remove(actionParam);

        return 0;
    }

    /**
     * Reports only receivers recorded by registerBroadcastReceiver in the static map, from any
     * instance; receivers registered elsewhere in the app are not seen.
     */
    @ScriptAllowed
    @Keep
    public boolean isReceiverRegistered(Object... params) {
        Utils.checkArgsNotNull("IsReceiverRegistered", params);
        Utils.checkArgCount("IsReceiverRegistered", params, 1);

        String actionParam = StringUtils.getString(params[0], null);
        if(TextUtils.isEmpty(actionParam)) {
            throw new IllegalArgumentException("IsReceiverRegistered" + "(): Empty action parameter");
        }

        Map<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = AndroidIntent.mapRegisteredReceivers;
        return mapRegisteredReceivers.containsKey(actionParam);
    }

    /**
     * The null check covers an instance built around a null Intent through the second constructor;
     * otherwise IntentExtras.describe produces the text.
     */
    @ScriptAllowed
    @Keep
    @Override
    public String toString() {
        return targetIntent == null ? "Empty intent" : IntentExtras.describe(targetIntent).toString();
    }

    /**
     * Result listener for the object form of startActivityForResult. When the launched activity
     * finishes, it runs the named node on the stored script object.
     */
    public static class ActivityResultHandler implements ActivityResultListener {
        public final AppContext app;
        public final IXoneObject scriptObject;
        public final String callbackNodeName;

        public ActivityResultHandler(AppContext app, IXoneObject scriptObject, String callbackNodeName) {
            this.app = app;
            this.scriptObject = scriptObject;
            this.callbackNodeName = callbackNodeName;
        }

        /**
         * Must stay equal to the request code that startActivityForResult passes; both use 4000.
         */
        @Override
        public int getRequestCode() {
            return 4000;
        }

        /**
         * Builds the callback arguments from the result: just the result code when there is no
         * data Intent or it carries no extras, otherwise the code plus the extras wrapped in a
         * ScriptBundleWrapper. For example, RESULT_OK (-1) with extras gives [-1, wrapper], while
         * RESULT_CANCELED (0) with no data gives [0]. Any exception from the node is caught and
         * shown as a toast, which relies on app also being a Context.
         */
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            try {
                Bundle returnData = null;
                if (data != null) {
                    returnData = data.getExtras();
                }

                Object[] callbackParams;
                if (returnData == null) {
                    callbackParams = new Object[]{resultCode};
                } else {
                    callbackParams = new Object[]{resultCode, new ScriptBundleWrapper(returnData)};
                }

                scriptObject.ExecuteNode(callbackNodeName, callbackParams);
            } catch(Exception e) {
                Utils.showToastSimple((Context) app, Utils.getExceptionSummary(e));
            }
        }
    }
}
