/*
 * Declares a data object whose state is held in two public fields: a string-keyed concurrent map
 * of values and a cursor-state value.
 */
package xone.runtime.core;

import app.data.ExecutionContext;
import app.data.ExpressionEvaluator;
import app.data.FilterResult;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import events.CursorState;

import utils.NumberUtils;
import fb.StringChecks;
import utils.StringUtils;

import app.xml.NodeUtils;

import ha.Logger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import exceptions.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * Implements Android's Parcelable, so instances can be written into a Parcel to cross component
 * boundaries.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public CursorState accessRights;

	/**
	 * ConcurrentHashMap rejects null keys and null values, so an entry cannot be stored as null.
	 */
	public ConcurrentHashMap<String,Object> values;
	
}
