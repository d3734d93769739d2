/*
 * Holds a data object's state that scripts may reach, since the class is marked ScriptAllowed, and
 * that can travel through an Android Parcel. Change tracking and child names sit in shared public
 * vectors, per-object values in a hashtable, and ParcelCreator rebuilds instances from a Parcel.
 */
package xone.runtime.core;

import app.data.ExecutionContext;
import app.data.KeyValue;
import app.data.QueryParams;
import app.events.BindingList;
import app.events.EventBinding;
import app.xml.NodeUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import common.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import parcels.ParcelHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import lombok.SneakyThrows;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;

import exceptions.XoneException;
import activitysupport.MethodParam;
import activitysupport.ResourceLoader;
import activitysupport.ScriptMethod;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	/**
	 * All three vectors are raw types declared in one statement, so their elements come back as
	 * Object and callers must cast them.
	 */
	public Vector changedFields, childNames, developedXlatFields;

	// Per-object property values, checked before fieldOverrides
	public Hashtable attributes;

	/**
	 * Defaults to false until something sets it.
	 */
	public	boolean frozen;

	
	/**
	 * Implements the raw Creator type, so its narrower return types still satisfy the interface.
	 */
	public static class ParcelCreator implements Parcelable.Creator
	{
		@Override
		public XoneDataObject createFromParcel(Parcel source)
		{
			// All rebuilding is handed to the Parcel-taking constructor, and this creator adds no
			// state of its own.
			return new XoneDataObject(source);
		}

		@Override
		public XoneDataObject[] newArray(int size)
		{
			// Every slot starts as null.
			return new XoneDataObject[size];
		}
		
	}
	
}
