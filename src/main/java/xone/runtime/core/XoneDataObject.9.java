/*
 * Declares a script-annotated runtime data object that implements two runtime-object interfaces
 * and Android's Parcelable, and holds one public counter.
 */
package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import exceptions.XoneException;
import formulas.DependencyTracker;
import hashing.RequestBuilder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import app.data.ExecutionContext;
import app.data.ValueHolder;
import activitysupport.ResourceLoader;
import util.Base642;
import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

/**
 * Parcelable is the Android interface for writing an object into a Parcel.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	/**
	 * Starts at zero for each new instance, and any caller can change it directly.
	 */
	public int changeCount = 0;


}
