/*
 * Declares a final, script-exposed application object that takes on the roles of app, script
 * runtime, runtime object, resource loader, resettable, content provider and Parcelable in one
 * type, and holds two publicly reachable raw maps.
 */
package xone.runtime.core;

import vbs.runtime.VariableSymbol;

import security.DebugSession;
import app.data.FooterHelper;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import vbs.runtime.NamedIntSet;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import exceptions.XoneException;

import activitysupport.Resettable;
import activitysupport.ContentProvider2;
import activitysupport.ResourceLoader;
import activitysupport.ExecutionContext;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.AppContext;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptDebugger;
import app.script.ScriptConverters;
import app.xml.NodeUtils;
import app.data.TextState;
import machinelearning.ExpressionCache;
import debugger.ExecutionLog;

/**
 * Because it implements Parcelable, the class must supply describeContents and writeToParcel for
 * Android's parcel mechanism.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
	/**
	 * Final fixes only the reference, not the contents; the raw type leaves keys and values
	 * unchecked.
	 */
	public final Map cacheMap;

	/**
	 * Unlike cacheMap, this reference is public and non-final, so any caller may replace it and
	 * readers cannot rely on it staying the same map.
	 */
	public Map cachedValues;


}
