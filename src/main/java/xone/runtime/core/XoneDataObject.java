package xone.runtime.core;

import com.pelvera.android.framework.AppStrings;
import app.data.CodedException;
import app.data.ExecutionContext;
import app.data.ExpressionEvaluator;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.xml.NodeUtils;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import exceptions.XoneException;
import activitysupport.XmlNode;
import activitysupport.ResourceLoader;
import activitysupport.XmlNodeList;
import events.CursorState;
import layout.DependencyTracker;
import scripting.ScriptNodes;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.PropertyRuntimeObject;
import app.data.QueryParams;
import app.data.FilterResult;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import logging.Logger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import errors.XoneScriptException;
import activitysupport.NamedNode;
import com.pelvera.db.commons.Recordset;
import errors.ExceptionWrapper;
import activitysupport.TreeModel;
import layout.LayoutItem;
import com.pelvera.db.commons.DbException;
import com.pelvera.interfaces.IXoneCollection;
import java.util.HashSet;
import config.ConfigSource;
import app.data.KeyValue;
import layout.LayoutNode;
import layout.ViewLayout;
import com.pelvera.db.commons.XoneConnectionData;
import sql.ParsedSql;
import actions.ScopeContext;
import app.script.JsUtils;
import app.script.ScriptConverters;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;
import activitysupport.ItemList;
import activitysupport.Token;
import app.events.BindingList;
import app.events.EventBinding;
import events.MarkerEvent;
import java.util.Random;
import threading.UiThreadRunner;
import vbs.runtime.ScriptScope;
import org.mozilla.javascript.NativeArray;
import app.data.ValueHolder;
import java.util.Date;
import util.Base642;
import common.HashType;
import events.DataObjectListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import lombok.SneakyThrows;
import utils.StringChecks;
import rules.RuleException;
import util.ParcelHelper;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import activitysupport.MethodParam;
import activitysupport.ScriptMethod;

/**
 * Java representation of CXoneDataObject
 * An object (record) of a {@link XoneDataCollection}, exposed to scripts.
 * Runtime data object of a collection, which evaluates the collection's XML action nodes (SQL,
 * generators, onchange and create actions) against its own field values.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	public static class ParcelCreator implements Parcelable.Creator<XoneDataObject> {
		@Override
		public XoneDataObject createFromParcel(Parcel source) {
			return new XoneDataObject(source);
		}
	
		@Override
		public XoneDataObject[] newArray(int size) {
			return new XoneDataObject[size];
		}
	}
	
	public static final ParcelCreator CREATOR = new ParcelCreator();
	public boolean deleted;
	public boolean locked;
	public boolean loading;
	public boolean readOnly;
	public Calendar creationTime;
	public boolean isNew;
	public boolean saving;
	public boolean frozen;
	public String label;
	public boolean formulasDirty;
	public boolean evaluating;
	public boolean hidden;
	public CursorState cachedCursor;
	public ConcurrentHashMap originalValues;
	public boolean modified;
	public boolean selected;
	public boolean contentsLoaded;
	public boolean initialized;
	public int state = 0;
	public final int kind;
	public boolean enabled;
	public boolean visible;
	public boolean sleeping;
	public long timestamp;
	public String sqlText;
	public ConcurrentHashMap values;
	public Vector developedXlatFields;
	public Vector changedFields;
	public Hashtable fieldOverrides;
	public Hashtable propertyCache;
	public long ownerId;
	public XoneDataCollection ownerCollection;
	public ResourceLoader messages;
	public Object lock;
	public Hashtable formulaCache;
	
	public XoneDataObject(XoneDataCollection collection) {
		kind = XoneApplication.nextObjectKind();
		enabled = true;
		values = new ConcurrentHashMap<>();
		variables = new ExecutionContext();
		childNames = new Vector<>();
		developedXlatFields = new Vector<>();
		linkedObjects = new Vector<>();
		ownerCollection = collection;
		visible = true;
		changedFields = new Vector<>();
		cache = new ExecutionContext();
		collections = new Hashtable<>();
		childObjects = new Vector<>();

		messages = getOwnerApp().getMessageHolder();

		fieldOverrides = new Hashtable<>();
		propertyCache = new Hashtable<>();
		ownerId = -1;

		lock = new Object();
		// The formula cache exists only when the collection asks for formula reload. Otherwise it
		// stays null.
		if (this.ownerCollection.reloadFormulas()) synchronized (lock) {
			formulaCache = new Hashtable<>();
			synchronized (formulaCache) {
				Map source = ownerCollection.getFormulas();
				for(String key : (Set<String>) source.keySet()) {
					ExpressionEvaluator formula = (ExpressionEvaluator) source.get(key);
					DependencyTracker tracker = new DependencyTracker(formula, this);
					// Each formula gets its own DependencyTracker bound to this object, keyed by
					// its trimmed label.
					formulaCache.put(formula.getLabel().trim(), tracker);
				}
			}
		}
	}
	
	// Operation 1 sets a property, operation 2 reads it
	private Object invokeObjectProperty(String propertyName, int operation, Object[] arguments) {
		switch (operation) {
		case 1: {
			checkParamsNotNull(propertyName, arguments);
			checkParamCount(propertyName, arguments, 1);
			
			if (propertyName.equals("ownercollection")) {
				if (arguments[0] instanceof XoneDataCollection) {
					setOwnerCollection((XoneDataCollection) arguments[0]);
				} else {
					String errorM = messages.fetch("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
					throw new XoneException(-92116, errorM);
				}
			}
			
			// contentscount, dirty and ownerapp cannot be set, and ownercollection only accepts a
			// XoneDataCollection.
			if (propertyName.equals("contentscount") || propertyName.equals("dirty") || propertyName.equals("ownerapp")) {
				String errorM = messages.fetch("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.")
						.replace("{0}", propertyName);
						
				throw new XoneException(-92107, errorM);
						
			}
			break;
		}
		case 2: {
			if (propertyName.equals("dirty"))
				return getDirty();
			else if (propertyName.equals("contentscount"))
				return getContentsCount();
			else if (propertyName.equals("ownercollection"))
				return getOwnerCollection();
			else if (propertyName.equals("ownerapp"))
				return getOwnerApp();
			else if (propertyName.equals("idfieldname"))
				return getIdFieldName();
			break;
		}
		}
		// Setting a property and reading an unknown name both return null.
		return null;
	}

	private String invokePropertyGroup(Object[] arguments) {
		checkParamsNotNull("PropertyGroup", arguments);
		checkParamCount("PropertyGroup", arguments, 1);
		if (!(arguments[0] instanceof String)) {
			String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
					.replace("{0}", "PropertyGroup").replace("{1}", "1");
					
			throw new XoneException(-92117, errorM);
		}
		return PropertyGroup(arguments[0].toString());
	}

	private String invokePropertyTitle(Object[] arguments) {
		checkParamsNotNull("PropertyTitle", arguments);
		checkParamCount("PropertyTitle", arguments, 1);
		if (!(arguments[0] instanceof String)) {
			String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
					.replace("{0}", "PropertyTitle").replace("{1}", "1");
			throw new XoneException(-92118, errorM);
		}
		return PropertyTitle(arguments[0].toString());
	}

	private String lookupCollectionValue(String query) {
		return ownerCollection.lookupValue(query);
	}
	
	private String lookupCollectionValueFlagged(String query, boolean allowRestricted) {
		return ownerCollection.lookupValueFlagged(query, allowRestricted);
	}
	
	public static void loadFromJson(XoneDataCollection targetCollection, JSONArray sourceArray) throws Exception {
		for (int i = 0; i < sourceArray.length(); ++i) {
			XoneDataObject obj = new XoneDataObject(targetCollection);
			// Each array element must be a JSON object.
			JSONObject jsonObj = (JSONObject) sourceArray.get(i);
			@SuppressWarnings("unchecked")
			Iterator<String> keysIter = jsonObj.keys();
			
			while (keysIter.hasNext()) {
				String keyname = keysIter.next();
				Object value = jsonObj.get(keyname);
				// Nested arrays fill the matching sub-collection recursively. A key without such a
				// collection aborts the whole load.
				if (value instanceof JSONArray) {
					XoneDataCollection childCollection = obj.Contents(keyname);
					if (childCollection != null) {
						loadFromJson(childCollection, (JSONArray) value);
					} else {
						throw new Exception("loadFromJson(): Content collection " + keyname + " not found");
					}
				} else {
					obj.put(keyname, value);
				}
			}
			// The object is inserted only after all its keys are applied, at the same index it had
			// in the array.
			targetCollection.insertItem(obj, i);
		}
	}
	
	private Map cacheAsMap() {
		// A new map is built on each call. It is empty when there is no value context.
		Map result = new HashMap();
		if (cache == null) {
			return result;
		}
		
		Enumeration enumT = cache.keys();
		while(enumT.hasMoreElements()) {
			String key = (String)enumT.nextElement();
			result.put(key, cache.get(key));
		}
		
		return result;
		
	}
	
	private void checkParamCount(String functionName, Object[] arguments, int expectedCount) {
	    // The count must match exactly, so extra arguments are an error too.
	    if (arguments.length != expectedCount) {
	        String errorM = messages.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
	            .replace("{0}", functionName);
	        throw new XoneException(-92119, errorM);
	    }
	}
	
	private void checkParamsNotNull(String functionName, Object[] arguments) {
		if (arguments == null) {
			String errorM = messages.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
					.replace("{0}", functionName);

			throw new XoneException(-92113, errorM);
		}
	}
	
	private boolean validateRulesUnscoped(XmlNode node) {
		return validateRules(node, null);
	}
	
	@Override
	public XoneDataCollection Contents(String name) {
		// Sub-collections load on first access, and a failed load returns null.
		if (!contentsLoaded && !loadContents()) {
			return null;
		}
		if (collections == null) {
			collections = new Hashtable<>();
		}
		if (name == null) return null;

		// Unknown names return null rather than throwing.
		if (!collections.containsKey(name)) {
			return null;
		}
		return (XoneDataCollection) collections.get(name);
	}

	public String getTrimmedPropertyValue(String propertyName, boolean trim, boolean upper) {
		final String sPropValue = StringUtils.safeToString(GetPropertyValue(propertyName));
		if(StringUtils.isEmpty(sPropValue)) return sPropValue;
		return trim && upper ? sPropValue.trim() : sPropValue;
	}

	// Function id 1 sets a field property (name, property, value), 2 reads it (name, property)
	public final Object invokeFieldProperty(String functionName, int functionId, Object[] arguments) {
		final String propertyname, parameter, value;
		checkParamsNotNull(functionName, arguments);
		switch (functionId) {
		case 1:
			checkParamCount(functionName, arguments, 3);
			if(!(arguments[0] instanceof String)) {
				String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "1");
						
				throw new XoneException(-92109, errorM);
			}
			
			if(!(arguments[1] instanceof String)) {
				String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "2");
						
				throw new XoneException(-92110, errorM);
			}
			
			propertyname = arguments[0].toString();
			parameter = arguments[1].toString();
			// Only the first two arguments are type-checked, and the value is converted with
			// toString.
			value = arguments[2].toString();
			
			setFieldOverride(propertyname, parameter, value, true);
			setFieldOverride(propertyname, parameter, value);
			break;
		
		case 2:
			checkParamCount(functionName, arguments, 2);
			if(!(arguments[0] instanceof String)) {
				String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "1");
						
				throw new XoneException(-92109, errorM);
			}
			
			if(!(arguments[1] instanceof String)) {
				String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "2");
						
				throw new XoneException(-92110, errorM);
			}
			
			propertyname = arguments[0].toString();
			parameter = arguments[1].toString();
			try {
				return FieldPropertyValue(propertyname, parameter);
			} catch(Exception e) {
				throw new XoneException(-1, e);
			}
		}
		
		return null;
	}
	
	public final boolean isSupported(AppStrings feature) {
		throw null;
	}
	
	public final boolean validateRules(XmlNode ruleNode, ScopeContext fctx) {
		// A missing rule node passes, and so does a node with no rule children.
		if (ruleNode == null) return true;

		String attrName = NodeUtils.getAttribute(ruleNode, "field");

		// The field value is read once and shared by every rule.
		Object fieldValue = null;
		if (!StringUtils.isEmpty(attrName))
			fieldValue = GetPropertyValue(attrName);

		XmlNodeList rules = ruleNode.getElementsByName("rule");
		for (int i = 0; i < rules.count(); i++) {
			XmlNode node = rules.get(i);
			XoneDataObject context = resolveScopeNode(node, fctx);

			// Rules whose scope cannot be resolved are skipped, not failed.
			if (context == null) continue;

			XoneDataObject targetProp = null;

			String targetObjText = NodeUtils.getAttribute(node, "target-scope");
			if (!StringUtils.isEmpty(targetObjText))
				targetProp = resolveScope(targetObjText, fctx, true);

			try {
				// The first rule that evaluates false stops the loop and fails the whole check.
				if (!context.evaluateRule(attrName, fieldValue, node, targetProp).booleanValue())
					return false;
			}
			catch (Exception ex) {
				// Only CodedException is handled here, and other exceptions propagate. A coded
				// failure counts as a plain false unless the rule sets raise to true.
				if (!(ex instanceof CodedException)) throw ex;

				String raiseErrorsStr = NodeUtils.getAttribute(node, "raise");
				boolean raiseErrors = StringUtils.parseBoolean(raiseErrorsStr, false);
				if (raiseErrors) {
					throw ex;
				}

				return false;
			}
		}

		return true;
	}
	
	// Looks for a message attribute in the node and its enclosing rule nodes
	public final String getErrorMessage(XmlNode node) {
		String text;
		// On each node the attributes are checked in the order text, msg, errormsg before moving
		// on to its parent.
		do {
			if(!StringUtils.isEmpty(text = NodeUtils.getAttribute(node, "text")))
				return text;
			if(!StringUtils.isEmpty(text = NodeUtils.getAttribute(node, "msg")))
				return text;
			if(!StringUtils.isEmpty(text = NodeUtils.getAttribute(node, "errormsg")))
				return text;
			node = node.getParentNode();
		}
		while(node != null && "rule".equals(node.getName()));
		
		// When nothing is found, this holds whatever the last errormsg lookup returned.
		return text;
	}
	
	public final Object invokeVariables(String functionName, int functionCode, Object[] arguments) {
		checkParamsNotNull(functionName, arguments);
		String lowerName = functionName.toLowerCase();
		// Only the name "variables", in any case, does anything. Other names fall through to null.
		switch (functionCode) {
		case 1:
			checkParamCount(functionName, arguments, 2);
			// A string first argument addresses a named variable. Anything else is converted to an
			// int and addresses a row by index.
			if (arguments[0] instanceof String) {
				if (lowerName.equals("variables")) putVariables(arguments[0].toString(), arguments[1]);
			} else {
				if (lowerName.equals("variables")) recordChange(NumberUtils.toInt(arguments[0]), arguments[1]);
			}
			break;
		case 2:
			checkParamCount(functionName, arguments, 1);
			if (arguments[0] instanceof String) {
				if (lowerName.equals("variables")) return getVariables(arguments[0].toString());
			} else {
				if (lowerName.equals("variables")) return getRowAt(NumberUtils.toInt(arguments[0]));
			}
			break;
		}
		return null;
	}
	
	public final boolean copyFieldsTo(XoneDataObject target, boolean batchMode) {
		Enumeration oEnum = values.keys();
		while (oEnum.hasMoreElements()) {
			String key = (String) oEnum.nextElement();
			// The id and row id fields are copied only in batch mode, so a normal copy leaves the
			// target's identity fields untouched.
			if (key.equals(getIdFieldName()) || key.equals(ownerCollection.getRowIdFieldName2())) {
				if (batchMode) target.put(key, values.get(key));
			} else {
				target.put(key, values.get(key));
			}
		}
		// Always reports success.
		return true;
	}
	
	public Object parseValue(String value, String dataType) {
		return parseTypedValue(value, dataType, null);
	}
	
	public final Object invokeMethodVbs(Object[] arguments) {
		checkParamsNotNull("InvokeMethod", arguments);
		checkParamCount("InvokeMethod", arguments, 2);
		if(!(arguments[0] instanceof String)) {
			String errorM = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
					.replace("{0}", "InvokeMethod").replace("{1}", "1");
			throw new XoneException(-92111, errorM);
		}
		
		return invokeMethod(arguments[0].toString());
	}

	@Override
	public void ClearCaches() {
		synchronized(fieldOverrides) {
			fieldOverrides.clear();
		}
	}

	@Override
	public void ClearContents() {
		if (collections == null) return;
		Enumeration i = collections.keys();
		while (i.hasMoreElements()) {
			XoneDataCollection collection = (XoneDataCollection) collections.get(i.nextElement());
			// Entries without a collection are skipped.
			if (collection == null) continue;
			collection.Unlock();
			collection.Clear();
		}
	}
	
	// Arguments are pairs of field name and value
	public boolean createFromPairs(Object[] arguments) {
		Object fieldNameObj, value;
		String fieldname, errorM;
		final int fieldcount;
		try {
			// An odd count is rejected before any field is written.
			if (((fieldcount = arguments.length) & 1) != 0) {
				errorM = messages.fetch("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.")
						.replace("{0}", "CXoneDataObject::Create");
						
				throw new XoneException(-19195, errorM);
			}
			for (int i = 0; i < fieldcount;) {
				fieldNameObj = arguments[i++];
				value = arguments[i++];
				if (!(fieldNameObj instanceof String)) {
					// The reported index is that of the name slot, zero-based: a bad name at
					// position 4 reports 4, since i has already moved past both items of the pair.
					errorM = messages.fetch("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.").replace("{0}", "CXoneDataObject::Create")
							.replace("{1}", StringUtils.safeToString(i-2));
							
					throw new XoneException(-19196, errorM);
				}
				fieldname = fieldNameObj.toString();
				if (!FieldExists(fieldname)) {
					errorM = messages.fetch("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'")
							.replace("{0}", "CXoneDataObject::Create").replace("{1}", fieldname).replace("{2}", ownerCollection.getName());
							
					throw new XoneException(-19197, errorM);
				}
				// Fields written before a later pair fails stay written, with no rollback.
				put(fieldname, value);
			}
		} catch(XoneException e) {
			// Coded errors keep their own code. Anything else, including a null array, becomes
			// -1012.
			throw e;
		} catch (Exception e) {
			throw new XoneException(-1012, e, "CXoneDataObject::Create ha fallado.");
		}
		
		return true;
	}
	
	// Converts a literal to a value of the given field type, expanding ##...## macros
	public Object parseTypedValue(String entryT, String dataType, String forcedMask) {
		String resultS = entryT;
		Object result = null;
		Calendar auxCal = Calendar.getInstance();

		try {
			// Null or empty input is returned unchanged. "##NULL##" and "##EMPTY##" both map to
			// null.
			if(StringUtils.isEmpty(entryT)) return entryT;
			if (entryT.equals("##NULL##") || entryT.equals("##EMPTY##")) return null;
			if (StringUtils.isEmpty(dataType) || dataType.equals("type")) dataType = "T";
			
			// Outer single quotes are stripped before macros are matched, so "'##NOW##'" is
			// treated like "##NOW##".
			if(entryT.startsWith("'") && entryT.endsWith("'") && entryT.length() >= 2)
				resultS = entryT.substring(1, entryT.length() - 1);

			if(resultS.equals("##NOW##") || resultS.equals("##NOW_NOTIME##") || resultS.equals("##NOW_TIME##")) {
				if(dataType.charAt(0) == 'D') { // Fecha
					// For date types, ##NOW## and ##NOW_NOTIME## drop the time of day, while
					// ##NOW_TIME## keeps the current time.
					if(resultS.equals("##NOW##") || resultS.equals("##NOW_NOTIME##")) {
						CalendarUtils.clearTime(auxCal);
					}
					result = auxCal;
				} else if(dataType.equals("TD")) { // Tipo Fecha
					// TD yields an eight-digit year, month, day string with no separators.
					result = String.format("%04d%02d%02d",auxCal.get(Calendar.YEAR), 
							auxCal.get(Calendar.MONTH) + 1, auxCal.get(Calendar.DAY_OF_MONTH));
				}
			}
			
			if(resultS.equals("##DAY##")) result = (long) auxCal.get(Calendar.DAY_OF_MONTH);
			if(resultS.equals("##MONTH##")) result = (long) auxCal.get(Calendar.MONTH);
			if(resultS.equals("##YEAR##")) result = (long) auxCal.get(Calendar.YEAR);
			
			// A macro result is returned as is and skips the type conversion below.
			if(result != null) return result;
			else if(resultS.contains("##"))
				resultS = PrepareSqlString(resultS);

			if(resultS.contains("##"))
				resultS = ownerCollection.expandLookupValues(resultS);

			if(dataType.startsWith("T") || dataType.equals("AT") || dataType.equals("PH") || dataType.equals("WEB") || dataType.equals("IMG") || dataType.equals("X") || dataType.equals("VD")) {
				// Quotes are stripped again here, after macro expansion, and "''" becomes the
				// empty string.
				if(resultS.equals("''")) resultS = "";
				else if (resultS.startsWith("'") && resultS.endsWith("'") && resultS.length() > 1) {
					resultS = resultS.substring(1,resultS.length() - 1);
				}
				result = resultS;
			} else if(dataType.charAt(0) == 'N') {
				if(resultS.equals("NULL")) {
					result = null;
				} else if(dataType.equals("NC")) {
					// NC maps exactly "on", "1", "yes" and "true" to 1, case-sensitive. Everything
					// else becomes 0.
					result = 0l;
					if(resultS.equals("on") || resultS.equals("1") || resultS.equals("yes") || resultS.equals("true")) {
						result = 1l;
					}
				} else if(dataType.length() == 1) {
					try {
						result = NumberUtils.parseLong(resultS);
					} catch(Exception ex) {
						result = 0l;
					}
				} else {
					try {
						result = NumberUtils.parseDouble(resultS);
					} catch(Exception ex) {
						result = 0.0d;
					}
				}
			} else if(dataType.startsWith("D")) {
				String sTemp = resultS.trim();
				// Blank date text leaves the result null.
				if(!StringUtils.isEmpty(sTemp)) {
					if(resultS.equals("NULL")) return null;
					if(StringUtils.isEmpty(forcedMask)) forcedMask = ownerCollection.getConnection().getDatemask();
					// A mask starting with '#' is taken to be wrapped in two characters on each
					// side, so "##dmy##" becomes "dmy".
					if (forcedMask.startsWith("#")) forcedMask = forcedMask.substring(2, forcedMask.length() - 2);

					final int formatCode;
					if(forcedMask.equals("mdy")) formatCode = 0;
					else if(forcedMask.equals("dmy")) formatCode = 1;
					else if(forcedMask.equals("ymd"))formatCode = 2;
					else formatCode = 2;
					// With fewer than three '/'-separated parts, the index lookups below throw,
					// and that surfaces as XoneException -7000.
					String[] dateParts = StringUtils.split(resultS, '/');
					String day, month, year;
					switch(formatCode) {
						case 0:
							month = dateParts[0];
							day = dateParts[1];
							year = dateParts[2];
							break;
						case 1:
							day = dateParts[0];
							month = dateParts[1];
							year = dateParts[2];
							break;
						default:
							year = dateParts[0];
							month = dateParts[1];
							day = dateParts[2];
							break;
					}
					//----- Verificar si es un formato válido (si no lo es, convertir)
					String displayMask = getOwnerApp().getDisplayDatemask();
					final int displayFormat;
					if(displayMask.equals("mdy")) displayFormat = 0;
					else if(displayMask.equals("dmy")) displayFormat = 1;
					else if(displayMask.equals("ymd"))displayFormat = 2;
					else displayFormat = 2;
					// Parts are put back together in the display mask order. With mask dmy and
					// display mdy, "25/12/2024" becomes "12/25/2024". A fourth part is appended
					// only for the mdy and ymd layouts.
					switch (displayFormat) {
					case 0:
						sTemp = month + '/' + day + '/' + year;
						if (dateParts.length > 3)
							sTemp += ' ' + dateParts[3];
						break;
					case 1:
						sTemp = day + '/' + month + '/' + year;
						break;
					case 2:
						sTemp = year + '/' + month + '/' + day;
						if (dateParts.length > 3)
							sTemp += ' ' + dateParts[3];	// parte horaria
						break;
					default:
						break;
					}
					//----- Pasar de String a Fecha
					
					result = StringUtils.parseDate(getOwnerApp().getDateFormatSettings(),sTemp);
					
				}
			}
		} catch(XoneException ex) {
			// XoneException passes through with its own code. Any other failure is wrapped as
			// XoneException -7000.
			throw ex;
		} catch(Exception ex) {
			throw new XoneException(-7000, ex);
		}

		return result;
	}
    public boolean bound;

    public boolean active;

    public long objectId;

    public Hashtable collections;

    public ExecutionContext cache;

    public boolean isReadOnly;

    public boolean deleteProcessed;

    /**
     * Object Id String
     *
     * @return object id
     */
    @Override
    public String GetObjectIdString() {
        return getKeyText(false);
    }//GetObjectIdString

    /**
     * Script access to the Item and OldItem properties.
     * An access type of 1 assigns the second argument, 2 reads the value.
     */
    public final Object vbsAccess(
            final String oName,
            final int accessType,
            final Object[] oArgs
    ) {
        // Accepts one or two arguments, and the first must be a String field name. The property
        // name is matched case-insensitively with Locale.US. An unknown name or access type
        // returns null, and a write always returns null.
        checkParamsNotNull(oName, oArgs);
        if (oArgs.length < 1 || oArgs.length > 2) {
            String sMsg = messages.fetch(
                    "SYS_MSG_VBS_BADPARAMCOUNT",
                    "VBS Runtime Error. Incorrect number of parameters for '{0}'"
            ).replace("{0}", oName);
            throw new XoneException(-92104, sMsg);
        }
        Object oField;
        String sField;
        oField = oArgs[0];
        if (!(oField instanceof String)) {
            String sMsg = messages.fetch(
                    "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                    "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
            ).replace("{0}", oName).replace("{1}", "1");
            throw new XoneException(-92116, sMsg);
        }
        sField = oField.toString();
        String sLName = oName.toLowerCase(Locale.US);
        switch (accessType) {
            case 1:
                // A write needs exactly two arguments: the field and its new value.
                if (oArgs.length != 2) {
                    String sMsg = messages.fetch(
                            "SYS_MSG_VBS_BADPARAMCOUNT",
                            "VBS Runtime Error. Incorrect number of parameters for '{0}'"
                    ).replace("{0}", oName);
                    throw new XoneException(-92105, sMsg);
                }
                if (sLName.equals("item")) {
                    put(sField, oArgs[1]);
                } else if (sLName.equals("olditem")) {
                    setOldItem(sField, oArgs[1]);
                }
                break;
            case 2:
                if (sLName.equals("item")) {
                    return get(sField);
                } else if (sLName.equals("olditem")) {
                    return getOldItem(sField);
                }
                break;
        }//switch
        return null;
    }//vbsAccess code

    @Override
    public Object DoRunScript(XmlNode oNode, Object[] oReplacements) {
        // Includes are processed first, so included VBS statements are already in qp when the
        // script runs. Replacements are bound after them.
        QueryParams qp = new QueryParams(this);
        // Include external scripts //
        XmlNodeList nl = oNode.getElementsByName("include");
        XmlNode nd;
        String lang;
        String sFile;
        String sEncoding;
        String sCompile;
        boolean delay;
        boolean compile;
        for (int i = 0, l = nl.count(); i < l; i++) {
            nd = nl.get(i);
            sFile = nd.getAttribute("file");
            lang = StringUtils.defaultIfEmpty(nd.getAttribute("language"), getOwnerApp().getDefaultScriptLanguage());
            sEncoding = nd.getAttribute("encoding");
            sCompile = nd.getAttribute("delay-compilation");
            // delay-compilation defaults to false and compile defaults to true when absent or
            // unparsable.
            delay = StringUtils.toBoolean(sCompile, false);
            sCompile = nd.getAttribute("compile");
            compile = StringUtils.toBoolean(sCompile, true);

            if (!StringUtils.isEmpty(sFile))
                if (lang.compareToIgnoreCase("javascript") == 0)
                    getOwnerApp().includeJavascript(sFile, sEncoding, delay, compile, qp);
                else {
                    EvaluationStatement os = getOwnerApp().loadVbsIncludeFile(sFile, null, "vbscript", sEncoding);
                    // A VBS include that cannot be loaded aborts the whole run. JavaScript
                    // includes are handed to the app instead.
                    if (os == null)
                        throw new XoneScriptException(-1,
                                "Script execution failed in LoadIncludeFile()" +
                                        ", file name " + sFile);
                    qp.getItems().addElement(os);
                }//if-else
        }//for

        if (oReplacements != null)
            qp.bindParams(oNode, oReplacements);
        //--.//
        // Get script name ... //
        nl = oNode.getElementsByName("script");
        String scriptName;
        for (int i = 0, l = nl.count(); i < l; i++) {
            nd = nl.get(i);
            scriptName = NodeUtils.getAttribute(nd, "name");
            // A named script is resolved against the collection's script nodes and skipped if not
            // found. Only the first script that resolves is run.
            if (!StringUtils.isEmpty(scriptName)) {
                nd = ownerCollection.GetNode("script", "name", scriptName);
                if (nd == null)
                    continue;
            }//if
            // scriptName is reused here to hold the language, which falls back to the app default.
            scriptName = NodeUtils.getAttribute(nd, "language");
            if (StringUtils.isEmpty(scriptName))
                scriptName = getOwnerApp().getDefaultScriptLanguage();
            return getOwnerApp().runScript(
                    ScriptNodes.getFunctionName(oNode),
                    scriptName,
                    nd.getText(),
                    qp
            );
        }//for
        return null;
    }//DoRunScript

    @Override
    public Object DoRunScriptFunction(
            String language,
            String functionName,
            String sCode,
            Object[] oReplacements) {
        // Replacements are bound as plain values here, not as node parameters as in DoRunScript.
        QueryParams qp = new QueryParams(this);
        if (oReplacements != null)
            qp.bindValues(oReplacements);
        return getOwnerApp().runScript(functionName, language, sCode, qp);
    }//DoRunScriptFunction

    /**
     * Deletes object
     *
     * @return true if success
     * @throws XoneException
     */
    public boolean deleteObject() {
        // deleteProcessed is set on every exit, failures included. From the second call on,
        // canDelete() is consulted before anything runs. Any error other than XoneException is
        // rethrown as -1001, with its message appended.
        try {
            // Objects of a cached collection report success without touching the database or
            // running any delete actions.
            if (ownerCollection.isCached())
                return true;
            // Get name of table ...
            String tName;
            String sQuery;
            boolean flagPreDelete;
            boolean flagPostDelete;
            flagPreDelete = deleteProcessed ? canDelete() : true;
            flagPostDelete = false;
            if (flagPreDelete && !ownerCollection.isCached()) {
                flagPostDelete = true;
            }//if
            if (flagPostDelete) {
                // Pre-delete actions run before the SQL. If they fail, the row is kept and -6000
                // is thrown.
                flagPostDelete = executeDeleteActionsBefore();
                if (!flagPostDelete) {
                    deleteProcessed = true;
                    sQuery = messages.fetch(
                                                            "SYS_MSG_OBJ_DELETEOBJFAIL_01",
                                                            "{0} failed. Pre-delete actions have not been executed."
                                                    )
                                                    .replace(
                                                            "{0}",
                                                            "CXoneDataObject::DeleteObject"
                                                    )
                    ;
                    throw new XoneException(-6000, sQuery);
                }//if
            }//if
            // The object is not already deleted... query is allowed
            if (!StringUtils.isEmpty(getObjectName()) && !GetObjectIdString().equals("NULL")) {
                // A veto from canDelete() returns false with no SQL and no actions.
                if (!flagPreDelete) {
                    deleteProcessed = true;
                    return false;
                }//if
                tName = getTableName();
                sQuery = "DELETE FROM " + tName + " WHERE " + getIdFieldName() + "=" + getKeyText(true);
                if (ownerCollection.isSqlLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                    Utils.logMessage("XOneDatabase.log", sQuery);
                    Logger.log(sQuery);
                }
                boolean flagReplicate = false;
                // Replication is requested only while the connection replicates, and then only if
                // the app is inactive or the collection is marked replicated.
                if (ownerCollection.getConnection().getIsReplicating()) {
                    flagReplicate = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                }//if
                ownerCollection.getConnection().ExecuteSqlString(null, sQuery, flagReplicate);
            }//if
            // Post-delete actions run only when the pre-delete actions ran and succeeded. A
            // failure throws -6001 after the row is already gone.
            if (flagPreDelete && flagPostDelete) {
                flagPostDelete = executeDeleteActions(true);
                if (!flagPostDelete) {
                    deleteProcessed = true;
                    sQuery = messages.fetch(
                                                            "SYS_MSG_OBJ_DELETEOBJFAIL_02",
                                                            "{0} failed. Could not execute post-delete actions."
                                                    )
                                                    .replace(
                                                            "{0}",
                                                            "CXoneDataObject::DeleteObject"
                                                    )
                    ;
                    throw new XoneException(-6001, sQuery);
                }//if
            }//if
            deleteProcessed = true;
            return true;
        }//try
        catch (XoneException xoe) {
            throw xoe;
        } catch (Exception e) {
            String message = e.getMessage();
            String sMsg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
                    .replace("{0}", "CXoneDataObject::DeleteObject");
            if (!TextUtils.isEmpty(message))
                sMsg += message;
            throw new XoneException(-1001, e, sMsg);
        }//catch
    }//deleteObject

    /**
     * Computes a "fails" flag, not a "passes" flag. evaluateRule stores its negation, so true here
     * makes the rule result false. The rule name picks the operator: "greater-than" and "not" are
     * substring tests, so "is-not-greater-than" sets both. With value 5 and target 3,
     * "is-greater-than" gives flag 5 <= 3 = false, so the rule result is true.
     */
    public final boolean evaluateCompare(String fieldName, Object value, XmlNode node, String ruleName, XoneDataObject srcObject) {
        boolean greaterThanComparison = ruleName.contains("greater-than");
        boolean negated = ruleName.contains("not");
        String targetField;
        targetField = NodeUtils.getAttribute(node, "field");
        long newLongValue;
        long target;
        double target2;
        double newDblValue2;
        String targetType;
        Calendar mValue = null;
        Calendar tValue = null;
        String attrValue;
        Object targetValue;
        // The comparison target is either the literal "value" attribute, parsed with the "type"
        // attribute (default "N2"), or the named field read from srcObject rather than from this
        // object.
        if (StringUtils.isEmpty(targetField)) {
            attrValue = NodeUtils.getAttribute(node, "value");
            targetType = NodeUtils.getAttribute(node, "type");
            if (StringUtils.isEmpty(targetType))
                targetType = "N2";
            targetValue = srcObject.parseValue(attrValue, targetType);
        } else {
            targetValue = srcObject.GetPropertyValue(targetField);
        }//if-else
        String sSrcField = NodeUtils.getAttribute(node, "srcfield");
        Object mVal;
        // The compared value is the given value, unless "srcfield" names a field on this object.
        // It is cast toward the target's type before the type test below.
        mVal = castTo(StringUtils.isEmpty(sSrcField) ? value : GetPropertyValue(sSrcField), targetValue);

        Class cl = mVal.getClass();
        boolean fails = false;
        //is long value?
        if (cl == Long.class || cl == Integer.class) {
            newLongValue = NumberUtils.toLong(mVal);
            target = NumberUtils.toLong(targetValue);
            if (greaterThanComparison) {
                if (negated)
                    fails = newLongValue > target;
                else
                    fails = newLongValue <= target;
            } else {
                if (negated)
                    fails = newLongValue < target;
                else
                    fails = newLongValue >= target;
            }//if-else
        }//if-else
        //is numeric value?
        else if (cl == Double.class || cl == Float.class) {
            newDblValue2 = NumberUtils.toDouble(mVal);
            target2 = NumberUtils.toDouble(targetValue);
            if (greaterThanComparison) {
                if (negated)
                    fails = newDblValue2 > target2;
                else
                    fails = newDblValue2 <= target2;
            } else {
                if (negated)
                    fails = newDblValue2 < target2;
                else
                    fails = newDblValue2 >= target2;
            }//if-else
        }//else if
        //is datetime value?
        else if (Date.class.isAssignableFrom(cl) || Calendar.class.isAssignableFrom(cl)) {
            mValue = CalendarUtils.toCalendar(mVal);
            tValue = CalendarUtils.toCalendar(targetValue);
            if (greaterThanComparison) {
                if (negated)
                    fails = mValue.getTime().getTime() > tValue.getTime().getTime();
                else
                    fails = mValue.getTime().getTime() <= tValue.getTime().getTime();
            } else {
                if (negated)
                    fails = mValue.getTime().getTime() < tValue.getTime().getTime();
                else
                    fails = mValue.getTime().getTime() >= tValue.getTime().getTime();
            }//if-else
        }//else if
        // Stays false when no numeric or date branch matched, so evaluateRule then reports the
        // rule as passed.
        return fails;
    }//evaluateCompare

    public Object callMethod(String sMethod) {
        return runMethod(sMethod);
    }//callMethod

    @Override
    public boolean ExecuteNode(XmlNode oNode, Object[] oReplacements) {
        if (oNode == null)
            return false;
        return executeAction(oNode, oReplacements);
    }

    /**
     * Access to value converter.
     */
    public String toDisplayText(Object input) {
        return developValueOf(input, true);
    }//toDisplayText

    /**
     * Evaluate a filtering rule
     *
     * @param scriptName Name of the executed script
     * @param value      new value of the changed field. May be null
     * @param rule       XML node specifying the instructions
     * @param cObj       owner object. It may be different from the target of the rule evaluation
     * @return filter evaluation.
     * @throws XoneException
     */
    public FilterResult evaluateRule(String scriptName, Object value, XmlNode rule, XoneDataObject cObj) {
        FilterResult fResult = null;
        boolean flagProceed = false;

        String sTag = NodeUtils.getAttribute(rule, "name");
        if (cObj == null)
            cObj = this;
        final String ruleName = StringUtils.isEmpty(sTag) ? NodeUtils.getAttribute(rule, "value").toLowerCase() : sTag;
        // Only a "value" attribute is lowercased. A "name" attribute must already match these
        // labels exactly. Labels not listed leave flagProceed false, so the rule passes.
        switch (ruleName) {
            case "fail-if-null":
            case "failifnull":
            case "fail-if-zero":
            case "failifzero":
            case "fail-if-empty":
                // Fail-if, fail-if-valid and for-each rules return their own result directly and
                // skip applyValidationRule.
                return evaluateFailIfNull(rule, ruleName);
            case "fail-if-valid":
            case "fail-if-not-valid":
                return evaluateRules(rule, ruleName);
            case "is-not-null":
            case "is-null":
                flagProceed = evaluateNotEmpty(rule, ruleName);
                break;
            case "is-lower-than":
            case "is-not-greater-than":
            case "is-greater-than":
            case "is-not-lower-than":
                flagProceed = evaluateCompare(scriptName, value, rule, ruleName, cObj);
                break;
            case "is-equal-to":
            case "is-not-equal-to":
                flagProceed = evaluateFieldEquals(scriptName, value, rule, ruleName, cObj);
                break;
            case "is-zero-contents":
            case "is-not-zero-contents":
                flagProceed = evalContentsCondition(rule, ruleName);
                break;
            case "is-valid-datetime":
            case "is-not-valid-datetime":
                flagProceed = evaluateCast(value, ruleName);
                break;
            case "is-valid-ccc":
            case "is-not-valid-ccc":
                fResult = evaluateChanged(value, ruleName);
                break;
            case "is-valid-nif":
            case "is-not-valid-nif":
                fResult = evaluateNormalized(value, ruleName);
                break;
            case "eof":
            case "not-eof":
            case "neof":
                flagProceed = evaluateEofRule(rule, ruleName);
                break;
            case "for-each":
                return evaluateFilterNode(scriptName, value, rule, cObj);
            case "combined":
            case "not-combined":
                // Unlike for-each, a combined result is completed and then still goes through
                // applyValidationRule below.
                fResult = evaluateFilterNode(scriptName, value, rule, cObj);
                fResult.complete();
                break;
            case "runscript":
                try {
                    // The changed value is pushed on the app stack for the script, and the
                    // script's answer is popped back. A nonzero answer fails the rule.
                    getOwnerApp().insertStackValue(value);
                    try {
                        DoRunScript(rule, null);
                    } catch (XoneScriptException e) {
                        // A script error is only printed, and the pop still runs. Any other
                        // exception fails the rule.
                        e.printStackTrace();
                    }
                    Object oResult = getOwnerApp().PopValue();
                    flagProceed = NumberUtils.toInt(oResult) != 0;
                } catch (Exception e) {
                    flagProceed = true;
                }
                break;
            // An empty method name leaves flagProceed false, so the rule passes without running
            // anything.
            case "executemethod":
                String sMethod = NodeUtils.getAttribute(rule, "methodname");
                if (!StringUtils.isEmpty(sMethod)) {
                    try {
                        getOwnerApp().insertStackValue(value);
                        runMethod(sMethod);
                        Object oResult = getOwnerApp().PopValue();
                        if (NumberUtils.toInt(oResult) != 0)
                            flagProceed = true;
                    } catch (Exception e) {
                        flagProceed = true;
                    }
                }//if
                break;
            case "false":
                // A rule named "false" always fails.
                flagProceed = true;
                break;
        }//switch
        if (fResult == null) {
            fResult = new FilterResult();
            // flagProceed true means the rule failed, so the stored result is its negation.
            fResult.setResult(!flagProceed);
        }//if
        return applyValidationRule(scriptName, value, rule, fResult);
    }//evaluateRule

    /**
     * The method name comes from "methodname", else "method". The result is always true, even when
     * there is nothing to run.
     */
    public final boolean runMethodNode(XmlNode n) {
        String sMethod = NodeUtils.getAttribute(n, "methodname");
        if (StringUtils.isEmpty(sMethod))
            sMethod = NodeUtils.getAttribute(n, "method");
        if (StringUtils.isEmpty(sMethod))
            return true;
        runMethod(sMethod);
        return true;
    }//runMethodNode

    /**
     * Takes one String (field) or two Strings. Each wrong type or count has its own error code,
     * from -92112 to -92115.
     */
    public final XoneDataObject getObjectItem(Object[] oArgs) {
        String sMsg;
        checkParamsNotNull("ObjectItem", oArgs);
        Object oField;
        String sField;
        switch (oArgs.length) {
            case 1:
                oField = oArgs[0];
                if (!(oField instanceof String)) {
                    sMsg = messages.fetch(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                    )
                            .replace("{0}", "ObjectItem")
                            .replace("{1}", "1");
                    throw new XoneException(-92112, sMsg);
                }
                sField = oField.toString();
                return getMappedObject(sField);
            case 2:
                oField = oArgs[0];
                if (!(oField instanceof String)) {
                    sMsg = messages.fetch(
                                                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                                                    )
                                                    .replace("{0}", "ObjectItem")
                                                    .replace("{1}", "1")
                    ;
                    throw new XoneException(-92113, sMsg);
                }
                Object oField2 = oArgs[1];
                if (!(oField2 instanceof String)) {
                    sMsg = messages.fetch(
                                                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                                                    )
                                                    .replace("{0}", "ObjectItem")
                                                    .replace("{1}", "2")
                    ;
                    throw new XoneException(-92114, sMsg);
                }
                return getMappedObject(oField.toString(), oField2.toString());
            default:
                sMsg = messages.fetch(
                                                        "SYS_MSG_VBS_BADPARAMCOUNT",
                                                        "VBS Runtime Error. Incorrect number of parameters for '{0}'"
                                                )
                                                .replace("{0}", "ObjectItem")
                ;
                throw new XoneException(-92115, sMsg);
        }//switch
    }//getObjectItem

    @Override
    public boolean FieldExists(String sFieldName) {
        return ownerCollection.FieldExists(sFieldName);
    }//FieldExists

    @Override
    public String FieldPropertyValue(String sFieldName, String sProperty) {
        return FieldPropertyValue(sFieldName, sProperty, true);
    }//FieldPropertyValue

    public String developValueOf(Object content, boolean flagTypeDefined) {
        return ownerCollection.developValue(content, flagTypeDefined);
    }//developValueOf

    /**
     * Evaluates a rule node without script name, value or owner object
     * @param oNode rule node
     * @return rule evaluation result
     */
    public boolean checkRule(XmlNode oNode) {
        // A null owner makes this object the rule target, and a null value is passed to the rule.
        return evaluateRule(null, null, oNode, null).getResult();
    }//checkRule

    public boolean isIdentityPending() {
        // Reports the bound flag, except for numeric keys. There, a positive id clears it when
        // "identity-key" reads as true (default true). An id of 0 or below, or any error while
        // reading it, keeps the bound value.
        boolean pending = bound;
        if (!pending) return pending;
        if (ownerCollection.usesStringKeys()) return pending;
        try {
            long id = NumberUtils.toLong(GetPropertyValue(ownerCollection.getIdFieldName()));
            if (id <= 0L)
                return pending;
            String idKey = ownerCollection.CollPropertyValue("identity-key");
            if (StringUtils.toBoolean(idKey, true))
                pending = false;
        } catch (Exception e) {
            // errors are ignored
        }
        return pending;
    }//isIdentityPending

    @Override
    public List GetAllContentNames() {
        // Returns a fresh list. Keys are cast to String, and their order follows Hashtable
        // enumeration.
        if (collections == null || collections.size() <= 0) {
            return new ArrayList();
        }
        List names = new ArrayList();
        Enumeration sNames = collections.keys();
        while (sNames.hasMoreElements()) {
            names.add((String) sNames.nextElement());
        }//while
        return names;
    }//GetAllContentNames

    @Override
    public List GetAllContents() {
        if (collections == null || collections.size() <= 0) {
            return new ArrayList();
        }
        // Copied into a new list, so callers can change it without touching the collections table.
        return new ArrayList(collections.values());
    }//GetAllContents

    @Override
    public double GetDblVal(String sFieldName) {
        Object fieldValue = get(sFieldName);
        double rVal = 0;
        try {
            // Unconvertible values yield 0 instead of an exception.
            rVal = NumberUtils.toDouble(fieldValue);
        } catch (Exception e) {
            //swallow the exception
        }
        return rVal;
    }//GetDblVal

    @Override
    public long GetLong(String property) {
        Object value = get(property);
        // A missing value reads as 0.
        if (value == null)
            return 0;
        return NumberUtils.toLong(value);
    }//GetLong

    /**
     * Access to the type node
     * @param sName name of the node
     * @return node
     */
    @Override
    public XmlNode GetNode(String sName) {
        return ownerCollection.GetNode(sName);
    }//GetNode

    /**
     * Filtering of types by node name or attribute and value
     * @param sName TagName
     * @param sAttr Attribute
     * @param sVal Attribute value
     * @param byValue flag indicating value or contents
     * @return List of nodes
     */
    @Override
    public XmlNodeList GetNodeList(
            String sName, String sAttr, String sVal, boolean byValue
    ) {
        return ownerCollection.GetNodeList(sName, sAttr, sVal, byValue);
    }//GetNodeList

    @Override
    public Object GetPropertyManager(String property, Object[] oParams) {
        NamedNode typeInfo = GetTypeInfo(property);
        // A new property wrapper is built on every call and carries the given arguments.
        PropertyRuntimeObject prO = new PropertyRuntimeObject(property, this, getOwnerApp(), typeInfo);
        prO.setArgs(oParams);
        return prO;
    }//GetPropertyManager

    @Override
    public Object GetPropertyValue(String fieldName) {
        // The name is resolved through lookupCollectionValue before the value is read.
        fieldName = lookupCollectionValue(fieldName);
        return get(fieldName);
    }//GetPropertyValue

    @Override
    public int GetRawNumberField(String property) {
        return NumberUtils.toInt(GetPropertyValue(property));
    }//GetRawNumberField

    @Override
    public String GetRawStringField(String property) {
        return getTrimmedPropertyValue(property, false, false);
    }//GetRawStringField

    /**
     * Dynamic Type information access
     * @param tName Property name
     * @return tag specifying the property type or null
     */
    @Override
    public NamedNode GetTypeInfo(String tName) {
        return getOwnerApp().getCachedStylesheet("XoneDataObject", tName);
    }//GetTypeInfo

    public boolean browseOnly;

    public boolean creatingObject;

    public boolean creatingNew;

    public String changedField;

    public ConcurrentHashMap bindings;

    public boolean autoSave;

    public boolean active2;

    public String idString;

    public Vector childNames;

    public Vector childObjects;

    public Vector linkedObjects;

    public long idCounter;

    /**
     * Fills xlat fields by finding an object in the collection named by the xlat attribute and
     * copying its targetfield. An empty itemName means every xlat prop, otherwise only the prop
     * with that name. It returns true unless it throws.
     */
    public final boolean developXlatProperties(String itemName, boolean ignoreNotifyFlag) {
      // fldName is held in linkedObjects only while its value is being put (see below), so a
      // nested call for the same field returns here instead of developing it again.
      if(this.linkedObjects.contains(itemName)) {
        return true;
      }

      this.ownerCollection.getAccessString();

      XoneDataCollection currentCollection = this.ownerCollection;

      boolean self = false;

      do {
        XmlNodeList currentNodeList = StringUtils.isEmpty(itemName) ? currentCollection.GetNodeList("prop", "xlat", null, true): currentCollection.GetNodeList("prop", "name", itemName);

        for(int i = 0; i < currentNodeList.count(); ++i) {
          XmlNode currentNode = currentNodeList.get(i);

          String propName = NodeUtils.getAttribute(currentNode, "xlat");
          if(!StringUtils.isEmpty(propName)) {
            String fldName = NodeUtils.getAttribute(currentNode, "name");
            Object fldValue  = this.getProperty(fldName);

            // A field that already holds a value is left as is and never re-looked-up.
            if(fldValue != null) {
              continue;
            }

            XoneDataCollection targetCollection = this.Contents(propName);
            if (targetCollection == null) {
              continue;
            }
            boolean readOnly = targetCollection.isReadOnly();
            String cmpField = this.FieldPropertyValue(fldName, "cmpfield");
            String cmpValue = this.FieldPropertyValue(fldName, "cmpvalue");

            // Once set, the flag stays set for the remaining nodes
            if (cmpField.equals("self") && cmpValue.equals("self")) {
              self = true;
            }

            String name = null;
            boolean assigned = false;

            // A cmpvalue of "##FLD_<name>##", where <name> is this node's own name, compares
            // against this object's current value of that field instead of a literal. For example,
            // name CODE with cmpvalue ##FLD_CODE## sets assigned.
            if (cmpValue.startsWith("##FLD_")) {
              name = NodeUtils.getAttribute(currentNode, "name");
              assigned = cmpValue.equals("##FLD_" + name + "##");
            }

            if(StringUtils.isEmpty(cmpField) || StringUtils.isEmpty(cmpValue)) {
              continue;
            }

            String cmpFieldType = targetCollection.FieldPropertyValue(cmpField, "type");
            if(StringUtils.isEmpty(cmpFieldType)) {
              if(!self) {
                continue;
              }
            }

            // In self mode fldValue stays null, because only null values get past the check above.
            if(!self) {
              if(!assigned) {
                fldValue = this.parseValue(cmpValue, cmpFieldType);
              } else {
                fldValue = this.getProperty(name);
              }
            }

            // onlyRead ends up false only when the target collection is read-only, this object is
            // browseOnly and objectId <= 0. For example, readOnly=true, browseOnly=true,
            // objectId=0 gives false; the same with objectId=5 gives true.
            boolean onlyRead  = true;
            if(readOnly) {
              onlyRead = !this.browseOnly;
            }

            if (!onlyRead && objectId > 0) {
              onlyRead = true;
            }

            XoneDataObject currentObject = null;
            String itemPropName  = null;

            // In self mode a null itemPropName makes the lookup below take item 0 of the target
            // collection.
            if(self) {
              if(targetCollection.getCount() == 0 || !onlyRead) {
                itemPropName = null;
              } else {
                targetCollection.StartBrowse();
                itemPropName = targetCollection.getCurrentItem().GetObjectIdString();
                targetCollection.EndBrowse();
              }
            }
            else {
              itemPropName = cmpField;
            }

            // An assigned field whose source field is empty finds no object, but creation may
            // still follow.
            if (assigned && fldValue == null) {
              currentObject = null;
            } else if (itemPropName == null) {
              currentObject = targetCollection.get(0);
            } else {
              currentObject = targetCollection.findObjectByField(itemPropName, fldValue, true, onlyRead);
            }

            // A missing object is only created when ignoreNotifyFlag is false and the "create"
            // property of itemName parses as true. creatingObject is set only while the key field
            // is written.
            if(currentObject == null && !ignoreNotifyFlag) {
              String createValue = this.FieldPropertyValue(itemName, "create");
              if(StringUtils.parseBoolean(createValue, false)) {
                currentObject = targetCollection.createItem(true);

                if (currentObject != null) {
                  this.creatingObject = true;

                  if (!cmpField.equals("self")) {
                    currentObject.put(cmpField, fldValue);
                  }

                  this.creatingObject = false;

                  targetCollection.AddItem(currentObject);
                }
              }
            }

            // A found object must have a targetfield (-8888) that exists in it (-8889). Derived
            // fields are read through get, others through getProperty. A null result leaves this
            // field unchanged.
            if(currentObject != null) {
              String targetField = this.FieldPropertyValue(fldName, "targetfield");
              if (StringUtils.isEmpty(targetField)) {
                String msg;

                msg = this.messages.fetch("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");

                msg = msg.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", fldName);

                throw new XoneException(-8888, msg);
              }

              if (currentObject.FieldExists(targetField)) {
                fldValue = !currentObject.isDerivedField(targetField) ? currentObject.getProperty(targetField): currentObject.get(targetField);
                if (fldValue != null) {
                  this.linkedObjects.addElement(fldName);
                  this.put(fldName, fldValue);
                  this.linkedObjects.removeElement(fldName);
                }
              } else {
                String msg;

                msg = this.messages.fetch("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");

                msg = msg.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", fldName);

                throw new XoneException(-8889, msg);
              }
            }
          }
        }

        // Parent collections are processed too, so inherited xlat props are developed. A prop
        // defined at several levels is handled once per level.
        currentCollection = currentCollection.getParentCollection();
      }
      while(currentCollection != null);

      return true;
    }

    /**
     * Uses the nearest collection, from the owner upward, whose group node has a child named tag,
     * and runs that whole group node. With no match it returns true. Non-XoneException failures
     * become -10201.
     */
    public final boolean executeActionGroup(String group, String tag, Object[] scriptCtx) {
      try {
        boolean isMatch = false;
        XmlNode groupNode = null;

        // Recorrer nodos de actiongroup, desde el más derivado hacia arriba
        XoneDataCollection currentColl = this.ownerCollection;
        do {
          groupNode = currentColl.GetNode(group);

          // ¿Hay algún hijo con el tag buscado?
          if (groupNode != null) {
            isMatch = groupNode.getElementsByName(tag).count() > 0;
          } else {
            isMatch = false;
          }

          // Si hay un nodo con ese tag, ejecutar esas acciones
          if (isMatch && groupNode != null) {
            break;
          }

          currentColl = currentColl.getParentCollection();
        } while (currentColl != null);

        // Si no hay un nodo con el tag buscado, no ejecuta nada.
        if (currentColl == null || groupNode == null) {
          return true;
        }

        return this.executeAction(groupNode, scriptCtx);
      } catch (XoneException e02) {
        throw e02;
      } catch (Exception e) {
        throw new XoneException(-10201, e, "CXoneDataObject::ExecuteActionGroup ha fallado.");
      }
    }

    /**
     * linkedto counts only together with bit. Any formula, method or xlat makes the field derived
     * on its own.
     */
    public final boolean isDerivedField(String field) {
        if(!StringUtils.isEmpty(this.FieldPropertyValue(field, "linkedto")) &&
            !StringUtils.isEmpty(this.FieldPropertyValue(field, "bit"))) {
            return true;
        }
        return !StringUtils.isEmpty(this.FieldPropertyValue(field, "formula")) ||
                !StringUtils.isEmpty(this.FieldPropertyValue(field, "method")) ||
                !StringUtils.isEmpty(this.FieldPropertyValue(field, "xlat"));
    }

    public final boolean executeDeleteActionsBefore() {
      return this.executeDeleteActions(false);
    }

    public final boolean processDeletedObject() {

        boolean result = true;

        for(int i = 0; i < this.childObjects.size(); ++i) {
            java.util.Objects.requireNonNull(this.childObjects.elementAt(i));

            if(this.isSupported(null)) {
                this.childObjects.removeElement(null);
                --i;
            }
        }

        return result;
    }

    /**
     * Null or empty args mean a plain refresh. Otherwise exactly one String argument is required,
     * else -92119.
     */
    public final Object refresh2(Object[] args) {
        if(args == null) {
          return this.refresh();
        }

        if(args.length == 0) {
          return this.refresh();
        }

        this.checkParamCount("Refresh", args, 1);

        Object arg = args[0];
        if (!(arg instanceof String)) {
            String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

            msg = msg.replace("{0}", "Refresh").
                      replace("{1}", "1");

            throw new XoneException(-92119, msg);
        }

        return this.refresh(arg.toString());
    }

    /**
     * Names are lower-cased with Locale.US, so matching does not depend on the device locale, as
     * in the Turkish dotted/dotless i. Unknown names throw -92101.
     */
    @Override
    public Object Invoke(String entryPoint, int type, Object[] args) {
      String lowerName = entryPoint.toLowerCase(Locale.US);

      switch(lowerName) {
        case "item":
        case "olditem":
            return this.invokeItem(entryPoint, type, args);
        case "objectitem":
            return this.invokeObjectItem(args);
        case "executenode":
            return this.executeNodeScript(args);
        case "contentscount":
        case "dirty":
        case "idfieldname":
        case "ownerapp":
        case "ownercollection":
            return this.invokeObjectProperty(lowerName, type, args);
        case "setownercoll":
            return this.setOwnerCollection2(args);
        case "objectindex":
            return this.getOwnerCollection().ObjectIndex(this);
        case "refresh":
            return this.refresh2(args);
        case "loadall":
            return this.LoadAll();
        case "create":
            // "create" accepts either one Object[] of pairs or the pairs spread over args.
            if((args.length == 1 && args[0] instanceof Object[])) {
                return this.createFromPairs((Object[])args[0]);
            }

            return this.createFromPairs(args);
        case "propertygroup":
            return this.invokePropertyGroup(args);
        case "propertytitle":
            return this.invokePropertyTitle(args);
        case "invokemethod":
            return this.invokeMethodVbs(args);
        case "deleteobject":
            return this.deleteObject();
        case "fieldpropertyvalue":
            return this.invokeFieldProperty(entryPoint, type, args);
        case "variables":
            return this.invokeVariables(entryPoint, type, args);
        case "bind":
            return this.bindScript(args);
        case "contents":
            return this.invokeContents(args);
        case "clearallvariables":
            this.clearVariables();
            return null;
        case "loadfromjson":
            return this.loadFromJson(args);
        case "save":
            return this.Save();
        case "clone":
            return this.cloneObject(args);
        case "isnew":
            return this.isNew();

        default:
            throw new XoneException(-92101, "Funcion/metodo/propiedad " + entryPoint + " desconocida.");
      }
    }

    /**
     * Returns true without doing anything when the node, its contents attribute or that collection
     * is missing. Saving happens only for save="true", and then Save's result is returned.
     */
    public final boolean doAddContents(XmlNode node) {
      if(node == null) {
        return true;
      }

      String contentsName = NodeUtils.getAttribute(node, "contents");
      if(StringUtils.isEmpty(contentsName)) {
        return true;
      }

      XoneDataCollection coll = this.Contents(contentsName);
      if(coll == null) {
        return true;
      }

      XmlNodeList keyNodes = node.getElementsByName("key");
      int i = 0;
      XoneDataObject ob = null;
      Object fldValue = null;
      String keyFilter = "";

      for(i = 0; i < keyNodes.count(); ++i) {
        // Crear los campos
        XmlNode keyNode = keyNodes.get(i);

        String fld = NodeUtils.getAttribute(keyNode, "name");
        String fieldType  = coll.FieldPropertyValue(fld, "type");

        // A key whose name has no type in the target collection is ignored. The same holds for
        // fields below.
        if(StringUtils.isEmpty(fieldType)) {
          continue;
        }

        String value = NodeUtils.getAttribute(keyNode, "value");
        // Original single quotes are parked as [%COMMENT], so trimChars strips only end quotes
        // that were not in the value. They are restored afterwards.
        value = StringUtils.replace(value, "'", "[%COMMENT]");
        value = PrepareSqlString(value);
        value = StringUtils.trimChars(value, "'");
        value = StringUtils.replace(value, "[%COMMENT]", "'");

        fldValue = this.parseValue(value, fieldType);

        String filter = this.formatSqlValue(fldValue);

        // Keys are joined with AND. For example, keys A and B give "A = <A value> AND B = <B
        // value>".
        if(!StringUtils.isEmpty(keyFilter)) {
          keyFilter = keyFilter + " AND ";
        }

        keyFilter = keyFilter + fld + " = " + filter;
      }

      // With no usable key, no search is made and a new object is always created and added.
      if(!StringUtils.isEmpty(keyFilter)) {
        ob = coll.findFirstObject(keyFilter);
      }

      if(ob  == null) {
        ob = coll.CreateObject();

        if(ob != null) {
          coll.AddItem(ob);
        }

        else {
          String msg = this.messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");

          msg = msg.replace("{0}", "CXoneDataObject::DoAddContents");

          throw new XoneException(-8000, msg);
        }
      }

      XmlNodeList fieldXmlList = node.getElementsByName("field");

      for(i = 0; i < fieldXmlList.count(); i++) {
        // Crear los campos
        XmlNode xmlElement = fieldXmlList.get(i);

        String name = NodeUtils.getAttribute(xmlElement, "name");

        String type  = coll.FieldPropertyValue(name, "type");

        if(StringUtils.isEmpty(type)) {
          continue;
        }

        String fieldValue  = NodeUtils.getAttribute(xmlElement, "value");

        // Value tiene prioridad
        if(StringUtils.isEmpty(fieldValue)) {
          String formulaReference = NodeUtils.getAttribute(xmlElement, "formula");

          if (!StringUtils.isEmpty(formulaReference)) {
            fldValue = this.getFormulaProperty(formulaReference);
          }
        }

        if (!StringUtils.isEmpty(fieldValue)) {
          // Date ("D") values skip the quote handling and are parsed exactly as given.
          if (!type.equals("D")) {
            fieldValue = StringUtils .replace(fieldValue, "'",
                "[%COMMENT]");
            fieldValue = PrepareSqlString(fieldValue);
            fieldValue = StringUtils
                .trimChars(fieldValue, "'");
            fieldValue = StringUtils .replace(fieldValue, "[%COMMENT]", "'");
          }

          fldValue = this.parseValue(fieldValue, type);
        }

        ob.SetPropertyValue(name, fldValue);
      }

      boolean save = StringUtils.parseBoolean(NodeUtils.getAttribute(node, "save"), false);

      if(save) {
        return ob.Save();
      }

      return true;
    }

    /**
     * onSaveSuccess picks the "afteraction" children of the delete node, otherwise the "action"
     * children. The climb stops at the first collection with no delete node, so parents above it
     * are never reached. The first failing action returns false and skips the rest.
     */
    public boolean executeDeleteActions(boolean onSaveSuccess) {
      boolean result = true;
      String msg = this.getKeyText(true);
      try {
        // No key text means there is nothing to act on, and the method reports success without
        // running any action.
        if (StringUtils.isEmpty(msg)) {
            result = true;
            return result;
        }

        XoneDataCollection currentColl = this.ownerCollection;

        do {
            XmlNode rootDelete = currentColl.GetNode("delete");

            if (rootDelete == null) {
                break;
            }

            XmlNodeList actions = rootDelete.getElementsByName(
                onSaveSuccess ? "afteraction" : "action");
            for (int i = 0; i < actions.count(); ++i) {
              XmlNode node = actions.get(i);

              if (this.validateRulesUnscoped(node)) {
                if (!this.runActionOfType(null, node, 2, null)) {
                  result = false;
                  return result;
                }
              }
            }

            currentColl = currentColl.getParentCollection();
        }
        while (currentColl != null);
      }
      catch(XoneException xe) {
          throw xe;
      }
      catch(Exception ex) {
        String message = ex.getMessage();

        String text = this.messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");

        text = text.replace("{0}", "CXoneDataObject::ExecuteDeleteActions");

        if(!TextUtils.isEmpty(message)) {
            text = text.concat(message);
        }

        throw new XoneException(-10171, ex, text);
      }

      return result;
    }

    /**
     * values and contents are cleared first, so nothing from a previous record survives. A null
     * column removes the field. A nested Recordset loads contents, unless the name starts with
     * "##" or is "ID".
     */
    public boolean loadFromRecordSet(Recordset rs) {
      String sFld = null;
      this.values.clear();

      this.ClearContents();

      int f = 0;
      while(f < rs.getColumnCount()) {
        sFld = this.resolvePropertyName(rs.getColumnName(f++));
        XoneDataCollection xco = this.ownerCollection;
        Object o = rs.getValue(f, xco.getFieldTypeCode(xco.PropType(sFld)));

        if(o != null) {
            if(!(o instanceof Recordset) || sFld.startsWith("##") || sFld.equals("ID")) {
                this.values.put(sFld, o);
            }
            else {

                if(!this.loadContentsFromRecordset(sFld, (Recordset)o)) {
                    return false;
                }

            }
        }
        else {
            this.values.remove(sFld);
        }


        // Numeric single keys set objectId and, when non-zero, a decimal idString (42 gives "42").
        // A zero id sets active2 instead. String keys keep the value's text and set objectId to
        // -1.
        if(!this.ownerCollection.getMultipleKey() && sFld.equals(this.getIdFieldName())) {
            if(!this.ownerCollection.usesStringKeys()) {
                this.objectId = NumberUtils.toLong(o);
                if(0 == this.objectId) {
                    this.active2 = true;
                }
                else {
                    this.idString = String.format(Locale.US, "%d", this.objectId);
                }

            }
            else {
                if(o != null) {
                    this.idString = o.toString();
                }

                this.objectId = -1;
            }


        }
      }

      // Values were written straight into values, so the change list is reset and the object is
      // marked unmodified after loading.
      this.changedFields.removeAllElements();

      // Multiple-key collections identify the object by its key filter, with objectId fixed at -1.
      if(this.ownerCollection.getMultipleKey()) {
        this.idString = this.getKeyFilter();
        this.objectId = -1;
      }

      this.setModified(false);
      this.bound = false;
      return this.afterLoad();
    }

    /**
     * args must be non-null and hold exactly one XoneDataCollection, else -92120. It returns null.
     */
    public final Object setOwnerCollection2(Object[] args) {
      this.checkParamsNotNull("SetOwnerColl", args);

      this.checkParamCount("SetOwnerColl", args, 1);

      Object ob = args[0];

      if(!(ob instanceof XoneDataCollection)) {
        String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

        msg = msg.replace("{0}", "SetOwnerColl").
            replace("{1}", "1");

        throw new XoneException(-92120, msg);
      }

      this.setOwnerCollection((XoneDataCollection)ob);
      return null;
    }

    /**
     * A null targetObject means this object is updated.
     */
    public boolean addFieldValue(XmlNode cnf, XoneDataObject targetObject) {
        Object fldValue = null;
        String name = NodeUtils.getAttribute(cnf, "field");

        String value = NodeUtils.getAttribute(cnf, "value");

        if(targetObject == null) {
          targetObject = this;
        }

        String fieldType = targetObject.FieldPropertyValue(name, "type");

        fldValue = this.parseValue(value, fieldType);

        Object fldActualValue = this.castTo(targetObject.GetPropertyValue(name), fldValue);

        String typeName = fldValue.getClass().getSimpleName().toLowerCase();

        if(typeName.equals("int") || typeName.equals("long")) {
          fldValue = NumberUtils.toLong(fldActualValue) +
              NumberUtils.toLong(fldValue);
        }
        else if(typeName.equals("double") || typeName.equals("single")) {
          fldValue = NumberUtils.toDouble(fldActualValue) +
              NumberUtils.toDouble(fldValue);
        }

        targetObject.put(name, fldValue);

        return true;
    }

    /**
     * The src collection is cloned, so filter, sort and notify flag apply only to this object's
     * copy. A missing source throws -9191 and a failed clone throws -9192. xlat-exist defaults to
     * true.
     */
    public final void loadContentNode(XmlNode node) {
      XoneDataCollection coll = null;

      String src = NodeUtils.getAttribute(node, "src");
      coll = this.getOwnerApp().GetCollection(src);

      if(coll == null) {
        String msg = messages.fetch("SYS_MSG_OBJ_LOADCONTENTFAIL_01",
            "{0} failed. Cannot find collection '{1}' to create contents '{2}'");

        msg = msg.replace("{0}", "CXoneDataObject::LoadContents");

        if(TextUtils.isEmpty(src)) {
            msg = msg.replace("{1}", "Empty src attribute");
        }
        else {
                msg = msg.replace("{1}", src);
        }

        msg = msg.replace("{2}", node.getAttribute("name"));

        throw new XoneException(-9191, msg);
      }

      coll = coll.CreateClone();

      if(coll == null) {
          String msg = messages.fetch("SYS_MSG_OBJ_LOADCONTENTFAIL_02",
              "{0} failed. Cannot clone collection '{1}'");

          msg = msg.replace("{0}", "CXoneDataObject::LoadContents");

          if(TextUtils.isEmpty(src)) {
              msg = msg.replace("{1}", "Empty src attribute");
          }
          else {
                  msg = msg.replace("{1}", src);
          }

          throw new XoneException(-9192, msg);
      }

      coll.setLinkFilter(NodeUtils.getAttribute(node, "filter"));

      addSubCollection(NodeUtils.getAttribute(node, "name"), coll);

      coll.setNotifyFlag(StringUtils.parseBoolean(NodeUtils.getAttribute(node, "xlat-exist"), true));

      String sort = NodeUtils.getAttribute(node, "sort");
      if (!StringUtils.isEmpty(sort)) {
          coll.setSort(sort);
      }
    }

    /**
     * Adds nodeName to found when its value contains "##FLD_<fieldName>##". An empty value adds
     * nothing.
     */
    public final void collectFieldReferences(String nodeKind, String fieldName, Set found, String nodeName, String attributeName) {
        try {
            String sValue = NodePropertyValue(nodeKind, nodeName, attributeName, false);
            if (TextUtils.isEmpty(sValue)) {
                return;
            }
            String searchFor = "##FLD_" + fieldName + "##";
            if (sValue.contains(searchFor)) {
                found.add(nodeName);
            }
            return;
        }
        catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    public final boolean acceptNode(XmlNode node) {
        return true;
    }

    public final boolean acceptField(String prop, XmlNode node) {
        return true;
    }

    /**
     * Own contents nodes come first, then parent nodes are merged in, skipping any name already
     * present. The count check runs after each merge, so the immediate parent is always merged
     * even when this collection has its own nodes. Climbing stops at the first level where the
     * list is non-empty.
     */
    public final boolean loadContents() {
      try {
        XmlNodeList nodeList = null;
        if(this.collections == null) {
            this.collections = new Hashtable<>();
        }
        this.collections.clear();

        XoneDataCollection coll = this.ownerCollection;

        nodeList = coll.GetNodeList("contents");

        // Inherit contents from the parent collections until some are found
        while (coll != null) {
            coll = coll.getParentCollection();

            if (coll != null) {
                try {
                    for(XmlNode node2: coll.GetNodeList("contents")) {
                        String attr = node2.getAttribute("name");

                        if(!nodeList.containsMatch(node2.getName(), "name", attr)) {
                            nodeList.add(node2);
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if (nodeList.count() != 0) {
                break;
            }
        }

        if(nodeList == null) {
            return false;
        }

        for(int i = 0; i < nodeList.count(); i++) {
            this.loadContentNode(nodeList.get(i));
        }

        this.contentsLoaded = true;

        return true;
      }
      catch(XoneException xe) {
        throw xe;
      }
      catch(Exception e) {
        String message = e.getMessage();

        String msg = this.messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");

        msg = msg.replace("{0}", "CXoneDataObject::LoadContents");

        if(!TextUtils.isEmpty(message)) {
            msg = msg.concat(message);
        }

       throw new XoneException(-10131, e, msg);
      }
    }

    /**
     * True when targetKey is found in either the main or the alternate model.
     */
    public final boolean matchesEither(LayoutItem item, String targetKey) {
      TreeModel model = item.getModel();
      TreeModel altModel = item.getAltModel();
      return this.containsNamedItem(model, targetKey) ||
          this.containsNamedItem(altModel, targetKey);
    }

    /**
     * Contents are loaded on first use. Hashtable enumeration order is unspecified, and the first
     * failing sub-collection returns false and leaves the rest unloaded.
     */
    public boolean LoadAll() {
      if(!this.contentsLoaded) {
          if(!this.loadContents()) {
              return false;
          }
      }

      String name = null;
      Enumeration eComp = this.collections.keys();
      XoneDataCollection coll = null;
      while(eComp.hasMoreElements()) {
          name = (String)eComp.nextElement();
          coll = (XoneDataCollection)this.collections.get(name);
          if(!coll.getFull()  && coll.isLoadable()) {
              if(!coll.LoadAll()) {
                  return false;
              }
          }
      }

      return true;


    }

    public boolean forceChanges;

    public boolean timeStampEnabled;

    public boolean xlatExist;

    public boolean operationInProgress;

    public String changedFieldName;

    public boolean dependent;

    public boolean ready;

    public int objectStatus;

    public boolean newObject;

    public boolean propagateDirty;

    public boolean inInitialize;

    public long flags;

    public Vector valueList;

    public Hashtable formProperties;

    public Hashtable localProperties;

    public long modifiedTime;

    public ResourceLoader resources;

    /**
     * Held while onCreate walks the formula dependencies.
     */
    public Object dependencyLock = new Object();

    //-----------------------------------------------------------------------------
    // METHOD: DoExecuteCompSql
    //-----------------------------------------------------------------------------
    public final boolean doExecuteCompSql(XmlNode pNode)
    {
        // The fill sentence selects ids. They are joined and put in place of ##COLLID## in the
        // "sql" attribute, e.g. ids 4, 7, 9 give "4,7,9".
        String sFill = PrepareSqlString(NodeUtils.getAttribute(pNode, "fill"));
        Recordset pRecSet = null;
        try {
            if (ownerCollection.isLoggingEnabled() ||
                    ownerCollection.getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "DoExecuteCompSql: " + sFill);
                Logger.debug(sFill);
            }
            pRecSet = ownerCollection.getConnection().CreateRecordset(sFill);
            if (pRecSet == null) {
                String msg = messages.fetch("SYS_MSG_OBJ_EXECCOMPSQLFAIL_01", "{0} failed. Fill SQL sentence has failed.");
                msg = msg.replace("{0}", "CXoneDataObject::DoExecuteComSql");
                throw new XoneException(-98878, msg);
            }

            // Build the comma separated list of ids returned by the fill sentence
            String sIds = "";
            while (pRecSet.next()) {
                Object oId = pRecSet.getField(getIdFieldName(), ownerCollection.getIdFieldType());
                // String ids go through formatSqlValue; other ids are written with asString.
                String sId = !ownerCollection.isStringIdField() ? StringUtils.asString(oId) : formatSqlValue(oId);
                // A comma goes in only once the list holds something, so it never starts with one.
                if (!StringUtils.isBlank(sIds)) {
                    sIds = sIds + ",";
                }
                sIds = sIds + sId;
            }
            // Nulled after closing so the catch block does not close the same recordset again.
            pRecSet.close();
            pRecSet = null;

            // When the fill returns no rows the compound sentence is not run, and the result
            // counts as success.
            if (StringUtils.isBlank(sIds)) {
                return true;
            }

            String sSql = PrepareSqlString(StringUtils.replace(NodeUtils.getAttribute(pNode, "sql"), "##COLLID##", sIds));
            XmlNodeList pParams = pNode.getElementsByName("parameter");
            for (int i = 0; i < pParams.count(); i++) {
                XmlNode pParam = pParams.get(i);
                String sValue = NodeUtils.getAttribute(pParam, "value");
                // Parameters with no value sentence are skipped and their names stay in the SQL as
                // written.
                if (StringUtils.isBlank(sValue)) {
                    continue;
                }
                String stmt = PrepareSqlString(sValue);
                if (ownerCollection.isLoggingEnabled() ||
                        ownerCollection.getOwnerApp().isDebugMode()) {
                    Utils.logMessage("XOneDatabase.log", "DoExecuteCompSql: " + stmt);
                    Logger.debug(stmt);
                }
                pRecSet = ownerCollection.getConnection().CreateRecordset(stmt);
                if (pRecSet == null) {
                    String msg = messages.fetch("SYS_MSG_OBJ_EXECCOMPSQLFAIL_02", "{0} failed. Compound SQL sentence failed.");
                    msg = msg.replace("{0}", "CXoneDataObject::DoExecuteComSql");
                    throw new XoneException(-98878, msg);
                }
                // Replace the parameter name with its computed value
                if (pRecSet.next()) {
                    Object oValue = pRecSet.getField("NVAL", 1);
                    sSql = StringUtils.replace(sSql, NodeUtils.getAttribute(pParam, "name"), formatSqlValue(oValue));
                }
                pRecSet.close();
                pRecSet = null;
            }
            // A null result from ExecuteSqlString is reported as false, not thrown.
            if (ownerCollection.getConnection().ExecuteSqlString(sSql) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            // Written as a throw so the method has no path that falls through without a return
            // value.
            throw rethrowUnchecked(e);
        }
    }

    // Invokes a method or property of this object; falls back to the field value.
    public Object invokeFieldMethod(String sMethod, String sField)
    {
        // A call written as "Name(a, b)" is split into the name "Name" and the argument text "a,
        // b". Without both parentheses there are no arguments.
        int indexOf = sMethod.indexOf("(");
        Object[] args = null;
        Object result = null;
        Vector vArgs;
        if (-1 != indexOf && sMethod.trim().endsWith(")")) {
            vArgs = parseArguments(sMethod.substring(indexOf + 1, sMethod.lastIndexOf(')')).trim());
            sMethod = sMethod.substring(0, indexOf);
        } else {
            vArgs = null;
        }
        String sName = sMethod.trim();
        String sType;
        // The field's "methodtype" picks method or property. A blank field or an unset type means
        // "method".
        if (StringUtils.isBlank(sField) || StringUtils.isBlank(sType = FieldPropertyValue(sField, "methodtype"))) {
            sType = "method";
        }
        // A type starting with "get_" is read as a property, and the first four characters of the
        // name are dropped.
        if (sType.startsWith("get_")) {
            sName = sName.substring(4, sName.length());
            sType = "property";
        }
        if (sType.equalsIgnoreCase("method")) {
            NamedNode typeInfo = GetTypeInfo(sName);
            // An unknown name returns null at once, with no fallback to the field value.
            if (typeInfo == null) {
                return null;
            }
            if (vArgs != null) {
                args = buildArguments(typeInfo, vArgs);
                result = args;
            }
            result = Invoke(sName, 0, args);
        } else if (sType.equalsIgnoreCase("property")) {
            if (GetTypeInfo(sName) == null) {
                return null;
            }
            result = Invoke(sName, 2, null);
        }
        // A null result, or a type that is neither method nor property, falls back to the raw
        // value of the field.
        if (result == null) {
            return getRawValue(sField);
        }
        return result;
    }

    /**
     * Reads rows from the current position of the recordset and does not close it. The caller owns
     * it.
     */
    public final boolean fillContentsFromRecordset(String sContents, Recordset pRecSet)
    {
        XoneDataCollection pCont = Contents(sContents);
        if (pCont == null) {
            // When no contents has this name, the field property "contents" gives the name to use
            // instead.
            String sContName = ownerCollection.FieldPropertyValue(sContents, "contents");
            if (TextUtils.isEmpty(sContName)) {
                getOwnerApp().setError(-1, "Cannot find contents with name '" + sContents + "'");
                return false;
            }
            pCont = Contents(sContName);
            if (pCont == null) {
                getOwnerApp().setError(-1, "Cannot find contents with name '" + sContents + "'");
                return false;
            }
        }
        // Unlocked before clearing. Existing items are dropped before any row is read.
        pCont.Unlock();
        pCont.Clear();
        while (pRecSet.next()) {
            XoneDataObject pItem = pCont.CreateObject(false);
            if (pItem == null) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Cannot create new object for contents '" + sContents + "'");
                }
                // On failure the contents keep the items added so far and are not marked loaded.
                return false;
            }
            if (!pItem.loadFromRecordset(pRecSet)) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Error loading object data for contents '" + sContents + "'");
                }
                return false;
            }
            if (!pCont.AddItem(pItem)) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Cannot add new object to contents '" + sContents + "'");
                }
                return false;
            }
        }
        pCont.setLoaded(true);
        return true;
    }

    public final void closeRecordset(Recordset pRecSet)
    {
        // A null recordset is accepted. Close errors are printed and not passed on.
        if (pRecSet == null) {
            return;
        }
        try {
            pRecSet.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoExecuteSql
    //-----------------------------------------------------------------------------
    public final boolean doExecuteSql(XmlNode pNode)
    {
        String sSql = PrepareSqlString(NodeUtils.getAttribute(pNode, "sql"));
        if (sSql.contains("##")) {
            sSql = ownerCollection.evaluateMacros(sSql);
        }
        // Quotes, spaces and equals signs are removed from the id text. Blank or "NULL" means no
        // id.
        String sId = getIdString(true);
        if (sId.contains("'")) {
            sId = StringUtils.removeAll(sId, "'");
        }
        if (sId.contains(" ")) {
            sId = StringUtils.removeAll(sId, " ");
        }
        if (sId.contains("=")) {
            sId = StringUtils.removeAll(sId, "=");
        }
        boolean bHasId = !StringUtils.isBlank(sId) && !sId.equals("NULL");
        if (sSql.toLowerCase().startsWith("insert") && bHasId) {
            return true;
        }
        // Success means ExecuteSqlString returned something other than null.
        return ownerCollection.getConnection().ExecuteSqlString(sSql) != null;
    }

    // Adds the names of the contents fields whose link filter refers to the given field.
    public final void collectLinkedContentsFields(String sField, Set<String> set)
    {
        try {
            List list = GetAllContents();
            if (list.isEmpty()) {
                return;
            }
            for (IXoneCollection collection : (List<IXoneCollection>) list) {
                String linkFilter = collection.getLinkFilter();
                // The match is a plain substring test, so a field named "ID" also matches a filter
                // naming "IDCLIENT".
                if (TextUtils.isEmpty(linkFilter) || !linkFilter.contains(sField)) {
                    continue;
                }
                String name = collection.getName();
                for (XmlNode pProp : (Iterable<XmlNode>) ownerCollection.GetNodeList("prop", "contents", name)) {
                    // Only props of type "Z" in that contents are added.
                    if (!TextUtils.equals(pProp.getAttributeValue("type"), "Z")) {
                        continue;
                    }
                    String sName = pProp.getAttributeValue("name");
                    if (TextUtils.isEmpty(sName)) {
                        continue;
                    }
                    set.add(sName);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public String NodePropertyValue(String nodeName, String propertyName, String propertyKey) {
        return NodePropertyValue(nodeName, propertyName, propertyKey, true);
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoForEachContents
    //-----------------------------------------------------------------------------
    public final boolean doForEachContents(String sField, XmlNode pNode)
    {
        String sContents = NodeUtils.getAttribute(pNode, "contents");
        // A missing "contents" attribute is an error. Contents that do not exist just mean there
        // is nothing to do.
        if (StringUtils.isBlank(sContents)) {
            return false;
        }
        XoneDataCollection pCont = Contents(sContents);
        if (pCont == null) {
            return true;
        }
        XmlNodeList pActions = pNode.getElementsByName("doaction");
        for (int i = 0; i < pCont.getCount(); i++) {
            XoneDataObject pItem = pCont.get(i);
            for (int j = 0; j < pActions.count(); j++) {
                // Stops at the first failing action. Items and actions already run are not undone.
                if (!pItem.executeAction(sField, pActions.get(j), null)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Dispatches an action node to its handler by the action name.
    public boolean doAction(String sField, XmlNode pNode, int nMode, Object[] args)
    {
        String sName = NodeUtils.getAttribute(pNode, "name");
        // An action node without a name fails.
        if (StringUtils.isBlank(sName)) {
            return false;
        }
        switch (sName) {
            case "updateacc":
                return doUpdateAcc(pNode);
            case "updatecnt":
                return doUpdateCnt(sField, pNode);
            case "updateobj":
                return doUpdateObj(pNode);
            case "executecompsql":
                return doExecuteCompSql(pNode);
            case "addval":
                return doAddVal(pNode, null);
            case "generatemember":
                return doGenerateMember(sField, pNode);
            case "mapval":
                // Mode 2 runs the recalculation variant of mapval. Every other mode maps normally.
                if (nMode == 2) {
                    return doMapValRecalc(pNode);
                }
                return doMapVal(pNode);
            case "msgbox":
                return doMsgBox(pNode);
            case "setval":
                return doSetVal(pNode);
            case "updatedepth":
                return doUpdateDepth(sField, pNode);
            case "executenode":
                return ExecuteNode(NodeUtils.getAttribute(pNode, "nodename"));
            case "updatemember":
                return doUpdateMember(sField, pNode);
            case "link":
                return doLink(sField, pNode);
            case "runscript":
                // Script errors are printed and turned into a false result.
                try {
                    DoRunScript(pNode, args);
                    return true;
                } catch (XoneScriptException e) {
                    e.printStackTrace();
                    return false;
                }
            case "remove-content":
                return doRemoveContent(pNode);
            case "executesql":
                return doExecuteSql(pNode);
            case "generatecnt":
                return doGenerateCnt(sField, pNode);
            case "add-content":
                return doAddContent(pNode);
            case "setfldval":
                return doSetFieldVal(pNode);
            case "executemethod":
                return doExecuteMethod(pNode);
            case "generate":
                return generateValue(pNode);
            case "for-each-contents":
                return doForEachContents(sField, pNode);
            default:
                // Names not listed here go to doCustomAction.
                return doCustomAction(sField, pNode);
        }
    }

    // Adds the fields whose evaluated attributes depend on the given field.
    public final void collectEvaluatedAttributeFields(String sField, Set<String> set)
    {
        try {
            Set evaluatedAttributes = ownerCollection.getEvaluatedAttributes();
            if (evaluatedAttributes != null && !evaluatedAttributes.isEmpty()) {
                for (String sAttribute : (Set<String>) evaluatedAttributes) {
                    // Entries have the form "name:attribute". An entry with no colon throws, and
                    // the error is wrapped below.
                    String[] parts = sAttribute.split(":");
                    String sName = parts[0];
                    String sAttrName = parts[1];
                    collectAttributeFields("prop", sField, set, sName, sAttrName);
                    collectAttributeFields("frame", sField, set, sName, sAttrName);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoGenerate
    //-----------------------------------------------------------------------------
    public final boolean generateValue(XmlNode pGen) {
        int index = 0, maxCounter, count;
        Recordset pRecSet = null;
        String fieldName, stmt, rule;

        // Grab the name of the field.
        fieldName = NodeUtils.getAttribute(pGen, "field");
        // If the field name is blank, do nothing
        if (StringUtils.isBlank(fieldName)) {
            return true;
        }

        rule = NodeUtils.getAttribute(pGen, "value");
        FieldPropertyValue(fieldName, "type");

        // Special token: ##COUNTER##
        if (rule.equals("##COUNTER##")) {
            // Loop through the collection to find the highest value
            count = ownerCollection.getCount();
            maxCounter = 0;
            for (; index < count; index++) {
                long nValue = NumberUtils.toLong(ownerCollection.get(index).GetPropertyValue(fieldName));
                if (nValue > maxCounter) {
                    maxCounter = (int) nValue;
                }
            }
            SetPropertyValue(fieldName, (long) (maxCounter + 1));
            return true;
        }

        stmt = PrepareSqlString(rule);

        // Expand the remaining macros
        if (stmt.contains("##")) {
            stmt = ownerCollection.evaluateMacros(stmt);
        }

        try {
            if (ownerCollection.isLoggingEnabled() ||
                    ownerCollection.getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "DoGenerate: " + stmt);
                getOwnerApp().appendConsole(stmt);
                Logger.debug(stmt);
            }
            if ((pRecSet = ownerCollection.getConnection().CreateRecordset(stmt)) == null) {
                String msg = messages.fetch("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                msg = msg.replace("{0}", "CXoneDataObject::DoGenerate");
                throw new XoneException(-1999, msg);
            }

            // Fetch the result.
            Object value;
            // With no row the field starts at 1.
            if (!pRecSet.next())
                value = 1L;
            else {
                Object lastValue = pRecSet.getField("N", 1);

                // Types starting with "N" add one to the number. Other types add one to the
                // trailing digits, e.g. "INV009" gives "INV10" because the leading zeros are lost.
                // A value with no trailing digits gives "".
                if (FieldPropertyValue(fieldName, "type").startsWith("N")) {
                    value = NumberUtils.toLong(lastValue) + 1L;
                } else {
                    String last = lastValue.toString();
                    String digits = "";
                    int nCharIndex;
                    // Collect the trailing digits
                    for (nCharIndex = last.length() - 1;
                            nCharIndex >= 0 && StringUtils.isDigit(last.charAt(nCharIndex));
                            nCharIndex--) {
                        digits = last.substring(nCharIndex, nCharIndex + 1) + digits;
                    }
                    if (!StringUtils.isBlank(digits)) {
                        digits = String.format("%d", Integer.valueOf(NumberUtils.toInt(digits) + 1));
                        if (nCharIndex >= 0) {
                            value = last.substring(0, nCharIndex + 1) + digits;
                        } else {
                            value = digits;
                        }
                    } else {
                        value = digits;
                    }
                }
            }
            pRecSet.close();
            SetPropertyValue(fieldName, value);
            return true;
        } catch (XoneException e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            throw e;
        } catch (Exception e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            String message = e.getMessage();
            String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataObject::DoGenerate");
            if (!TextUtils.isEmpty(message)) {
                msg = msg.concat(message);
            }
            throw new XoneException(-2001, e, msg);
        }
    }

    public XoneDataObject getMappedObject(String sField)
    {
        return getMappedObjectInCollection(sField, null);
    }

    public String getOwnerAppName()
    {
        return ownerCollection.getFixedObjectName();
    }

    @Override
    public String PrepareSqlString(final String sql) {
        // SQL strings are expanded with the flag false. Titles use the same expansion with true.
        return expandPlaceholders(sql,false);
    }

    // Get type of collection/field, title, group and message.
    @Override
    public String PropertyGroup(String Field)  {
        return ownerCollection.PropertyGroup(Field);
    }

    @Override
    public String PropertyTitle(String Field)
    {
        String sTitle=null;
        String sKey=Field+":title";

        // Local overrides win over form overrides, and both win over the collection's title.
        if (attributes.containsKey(sKey))
            return (String) attributes.get(sKey);

        if( fieldOverrides.containsKey(sKey))
            return (String) fieldOverrides.get(sKey);

        if(ownerCollection != null)
        {
            sTitle = ownerCollection.PropertyTitle(Field);
            if (!StringUtils.isBlank(sTitle) && sTitle.contains("##"))
            {
                // This token stands for an empty title on purpose.
                if(sTitle.equals("##XONE_EMPTY_STRING##"))
                    return "";

                sTitle = expandPlaceholders(sTitle,true);

                if(!StringUtils.isBlank(sTitle))
                {
                    // A title that expands to "NULL" is shown as empty.
                    if (sTitle.equals("NULL"))
                        return "";

                    // remove quotes
                    if (sTitle.startsWith("'") && sTitle.endsWith("'") && sTitle.length() >=2)
                        sTitle = sTitle.substring(1, sTitle.length() - 1);
                }
            }
            return sTitle;
        }
        else
            return FieldPropertyValue(Field, "title");
    }

    /**
     * Always runs in mode 1, so mapval never takes the recalculation branch from here.
     */
    public boolean executeAction(String sField, XmlNode pNode, Object[] args)
    {
        return doAction(sField, pNode, 1, args);
    }

    // Finds the object of the mapped collection whose id is the value of the field.
    public XoneDataObject getMappedObjectInCollection(String sField, String sCollName)
    {
        if (StringUtils.isBlank(sCollName)) {
            // With no collection given, the field's "mapcol" property names it. A blank one gives
            // null.
            sCollName = FieldPropertyValue(sField, "mapcol");
            if (StringUtils.isBlank(sCollName)) {
                return null;
            }
        }
        Object value = get(sField);
        if (value == null) {
            return null;
        }
        XoneDataCollection pColl = getOwnerApp().GetCollection(sCollName);
        if (pColl == null) {
            return null;
        }
        String sId = value.toString();
        if (StringUtils.isBlank(sId)) {
            return null;
        }
        // The field value, as text, is used as the id in the mapped collection.
        return pColl.get(sId);
    }

    // Returns the given field plus every field that depends on it.
    public final Set<String> getAffectedFields(String sField)
    {
        // The result always holds the field itself. Without an owner, layout or root node, nothing
        // else is added, not even linked contents or evaluated attributes.
        Set<String> set = new HashSet<>();
        set.add(sField);
        XoneDataCollection ownerColl = getOwnerCollection();
        if (ownerColl == null) {
            return set;
        }
        ViewLayout viewLayout = ownerColl.getViewLayout();
        if (viewLayout == null) {
            return set;
        }
        LayoutNode rootNode = viewLayout.getRootNode();
        if (rootNode == null) {
            return set;
        }
        collectLayoutFields(sField, rootNode, set);
        collectLinkedContentsFields(sField, set);
        collectEvaluatedAttributeFields(sField, set);
        return set;
    }

    // Runs the onchange actions of the field, then the ##ANY## ones.
    public void fireOnChange(String sField)
    {
        XmlNode pNode = GetNode("onchange");
        if (pNode == null) {
            return;
        }
        // Saved and restored so that nested changes see their own field name while their actions
        // run.
        String sPrevious = changedFieldName;
        changedFieldName = sField;
        Object[] args = {new KeyValue("ChgField", sField)};
        XmlNode pFieldNode = pNode.findChild("field", "name", sField);
        // The ##ANY## actions run when there are no actions for this field or all of them succeed.
        // A failing field action skips them.
        if (pFieldNode == null || runNodeActions(pFieldNode, args)) {
            XmlNode pAnyNode = pNode.findChild("field", "name", "##ANY##");
            if (pAnyNode != null) {
                runNodeActions(pAnyNode, args);
            }
        }
        changedFieldName = sPrevious;
    }

    // Walks the layout tree and adds the names of the items affected by the field.
    public final void collectLayoutFields(String sField, LayoutNode pLayout, Set<String> set)
    {
        try {
            LayoutItem pItem = pLayout.getItem();
            boolean bAffected;
            if (pItem != null && isItemAffected(pItem, sField)) {
                set.add(pItem.getName());
                bAffected = true;
            } else {
                bAffected = false;
            }
            // Container children of an affected item are added too. The child map is walked as
            // well, and any names reached twice collapse in the set.
            if (pLayout.hasChildren()) {
                for (String sName : pLayout.getChildNames()) {
                    LayoutNode pChild = pLayout.getChild(sName);
                    if (bAffected && pChild.hasChildren()) {
                        ConfigSource pChildItem = pChild.getItem();
                        if (pChildItem != null) {
                            set.add(pChildItem.getName());
                        }
                    }
                    collectLayoutFields(sField, pChild, set);
                }
                for (Map.Entry entry : (Set<Map.Entry>) (Set) pLayout.getChildMap().entrySet()) {
                    collectLayoutFields(sField, (LayoutNode) entry.getValue(), set);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Runs the node with no field.
     */
    public boolean runDefaultAction(XmlNode pNode, Object[] args)
    {
        return executeAction(null, pNode, args);
    }

    public boolean onCreate(boolean bProcessActions) {
        operationInProgress = true;

        try {
            // Grab some collection level settings and compute others.
            if (ownerCollection.isCached()) {
                // A cached collection defaults to not propagating dirty state. An explicit
                // "propagate-dirty" overrides this either way.
                propagateDirty = false;
            }
            propagateDirty = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("propagate-dirty"), propagateDirty);

            // Only ever switched on here, never off.
            if (FieldExists("OBJTIMESTAMP")) {
                timeStampEnabled = true;
            }

            forceChanges = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("forcechanges"), false);
            // Defaults to true when the collection does not set it.
            xlatExist = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("xlat-exist"), true);

            XoneDataCollection pCol = ownerCollection;
            XmlNodeList pActions;

            int count;
            // If no actions, pick parent's.
            do {
                XmlNode pNode = pCol.GetNode("create");
                if (pNode != null) {
                    pActions = pNode.getElementsByName("action");
                    count = pActions.count();
                } else {
                    pActions = null;
                    count = 0;
                }
                pCol = pCol.getParentCollection();
            } while (pCol != null && count == 0);

            // Execute actions if any
            if (pActions != null) {
                for (int i = 0; i < pActions.count(); i++) {
                    XmlNode pAction = pActions.get(i);
                    boolean bAlways = StringUtils.parseBoolean(NodeUtils.getAttribute(pAction, "always"), false);
                    NodeUtils.getAttribute(pAction, "name");

                    // Actions run only if their rules hold
                    if ((bProcessActions || bAlways) && validateRulesUnscoped(pAction)
                            && !runDefaultAction(pAction, null)) {
                        return false;
                    }
                }
            }

            // Evaluate dependencies?
            dependent = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("dependent"), true);

            // Apply the dependencies
            synchronized ( dependencyLock ) {
                // Dependencies are recalculated only when actions are processed, and only the
                // trackers marked as changed.
                if (formulaCache != null && bProcessActions) {
                    for (Enumeration depSet = formulaCache.keys(); depSet.hasMoreElements(); ) {
                        String sKey = (String) depSet.nextElement();
                        DependencyTracker pDep = (DependencyTracker) formulaCache.get(sKey);
                        if (pDep.isChanged())
                            pDep.recalculate();
                    }
                }
            } // SYNCHRONIZED

            operationInProgress = false;

        } catch (XoneException e) {
            throw e;
        } catch (Exception e) {
            String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataObject::OnCreate");
            if (!TextUtils.isEmpty(e.getMessage())) {
                msg = msg.concat(e.getMessage());
            }
            throw new XoneException(-10181, e, msg);
        }
        return true;
    }

    public String getRowId()
    {
        // Null while the row-id field holds no value, as for a new object before its insert.
        Object rowId = get(ownerCollection.getConnection().getRowIdFieldName());
        return rowId == null ? null : rowId.toString();
    }

    public boolean cacheValues;

    public Hashtable attributes = new Hashtable();

    public boolean isDirty;

    public ExecutionContext execContext;

    public boolean loaded;

    @Override
    public boolean Save() {

        String strkey = getKeyText(true);

        boolean useTransactions = StringUtils.toBoolean(ownerCollection.CollPropertyValue("transactions"), false);

        XoneConnectionData connDb = ownerCollection.getConnection();

        if (!isReadOnly && !ownerCollection.isCached()) {

            if (ownerCollection.getOwnerObject() != null && dependent) {
                if (ownerCollection.getOwnerObject().isNewObject()) {
                    return true;
                }
            }
            String idFieldName = getIdFieldName();
            // Reused below for field values and for the key used to find a new record
            String strValue = ownerCollection.CollPropertyValue("readonly");
            if (StringUtils.toBoolean(strValue, false)) {
                isReadOnly = true;
                return true;
            }

            String cleanKey = strkey.contains("'") ? StringUtils.remove(strkey, "'") : strkey;
            cleanKey = cleanKey.contains(" ") ? StringUtils.remove(cleanKey, " ") : cleanKey;
            cleanKey = cleanKey.contains(",") ? StringUtils.remove(cleanKey, ",") : cleanKey;

            boolean mustReindex = false;

            if (isDirty) {

                if (cacheValues && (!ownerCollection.usesStringKeys() && objectId <= 0 || ownerCollection.usesStringKeys() && (StringUtils.isEmpty(idString) || idString.compareToIgnoreCase("null") == 0))) {

                    String errDesc = "{0} failed. Object is current item and has no ID.";
                    errDesc = errDesc.replace("{0}", "CXoneDataObject::Save");
                    throw new XoneException(-1990, errDesc);

                }

                mustReindex = isNewObject();
                if (!validateFields()) {
                    return false;
                }

            }

            ParsedSql pSql = new ParsedSql(ownerCollection.getConnection().getRowIdFieldName(), messages);
            pSql.setTableName(getFixedUpdateObjectName());

            Recordset rsCheckKey = null;
            try {

                String strId = null;

                boolean stringKeys = ownerCollection.usesStringKeys();
                boolean multipleKey = ownerCollection.getMultipleKey();
                ownerCollection.getUpdateObjectName();
                boolean newRecord = false;
                long newid = 0L;

                boolean useRowIdField = true;

                if (isDirty) {

                    Enumeration fieldNames;
                    if (!StringUtils.toBoolean(ownerCollection.CollPropertyValue("incremental-save"), true)) {
                        fieldNames = values.keys();
                    } else {
                        fieldNames = changedFields.elements();
                    }

                    while (fieldNames.hasMoreElements()) {

                        String fieldName = (String) fieldNames.nextElement();

                        String fldType = FieldPropertyValue(fieldName, "type");
                        if (StringUtils.isEmpty(fldType) || fldType.equals("B") == false) {

                            boolean mustAdd = true;
                            if (!stringKeys && !multipleKey) {
                                mustAdd = fieldName.equals(idFieldName) == false;
                            }
                            if (mustAdd) {
                                // If dependent discard Filter Fields too
                                if (!StringUtils.isEmpty(getOwnerFilter())) {
                                    if (fieldName.startsWith("MAP_")) {
                                        mustAdd = false;
                                    }
                                    if (fieldName.charAt(0) == '$' || fieldName.charAt(0) == '#') {
                                        mustAdd = false;
                                    }
                                    if ((fieldName.equals(ownerCollection.getConnection().getRowIdFieldName()))) {
                                        if(!(StringUtils.isEmpty(cleanKey) || cleanKey.equals("NULL"))) mustAdd = false;
                                    }
                                }
                                if (mustAdd) {
                                    strValue = FieldPropertyValue(fieldName, "readonly");
                                    if (StringUtils.toBoolean(strValue, false)) {
                                        mustAdd = false;
                                    }
                                }
                                if (mustAdd) {

                                    if (fieldName.equals(ownerCollection.getConnection().getRowIdFieldName())) {
                                        useRowIdField = false;
                                    }

                                    String name = FieldPropertyValue(fieldName, "alias");
                                    if (StringUtils.isEmpty(name)) {
                                        name = lookupCollectionValueFlagged(fieldName, true);
                                    }

                                    Object value = null;
                                    if (values.containsKey(fieldName)) {
                                        value = values.get(fieldName);
                                    }

                                    // If it is locator type, try numeric first
                                    boolean isLocator = StringUtils.isEmpty(FieldPropertyValue(fieldName, "mapcol"));
                                    if (!isLocator && value != null) {
                                        if (CalendarUtils.isNumeric(value)) {
                                            long jValue = NumberUtils.toLong(value);
                                            if (0L == jValue) {
                                                value = null;
                                            } else {
                                                value = jValue;
                                            }
                                        } else {
                                            String sValue = value.toString();
                                            value = (!StringUtils.isEmpty(sValue)) ? sValue : null;
                                        }
                                    }
                                    strValue = formatKey(value);
                                    if (value instanceof String) {
                                        if (!StringUtils.isEmpty(strValue) && strValue.length() > 2) {
                                            if (ownerCollection.getConnection().HasEscapeChars()) {
                                                String tmpValue = strValue.substring(1, strValue.length() - 1);
                                                tmpValue = ownerCollection.getConnection().EscapeString(tmpValue);
                                                strValue = "'" + tmpValue + "'";
                                            }
                                        }
                                    }

                                    name = toIndexPlaceholder(name);
                                    pSql.setField(name, strValue);

                                    String strEmbed = FieldPropertyValue(fieldName, "embed");
                                    if(StringUtils.toBoolean(strEmbed, false)) pSql.setFieldFlags(name, 1);

                                }
                            }
                        }
                    }

                    if (pSql.getFields().size() > 0) {

                        if (!isNewObject()) {

                            // Existing record: update it by its key
                            if (!multipleKey) {
                                pSql.setWhere("WHERE " + idFieldName + "=" + strkey);
                            } else {
                                pSql.setWhere(buildKeyFilter(true));
                            }
                            pSql.setType(ParsedSql.UPDATE);

                            String sql = pSql.getSql();
                            if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                Utils.logMessage("XOneDatabase.log", sql);
                                Logger.debug(sql);
                            }

                            boolean isOnline = connDb.getIsReplicating();
                            if (isOnline) {
                                isOnline = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                            }

                            if (connDb.ExecuteSqlString(null, sql, isOnline) == null) {
                                return false;
                            }
                            pSql.setType(ParsedSql.UPDATE);
                            if (ownerCollection.getMultipleKey()) {
                                buildKeyFilter(true);
                            } else {
                                getIdFieldName();
                                getKeyText(true);
                            }

                        } else {

                            // New record: insert it and retrieve its key
                            strId = getRowIdValue();

                            if (ownerCollection.getConnection().getIsReplicating() || (!stringKeys && !multipleKey)) {

                                if (!checkUniqueFields()) {
                                    return false;
                                }
                                if (useRowIdField) {
                                    do {
                                        strId = ownerCollection.getNewRowId();
                                    } while (!ownerCollection.isRowIdAvailable(strId));
                                    String strRowId = formatKey(strId);
                                    pSql.setField(ownerCollection.getConnection().getRowIdFieldName(), strRowId);
                                    strValue = strId;
                                } else {
                                    Object oKey = getProperty(ownerCollection.getConnection().getRowIdFieldName());
                                    if (oKey != null) {
                                        strId = oKey.toString();
                                        strValue = formatKey(strId);
                                    }
                                }
                                pSql.setType(ParsedSql.INSERT);
                            }

                            String sql = pSql.getSql();
                            if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                Utils.logMessage("XOneDatabase.log", sql);
                                getOwnerApp().appendConsole(sql);
                                Logger.debug(sql);
                            }

                            boolean isOnline = connDb.getIsReplicating();
                            if (isOnline) {
                                isOnline = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                            }

                            if (useTransactions) {
                                useTransactions = connDb.supportsTransactions();
                            }

                            if (useTransactions) {
                                connDb.beginTrans();
                            }

                            Object oResult = null;
                            if (isOnline) {
                                if (connDb.acceptsParsedSentences()) {
                                    oResult = connDb.ExecuteParsedSql(pSql);
                                } else {
                                    oResult = connDb.ExecuteSqlString(sql);
                                }
                            } else {
                                if (connDb.acceptsParsedSentences()) {
                                    oResult = connDb.ExecuteLocalParsedSql(pSql);
                                } else {
                                    oResult = connDb.ExecuteLocalSqlString(sql);
                                }
                            }

                            if (oResult instanceof Boolean) {
                                Boolean okResult = (Boolean) oResult;
                                if (!okResult) {
                                    if (useTransactions) {
                                        connDb.rollBack();
                                    }
                                    return false;
                                }
                            }
                            if (oResult instanceof Recordset) {

                                Recordset rs = (Recordset) oResult;
                                try {
                                String strTargetCol = ownerCollection.CollPropertyValue("save-result");
                                if (!TextUtils.isEmpty(strTargetCol)) {

                                    XoneDataCollection rsCol = ownerCollection.getOwnerApp().GetCollection(strTargetCol);
                                    if (rsCol != null) {

                                        XoneDataObject newObj = rsCol.CreateObject();
                                        rsCol.AddItem(newObj);

                                        newObj.loadFromRecordSet(rs);
                                        ownerCollection.getOwnerApp().insertStackValue(newObj);
                                    }

                                }
                                } finally {
                                    closeRecordset(rs);
                                }

                            }

                            if (stringKeys || multipleKey) {
                                newid = 0L;
                            } else {

                                if (connDb.retrievesAutonumericKeys()) {
                                    try {
                                        if (strValue != null && !strValue.startsWith("'")) {
                                            strValue = "'" + strValue;
                                        }
                                        String strKeyValue = strValue != null && !strValue.endsWith("'") ? strValue + "'" : strValue;
                                        newid = connDb.RetrieveNumericKey(getOwnerAppName(), idFieldName, ownerCollection.getRowIdColumnName(), strKeyValue);
                                    } catch (Exception de) {
                                        newid = -1L;
                                    }
                                } else {

                                    String selectSql = "SELECT " + idFieldName + " FROM " + getOwnerAppName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + strValue;
                                    if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                        Utils.logMessage("XOneDatabase.log", "Save Find Record: " + selectSql);
                                        Logger.debug(selectSql);

                                    }
                                    rsCheckKey = ownerCollection.getConnection().CreateRecordset(selectSql);

                                    if (rsCheckKey != null) {
                                        if (rsCheckKey.next()) {
                                            if (!stringKeys) {
                                                newid = NumberUtils.toLong(rsCheckKey.getFieldValue(idFieldName, ownerCollection.getDataFormat()));
                                                if (newid == 0L) {
                                                    if (!useTransactions) {
                                                        sql = "DELETE FROM " + ownerCollection.getTableName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + formatKey(strId);
                                                        if (ownerCollection.getConnection().ExecuteSqlString(sql) != null) {
                                                            String errDesc = messages.fetch("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
                                                            errDesc = errDesc.replace("{0}", "CXoneDataObject::Save").replace("{1}", idFieldName);
                                                            throw new XoneException(-19899, errDesc);
                                                        }
                                                        return false;
                                                    }
                                                    connDb.rollBack();
                                                }
                                            } else {
                                                newid = -1L;
                                            }
                                        } else {
                                            newid = 0L;
                                        }
                                        rsCheckKey.close();
                                        // Already closed, the error handling below must not close it again
                                        rsCheckKey = null;

                                    } else {
                                        sql = "DELETE FROM " + ownerCollection.getTableName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + strValue;
                                        ownerCollection.getConnection().ExecuteSqlString(sql);

                                        String errDesc = messages.fetch("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
                                        errDesc = errDesc.replace("{0}", "CXoneDataObject::Save");
                                        if (useTransactions) {
                                            connDb.rollBack();
                                        }
                                        throw new XoneException(-1999, errDesc);
                                    }
                                }
                            }

                            newObject = false;
                            newRecord = true;

                        }

                    }
                }

                if (newid > 0L) {

                    if (StringUtils.isEmpty(strId)) {
                        getRowIdValue();
                    }

                    if (!stringKeys) {
                        put(idFieldName, newid);
                        idString = String.format(Locale.US, "%s", Long.valueOf(newid));
                    }
                    objectId = newid;

                    if (useRowIdField) {
                        put(ownerCollection.getRowIdColumnName(), pSql.getKeyValue());
                    }
                }

                boolean okToContinue = true;
                try {
                    okToContinue = saveLinkedObjects();
                } catch (Exception de) {
                    resetOrRollback(newRecord, useTransactions);
                    throw de;
                }

                if (okToContinue) {

                    if(childObjects.size() > 0) {
                        try {
                            okToContinue = purgeDeletedObjects();
                        } catch (Exception de) {
                            if (newid > 0L) {

                                resetOrRollback(newRecord, useTransactions);
                            }
                            throw de;
                        }
                    }

                    if (okToContinue) {
                        // Proceed to collection functionality...
                        try {
                            okToContinue = saveAllCollections();
                        } catch (Exception de) {
                            if (newid > 0L) {

                                resetOrRollback(newRecord, useTransactions);
                            }
                            throw de;
                        }
                    }

                    if (okToContinue) {
                        if(childObjects.size() > 0) {
                            try {
                                okToContinue = purgeDeletedObjects();
                            } catch (Exception de) {
                                if (newid > 0L) {
                                    resetOrRollback(newRecord, useTransactions);
                                }
                                throw de;
                            }
                        }
                    }

                    if (okToContinue) {

                        Object rsUpdate = useTransactions ? connDb.commit() : null;

                        if (rsUpdate != null) {
                            if (rsUpdate instanceof Recordset) {

                                Recordset rsOpen = (Recordset) rsUpdate;
                                String strTargetCol = ownerCollection.CollPropertyValue("save-result");
                                if (!TextUtils.isEmpty(strTargetCol)) {

                                    XoneDataCollection rsCol = ownerCollection.getOwnerApp().GetCollection(strTargetCol);

                                    if (rsCol != null) {

                                        XoneDataObject newObj = rsCol.CreateObject();
                                        rsCol.AddItem(newObj);
                                        if (rsOpen.next()) {
                                            newObj.loadFromRecordSet(rsOpen);
                                        }
                                        ownerCollection.getOwnerApp().insertStackValue(newObj);
                                    }
                                }

                            }
                        }

                        // Reset Dirty Flag
                        setModified(false);

                        // A new object gets indexed in its collection
                        if (mustReindex) ownerCollection.indexObject(this);

                    } else {
                        if (newid > 0L) {
                            resetOrRollback(newRecord, useTransactions);
                        } else {
                            if (useTransactions) {
                                connDb.rollBack();
                            }
                        }
                    }

                } else {
                    resetOrRollback(newRecord, useTransactions);
                }

                return okToContinue;

            } catch (XoneException de) {
                if (rsCheckKey != null) {
                    try {
                        rsCheckKey.close();
                    } catch (DbException e2) {
                    }
                }
                if (useTransactions) {
                    connDb.rollBack();
                }
                throw de;
            } catch (Exception ex) {

                if (rsCheckKey != null) {
                    try {
                        rsCheckKey.close();
                    } catch (DbException e2) {
                    }
                }
                if (useTransactions) {
                    connDb.rollBack();
                }
                throw new XoneException(-10111, ex);

            }

        }
        return true;
    }

  public boolean            isRestoring;

  public boolean            isEntry;

  public CursorState        accessRights;

  public int                changeCount       = 0;

  public boolean            isStoring;

  public long               sequence;

  public ExecutionContext   context;


  /// Value assigned through the MAP_SYS_ORDER pseudo-property.
  public long               sortOrder;

  @Override
  public void SetFieldPropertyValue(String fieldName, String propName, String value)
  {
    setFieldOverride(fieldName, propName, value, false);
  }

  @Override
  public void SetPropertyValue(String propName, Object value)
  {
    // MAP_SYS_ORDER goes to sortOrder and is never stored in the values map. Other names are
    // translated through the owner collection first.
    if ("MAP_SYS_ORDER".equals(propName))
    {
      sortOrder = NumberUtils.toLong(value);
      return;
    }

    put(ownerCollection.mapFieldName(propName), value);
  }

  /**
   * Calls generateField on every item of the src collection and stops at the first item that
   * fails. A missing src or field, or an empty collection, counts as valid. Throws -22112 when the
   * collection is not found.
   */
  public final boolean validateContents(String triggerField, XmlNode actionNode)
  {
    String contents = NodeUtils.getAttribute(actionNode, "src");

    if (StringUtils.isEmpty(contents))
      return true;

    String field = NodeUtils.getAttribute(actionNode, "field");

    if (StringUtils.isEmpty(field))
      return true;

    String value = NodeUtils.getAttribute(actionNode, "mask");
    XoneDataCollection contentsObject = Contents(contents);

    if (contentsObject == null)
    {
      throw new XoneException
      (
        -22112
      ,
        "XoneDataObject::DoGenerateCnt ha fallado. "
          + "No se encuentra un contents con el nombre '" + contents + "'"
      );
    }

    int countContents = contentsObject.getCount();

    if (countContents == 0)
      return true;

    // The mask is resolved once against this object, not against each item.
    if (!StringUtils.isEmpty(value))
      value = this.resolveSqlPlaceholders(value, null);

    for ( int i=0; i<countContents; i++ )
      if (!contentsObject.get(i).generateField(field, value))
        return false;

    return true;
  }

  /**
   * Runs in this order: rebuild stale formula dependencies under lock, fire change events for
   * props marked onload, then run the load actions. Returns false as soon as one action fails.
   * XoneException passes through unchanged, and any other exception is wrapped as -10181 with the
   * SYS_MSG_GENERALFAIL text plus its message.
   */
  public boolean afterLoad()
  {
    try
    {
      // Rebuild the formula dependencies that require it

      synchronized (lock)
      {
        // The cache may be null, and only trackers reporting needsRebuild are rebuilt.
        if (formulaCache != null)
        {
          DependencyTracker tracker;
          String key;

          Enumeration keys = formulaCache.keys();
          while (keys.hasMoreElements())
          {
            key = (String)keys.nextElement();
            tracker = (DependencyTracker)formulaCache.get(key);
            if (tracker.needsRebuild())
              tracker.rebuild();
          }
        }
      }

      XoneDataCollection ac = getOwnerCollection();
      XmlNodeList props;

      // Fire 'onload' property events

      while (true)
      {
        props = ac.GetNodeList("prop", "onload", "true");
        for (int i = 0; i < props.count(); i++)
          fireOnChange(NodeUtils.getAttribute(props.get(i), "name"));
        ac = ac.getParentCollection();
        if (ac == null) break;
      }

      // Invoke custom actions

      XmlNodeList actions = null;

      ac = getOwnerCollection();

      XmlNode node;

      while (true)
      {
        node = ac.GetNode("load");

        if (node != null)
        {
          actions = node.getElementsByName("action");
          // The search stops at the first load node that has actions. A pass that finds no load
          // node sets actions back to null.
          if (actions.count() > 0) break;
        }
        else
          actions = null;

        ac = ac.getParentCollection();
        if (ac == null) break;
      }

      if (actions != null)
        for ( int i = 0; i < actions.count(); i++ )
        {
          node = actions.get(i);
          NodeUtils.getAttribute( node, "name" );

          if (validateRulesUnscoped(node))
            if (!runDefaultAction(node, null))
              return false;
        }

      return true;
    }
    catch (XoneException exception)
    {
      throw exception;
    }
    catch (Exception exception)
    {
      String message = exception.getMessage();
      String error =
        messages
          .fetch( "SYS_MSG_GENERALFAIL", "{0} failed. " )
          .replace( "{0}", "CXoneDataObject::AfterLoad" );

      if ( !StringUtils.isEmpty( message ) )
        error += message;

      throw new XoneException( -10181, exception, error );
    }
  } // afterLoad

  public String getOwnerKey()
  {
    return ownerCollection.getUpdateIdFieldName();
  }

  public void beforeSave()
  {
  }

  public String getOwnerFilter()
  {
    return ownerCollection.getUpdateObjectName();
  }

  public final boolean checkFieldValue(String triggerField, XmlNode actionNode)
  {
    boolean result = true;
    String field = NodeUtils.getAttribute(actionNode, "field");

    if (!StringUtils.isEmpty(field))
    {
      String value= NodeUtils.getAttribute(actionNode, "mask");

      if (!StringUtils.isEmpty(value))
        value = resolveSqlPlaceholders(value, null);

      result = generateField(field, value);
    }

    return result;
  }

  /**
   * Runs each child node named actionName, or "action" when that is empty, in document order. The
   * first action that fails stops the loop and makes the result false, so later actions are not
   * run. An empty list returns true.
   */
  public boolean executeActions( XmlNode actionNode, String actionName, ScopeContext context, Object[] argVector )
  {
    boolean result = true;

    if ( StringUtils.isEmpty( actionName ) )
      actionName = "action";

    XmlNodeList actions = actionNode.getElementsByName( actionName );

    for ( int i=0; i<actions.count(); i++ )
    {
      XmlNode node = actions.get( i );
      boolean valid;

      try
      {
        valid = validateRules( node, context );
      }
      catch (CodedException ce)
      {
        // Actions whose rules cannot be evaluated are skipped
        continue;
      }

      if ( valid && !runDefaultAction( node, argVector ) )
      {
        result = false;

        break;
      }
    }

    return result;
  } // executeActions

  public boolean runInsertActions()
  {
    return executeActionGroup("insert", "action", null);
  }

  public Object getRowAt( int position )
  {
    return variables.getItem( position );
  }

  /**
   * Writes value into field of every item of the collection named by coll, and throws -1789 when
   * that collection is not declared. An empty value after SQL preparation does nothing and returns
   * true. The value is converted once, using the field's type in that collection, and the result
   * is shared by all items.
   */
  public final boolean executeNodeAction(String triggerField, XmlNode actionNode)
  {
    String collName = NodeUtils.getAttribute(actionNode, "coll");
    XoneDataCollection contentsObject = Contents(collName);

    if (contentsObject == null)
    {
      String errorText =
        messages
          .fetch("SYS_MSG_OBJ_DOLINKFAIL", "{0} failed. Contents '{1}' is not declared inside '{2}'")
          .replace("{0}", "CXoneDataObject::ExecuteNodeAction")
          .replace("{1}", collName)
          .replace("{2}", ownerCollection.getName());

      throw new XoneException(-1789, errorText);
    }

    int size  = contentsObject.getCount();
    String fieldToReplace = NodeUtils.getAttribute(actionNode, "field");
    String value = NodeUtils.getAttribute(actionNode, "value");
    value = PrepareSqlString(value);

    if (StringUtils.isEmpty(value))
      return true;

    if (value.contains("##"))
      value = ownerCollection.evaluateMacros(value);

    boolean force = StringUtils.toBoolean(NodeUtils.getAttribute(actionNode, "force"), true);

    Object realValue = contentsObject.FieldPropertyValue(fieldToReplace, "type");
    realValue = convertValue(value, (String)realValue);

    for (int i = 0; i < size; i++)
    {
      XoneDataObject co = contentsObject.get(i);

      // force defaults to true. When it is false, only items whose current value is null, an empty
      // string or a date with numeric value 0 are overwritten.
      boolean doReplace = force;

      if (!doReplace)
      {
        Object oldValue = co.get(fieldToReplace);
        doReplace = (oldValue == null);

        if (oldValue  instanceof String)
          if (StringUtils.isEmpty(oldValue.toString()))
            doReplace = true;

        if (CalendarUtils.isDate(oldValue))
          if
          (
             NumberUtils.toLongObject(oldValue).longValue() == 0L
          )
            doReplace = true;
      }

      if (doReplace)
        co.put(fieldToReplace, realValue);
    }

    return true;
  } // executeNodeAction

  public boolean executeAction( XmlNode actionNode,  Object[] argVector )
  {
    return executeActions( actionNode, "action", null, argVector );
  }

  /**
   * Splits a call such as "f('a', 2)" into the function name and its parameters, and returns the
   * name. Returns null when the text is not a name, optional blanks and then "(", or when the name
   * has no matching node. For the example the name is "f" and the raw parameters are "a" and " 2":
   * quoted text loses its quotes, while blanks inside an unquoted parameter are kept.
   */
  public final String parseFunctionCall( String field, ArrayList paramList )
  {
    String result;

    field = field.trim();
    ArrayList tempList = new ArrayList();

    final String padding = "\t ";

    int size = field.length();
    char ch;
    String temp = "";
    String funcName = "";
    int status = 0;  // 0-Name, 1-Expect '(', 2-Param, 3-Param end
    boolean instring = false;

    for ( int i = 0; i < size; i++ )
    {
      ch = field.charAt( i );

      switch ( status )
      {
      case 0:
        if ( padding.indexOf( ch ) != -1 )
        {
          status = 1;

          continue;
        }

        if ( ch != '(' )
        {
          funcName += ch;

          continue;
        }

        status = 2;

        break;

      case 1:
        if ( padding.indexOf( ch ) != -1 )
          continue;

        if ( ch != '(' )
          return( null );

        status = 2;

        break;

      case 2:
        if ( ch == '\'' )
        {
          if ( instring )
          {
            // A doubled quote inside a string is skipped
            if ( i < size && field.charAt( i + 1 ) == '\'' )
            {
              ++i;

              continue;
            }

            status = 3;
            instring = false;

            continue;
          }

          instring = true;

          continue;
        }

        if ( !instring && ( ch == ')' || ch == ',' ) )
        {
          tempList.add( temp );

          temp = "";

          continue;
        }

        temp += ch;

        break;

      case 3: // Param end
        if ( padding.indexOf( ch ) != -1 )
          continue;

        if ( ch == ')' )
        {
          if ( !StringUtils.isEmpty( temp ) )
            tempList.add( temp );
        }
        else
        {
          if ( ch != ',' )
            return( null );

          tempList.add( temp );
        }

        temp = "";

        status = 2;

        break;
      } // switch...
    } // for...

    // A trailing parameter that is not closed by ")" is still collected.
    if ( !StringUtils.isEmpty( temp ) )
      tempList.add( temp );

    funcName = funcName.trim();
    XmlNode function = GetNode(funcName);

    if ( function == null )
      return( null );  // Not an user defined function

    result = funcName;

    XmlNodeList parameters = function.getElementsByName("param");

    // Each raw parameter is converted with the type of the param node at the same position, and
    // parameters beyond the declared ones are treated as type "T". The converted values are
    // appended to the caller's paramList.
    for ( int i = 0; i < tempList.size(); i++ )
    {
      String paramType = "T";

      if ( i < parameters.count() )
        paramType = parameters.get(i).getAttribute("type");

      Object paramValue = convertValue( (String)tempList.get( i ), paramType );

      paramList.add( paramValue );
    }

    return result;
  } // parseFunctionCall

  public CursorState getAccessRights()
  {
    return accessRights;
  }

  /**
   * Copies targetfld from a matching item of collection coll into field. A mapvalue of "##FIRST##"
   * takes the first item, or the current item when the collection is empty; a browse is started
   * only if no item is current and is ended afterwards. Throws -1022 when the collection is
   * missing. When no item matches, null is stored.
   */
  public boolean doMapValue( XmlNode actionNode )
  {
    String field = actionNode.getAttribute("field");
    String contents = actionNode.getAttribute("coll");
    String mapField = actionNode.getAttribute("mapfld");
    String filterValue = actionNode.getAttribute("mapvalue");
    String targetField = actionNode.getAttribute("targetfld");
    boolean retain = StringUtils.toBoolean( actionNode.getAttribute("retain"), true );
    XoneDataCollection colObj = getOwnerApp().GetCollection( contents );

    if ( colObj == null )
    {
      String errMsg =
        messages
          .fetch( "SYS_MSG_OBJ_MAPVALFAIL", "{0} failed. Cannot find collection '{1}'" )
          .replace( "{0}", "CXoneDataObject::DoMapVal" )
          .replace( "{1}", contents );

      throw new XoneException( -1022, errMsg );
    }

    XoneDataObject mapped = null;
    String type = colObj.FieldPropertyValue( mapField, "type" );

    if ( StringUtils.isEmpty( type ) )
      type = "N";

    Object  oValue = null;
    boolean saveBrowse = false;
    boolean cleanup = false;

    if ( !filterValue.equals("##EMPTY##") && !filterValue.equals("##FIRST##") )
    {
      filterValue = PrepareSqlString( filterValue );

      if ( filterValue.contains("##") )
        filterValue = ownerCollection.evaluateMacros( filterValue );

      // An empty filter is forced to numeric type. A literal "NULL" in the numeric branch,
      // including the text used for a missing company or currency, leaves the lookup key null.
      if ( StringUtils.isEmpty(filterValue) )
        type = "N";

      if ( type.charAt(0) == 'T' )
        oValue = filterValue;

      if ( type.charAt(0) == 'N' )
      {
         if ( filterValue.contains("##ENTID##") )
         {
           XoneDataObject company = getOwnerApp().getCompany();
           String s = company != null ? company.getKeyText( false ) : "NULL";
           filterValue = StringUtils.replace( filterValue, "##ENTID##", s );
         }

         if ( filterValue.contains("##CURRID##") )
         {
           XoneDataObject currency = (XoneDataObject)getOwnerApp().getCurrency();
           String s = currency != null ? currency.getKeyText( false ) : "NULL";
           filterValue = StringUtils.replace( filterValue, "##CURRID##", s );
         }

         if ( !filterValue.equals( "NULL" ) )
         {
           // A one-letter numeric type reads the key as a long, and a longer numeric type name
           // reads it as a double.
           if ( type.length() == 1 )
             oValue = NumberUtils.toLongObject( filterValue );
           else
             oValue = Double.valueOf( NumberUtils.toDouble( filterValue ) );
         }
      }
    }

    if ( !filterValue.equals( "##FIRST##" ) )
    {
      mapped = colObj.get(  mapField, oValue );
      // With retain set to false the collection is cleared after the value has been read. The
      // ##FIRST## path never clears it.
      cleanup = !retain;
    }
    else
    if ( colObj.getCount() > 0 )
      mapped = colObj.get( 0 );
    else
    {
      mapped = colObj.getCurrentItem();

      if ( mapped == null )
      {
        colObj.StartBrowse();
        saveBrowse = true;
        mapped = colObj.getCurrentItem();
      }
    }

    oValue = mapped != null ? mapped.get( targetField ) : null;

    if ( saveBrowse )
      colObj.EndBrowse();

    put( field, oValue );

    if ( cleanup )
      colObj.Clear();

    return true;
  } // doMapValue

  /**
   * current-enterprise and current-user, in any case, resolve to the company and the user. Any
   * other non-empty name yields null when fixedScope is set and this object otherwise. An empty
   * name yields this object.
   */
  public final XoneDataObject resolveScope( String scopeName, ScopeContext context, boolean fixedScope )
  {
    XoneDataObject result = this;

    if ( !StringUtils.isEmpty( scopeName ) )
      if ( scopeName.equalsIgnoreCase( "current-enterprise" ) )
        result = getOwnerApp().getCompany();
      else
      if ( scopeName.equalsIgnoreCase( "current-user" ) )
        result = getOwnerApp().getUser();
      else
        if ( fixedScope )
          result = null;

    return result;
  } // resolveScope

  public boolean acceptCollection( XoneDataCollection col )
  {
    return true;
  }

  /**
   * Returns false when the model, its child list or the item vector is null. Tokens with empty
   * text are skipped, and names are compared case-sensitively.
   */
  public final boolean containsNamedItem( TreeModel model, String name )
  {
    if ( model == null )
      return false;

    ItemList list = model.getChildList();

    if ( list == null )
      return false;

    Vector v = list.getItems();

    if ( v == null )
      return false;

    String itemName = null;

    for ( Token token: (Vector<Token>)v )
    {
      itemName = token.getInnerText();

      if ( TextUtils.isEmpty( itemName ) )
        continue;

      if ( itemName.equals( name ) )
        return true;
    }

    return false;
  } // containsNamedItem

  public final boolean showMessage( XmlNode actionNode )
  {
    String message = NodeUtils.getAttribute(actionNode, "message");
    String caption = NodeUtils.getAttribute(actionNode, "caption");

    // The caption defaults to the application name, and options stay 0 when the attribute is
    // absent.
    if ( StringUtils.isEmpty( caption ) )
      caption = getOwnerApp().getApplicationName();

    long options = 0L;
    String optionsText = NodeUtils.getAttribute(actionNode, "options");

    if ( !StringUtils.isEmpty( optionsText ) )
      options = NumberUtils.parseLong( optionsText );

    return getOwnerApp().hasPendingChange
    (
      message
    ,
      caption
    ,
      options
    );
  } // showMessage

  /**
   * Each stage ends with an early return once no "##" marker remains, so later stages run only
   * while markers are left. Empty or marker-free input is returned unchanged.
   */
  public String expandPlaceholders(String pageLine, Boolean isInsert)
  {
    if (StringUtils.isEmpty(pageLine))
      return pageLine;
    if (!pageLine.contains( "##" ))
      return pageLine;

    // Field elements are processed before any other substitution
    if (pageLine.contains( "##FLD_" ))
    {
      pageLine = this.expandFieldMacros(pageLine, "##FLD_", isInsert);
      if (!pageLine.contains( "##" ))
        return pageLine;
    }

    // First level of substitution

    String pageLine2 = ownerCollection.expandMacros(pageLine, false, false);

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    if (StringUtils.isEmpty(pageLine2.trim()))
      return pageLine2;

    // Double quotes left after first-level expansion are parked as ##QUOTES##. The later
    // conversion of double quotes to single quotes then only affects text introduced by the ID,
    // client id, multikey and owner substitutions. The parked quotes are restored as double quotes
    // afterwards.
    pageLine2 = StringUtils.replace(pageLine2, "\"", "##QUOTES##");
    pageLine2 = StringUtils.replace(pageLine2, "##ID##", this.getKeyText(true));

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    // Only the "=##CLIENTIDCOLL##" form is rewritten. No ids gives " IS NOT NULL ", ids "7" gives
    // "=7", and ids "7,9" give " IN (7,9)".
    if (pageLine2.contains( "##CLIENTIDCOLL##" ))
    {
      String ids = this.getClientIds();

      if (StringUtils.isEmpty(ids))
        pageLine2 = StringUtils.replace
          (pageLine2,"=##CLIENTIDCOLL##"," IS NOT NULL ");
      else
        pageLine2 = StringUtils.replace
        (
          pageLine2
        ,
          "=##CLIENTIDCOLL##"
        ,
          !ids.contains(",")
            ? "="+ids
            : " IN ("+ids+")"
        );

      if (!pageLine2.contains( "##" ))
        return pageLine2;
    }

    if (pageLine2.contains( "##MULTIKEY##" ))
      pageLine2 = StringUtils.replace( pageLine2, "##MULTIKEY##", this.buildKeyFilter( true ) );

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    if (pageLine2.contains( "##OWN_" ))
    {
      XoneDataObject parentObject = ownerCollection.getOwnerObject();

      if (parentObject != null)
      {
        pageLine2 = parentObject.expandOwnerMacros(pageLine2, "##OWN_");
        if (!pageLine2.contains( "##" ))
          return pageLine2;
      }

    }

    pageLine2 =
      StringUtils
        .replace
        (
          pageLine2
        .replace('"', '\'')
      ,
        "##QUOTES##"
      ,
        "\""
      );

    if (!pageLine2.contains( "##" ))
      return pageLine2;


    int iEscStart;
    int iEscEnd;
    String fieldName;
    Object oValue;
    String vValue;


    while (true)
    {

      // Replace free item references ---------------------------------------

      iEscStart = pageLine2.indexOf("##ISNULL(");

      if (-1 == iEscStart)
        break;

      iEscEnd = pageLine2.indexOf(")##", iEscStart + 8);

      if (-1 == iEscEnd)
        break;

      // First, get the fieldname
      fieldName = pageLine2.substring(iEscStart + 9, iEscEnd);

      oValue = get(fieldName);

      vValue  = oValue == null ? "" : oValue.getClass().getSimpleName();

      if (oValue == null)
        vValue = fieldName + " IS NULL";
      else if (vValue.equalsIgnoreCase("string"))
      {
        String condition = oValue.toString();

        if (StringUtils.isEmpty(condition))
        {
          condition = "(" + fieldName + "='' OR " + fieldName + " IS NULL)";
        }
        else
        {
          condition = fieldName + "=" + formatSqlValue(oValue);
        }

        vValue = condition;

      }
      else if (vValue.equalsIgnoreCase("integer") ||
                  vValue.equalsIgnoreCase("long"))
      {
        if (Math.abs(NumberUtils.toDouble(oValue)) < 1.0e-6)
          vValue = "(" + fieldName + "=0 OR " + fieldName + " IS NULL)";
        else
          vValue = fieldName + "=" + formatSqlValue(oValue);
      }
      else
        vValue = fieldName + "=" + formatSqlValue(oValue);

      pageLine2 =
        pageLine2.substring(0, iEscStart) +
        vValue +
        pageLine2.substring(iEscEnd + 3);
    }

    return pageLine2;
  } // expandPlaceholders

  public final void collectKeys( Set keys )
  {
    postChange( keys );
  }

  /**
   * Deletes the first item of the contents collection that matches all key nodes. A missing node,
   * contents name or collection, or no matching item, returns true.
   */
  public final boolean deleteByKey( XmlNode delNode )
  {
    if ( delNode == null )
      return true;

    String objName = NodeUtils.getAttribute(delNode, "contents");

    if ( StringUtils.isEmpty( objName ) )
      return true;

    XoneDataCollection contents = Contents( objName );

    if ( contents == null )
      return true;

    XoneDataObject    object = null;
    XmlNodeList       keys = delNode.getElementsByName( "key" );
    XmlNode           node;
    String            name;
    String            type;
    String              value;
    String filter = "";

    for ( int i = 0; i < keys.count(); i++ )
    {
      node = keys.get( i );
      name = NodeUtils.getAttribute( node, "name" );
      type = contents.FieldPropertyValue( name, "type" );

      // Keys whose field has no type in the collection are left out of the filter. If every key is
      // left out, nothing is deleted.
      if ( StringUtils.isEmpty( type ) )
        continue;

      value = NodeUtils.getAttribute( node, "value" );
      // Single quotes in the raw value are hidden as [%COMMENT] while PrepareSqlString runs. The
      // quotes it adds are then stripped, and the originals are restored before formatting.
      value =
        StringUtils
          .replace
          (
            StringUtils.replace
            (
              PrepareSqlString( StringUtils.replace( value, "'", "[%COMMENT]" )
              )
            ,
              "'"
            ,
              ""
            )
          ,
            "[%COMMENT]"
          ,
            "'"
          );

      value = formatSqlValue( convertValue( value, type ) );

      if ( !StringUtils.isEmpty( filter ) )
        filter += " AND ";

      // Conditions are joined with AND, as in "A = x AND B = y".
      filter += name + " = " + value;
    } // for...

    if ( !StringUtils.isEmpty( filter ) )
      object = contents.findFirstObject( filter );

    return object == null ? true : contents.DeleteItem( object.GetObjectIdString() );
  } // deleteByKey

  public XoneDataObject resolveScopeNode(XmlNode node, ScopeContext context)
  {
    // fixed-scope defaults to false, so an unknown scope name resolves to this object.
    boolean fixedScope = StringUtils.toBoolean( NodeUtils.getAttribute( node, "fixed-scope" ), false );
    String scope = NodeUtils.getAttribute( node, "scope" );

    return resolveScope( scope, context, fixedScope );
  }

  /**
   * With no parameters, returns the field's script value. When the first parameter is a script
   * object, the value is returned only if every key's value equals the field property of the same
   * name, ignoring case. Any other first parameter, a mismatch or an error returns null.
   */
  public final Object getValueIfMatches(String fieldName, Object... params)
  {
    if (params == null || params.length == 0) {
      return ScriptConverters.toScriptValue(values.get(fieldName));
    }
    else if(params[0] instanceof NativeObject)
    {
       JSONObject jp;
       String key;
       int eqNum=0;
    try
    {
      jp = JsUtils.toJsonObject(params[0]);
      Iterator<String> keys = jp.keys();
      while (keys.hasNext())
      {
        key = keys.next();
        if (jp.getString(key).equalsIgnoreCase(this.FieldPropertyValue(fieldName, key) ))
          eqNum++;
      }
      if (eqNum == jp.length() ) {
        return ScriptConverters.toScriptValue(values.get(fieldName));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    }
    return null;
  }

  /**
   * Copies linkedfield values from source into each prop linked to mapName, skipping props that have
   * a bit attribute. A null source sets those props to null. Throws -2444 when source lacks a linked
   * field.
   */
  public final boolean restoreMapValues( String mapName, XoneDataObject source )
  {
    XmlNodeList children = ownerCollection.GetNodeList( "prop", "linkedto", mapName );
    XmlNode node;
    String name;
    String mapField;
    Object oValue;

    for ( int i = 0; i < children.count(); i++ )
    {
      node = children.get( i );
      name = NodeUtils.getAttribute( node, "bit" );

      if ( !StringUtils.isEmpty( name ) )
        continue;

      name = NodeUtils.getAttribute( node, "name" );
      mapField = NodeUtils.getAttribute( node, "linkedfield" );
      oValue = null;

      if ( source != null )
      {
        if ( !source.FieldExists( mapField ) )
        {
          String errMsg =
          messages
            .fetch
            (
              "SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03"
              , "{0} failed. Cannot find linked field '{1}' to restore field '{2}' in object {3}"
            )
            .replace( "{0}", "CXoneDataObject::DoRestoreMapValues" )
            .replace( "{1}", mapField  )
            .replace( "{2}", name  )
            .replace( "{3}", source.getName() );

          throw new XoneException(-2444, errMsg);
        }

        oValue = source.get( mapField );
      }

      put( name, oValue );
    }

    return true;
  } // restoreMapValues

  /**
   * The keywords are compared ignoring case. Any other source goes through resolveScope with fixed
   * scope, so an unknown name yields null.
   */
  public final XoneDataObject resolveObjectReference(String source, XoneDataObject activeContent, XoneDataObject activeContainer, ScopeContext context)
  {
      if (source.equalsIgnoreCase( "contents" ))
        return activeContent;

      if (source.equalsIgnoreCase( "component" ))
        return activeContainer;

      if (source.equalsIgnoreCase( "object" ))
        return this;

      return resolveScope(source, context, true);
  }

  public Object transformValue(String name, String value, Object oValue) {
    return oValue;
  }

  /**
   * JSON arrays are loaded into the embedded contents of the same name, and any other value is
   * stored with put as it comes. A missing contents, or any other failure, is rethrown unchecked,
   * and keys processed before it stay applied.
   */
  public final void loadObjectFromJson( XoneDataObject object, JSONObject jsonData ) throws JSONException
  {
    try
    {
      Iterator<String> iterator = jsonData.keys();

      while( iterator.hasNext() )
      {
        String key = iterator.next();
        Object jsonElement = jsonData.get( key );

        //Process embedded contents
        if (jsonElement instanceof JSONArray)
        {
          XoneDataCollection colObj =  object.Contents(key);

          if (colObj != null)
            loadCollectionFromJson( colObj, (JSONArray)jsonElement );
          else
            throw new Exception
            (
              "loadFromJson(): Content collection "
                + key + " not found"
            );
        }
        else
          object.put( key, jsonElement );
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  /**
   * Does the same mapping as restoreMapValues, but reads the values from the first row of a
   * recordset. A null or empty recordset stores null, and the finally block closes the recordset on every exit. A read
   * failure marks colObj read-only and returns the result of restoreMappedFields instead.
   */
  public final boolean restoreLinkedValues(XoneDataCollection colObj, String fldName, Recordset rs)
  {
    String name;
    Object oValue;

    try
    {
      XmlNodeList children = this.ownerCollection.GetNodeList( "prop", "linkedto", fldName );
      XmlNode node;
      String mapField;
      // The values are read from the first row; a recordset without rows stores null.
      boolean hasRow = rs != null && rs.next();

      for ( int i = 0; i < children.count(); i++ )
      {
        node = children.get( i );
        name = NodeUtils.getAttribute( node, "bit" );

        if ( !StringUtils.isEmpty( name ) )
          continue;

        name = NodeUtils.getAttribute( node, "name" );
        mapField = NodeUtils.getAttribute( node, "linkedfield" );
        oValue = null;

        if ( hasRow ) {
          try {
            XoneDataCollection owner = this.ownerCollection;
            // The column type is derived from this collection's property type for the linked
            // field.
            oValue = rs.getValue(mapField, owner.toColumnType(owner.PropType(mapField)));
          } catch (Exception e) { e.printStackTrace(); colObj.setReadOnlyFlag(true); closeRecordset(rs); return restoreMappedFields(fldName); }
        }

        put( name, oValue );
      }

      return true;
    }
    finally
    {
      closeRecordset( rs );
    }
  }

    public CursorState cursorState;

    public final int instanceId = XoneApplication.nextId();

    public boolean dirty;

    public long lastAccess;


    public long lastUpdate;

    public ResourceLoader resourceLoader;

    // ------------------------------------------------------------------
    /**
     * Removes the decimal point of a number string (e.g. "1234.56") and inserts zeros between
     * the integer and decimal parts until the digit count matches the company's first positive
     * MAP_N value (checked from MAP_N5 down to MAP_N1), or 8 if there is none.
     */
    public final String padToCompanyMapLength(String input) {
        String result = input.trim();
        XoneDataObject company = getOwnerApp().getCompany();
        // The search runs from MAP_N5 down to MAP_N1, and the first positive value wins. When
        // there is no company or no positive value, the length stays 8.
        int mapLength = 8;
        if (null != company) {
            for (int i = 5; i > 0; --i) {
                Object mapValue = company.GetPropertyValue("MAP_N" + i);
                int v = mapValue == null ? 0 : NumberUtils.toInt(mapValue);
                if (v > 0) {
                    mapLength = v;
                    break;
                }
            }
        }
        int length = result.length();
        // Without a decimal point, the trimmed input is returned as it is.
        int dotIdx = result.indexOf('.');
        if (dotIdx == -1) {
            return result;
        }
        String integerPart = result.substring(0, dotIdx);
        String decimalPart = result.substring(dotIdx + 1, length);
        // For "12.34" with a length of 8, this gives 8 - 4 = 4, so the result is "12000034". When
        // the digits already reach the length, padding is zero or negative and only the point is
        // removed.
        int padding = mapLength - (integerPart.length() + decimalPart.length());
        for (int n = 0; n < padding; ++n) {
            integerPart = integerPart + "0";
        }
        return integerPart + decimalPart;
    }

    // ------------------------------------------------------------------
    /**
     * Resolves the macro placeholders ([%VALUE], [%EAN-13-DC], [%TEXT-DATE], [%DAY], [%MONTH],
     * [%YEAR], [%RANDOM]) in the given template.
     */
    public final String replacePlaceholders(String markerSpec, String value) {
        // [%VALUE] is substituted first so that the EAN-13 check digit is computed over the first
        // 12 characters of the filled-in text.
        markerSpec = StringUtils.replace(markerSpec, "[%VALUE]", value == null ? "" : value);
        if (markerSpec.contains("[%EAN-13-DC]")) {
            markerSpec = StringUtils.replace(markerSpec, "[%EAN-13-DC]", computeEan13Check(markerSpec.substring(0, 12)));
        }
        // A single Calendar read makes every date placeholder in one template refer to the same
        // moment.
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based
        if (markerSpec.contains("[%TEXT-DATE]"))
            markerSpec = StringUtils.replace(markerSpec, "[%TEXT-DATE]", String.format("%02d%02d%04d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR)));
        if (markerSpec.contains("[%DAY]"))
            markerSpec = StringUtils.replace(markerSpec, "[%DAY]", String.format("%02d", now.get(Calendar.DAY_OF_MONTH)));
        if (markerSpec.contains("[%MONTH]"))
            markerSpec = StringUtils.replace(markerSpec, "[%MONTH]", String.format("%02d", now.get(Calendar.MONTH) + 1));
        if (markerSpec.contains("[%YEAR]"))
            markerSpec = StringUtils.replace(markerSpec, "[%YEAR]", String.format("%04d", now.get(Calendar.YEAR)));
        if (markerSpec.contains("[%RANDOM]")) {
            Random random = new Random();
            int ri1 = random.nextInt(100000);
            int ri2 = random.nextInt(100000);
            // Two numbers below 100000 are each padded to five digits, giving ten digits. For
            // example, 42 and 7 give "0004200007".
            markerSpec = StringUtils.replace(markerSpec, "[%RANDOM]", String.format("%05d%05d", ri1, ri2));
        }
        return markerSpec;
    }

    // ------------------------------------------------------------------
    /**
     * Collects the fields that depend on the given one and hands them to
     * {@link #onFieldsChanged(Set)} through the task runner.
     */
    public final void scheduleNotify(String fieldToNotify) {
        // Without a cursor state no notification is scheduled. The dependent fields are collected
        // on the calling thread, before posting.
        if (null == cursorState) {
            return;
        }
        Set targetFields = getDependentFieldNames(fieldToNotify);
        UiThreadRunner.post(() -> this.onFieldsChanged(targetFields));
    }

    @ScriptAllowed
    public void bind(Object... objectArray) {
        // Script binds are never replacing.
        bind(false, objectArray);
    }

    // ------------------------------------------------------------------
    /**
     * Registers a VBScript handler for the given control and event. When {@code replace} is set,
     * the removable bindings under that key are dropped first.
     */
    @Override
    public void bindVbscript(boolean replace, String controlName, String eventName, String script) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("bind"
                    + "(): Empty event name");
        }
        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("bind"
                    + "(): Empty control name");
        }
        // Bindings are keyed by event and control together, and the map is created on first use.
        String key = Utils.concatWithMarker(eventName, controlName);
        BindingList bindingList = null;
        if (bindings == null) {
            bindings = new ConcurrentHashMap<>();
            bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
            bindings.put(key, bindingList);
        } else {
            bindingList = (BindingList) bindings.get(key);

            if (null == bindingList) {
                bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
                bindings.put(key, bindingList);
            }
        }

        // With replace, only the removable bindings are dropped, and the new binding itself
        // carries the replace flag.
        if (replace) {
            bindingList.removeRemovable();
        }

        bindingList.add(new EventBinding(script, eventName, controlName, replace));
    }

    // ------------------------------------------------------------------
    /**
     * Stores a related child data collection under a specific child relationship {@code name} and assigns this
     * object as its current owner context.
     */
    public final void addSubCollection(String name, XoneDataCollection contentCollection) {
        collections.put(name, contentCollection);
        // The collection is stored first and then pointed at this object as its current owner.
        contentCollection.setCurrentObject(this);
    }

    // ------------------------------------------------------------------
    /**
     * Substitutes the ##FLD_, ##NONULL_ (1 or 0), ##OWN_ and ##VAL## placeholders of a SQL
     * fragment with values from the current runtime context.
     */
    public final String resolveSqlPlaceholders(String sql, Object replacementObj) {
        // ##FLD_ macros are expanded before the ##NONULL_ markers, so a field macro can produce a
        // ##NONULL_ marker that is still resolved below.
        if (sql.contains("##FLD_"))
            sql = replaceFieldMacros(sql, "##FLD_");
        int subStart = -1;
        // "##NONULL_QTY##" becomes "1" when QTY is a nonzero number and "0" otherwise. A marker
        // with no closing "##" ends the loop and stays in the text.
        while ((subStart = sql.indexOf("##NONULL_")) != -1) {
            int subEnd = sql.indexOf("##", subStart + 1);
            if (-1 == subEnd)
                break;
            // 9 is the length of "##NONULL_". The search for the closing "##" starts one past the
            // marker, and the marker's second '#' is followed by 'N', so it cannot match itself.
            String fldName = sql.substring(subStart + 9, subEnd);
            long propVal = NumberUtils.toLong(GetPropertyValue(fldName));
            String val = (0L != propVal) ? "1" : "0";
            subEnd += 2;
            sql = StringUtils.replace(sql, sql.substring(subStart, subEnd), val);
        }
        XoneDataObject parentObject = ownerCollection.getOwnerObject();
        // ##OWN_ macros are expanded only when this object's collection has an owner object.
        // Otherwise they stay in the returned SQL.
        boolean forceReplace = (parentObject != null && sql.contains("##OWN_"));
        String toSearch = forceReplace ? replaceFieldMacros(sql, "##OWN_") : sql;
        String repValue = toSqlValue(replacementObj);
        // The surrounding quotes of a quoted SQL literal are dropped so the template can place
        // ##VAL## inside its own quotes. For example, 'abc' is inserted as abc.
        if (repValue.startsWith("'")) {
            repValue = repValue.substring(1, repValue.length() - 1);
        }
        return StringUtils.replace(toSearch, "##VAL##", repValue);
    }

    // ------------------------------------------------------------------
    /**
     * Posts a change event for the given fields.
     */
    public void postFieldsChanged(Set fields) {
        // cursorState must be set, because the event goes through its dispatcher.
        this.cursorState.getDispatcher().post(new MarkerEvent(this, fields));
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCaches();
    }

    // ------------------------------------------------------------------
    /**
     * Duplicates this object; the optional first argument is passed on as a boolean flag.
     */
    @ScriptAllowed
    public XoneDataObject clone(Object... objectArray) {
        // A null or empty array falls through to duplicate(). Otherwise the first element is read
        // as the flag.
        if (null != objectArray && objectArray.length > 0) {
            return cloneRecord(StringUtils.toBoolean(StringUtils.asString(objectArray[0]), false));
        }
        return duplicate();
    }

    // ------------------------------------------------------------------
    /**
     * Retrieves a related child data collection managed by this object.
     */
    @ScriptAllowed
    public XoneDataCollection contents(Object... parameters) {
        return getContents2(parameters);
    }

    // ------------------------------------------------------------------
    /**
     * Stores a field-specific attribute override in this object's memory map,
     * removing it if the requested override value is null. Values starting
     * with ##FLD_ are not stored.
     */
    public final void setFieldOverride(String fieldName, String property, String value) {
        // Overrides are keyed as "object:attribute". A "##FLD_" value leaves any existing entry
        // unchanged, and null removes it.
        String key = fieldName + ':' + property;
        if (value != null) {
            if (!value.startsWith("##FLD_"))
                attributes.put(key, value);
        } else {
            if (attributes.containsKey(key))
                attributes.remove(key);
        }
    }

    // ------------------------------------------------------------------
    /**
     * Copies the owner object's source field into the target field, falling back to the
     * node's default value when the source is null.
     */
    public boolean addFieldValue(XmlNode dom) {
        // Returns true on every path that does not throw, including missing attributes and objects
        // without an owner.
        String sourceFld = NodeUtils.getAttribute(dom, "sourcefld");
        if (StringUtils.isEmpty(sourceFld))
                return true;

        String targetFld = NodeUtils.getAttribute(dom, "targetfld");
        if (StringUtils.isEmpty(targetFld))
                return true;

        String defVal = NodeUtils.getAttribute(dom, "default");
        XoneDataObject owner = ownerCollection.getOwnerObject();
        if (null == owner)
            return true;

        Object val = owner.get(sourceFld);
        if (null == val) {
            String sourceType = FieldPropertyValue(sourceFld, "type");
            if (StringUtils.isEmpty(sourceType)) {
                String msg = messages.fetch("SYS_MSG_OBJ_SETFLDVALFAIL", "{0} failed. Field '{1}' has no defined type. Possible undefined property.");
                msg = msg.replace("{0}", "CXoneDataObject::DoSetFldVal");
                msg = msg.replace("{1}", sourceFld);
                throw new XoneException(-8100, msg);
            } else if (!defVal.equals("##EMPTY##")) {
                if (sourceType.charAt(0) == 'T')
                    val = defVal;
                if (sourceType.charAt(0) == 'N') {
                    if (defVal.contains("##ENTID##")) {
                        XoneDataObject obj = getOwnerApp().getCompany();
                        defVal = StringUtils.replace(defVal, "##ENTID##", (null != obj) ? obj.getIdString(false) : "NULL");
                    }

                    if (defVal.contains("##CURRID##")) {
                        XoneDataObject obj = (XoneDataObject) getOwnerApp().getCurrency();
                        defVal = StringUtils.replace(defVal, "##CURRID##", (null != obj) ? obj.getIdString(false) : "NULL");
                    }

                    if (defVal.contains("##ID##")) {
                        defVal = StringUtils.replace(defVal, "##ID##", getIdString(false));
                    }

                    // "NULL" also stands in for a missing company or currency, so an unresolved
                    // ##ENTID##/##CURRID## on its own yields null.
                    if (defVal.equals("NULL")) {
                        val = null;
                    } else if (sourceType.length() == 1)
                        val = NumberUtils.toInteger(defVal);
                    else
                        val = NumberUtils.toDouble(defVal);
                }
            }
        }

        put(targetFld, val);
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Rewrites a '#'-separated or unseparated 20-digit code into the dash-separated
     * 4-4-2-10 form.
     */
    public final String normalizeGuid(String guidString) {
        String result = guidString;
        // A '#'-separated 22-character code "12345678#90#1234567890" and a plain 20-digit
        // "12345678901234567890" both become "1234-5678-90-1234567890".
        if (result.length() >= 22 && result.substring(8, 9).equals("#") && result.substring(11, 12).equals("#")) {
            result = result.substring(0, 4) + "-" + result.substring(4, 8) + "-" +
                     result.substring(9, 11) + "-" + result.substring(12, 22);
        } else if (result.length() == 20 && !result.contains("#") && !result.contains("-")) {
            result = result.substring(0, 4) + "-" + result.substring(4, 8) + "-" + result.substring(8, 10) + "-" + result.substring(10, 20);
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Handles a failed validation rule: builds its message, then either throws it or,
     * with fail="setval", writes the rule's message into its destination field and marks
     * the result as valid.
     */
    public final FilterResult applyValidationRule(String fieldName, Object newVal, XmlNode rule, FilterResult result) {
        // A valid result passes through untouched, and no message is built.
        if (result.isValid()) {
            return result;
        }
        boolean raise = StringUtils.toBoolean(NodeUtils.getAttribute(rule, "raise"), true);
        String message = getErrorMessage(rule);
        if (StringUtils.isEmpty(message)) {
            message = messages.fetch("SYS_MSG_OBJ_RULEFAIL", "Validation rule for field '{0}' failed.").replace("{0}", fieldName);
        }
        // ##CRLF## is expanded before ##CORRECT## and ##VAL##, so line breaks inside the
        // substituted values are left as they are.
        if (message.contains("##CRLF##")) {
            message = StringUtils.replace(message, "##CRLF##", "\r\n");
        }
        if (message.contains("##CORRECT##")) {
            message = StringUtils.replace(message, "##CORRECT##", toSqlValue(result.getCorrectedValue()));
        }
        if (message.contains("##VAL##")) {
            message = StringUtils.replace(message, "##VAL##", toSqlValue(newVal));
        }
        String wrnCaption = NodeUtils.getAttribute(rule, "caption");
        if (StringUtils.isEmpty(wrnCaption))
            wrnCaption = messages.fetch("SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");
        String fail = NodeUtils.getAttribute(rule, "fail");
        // With no fail mode or fail="fail" and raise="false", or with any unrecognised fail mode,
        // the result is returned still invalid. Only "setval" marks it valid.
        if (StringUtils.isEmpty(fail) || fail.equals("fail")) {
            if (raise) {
                throw new CodedException(-7500, message);
            }
        } else if (fail.equals("setval")) {
            String dstFld = NodeUtils.getAttribute(rule, "dstfield");
            String repVal = NodeUtils.getAttribute(rule, "msg");
            repVal = PrepareSqlString(repVal);
            // Macros are evaluated only when the prepared text still contains "##".
            SetPropertyValue(dstFld, repVal.contains("##") ? ownerCollection.evaluateMacros(repVal) : repVal);
            result.setValid(true);
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Passes a change record to the execution context.
     */
    public void recordChange(int changeId, Object changeObj) {
        variables.addChange(changeId, changeObj);
    }

    @ScriptAllowed
    public Object deleteObject(Object... params) {
        return deleteRecord();
    }

    public final String formatIdShort(String id) {
        return formatId(id, false);
    }

    // ------------------------------------------------------------------
    /**
     * Sets a field from the node's "field" and "value" attributes, parsing the value with the
     * field's declared type (or the node's "type" attribute if the field has none).
     */
    public final boolean doSetValue(XmlNode dom) {
        String valFld, value;
        valFld = NodeUtils.getAttribute(dom, "field");
        value = NodeUtils.getAttribute(dom, "value");
        // An empty value returns before the field name is checked, so a node without a field
        // attribute is ignored as long as its value is empty.
        if (StringUtils.isEmpty(value))
            return true;
        String fieldTypeValue;
        if (TextUtils.isEmpty(valFld)) {
            String msg = messages.fetch("SYS_MSG_OBJ_SETVALFAIL", "CXoneDataObject::DoSetVal failed. Field attribute is missing.");
            throw new CodedException(-1991, msg);
        }

        if (!FieldExists(valFld)) {
            String msg = messages.fetch("SYS_MSG_OBJ_SETVALFAIL", "{0} failed. Field '{1}' is not declared in collection '{2}.");
            msg = msg.replace("{0}", "CXoneDataObject::DoSetVal");
            msg = msg.replace("{1}", valFld);
            msg = msg.replace("{2}", ownerCollection.getName());
            throw new CodedException(-1991, msg);
        }
        fieldTypeValue = FieldPropertyValue(valFld, "type");
        // The field's declared type takes priority over the node's "type" attribute.
        if (StringUtils.isEmpty(fieldTypeValue))
            fieldTypeValue = NodeUtils.getAttribute(dom, "type");
        put(valFld, parseValue(value, fieldTypeValue));
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Computes the two control digits of a 20-digit account code ('#' and '-' are ignored);
     * returns null for any other length.
     */
    public final String computeCheckDigits(String guid) {
        // The weights apply to two separate blocks. The first check digit comes from characters 0
        // to 7 with weight1, and the second from characters 10 to 19 with weight2. Characters 8
        // and 9 are the existing control digits and never take part, so "XX" in that slot does not
        // matter.
        int[] weight1 = new int[]{4, 8, 5, 10, 9, 7, 3, 6};
        int[] weight2 = new int[]{1, 2, 4, 8, 5, 10, 9, 7, 3, 6};
        if (guid.indexOf('#') != -1) {
            guid = StringUtils.removeAll(guid, "#");
        }
        if (guid.contains("-")) {
            guid = StringUtils.removeAll(guid, "-");
        }
        String result = null;
        if (guid.length() == 20) {
            int i, d1, d2, r1 = 0, r2 = 0;
            for (i = 0; i < 10; ++i) {
                if (i < 8) {
                    r1 += NumberUtils.toInt(guid.substring(i, i + 1)) * weight1[i];
                }
                r2 += NumberUtils.toInt(guid.substring(i + 10, i + 11)) * weight2[i];
            }
            // Each sum becomes 11 minus its remainder mod 11, with 11 mapped to 0 and 10 mapped to
            // 1, so each result is a single digit. For example, first-block digits "00000001" give
            // r1 = 1*6 = 6 and d1 = 5.
            d1 = 11 - (r1 % 11);
            if (d1 == 11)
                d1 = 0;
            else if (d1 == 10)
                d1 = 1;
            d2 = 11 - (r2 % 11);
            if (d2 == 11)
                d2 = 0;
            else if (d2 == 10)
                d2 = 1;
            result = String.format("%d%d", d1, d2);
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Processes the value of a field according to its declared type (xlat development,
     * "TW" words, "X" encoded values, protected text, "TD" dates, "TC" codes and integer types).
     */
    public final Object processValue(String name, Object value) {
        Object result = value;
        String type = null;
        // A null value reads the stored raw value. A field in childNames has its xlat properties
        // developed first, and only once per field, tracked through developedXlatFields.
        if (null == value) {
            if (childNames.contains(name) && !developedXlatFields.contains(name)) {
                if (!developXlatProperties(name, true)) {
                    String msg = messages.fetch("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'");
                    msg = msg.replace("{0}", name);
                    throw new XoneException(-19991, msg);
                }
                developedXlatFields.addElement(name);
            }
            return getRawValue(name);
        }
        if (value instanceof String) {
            String strVal = value.toString();
            result = strVal;
            type = FieldPropertyValue(name, "type");
            // A field with no declared type is treated as text "T".
            if (StringUtils.isEmpty(type))
                type = "T";
            if (type.equals("TW")) {
                int workWeekVal = NumberUtils.toInt(value);
                result = getOwnerApp().getTextWord(workWeekVal);
            } else if (type.equals("X")) {
                // Empty values and fields declared with encode="none" keep the string as it is. A
                // field with a hash-type is Base64-decoded, but the result still holds the
                // undecoded string.
                if (StringUtils.isEmpty(strVal) || TextUtils.equals(FieldPropertyValue(name, "encode"), "none")) {
                } else {
                    byte[] decodedBytes = android.util.Base64.decode(strVal, android.util.Base64.DEFAULT);
                    if (StringUtils.isEmpty(FieldPropertyValue(name, "hash-type"))) {
                        result = StringUtils.fromBytes(decodedBytes);
                    }
                }
            } else {
                String pwFld = FieldPropertyValue(name, "protect");
                // Protection is off when the attribute is empty, "0" or "false". Any other value
                // unprotects the string before the format conversions below.
                if (!StringUtils.isEmpty(pwFld) && !pwFld.equals("0") && !pwFld.equals("false")) {
                    strVal = unprotectValue(strVal, pwFld);
                    result = strVal;
                }
                int strLen = strVal.length();
                switch (strLen) {
                    case 8:
                        if (type.equals("TD"))
                            result = String.format("%02d/%02d/%04d", Integer.parseInt(strVal.substring(6, 8)), Integer.parseInt(strVal.substring(4, 6)), Integer.parseInt(strVal.substring(0, 4)));
                        break;
                    case 22:
                        if (type.equals("TC") && strVal.substring(8, 9).equals("#") && strVal.substring(11, 12).equals("#"))
                            result = strVal.substring(0, 4) + "-" + strVal.substring(4, 8) + "-" + strVal.substring(9, 11) + "-" + strVal.substring(12, 22);

                        break;
                    default:
                        break;
                }
            }
        }
        // Type is still null when the value was not a String, so it is looked up here. "N" and
        // "NC" fields return the truncated integer, so 3.9 becomes 3.
        if (value instanceof Double || value instanceof Float) {
            Double myDoubleValue = NumberUtils.toDouble(value);
            if (StringUtils.isEmpty(type)) {
                type = FieldPropertyValue(name, "type");
            }

            if ("N".equals(type) || "NC".equals(type))
                return myDoubleValue.intValue();
        }
        // These two fields are removed from the value map after they are read.
        if (name.equals("MAP_MULTIPLE") || name.equals("MAP_REFINE"))
            values.remove(name);

        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Maps a "##index" reference to the name of the collection property with that index;
     * other names are returned unchanged.
     */
    public String resolvePropertyName(String name) {
        String result = name;
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        if (!result.startsWith("##")) {
            return result;
        }
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        XmlNode rootProperty = ownerCollection.getProperties();
        if (rootProperty == null) {
            return result;
        }
        // "##3" and "##3##" both look up the prop whose index is "3". An unknown index returns the
        // name unchanged.
        int otherPos = result.indexOf("##", 2);
        int endPos = otherPos < 0 ? result.length() : otherPos;
        String otherCaption = result.substring(2, endPos);
        XmlNode selProp = rootProperty.findChild("prop", "index", otherCaption);
        if (selProp == null)
            return result;

        return selProp.getAttribute("name");
    }

    @ScriptAllowed
    public Object executeNode(Object... objectArray) {
        return executeNodeScript(objectArray);
    }

    // ------------------------------------------------------------------
    /**
     * Brings a 20-, 22- or 23-character account code into the '#'-separated 22-character form
     * and fills in its control digits when they are "XX"/"xx" or {@code status} is set.
     */
    public final String formatId(String id, boolean status) {
        String result = id;
        // A 22-character id with no "xx"/"XX" is returned unchanged, even when status is true.
        // Status only forces recomputation once this branch is entered.
        if (id.length() != 22 || id.contains("xx") || id.contains("XX")) {
            // The 23-character dashed form "AAAA-BBBB-CC-DDDDDDDDDD" and the plain 20-digit form
            // are both rewritten to "AAAABBBB#CC#DDDDDDDDDD" before the control digits are filled
            // in.
            if (result.length() == 23 && id.charAt(4) == '-' && result.charAt(9) == '-' && result.charAt(12) == '-') {
                result = result.substring(0, 4) + result.substring(5, 9) + "#" + result.substring(10, 12) + "#" + result.substring(13, 23);
            } else if (result.length() == 20 && !result.contains("-")) {
                result = result.substring(0, 8) + "#" + result.substring(8, 10) + "#" + result.substring(10, 20);
            }
            // computeCheckDigits strips the '#' separators, so here it always sees 20 characters
            // and returns two digits rather than null.
            if (result.length() == 22 && (result.substring(9, 11).equals("XX") || result.substring(9, 11).equals("xx") || status)) {
                String checkDigits = computeCheckDigits(result);
                result = result.substring(0, 9) + checkDigits + result.substring(11, 22);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * For each "item" node, finds the matching object of the target collection by its "key"
     * nodes (creating it if missing), sets its "field" nodes and saves it.
     */
    public boolean processItems(XmlNode dom) {
        String idField = NodeUtils.getAttribute(dom, "idfield");
        String search = NodeUtils.getAttribute(dom, "coll");
        XoneDataCollection objColl = null;
        XmlNodeList items, itemKeys, itemFlds;
        String saldoField, filter = "";
        Object val;
        // "##SELF##" takes the collection straight from the app by name. Any other acc value is
        // read as a sub-collection of the object mapped through idfield.
        if (!NodeUtils.getAttribute(dom, "acc").equals("##SELF##")) {
            XoneDataObject refObject = getMappedObject(idField, search);
            if (null == refObject)
                return true;

            objColl = refObject.Contents(NodeUtils.getAttribute(dom, "acc"));
            if (null == objColl)
                return true;
        } else {
            objColl = getOwnerApp().GetCollection(search);
            if (null == objColl)
                return true;
        }
        items = dom.getElementsByName("item");
        for (int i = 0; i < items.count(); ++i) {
            XoneDataObject child;
            XmlNode item = items.get(i);
            itemKeys = item.getElementsByName("key");
            filter = "";
            for (int j = 0; j < itemKeys.count(); ++j) {
                XmlNode keyNode = itemKeys.get(j);
                String keyName = NodeUtils.getAttribute(keyNode, "name");
                String keyValue = NodeUtils.getAttribute(keyNode, "value");
                if (keyValue.equals("##EVAL##"))
                    keyValue = evaluateNode(keyNode);
                String keyPlace = NodeUtils.getAttribute(keyNode, "place");
                String fldType = objColl.FieldPropertyValue(keyName, "type");
                // Keys whose field has no declared type in the target collection are left out of
                // the filter.
                if (StringUtils.isEmpty(fldType))
                    continue;

                // Each key value is quoted by the object named in "place", and keys are joined
                // with AND.
                keyValue = resolveObjectReference(keyPlace, this, null, null).PrepareSqlString(keyValue);
                if (!StringUtils.isEmpty(filter))
                    filter = filter + " AND ";
                filter = filter + keyName + " = " + keyValue;
            }
            child = objColl.findFirstObject(filter);
            if (null == child) {
                // With no match, a new object is created and added before its fields are set.
                child = objColl.CreateObject();
                objColl.AddItem(child);
            }
            if (null == child)
                continue;

            itemFlds = item.getElementsByName("field");
            for (int j = 0; j < itemFlds.count(); ++j) {
                XmlNode fldNode = itemFlds.get(j);
                String fldName = NodeUtils.getAttribute(fldNode, "name");
                String fldValue = NodeUtils.getAttribute(fldNode, "value");
                if (fldValue.equals("##EVAL##"))
                    fldValue = evaluateNode(fldNode);
                String fldPlace = NodeUtils.getAttribute(fldNode, "place");
                String fldType = child.FieldPropertyValue(fldName, "type");
                val = null;
                // A field without a declared type is set to null.
                if (!StringUtils.isEmpty(fldType)) {
                    XoneDataObject myObject = resolveObjectReference(fldPlace, this, null, null);
                    fldValue = myObject.PrepareSqlString(fldValue);
                    if (StringUtils.toBoolean(NodeUtils.getAttribute(fldNode, "strip"), false))
                        fldValue = StringUtils.removeAll(fldValue, "'");
                    val = myObject.parseValue(fldValue, fldType);
                }
                child.SetPropertyValue(fldName, val);
            }
            saldoField = NodeUtils.getAttribute(item, "saldo");
            if (!StringUtils.isEmpty(saldoField)) {
                // The "saldo" field is read only for the side effects of getValue, and the value
                // is discarded.
                child.getValue(saldoField);
            }
            child.Save();
        }
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Computes the EAN-13 check digit (13th digit) of a 12-digit code; returns "0" for any other length.
     */
    public final String computeEan13Check(String codBarras) {
        int total = 0;
        int remainder = 0;
        if (codBarras.length() == 12) {
            // Even positions are weighted 1 and odd positions 3. For "400638133393" the sums are
            // 20 and 23*3 = 69, the total is 89, and the check digit is 10 - 9 = 1. A remainder of
            // 0 yields "0", and so does any length other than 12.
            for (int i = 0; i < codBarras.length(); ++i) {
                int digit = 0;
                if (i % 2 == 0) {
                    digit = NumberUtils.toInt(codBarras.substring(i, i + 1));
                        total += 1 * digit;
                } else {
                    digit = NumberUtils.toInt(codBarras.substring(i, i + 1));
                        total += 3 * digit;
                }
            }
            remainder = 10 - (total % 10);
            if (remainder == 10) {
                remainder = 0;
            }
        }
        return String.format("%01d", remainder);
    }

    // ------------------------------------------------------------------
    /**
     * Not supported in this version; always throws.
     */
    /** Protected fields are not supported in this version, for reading as for writing (notSupported). */
    public final String unprotectValue(String strVal, String pwFld) {
        throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
    }

    public final String notSupported(String strVal, long pwFld) {
        throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
    }

    // ------------------------------------------------------------------
    /**
     * Replaces a field name by its "##index" reference when the owner collection uses indexes.
     */
    public String toIndexPlaceholder(String fieldName) {
        if (!ownerCollection.isSortableFlag())
            return fieldName;

        if (TextUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        if (ownerCollection.getProperties() == null) {
            return fieldName;
        }
        String indexValue = null;
        try {
            indexValue = ownerCollection.FieldPropertyValue(fieldName, "index");
        } catch (Exception e) {
            return fieldName;
        }
        if (TextUtils.isEmpty(indexValue)) {
            return fieldName;
        }
        // This is the inverse of resolvePropertyName: a field with index "3" becomes "##3". A
        // failed lookup keeps the name.
        return "##" + indexValue;
    }

    @ScriptAllowed
    public Object fieldPropertyValue(Object... objectArray) {
        return invokeFieldProperty("fieldPropertyValue", 2, objectArray);
    }

    public boolean updating;

    public ExecutionContext variables;

    /**
     * Converts a dd/mm/yy or dd/mm/yyyy date into yyyymmdd.
     */
    public final String normalizeDate(String date) {
        if (StringUtils.isEmpty(date)) {
            return date;
        }
        int len = date.length();
        // Input needs exactly two slashes; anything else is returned unchanged.
        if (2 != StringUtils.countChar(date, '/')) {
            return date;
        }
        int firstSlash = date.indexOf("/");
        int secondSlash = date.indexOf("/", firstSlash + 1);
        // Two-digit years pivot at 50: "5/3/24" gives "20240305" and "5/3/75" gives "19750305".
        // Years of 100 or more are kept as they are.
        int year = NumberUtils.toInt(date.substring(secondSlash + 1, len));
        if (year < 50) {
            year += 2000;
        } else if (year < 100) {
            year += 1900;
        }
        // Output order is year, middle part, first part, so the input is read as day/month/year.
        return String.format("%04d%02d%02d",
                year,
                NumberUtils.toInt(date.substring(firstSlash + 1, secondSlash)),
                NumberUtils.toInt(date.substring(0, firstSlash)));
    }

    /**
     * Copies the value of a field into a field of every object of a contents collection.
     */
    public final boolean doUpdateContents(String fieldName, XmlNode node) {
        String source = NodeUtils.getAttribute(node, "src");
        // A missing "src" or "field" attribute skips the update quietly rather than failing.
        if (StringUtils.isEmpty(source)) {
            return true;
        }
        String targetField = NodeUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(targetField)) {
            return true;
        }
        String mask = NodeUtils.getAttribute(node, "mask");
        String type = NodeUtils.getAttribute(node, "type");
        XoneDataCollection collection = Contents(source);
        if (collection == null) {
            String message = messages.fetch("SYS_MSG_OBJ_UPDATECNTFAIL", "{0} failed. Cannot find a contents named '{1}'.")
                    .replace("{0}", "CXoneDataObject::DoUpdateCnt").replace("{1}", source);
            throw new XoneException(-19191, message);
        }
        // The type comes from the node first, then from the target field's declaration, then
        // defaults to text "T".
        if (StringUtils.isEmpty(type)) {
            type = collection.FieldPropertyValue(targetField, "type");
            if (StringUtils.isEmpty(type)) {
                type = "T";
            }
        }
        int count = collection.getCount();
        // An empty collection returns before the source field is read.
        if (count == 0) {
            return true;
        }
        Object value = get(fieldName);
        // Without a mask the raw value is copied unconverted; with a mask it is filled with the
        // value and then parsed to the target type.
        if (!StringUtils.isEmpty(mask)) {
            value = parseValue(resolveSqlPlaceholders(mask, value), type);
        }
        for (int i = 0; i < count; i++) {
            // Every object receives the same value instance.
            collection.get(i).put(targetField, value);
        }
        return true;
    }

    /**
     * Writes the value of a field as one bit of the field it is linked to.
     */
    public final void setBit(String fieldName, Object value) {
        String validateFlag = FieldPropertyValue(fieldName, "validate");
        if (StringUtils.parseBoolean(validateFlag, false)) {
            ValueHolder valueHolder = new ValueHolder(value);
            // A failed validation drops the write; the holder lets validation replace the value.
            if (!validateField(fieldName, valueHolder)) {
                return;
            }
            value = valueHolder.getValue();
        }

        String linkedField = FieldPropertyValue(fieldName, "linkedto");
        if (StringUtils.isEmpty(linkedField)) {
            return;
        }

        String bitIndexStr = FieldPropertyValue(fieldName, "bit");
        if (StringUtils.isEmpty(bitIndexStr)) {
            return;
        }

        // Bit 0 is the least significant bit: the rightmost character of a string, or the lowest
        // bit of a number.
        int bitIndex = NumberUtils.toInt(bitIndexStr);
        Object linkedValue = GetPropertyValue(linkedField);

        Object newValue;
        if (linkedValue instanceof String) {
            String strValue = linkedValue.toString();
            int strLen = strValue.length();
            // A too-short string is left-padded with bitIndex+1 zeros. For "101" and bit 5 it
            // becomes "000000101" (length 9), and position 9-5-1=3 is set.
            if (bitIndex > strLen - 1 || strLen == 0) {
                for (int i = 0; i < bitIndex + 1; i++) {
                    strValue = "0" + strValue;
                }
                strLen = strValue.length();
            }

            int bitValue = NumberUtils.toInt(value);
            char[] chars = strValue.toCharArray();
            chars[strLen - bitIndex - 1] = bitValue != 0 ? '1' : '0';
            newValue = new String(chars);
        } else {
            long numValue = NumberUtils.toLong(linkedValue);
            int bitValue = NumberUtils.toInt(value);
            // The bit is cleared first and set again only for a nonzero value. For example, linked
            // value 8, bit 2 and value 1 give 12.
            long mask = 1 << bitIndex;
            numValue &= ~mask;

            if (bitValue != 0) {
                numValue |= mask;
            }
            newValue = numValue;
        }

        SetPropertyValue(linkedField, newValue);
        // The change event names the bit field, not the linked field that was written.
        fireOnChange(fieldName);
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    @ScriptAllowed
    public Object get(String key) {
        // This reserved key returns the object's counter instead of a field value.
        if ("MAP_SYS_ORDER".equals(key)) {
            return idCounter;
        }
        return resolveValue(key);
    }

    @ScriptAllowed
    public NativeArray getAllContentNames() {
        return ScriptConverters.listToScriptArray(GetAllContentNames());
    }

    @ScriptAllowed
    public NativeObject getAllVariables() {
        return ScriptConverters.mapToScriptObject(getVariablesMap());
    }

    @ScriptAllowed
    public String getContentAttr(String collectionName, String attributeName) {
        return getContentAttribute(collectionName, attributeName);
    }

    @ScriptAllowed
    public XoneDataCollection getContents(Object... args) {
        return getContents2(args);
    }

    @ScriptAllowed
    public int getContentsCount() {
        return collections.size();
    }

    @Override
    public String getDefaultMethod() {
        return "Item";
    }

    @Override
    @ScriptAllowed
    public boolean getDirty() {
        return this.isDirty;
    }

    @ScriptAllowed
    public NativeArray getDirtyProperties(Object... args) {
        if (changedFields == null || changedFields.isEmpty()) {
            return new NativeArray(0L);
        }
        // The Vector must hold only Strings, or the typed toArray throws ArrayStoreException.
        return new NativeArray((String[]) changedFields.toArray(new String[0]));
    }

    @Override
    public BindingList getEventCallback(String name, String parameter) {
        return getEventCallback(Utils.concatWithMarker(name, parameter));
    }

    @ScriptAllowed
    public Object getFieldPropertyValue(Object... args) {
        return invokeFieldProperty("getFieldPropertyValue", 2, args);
    }

    public String getFixedUpdateObjectName() {
        return ownerCollection.getFixedUpdateObjectName();
    }

    @Override
    public Map getFormulas() {
        // The lock covers only reading the reference. Callers get the live table, not a copy.
        synchronized (lock) {
            return formulaCache;
        }
    }

    @Override
    public long getId() {
        return objectId;
    }

    public String getIdFieldName() {
        return ownerCollection.getIdFieldName();
    }

    @Override
    public String getName() {
        // The name is "collection.id", or "collection.index" when the object has no id string. Any
        // failure yields "DataObject.0".
        try {
            StringBuilder builder = new StringBuilder(getOwnerCollection().getName());
            builder.append('.');
            String indexId = GetObjectIdString();
            if (TextUtils.isEmpty(indexId)) {
                builder.append(getOwnerCollection().ObjectIndex(this));
            } else {
                builder.append(indexId);
            }
            return builder.toString();
        } catch (Exception ex) {
            return "DataObject.0";
        }
    }

    @ScriptAllowed
    public Object getNodePropertyValue(Object... args) {
        final String methodName = "getNodePropertyValue";
        Utils.checkArgsNotNull(methodName, args);
        // The method takes three or four arguments. The fourth is cast to String and defaults to
        // false when absent.
        Utils.checkArgRange(methodName, args, 3, 4);
        return NodePropertyValue(
                StringUtils.asString(args[0]),
                StringUtils.asString(args[1]),
                StringUtils.asString(args[2]),
                StringUtils.parseBoolean((String)
                        Utils.getRawArg(args, 3, ""), false));
    }

    @ScriptAllowed
    public int getObjectIndex() {
        return getOwnerCollection().ObjectIndex(this);
    }

    public String getObjectName() {
        return ownerCollection.getObjectName();
    }

    @Override
    @ScriptAllowed
    public Object getOldItem(String fieldName) {
        // Values recorded in the cache act as the old value; otherwise the stored value is read,
        // and a read failure gives null.
        if (!cache.containsKey(fieldName)) {
            try {
                return getStoredValue(fieldName);
            } catch (Exception ex) {
                return null;
            }
        }
        return cache.get(fieldName);
    }

    @ScriptAllowed
    public Object getOldValue(String fieldName) {
        return getOldItem(fieldName);
    }

    @ScriptAllowed
    public String getPropertyGroup(Object... args) {
        return resolvePropertyGroup(args);
    }

    @ScriptAllowed
    public NativeArray getPropertyNames() {
        Set keys = values.keySet();
        return new NativeArray(keys.toArray());
    }

    @ScriptAllowed
    public String getPropertyTitle(Object... args) {
        return resolvePropertyTitle(args);
    }

    @Override
    public ScriptScope getScope() {
        return getOwnerApp().getThreadContext().getScope();
    }

    @ScriptAllowed
    public Object getValue(String fieldName) {
        return ScriptConverters.toScriptValue(get(fieldName));
    }

    @ScriptAllowed
    public Object getVariable(String name) {
        // This reserved name returns the name of the field last changed, not a variable. The name
        // must not be null.
        if (name.equals("##CHGFIELD##")) {
            return changedField;
        }
        if (!variables.containsKey(name)) {
            return null;
        }
        return variables.get(name);
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String name) {
        return getVariable(name);
    }

    /**
     * Expands mmyy, mmyyyy or mm (current year) into mm/yyyy.
     */
    public final String normalizePeriod(String period) {
        if (StringUtils.isEmpty(period)) {
            return period;
        }
        // Four characters are mmyy: "0324" gives "03/2024" and "0375" gives "03/1975".
        if (period.length() == 4) {
            int year = NumberUtils.toInt(period.substring(2, 4));
            if (year < 50) {
                year += 2000;
            } else if (year < 100) {
                year += 1900;
            }
            return period.substring(0, 2) + "/" + year;
        }
        if (period.length() == 6) {
            return period.substring(0, 2) + "/" + period.substring(2, 6);
        }
        // Two characters take the current year; any other length is returned unchanged.
        return period.length() == 2 ? period + "/" + Calendar.getInstance().get(Calendar.YEAR) : period;
    }

    /**
     * Sets the depth field to one more than the depth of the parent object whose id is held in the given field.
     */
    public final boolean doUpdateDepth(String fieldName, XmlNode node) {
        // The given field holds the parent's id, and the "field" attribute names the depth field
        // to write.
        String depthField = NodeUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(depthField)) {
            return true;
        }
        if (!FieldExists(fieldName)) {
            String message = messages.fetch("SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                    "{0} failed. Field '{1}' is not declared in collection '{2}'.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", fieldName).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1111, message);
        }
        if (!FieldExists(depthField)) {
            String message = messages.fetch("SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                    "{0} failed. Field '{1}' is not declared in collection '{2}'.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", depthField).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1111, message);
        }
        // The id field's declared type must start with "N".
        if (!FieldPropertyValue(fieldName, "type").startsWith("N")) {
            String message = messages.fetch("SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                    "{0} failed. Field '{1}' in collection '{1}' is not numeric.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", fieldName).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1112, message);
        }
        Object value = get(fieldName);
        long depth = 0L;
        long parentId;
        // A null parent id means a root object with depth 0.
        if (value != null) {
            if (!NumberUtils.isIntegral(value)) {
                String message = messages.fetch("SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                        "{0} failed. Field '{1}' in collection '{1}' is not numeric.")
                        .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", fieldName).replace("{2}", ownerCollection.getName());
                throw new XoneException(-1113, message);
            }
            parentId = NumberUtils.toLong(value);
        } else {
            parentId = 0L;
        }
        try {
            if (parentId > 0L) {
                // The filter is cleared so the parent can be found even if the current filter
                // excludes it, and restored afterwards.
                String filter = ownerCollection.getFilter();
                ownerCollection.setFilter(null);
                String parentKey = String.format("%d", Long.valueOf(parentId));
                XoneDataObject parent = ownerCollection.get(parentKey);
                // A parent at depth 2 gives 3. A missing parent gives 1, as if it were a root
                // child.
                depth = parent != null ? 1L + NumberUtils.toLong(parent.GetPropertyValue(depthField)) : 1L;
                ownerCollection.setFilter(filter);
            }
            put(depthField, depth);
            return true;
        } catch (XoneException ex) {
            throw ex;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            String message = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoUpdateDepth")
                    .concat(errorMessage != null ? errorMessage : "");
            throw new XoneException(-1114, e, message);
        }
    }

    /**
     * Builds the value of a field from the "generate" rules of its collection, or stores the given value as is.
     */
    public boolean generateField(String fieldName, String value) {
        XmlNode generateNode = this.ownerCollection.GetNode("generate");
        // With no generate rules for the field, the value is stored as given, without type
        // parsing.
        if (generateNode == null) {
            put(fieldName, value);
            return true;
        }
        XmlNode fieldNode = generateNode.findChild("field", "name", fieldName);
        if (fieldNode == null) {
            put(fieldName, value);
            return true;
        }
        String mask = NodeUtils.getAttribute(fieldNode, "mask");
        if (StringUtils.isEmpty(mask)) {
            mask = "[%VALUE]";
        }
        XmlNodeList rules = fieldNode.selectNodes("rule");
        // Each rule replaces its "[name]" token in the mask. Rules run in document order, so a
        // later rule sees the tokens earlier rules left.
        for (int i = 0; i < rules.count(); i++) {
            XmlNode rule = rules.get(i);
            String ruleType = NodeUtils.getAttribute(rule, "type");
            if (ruleType.equals("field")) {
                int places = NumberUtils.toInt(NodeUtils.getAttribute(rule, "places"));
                String idFieldName = getIdFieldName();
                String source = NodeUtils.getAttribute(rule, "src");
                Object sourceValue;
                String sourceType;
                // The id field is read from the object's id string and always treated as text.
                if (idFieldName.equals(source)) {
                    sourceValue = GetObjectIdString();
                    sourceType = "T";
                } else {
                    sourceType = FieldPropertyValue(source, "type");
                    if (StringUtils.isEmpty(sourceType)) {
                        sourceType = "T";
                    }
                    if (!FieldExists(source)) {
                        String message = messages.fetch("SYS_MSG_COLL_UNDEFINEDFIELD",
                                "XoneDataObject::GenerateField has failed. Field '{0}' undefined in collection '{1}'.")
                                .replace("{0}", source).replace("{1}", this.ownerCollection.getName());
                        throw new XoneException(-1890, message);
                    }
                    sourceValue = get(source);
                }
                String text;
                if (sourceType.startsWith("T")) {
                    if (sourceValue instanceof String) {
                        sourceValue = sourceValue.toString();
                    }
                    text = sourceValue.toString();
                    // The "numeric" option keeps only digits and stops once "places" digits are
                    // collected.
                    if (StringUtils.parseBoolean(NodeUtils.getAttribute(rule, "numeric"), false)) {
                        String digits = "";
                        for (int j = 0; j < text.length(); j++) {
                            if (StringUtils.isDigit(text.charAt(j))) {
                                digits = digits + text.charAt(j);
                            }
                            if (digits.length() >= places) {
                                break;
                            }
                        }
                        text = digits;
                    }
                    String padChar = NodeUtils.getAttribute(rule, "padchar");
                    if (!StringUtils.isEmpty(padChar)) {
                        text = StringUtils.replace(text, " ", padChar);
                    }
                } else if (places > 0) {
                    // Numbers with "places" are cut or right-padded with "0" to exactly that
                    // length. For example, 12.5 with places 6 gives "12.500", and 1234.5 with
                    // places 3 gives "123".
                    text = Double.valueOf(NumberUtils.toDouble(sourceValue)).toString();
                    if (text.length() > places) {
                        text = text.substring(0, places);
                    } else {
                        for (; text.length() < places; text = text + "0") {}
                    }
                } else {
                    text = Long.valueOf(NumberUtils.toLong(sourceValue)).toString();
                }
                if (places > 0) {
                    String orientation = NodeUtils.getAttribute(rule, "orientation");
                    if (StringUtils.isEmpty(orientation)) {
                        orientation = "right";
                    }
                    if (orientation.equals("right")) {
                        // Text must be at least "places" characters long, or substring throws.
                        // "right" keeps the last characters, and any other value keeps the first.
                        text = text.substring(text.length() - places, text.length());
                    } else {
                        text = text.substring(0, places);
                    }
                }
                mask = StringUtils.replace(mask, "[" + NodeUtils.getAttribute(rule, "name") + "]", text);
            } else if (ruleType.equals("sql")) {
                String sql = NodeUtils.getAttribute(rule, "sql");
                String name = NodeUtils.getAttribute(rule, "name");
                String preparedSql = PrepareSqlString(sql);
                Recordset recordset = null;
                String result;
                try {
                    // The SQL is logged when either SQL logging or debug mode is on.
                    if (this.ownerCollection.isSqlLogEnabled() || this.ownerCollection.getOwnerApp().isDebugMode()) {
                        Utils.writeLog("XOneDatabase.log", "GenerateField (" + fieldName + "): " + preparedSql);
                        Logger.log(preparedSql);
                    }
                    recordset = this.ownerCollection.getConnection().CreateRecordset(preparedSql);
                    if (recordset == null) {
                        throw new XoneException(-1999,
                                messages.fetch("SYS_MSG_OBJ_GENERATEFLDFAIL",
                                "CXoneDataObject::GenerateField failed. Cannot execute rule SQL."));
                    }
                    if (recordset.next()) {
                        XoneDataCollection collection = this.ownerCollection;
                        // Only the first row is read. The column named by the rule is fetched with
                        // the database type of the collection field of the same name.
                        result = formatValue(recordset.getValue(name, collection.getDbFieldType(collection.PropType(name))));
                    } else {
                        // With no rows, the rule's "oneof" attribute supplies the text.
                        result = NodeUtils.getAttribute(rule, "oneof");
                    }
                    recordset.close();
                } catch (Exception e) {
                    if (recordset != null) {
                        // A close failure is ignored so that the original error is the one
                        // reported.
                        try {
                            recordset.close();
                        } catch (DbException closeException) {}
                    }
                    String message = e.getMessage();
                    String prefix = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
                            .replace("{0}", "CXoneDataObject::GenerateField");
                    String errorMessage = !TextUtils.isEmpty(message) ? prefix.concat(message) : prefix;
                    throw new XoneException(-10001, e, errorMessage);
                }
                mask = StringUtils.replace(mask, "[" + name + "]", result);
            }
        }
        // The filled mask has the given value substituted and is parsed to the field's declared
        // type.
        SetPropertyValue(fieldName, parseValue(replacePlaceholders(mask, value), FieldPropertyValue(fieldName, "type")));
        return true;
    }

	public boolean valueChanged;

	public void putItem(String key, Object value) {
		valueChanged = false;
		try {
			// Incremented before any early return so the decrement in finally always balances it.
			changeCount++;

			if (StringUtils.isEmpty(key)) {
				return;
			}

			if (key.startsWith("#") || key.startsWith("@")) {
				return;
			}

			if (key.startsWith("%")) {
				setBit(key, value);
				return;
			}

			if (!StringUtils.isEmpty(FieldPropertyValue(key, "bit"))) {
				setBit(key, value);
				return;
			}

			if (!StringUtils.isEmpty(FieldPropertyValue(key, "method"))) {
				return;
			}

			boolean validated = true, validationState;
			boolean allowEqualSet = StringUtils.parseBoolean(FieldPropertyValue(key, "volatile"), false);
			boolean notifyListeners = true;

			// busca antes de cambiar de valor, por las dudas que tenga que
			// cambiar el DepFields aunque el padre no cambie.
			Object oldValue, newValue = value;

			if (key.startsWith("MAP_")) {
				notifyListeners = false;
			}

			boolean isStored = false;

			if (values.containsKey(key))
				oldValue = values.get(key);
			else {
				oldValue = null;

				// Only a key not yet in values is added to childNames, so repeated sets do not
				// duplicate it.
				if (!StringUtils.isEmpty(FieldPropertyValue(key, "xlat")))
					childNames.addElement(key);
			}

			// The cache keeps the value held before this call, and only when there was one.
			cache.remove(key);

			if (oldValue != null)
				cache.put(key, oldValue);

			if (value instanceof String) {
				String strValue = value.toString();

				if (StringUtils.parseBoolean(FieldPropertyValue(key, "validate"), false) & !creatingNew) {
					ValueHolder holder = new ValueHolder(strValue);

					validationState = validateField(key, holder);
					if (!validationState) {
						// A disabled holder vetoes the set. Otherwise the value is kept but marked
						// unvalidated, so no change is recorded.
						if (!holder.isEnabled()) {
							return;
						}
						validated = false;
					}
					strValue = holder.getValue().toString();
				}

				String strType = FieldPropertyValue(key, "type");

				String strEncode;

				if (StringUtils.isEmpty(strType)) {
					strType = "T";
				}

				switch (strType) {
				case "TB":
					newValue = strValue = padToCompanyMapLength(strValue);
					break;

				case "X":
					if (!StringUtils.isEmpty(strValue)) {
						String hashType = FieldPropertyValue(key, "hash-type");
						strEncode = FieldPropertyValue(key, "encode");

						if (!StringUtils.isEmpty(hashType)) {
							strValue = computeHash(strValue, HashType.parse(hashType), strEncode);
						} else {
							strValue = Base642.encode(StringUtils.toBytes(strValue));
						}
						newValue = strValue;
					}
					break;

				case "TM":
					newValue = strValue = normalizePeriod(strValue);
					break;

				case "TD":
					newValue = strValue = normalizeDate(strValue);
					break;

				case "TC":
					newValue = strValue = formatIdShort(normalizeGuid(strValue));
					break;

				case "TN":
					newValue = strValue = strValue.toUpperCase();
					break;

				case "D":
					if (StringUtils.isEmpty(strValue)) {
						newValue = null;
					} else {
						newValue = StringUtils.parseDate(getOwnerApp().getDateFormat(), strValue);
					}
					break;

				default:
					// A plain "N" parses to a long; any longer N type (for example "N2") parses to
					// a double.
					if (strType.startsWith("N")) {
						if (strType.length() == 1) {
							newValue = NumberUtils.toLong(strValue);
						} else {
							newValue = NumberUtils.toDouble(strValue);
						}
					}
					break;
				}

				// Only values still strings are stored here. Parsed numbers and dates are stored
				// by the block below.
				if (newValue instanceof String) {
					if (StringUtils.parseBoolean(FieldPropertyValue(key, "protect"), false)) {
						String strSize = FieldPropertyValue(key, "size");
						if (!StringUtils.isEmpty(strSize)) {
							notSupported(strValue, NumberUtils.toInt(strSize));
						}
					}

					if (validated) {
						cache.put(key, oldValue);

						if (!key.startsWith("MAP_"))
							notifyListeners = !cacheValues || creatingNew;

						values.put(key, newValue);
						isStored = true;
					}
				}
			}

			if (!(newValue instanceof String) && !isStored) {

				// A numeric ID of 0 counts as no ID and is stored as null.
				if (key.equals("ID") && CalendarUtils.isNumeric(newValue) && NumberUtils.toLong(newValue) == 0) {
					newValue = null;
				}

				if (StringUtils.parseBoolean(FieldPropertyValue(key, "validate"), false) && !creatingNew) {
					ValueHolder holder = new ValueHolder(newValue);
					validationState = validateField(key, holder);
					if (!validationState) {
						return;
					}
					newValue = holder.getValue();
				}

				// A "volatile" field is stored even when validation fails.
				if (validated || allowEqualSet) {

					if (oldValue != null)
						cache.put(key, oldValue);
					else
						cache.remove(key);

					// A null value removes the key, because ConcurrentHashMap rejects null values.
					// An empty "D" string and an ID of 0 end here.
					if (newValue == null) {
						values.remove(key);
					} else
						values.put(key, newValue);
				}
			}

			boolean equal = CalendarUtils.areEqual(oldValue, newValue);

			// Equal values count as a change only for "volatile" fields. While caching, nothing
			// counts unless an object is being created.
			if ((!equal || allowEqualSet) && (!cacheValues || creatingNew) && validated) {

				// MAP_ keys change the value without marking the object modified.
				if (notifyListeners) {
					setModified(true);

					if (!changedFields.contains(key)) {
						changedFields.addElement(key);
					}
				}

				valueChanged = true;

				if (isReadOnly) {
					Date now = new Date();

					if (creationTime == null) {
						creationTime = Calendar.getInstance();
					} else {
						creationTime.setTime(now);
					}
				}

				// Disparo el evento tipo DepFields
				synchronized (lock) {
					// Formulas that depend on this key are only flagged here. They are
					// recalculated when the outermost call finishes.
					if (formulaCache != null) {
						Enumeration e = formulaCache.keys();
						String formulaCacheKey;

						while (e.hasMoreElements()) {
							formulaCacheKey = (String) e.nextElement();

							DependencyTracker tracker = (DependencyTracker) formulaCache.get(formulaCacheKey);

							if (tracker.getDependencies().contains(key)) {
								tracker.invalidate();
							}
						}
					}
				}
			}

			if (isDirty && frozen && (ownerCollection.getOwnerObject() != null)) {
				ownerCollection.getOwnerObject().setModified(isDirty);
			}

			if (valueChanged) {

				// With numeric ids the id field is mirrored into objectId.
				if (key.equals(getIdFieldName()) && !ownerCollection.hasStringIds()) {
					objectId = NumberUtils.toLong(newValue);
				}

				String updates = FieldPropertyValue(key, "updates");

				if (!StringUtils.isEmpty(updates)) {
					SetPropertyValue(updates, transformValue(key, updates, newValue));
				}

				if (!cacheValues && ownerCollection != null) {
					if (!restoreMappedFields(key)) {
						String msg = messages.fetch("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");

						msg = msg.replace("{0}", "CXoneDataObject::PutItem");
						throw new XoneException(-23231, msg);
					}

					fireOnChange(key);
				}

				// OBJTIMESTAMP and MAP_ keys are excluded so the nested putItem cannot recurse
				// again.
				if (isReadOnly && !key.equals("OBJTIMESTAMP") && !key.startsWith("MAP_") && ((creatingNew) || (!cacheValues))) {
					putItem("OBJTIMESTAMP", creationTime);
				}

				// The nested OBJTIMESTAMP putItem resets valueChanged at its start, so this call's
				// result is set again here.
				valueChanged = true;
			}

			scheduleNotify(key);

		} catch (XoneException e) {
			throw e;
		} catch (Exception e) {
			String msg = e.getMessage();

			String err = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::PutItem");

			if (!TextUtils.isEmpty(msg))
				err += msg;

			throw new XoneException(-10101, e, err);
		} finally {
			changeCount--;

			// Outermost call: recalculate the formulas whose dependencies changed
			if (changeCount <= 0) {
				synchronized (lock) {
					changeCount = 0;
					if (formulaCache != null) {
						String formulaCacheKey;

						Enumeration keys = formulaCache.keys();
						DependencyTracker tracker;

						while (keys.hasMoreElements()) {
							formulaCacheKey = (String) keys.nextElement();

							tracker = (DependencyTracker) formulaCache.get(formulaCacheKey);

							if (tracker.isInvalid()) {
								try {
									tracker.recalculate();
								} catch (Exception e) {
									String msg = e.getMessage();

									String err = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
											.replace("{0}", "CXoneDataObject::PutItem");

									if (!TextUtils.isEmpty(msg)) {
										err += msg;
									}

									// Throwing from finally replaces any exception already leaving
									// the try block, so a recalculation failure hides the original
									// error.
									throw new XoneException(-10108, e, err);
								}
							}
						}
					}
				}
			}
		}
	}

	public void setLoaded(boolean load) {
		// Previous state, so unloading an object that was never loaded keeps its id.
		boolean doAutoLoad = loaded;
		loaded = load;

		if (load) {
			// The id is read before values are cleared below.
			Object id = getProperty(getIdFieldName());
			idString = StringUtils.asString(id);

			if (ownerCollection.hasStringIds()) {
				// String ids have no numeric form, so objectId is set to -1.
				objectId = -1;
			} else {
				objectId = NumberUtils.toLong(id);
			}

			Enumeration e = collections.keys();
			while (e.hasMoreElements()) {
				XoneDataCollection curColl = (XoneDataCollection) collections.get(e.nextElement());
				
				curColl.Clear();
				curColl.setFilter(null);
			}

			values.clear();
			cache.clear();
			clearVariables();
			setModified(false);
			
			try {
				// An afterLoad failure is only printed; the object still counts as loaded.
				afterLoad();
			} catch (XoneException e3) {
				e3.printStackTrace();
			}
		} else {
			if (doAutoLoad) {
				objectId = 0;
				idString = null;
			}
		}
	}

	public DataObjectListener dataListener;

	public long objectNumber;

	// Control letter of a Spanish DNI/NIE number
	public final String calculateNifLetter(String nif)
	{
		String text;
		String digits;
		text = nif.trim();
		text = text.toUpperCase();
		digits = "";
		if (StringUtils.isNullOrEmpty(text))
			return nif;
		char c = text.charAt(0);
		double digitSum = 0.0D;
		// An 'X' prefix drops the first and the last character. Other non-digits are skipped
		// below, so a trailing letter never counts.
		if (c == 'X')
			text = text.substring(1, text.length() - 1);
		for (int i = 0; i < text.length(); i++)
		{
			int j = i + 1;
			if ("0123456789".contains(text.substring(i, j))) //$NON-NLS-1$
				digits = digits + text.substring(i, j);
		}

		double remaining = NumberUtils.toDouble(digits);
		digitSum = 0.0D;
		// The loop adds up the base-24 digits of the number. Since 24 leaves 1 when divided by 23,
		// that sum has the same remainder mod 23 as the number itself.
		do
		{
			int shifted = (int)(remaining / 24D);
			digitSum += remaining -(shifted * 24D);
			remaining = shifted;
		} while (Math.abs(remaining) > 0.00001D);

		double quotient = (int)(digitSum / 23D);
		// remainder is the number mod 23. For example, 12345678 gives 14, so the letter at index
		// 14 is returned.
		double remainder = digitSum - quotient *23D;
		return "TRWAGMYFPDXBNJZSQVHLCKE".substring((int)remainder, (int)(remainder + 1D)); //$NON-NLS-1$
	}

	
	public final String computeHash(String text, HashType hashType, String encoding) throws NoSuchAlgorithmException
	{
		MessageDigest digest;
		// getInstance throws NoSuchAlgorithmException, declared here, when no provider knows the
		// name.
		switch(hashType)
		{
		// NONE skips the digest and encodes the raw bytes of text.
		case NONE:
			digest = null;
			break;

		case MD5:
			digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			break;

		case SHA1:
			digest = MessageDigest.getInstance("SHA1"); //$NON-NLS-1$
			break;

		case SHA2:
			digest = MessageDigest.getInstance("SHA2"); //$NON-NLS-1$
			break;

		case SHA3:
			digest = MessageDigest.getInstance("SHA3"); //$NON-NLS-1$
			break;

		case SHA256:
			digest = MessageDigest.getInstance("SHA256"); //$NON-NLS-1$
			break;

		case SHA384:
			digest = MessageDigest.getInstance("SHA384"); //$NON-NLS-1$
			break;

		case SHA512:
			digest = MessageDigest.getInstance("SHA512"); //$NON-NLS-1$
			break;

		case BCRYPT:
			// BCRYPT returns here and never reaches the digest path.
			return StringUtils.encodeBytes(at.favre.lib.crypto.bcrypt.BCrypt.with(at.favre.lib.crypto.bcrypt.BCrypt.Version.VERSION_2A).hash(10, text.toCharArray()), encoding);

		default:
			throw new UnsupportedOperationException("Unknown hash type " + hashType); //$NON-NLS-1$
		}
		byte bytes[] = StringUtils.toBytes(text);
		if (digest != null)
		{
			digest.update(bytes);
			bytes = digest.digest();
		}
		return StringUtils.encodeBytes(bytes, encoding);
	}

	public Object getDefaultFieldValue(String fieldName)
	{
		Object obj = null;
		String fieldType = FieldPropertyValue(fieldName, "type"); //$NON-NLS-1$
		// Without its own type, a field takes the type of its linked field, in the collection
		// named by the linked field's mapcol property.
		if (StringUtils.isNullOrEmpty(fieldType))
		{
			fieldType = FieldPropertyValue(fieldName, "linkedto"); //$NON-NLS-1$
			if (!StringUtils.isNullOrEmpty(fieldType))
			{
				fieldType = FieldPropertyValue(fieldType, "mapcol"); //$NON-NLS-1$
				if (!StringUtils.isNullOrEmpty(fieldType))
				{
					XoneDataCollection mapCollection = ownerCollection.getOwnerApp().GetCollection(fieldType);
					if (mapCollection != null)
						fieldType = mapCollection.FieldPropertyValue(FieldPropertyValue(fieldName, "linkedfield"), "type"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if (StringUtils.isNullOrEmpty(fieldType))
		{
			// Untyped key fields default to "" or 0 depending on the key kind. The row id check
			// comes second, so it wins when both names match.
			if (fieldName.equals(getIdFieldName()))
				obj = ownerCollection.hasStringKey() ? "" : Long.valueOf(0L);
			if (fieldName.equals(ownerCollection.getConnection().getRowIdFieldName()))
				obj = "";
		} else
		{
			// Only the first character is matched, case-sensitively. N and NC give Long 0, other N
			// types give Double 0.0, and T, X and "img" give an empty string; anything else gives
			// null.
			switch(fieldType.charAt(0))
			{
			case 'I':
				if (fieldType.equalsIgnoreCase("img")) //$NON-NLS-1$
					obj = "";
				break;

			case 'N':
				if (fieldType.length() == 1)
					obj = Long.valueOf(0L);
				else if (fieldType.equals("NC")) //$NON-NLS-1$
					obj = Long.valueOf(0L);
				else
					obj = Double.valueOf(0.0D);
				break;

			case 'T':
			case 'X':
				obj = "";
				break;
			}
		}
		return obj;
	}

	public boolean refresh()
	{
		return refreshFromSql(null);
	}

	public void setContextVariable(String name, Object obj) {
		cache.setVariable(name, obj);
	}

	@ScriptAllowed
	public boolean isNew()
	{
		return isNewRecord();
	}

	
	@ScriptAllowed
	public boolean isPropertyDirty(Object... args)
	{
		Utils.checkArgsNotNull("IsPropertyDirty", args); //$NON-NLS-1$
		// Takes exactly one argument, the field name, matched exactly against changedFields.
		Utils.checkArgCount("IsPropertyDirty", args, 1); //$NON-NLS-1$
		String name = StringUtils.toSafeString(args[0]);
		if (changedFields == null || changedFields.isEmpty())
			return false;
		else
			return changedFields.contains(name);
	}

	public final boolean canInsert()
	{
		XmlNode node;
		XmlNode insertNode;
		boolean inherits = true;
		XoneDataCollection coll = ownerCollection;
		// Each level runs its before-actions and then its rules. It moves to the parent only if
		// its "inherits" property, default true, allows it.
		do
		{
			insertNode = coll.GetNode("insert");
			if (insertNode != null)
			{
				XmlNodeList beforeActions = insertNode.getElementsByName("beforeaction");
				for (int i = 0; i < beforeActions.count(); i++)
				{
					node = beforeActions.get(i);
					// An action runs only when validateRulesUnscoped accepts the node, and a
					// failing action aborts the insert.
					if (validateRulesUnscoped(node) && !runDefaultAction(node, null))
						return false;
				}

				inherits = StringUtils.parseBoolean(coll.CollPropertyValue("inherits"), true); //$NON-NLS-1$

				XmlNodeList rules = insertNode.getElementsByName("rule");
				for (int i = 0; i < rules.count(); i++)
				{
					node = rules.get(i);
					if (!checkRule(node))
						return false;
				}
			}
			// inherits is updated only at levels with an insert node, so a level without one keeps the
			// previous level's choice.
			if(!inherits){
				coll = null;
			} else {
				coll = coll.getParentCollection();
			}
		} while (coll != null);
		return true;
	}

	
	/**
	 * Always returns true; a rule without field or mask changes nothing. The mask is expanded and
	 * parsed with the field's declared type before storing.
	 */
	public final boolean applyMaskRule(String dataSrc, XmlNode xmlnode)
	{
		String fieldName = NodeUtils.getAttribute(xmlnode, "field"); //$NON-NLS-1$
		if (StringUtils.isNullOrEmpty(fieldName))
			return true;
		String mask = NodeUtils.getAttribute(xmlnode, "mask"); //$NON-NLS-1$
		if (StringUtils.isNullOrEmpty(mask))
			return true;
		put(fieldName, parseValue(resolveSqlPlaceholders(mask, null), FieldPropertyValue(fieldName, "type"))); //$NON-NLS-1$
		return true;
	}

	/** A '%' name or a bit field reads its bit, as put writes it through setBit. */
	public final Object getSpecialValue(String name)
	{
		return getBitFieldValue(name);
	}

	public final Object getBitFieldValue(String fieldName)
	{
		String bitIndexStr = FieldPropertyValue(fieldName, "bit");
		if (StringUtils.isNullOrEmpty(bitIndexStr))
			return Long.valueOf(0L);
		int bitIndex = NumberUtils.toInt(bitIndexStr);
		String linkedTo = FieldPropertyValue(fieldName, "linkedto");
		if (StringUtils.isNullOrEmpty(linkedTo))
			return Long.valueOf(0L);
		Object linkedValue = GetPropertyValue(linkedTo);
		if (linkedValue instanceof String){
			// Bit positions are counted from the rightmost character
			String strValue = linkedValue.toString();
			int intLength = strValue.length();
			if (intLength == 0){
				return Long.valueOf(0L);
			}
			long result = 0;
			if(bitIndex < intLength){
				// The bit is the character bitIndex places from the right: "0110" with bit 1 reads "10" and
				// keeps '1'. Bits past the string length read as 0.
				String bitValue = strValue.substring(strValue.length() -bitIndex-1 , strValue.length()); 
				String data = bitValue.substring(0, 1);
				result = NumberUtils.toInt(data);
			}
			return result;
		}else {
			long decimalValue = NumberUtils.toLong(linkedValue);
			// Numeric values are tested with a mask: 6 with bit 2 gives 4 & 6, so the result is 1.
			return ((1 << bitIndex) & decimalValue) !=0 ? 1L:0;		
		}
	}

	
	public boolean refreshFromSql(String sqlString)
	{
		com.pelvera.db.commons.Recordset recordset = null;
		String id = getKeyText(true);
		try
		{
			// Cached collections and objects without a key are not reloaded and count as success.
			if (ownerCollection.isCached()){
				return true;
			}	
			if (StringUtils.isNullOrEmpty(id))
				return true;		
			String keyField = getOwnerKey();
			if(ownerCollection.isAggregated()){
				keyField = ownerCollection.qualifiedFieldName(keyField);	
			}
			if(StringUtils.isNullOrEmpty(sqlString)){
				sqlString = ownerCollection.getAccessString();
				// The access string is used only when it has an ##ID## placeholder; otherwise a
				// query on the key column is built.
				if (!sqlString.contains("##ID##")){
					sqlString = ownerCollection.buildIdQuery(keyField);
				}
			}
			String sql = PrepareSqlString(sqlString);
			// Macros are evaluated only when PrepareSqlString left "##" markers in place.
			if (sql.contains("##")){
				sql = ownerCollection.evaluateMacros(sql);
			}
			recordset = ownerCollection.getConnection().CreateRecordset(sql);
			if (recordset == null)
			{
				throw new XoneException(-1999, messages.fetch("SYS_MSG_DATASRCFAIL", 
				"{0} failed. Cannot open data source.").replace("{0}", "CXoneDataObject::Refresh")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			boolean result;
			if (recordset.next())
				result = loadFromRecordSet(recordset);
			else
				result = true;
			recordset.close();
			return result;
		}
		catch (XoneException xoneexception)
		{
			// Close failures are ignored so the original error is the one thrown; other exceptions
			// are wrapped as -10121 with their message appended.
			if (recordset != null)
				try
				{
					recordset.close();
				}
				catch (DbException dbexception) {}
			throw xoneexception;
		}
		catch (Exception exception)
		{
			if (recordset != null)
				try
				{
					recordset.close();
				}
				catch (DbException dbexception) {}
			String message = exception.getMessage();
			String msg = messages.fetch("SYS_MSG_GENERALFAIL", 
			"{0} failed. ").replace("{0}", "CXoneDataObject::Refresh"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!TextUtils.isEmpty(message))
				msg = msg.concat(message);
			throw new XoneException(-10121, exception, msg);
		}
	}

	
	public void setOwnerCollection(XoneDataCollection collection)
	{
		ownerCollection = collection;
		messages = getOwnerApp().getMessageHolder();
		// lock is replaced on every call.
		lock = new Object();
		// formulaCache is rebuilt only when the collection asks for it; otherwise it keeps its
		// previous contents.
		if(ownerCollection.reloadFormulas())
		{
			synchronized (lock)
			{
				synchronized (formulaCache = new Hashtable())
				{
					Map formulas = ownerCollection.getFormulas();
					Set keys = formulas.keySet();	
					for (Iterator k = keys.iterator(); k.hasNext();) {
						String key = (String)k.next();
						ExpressionEvaluator evaluator = (ExpressionEvaluator) formulas.get(key);
						DependencyTracker binding = new DependencyTracker(evaluator, this);	
						// Keys are trimmed labels, so labels differing only in surrounding spaces
						// overwrite each other. Each binding is tied to this object.
						formulaCache.put(evaluator.getLabel().trim(), binding);
					}
				}
			}
		}	
	}

	public boolean executeActionOnMappedObject(XmlNode xmlnode)
	{
		XoneDataObject mappedObject = getMappedObject(NodeUtils.getAttribute(xmlnode, "field"), NodeUtils.getAttribute(xmlnode, "coll")); //$NON-NLS-1$ //$NON-NLS-2$
		if (mappedObject != null)
			return mappedObject.executeAction(xmlnode, null);
		// A missing mapped object counts as success.
		return true;
	}

	public String getObjectNumberText()
	{
		return String.format("%d", Long.valueOf(objectNumber)); //$NON-NLS-1$
	}

	public String replaceMacros(String text, String prefix)
	{
		return replaceFieldValueMacros(text, prefix, false);
	}

	public void setDataListener(DataObjectListener listener)
	{
		this.dataListener = listener;
	}

	public final String evaluateFormulaNode(XmlNode xmlnode)
	{
		String formula;
		String attrValue;
		String paramType;
		XmlNode paramNode;
		formula = NodeUtils.getAttribute(xmlnode, "formula"); //$NON-NLS-1$
		// Returns null when there is no formula or it fails to parse.
		if (StringUtils.isNullOrEmpty(formula))
			return null;
		ExpressionEvaluator evaluator = new ExpressionEvaluator(messages);
		if (-1 == evaluator.parse(formula))
			return null;
		Vector vector = evaluator.getChildList().getItems();
		paramType = "N2";  //$NON-NLS-1$
		for(int i = 0; i < vector.size(); i++)
		{
			Object ev = vector.elementAt(i);
			// Bracketed string children are parameter references. Each is replaced in place by a
			// Token, which keeps the loop index valid.
			if(ev instanceof String)
			{
				String text = ev.toString();
				if(!StringUtils.isEmpty(text) && text.startsWith("[") && text.endsWith("]") ) 
				{
					attrValue = text.substring(1, text.length()-1);
					paramNode = xmlnode.createChildElement("param", "name", attrValue); //$NON-NLS-1$ //$NON-NLS-2$
					if(paramNode != null)
					{
						XoneDataObject scopeObject = resolveScope(NodeUtils.getAttribute(paramNode, "place"), null, true); //$NON-NLS-1$
						if(scopeObject != null)
						{
							String paramValue = NodeUtils.getAttribute(paramNode, "value");  //$NON-NLS-1$
							// References whose scope does not resolve or whose value is empty stay
							// as strings. The param type defaults to N2, as does the result type.
							if(!StringUtils.isNullOrEmpty(paramValue))
							{
								paramType = NodeUtils.getAttribute(paramNode, "type"); //$NON-NLS-1$
								if(StringUtils.isNullOrEmpty(paramType))
								{
									paramType = "N2";  //$NON-NLS-1$
								}
								Object val = scopeObject.parseValue(paramValue, paramType);
								vector.removeElementAt(i);
								vector.insertElementAt(new Token(val), i);
							}
						}
					}
				}
			}
		}	
		attrValue = NodeUtils.getAttribute(xmlnode, "type"); //$NON-NLS-1$
		evaluator.setNullMarker(!StringUtils.isNullOrEmpty(attrValue) ? attrValue : "N2");
		return formatValue(evaluator.evaluateDefault());
	}

	public final String getContentsAttribute(String collectionName, String attributeName)
	{
		String value = ""; //$NON-NLS-1$
		XmlNode node = ownerCollection.GetNode("contents", "name", collectionName); //$NON-NLS-1$ //$NON-NLS-2$
		if (node != null)
			value = NodeUtils.getAttribute(node, attributeName);
		// Returns "" when no contents node has that name.
		return value;
	}

	
	/**
	 * Expands each macro opened by prefix and closed by "##" into the formatted field value. For
	 * example, with prefix "##", "id=##ID##" becomes "id=" followed by the formatted value of ID.
	 */
	public String replaceFieldValueMacros(String text, String prefix, boolean stripQuotes)
	{
		String result = text;
		String current;
		int end;
		do
		{
			current = result;
			int start = result.indexOf(prefix);
			if (start == -1)
			{
				result = current;
				break;
			}
			String closing = "##"; //$NON-NLS-1$
			// The closing marker is searched from one past the opening one. A missing closing
			// marker throws -13667.
			end = result.indexOf(closing, start + 1);
			if (-1 == end)
				throw new XoneException(-13667, messages.fetch("SYS_MSG_OBJ_REPLFLDVALUEMACROFAIL", 
				"{0} failed. Syntax error in expression '{1}'").replace("{0}", "CXoneDataObject::ReplaceFieldValueMacros").replace("{1}", current)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			String fieldName = result.substring(start + prefix.length(), end);
			Object value;
			// A name starting with "$$" loses its first and last character before the lookup.
			if (fieldName.length() > 1 && fieldName.charAt(0) == '$' && fieldName.charAt(1) == '$') {
				
				fieldName = fieldName.substring(1, fieldName.length()-1);
				value = get(fieldName);
			}
			else
				value = get(fieldName);
			String formatted = formatValue(value);
			// With stripQuotes set, one pair of surrounding single quotes is removed from the value.
			if (stripQuotes && !StringUtils.isNullOrEmpty(formatted) && formatted.startsWith("'") && formatted.endsWith("'")) //$NON-NLS-1$ //$NON-NLS-2$
				formatted = formatted.substring(1, formatted.length() - 1);
			end += closing.length();
			String macro = result.substring(start, end);
			// The loop repeats until prefix no longer occurs, so a value that contains prefix is expanded
			// again on the next pass.
			result = StringUtils.replace(current, macro, formatted);
		} while (true);
		return result;
	}

	@ScriptAllowed
	@SneakyThrows
    public XoneDataObject loadFromJson (Object... args)
	{
    	Utils.checkArgsNotNull("loadFromJson", args); //$NON-NLS-1$
    	Utils.checkArgCount("loadFromJson", args, 1); //$NON-NLS-1$
    	JSONObject jsonData;
		Object data=args[0];
		// A NativeObject value is serialised through JsUtils first, a JSONObject is used as is, and
		// anything else is parsed from its string form. Invalid JSON escapes through SneakyThrows.
		if(data instanceof NativeObject)
		{
			jsonData=new JSONObject(JsUtils.toFormattedJson(data, false));
		}
		else
		if(data instanceof JSONObject)
		{
			jsonData=(JSONObject)data;
		}
		else
		{
			jsonData=new JSONObject(StringUtils.toSafeString(data));
		}
    	loadFromJson2(this, jsonData);
    	// Returns this so script calls can chain.
    	return this;
    }

	
	public boolean canDelete()
    {
		XmlNode deleteNode = null;
		XmlNodeList rules = null;
		String keyText = getKeyText(true);
		try
		{
			// An object without a key is always deletable.
			if(StringUtils.isNullOrEmpty(keyText))
			{
				return true;
			}
			XoneDataCollection coll = ownerCollection;
			// Climb the parent chain until a level's delete node has at least one rule. Only that
			// level's rules are checked.
			do
			{
				deleteNode = coll.GetNode("delete"); //$NON-NLS-1$
				if (deleteNode != null)
				{
					rules = deleteNode.getElementsByName("rule"); //$NON-NLS-1$
					if(rules.count() > 0)
						break;
				}
				else
					rules = null;
				coll = coll.getParentCollection();		
			} while (coll != null);	
	        // If no level had rules, the list comes from the last level visited: empty, or null
	        // when that level had no delete node.
	        if (rules != null)
		        for (int i = 0; i < rules.count(); i++)
		        {
		            XmlNode rule = rules.get(i);
		            if(!checkRule(rule))
		            {
		                return false;
		            }
		        }
	        // Rules run first, so a failing rule returns false before the read-only check throws
	        // -8101.
	        if(StringUtils.parseBoolean(ownerCollection.CollPropertyValue("readonly"), false)) { //$NON-NLS-1$
	            String msg = messages.fetch("SYS_MSG_OBJ_CANNOTDELETE", 
	            "Cannot delete object. Collection '{0}' is read-only.").replace("{0}", ownerCollection.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	            throw new XoneException(-8101, msg);
	        }
	        return true;
		}
		catch (XoneException xoneexception)
		{
			throw xoneexception;
		}
		catch (Exception exception)
		{
			String message = exception.getMessage();
			String msg = messages.fetch("SYS_MSG_GENERALFAIL", 
			"{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!TextUtils.isEmpty(message))
				msg = msg.concat(message);
			throw new XoneException(-10151, exception, msg);
		}
    }

	
	public final Object getExternalFieldValue(String fieldName)
	{
		XmlNode formulaNode = GetNode("ext-formula"); //$NON-NLS-1$
		if (formulaNode == null)
			return null;
		XmlNode paramNode = formulaNode.createChildElement("param", "name", fieldName); //$NON-NLS-1$ //$NON-NLS-2$
		if(paramNode != null){
			String value = NodeUtils.getAttribute(paramNode, "value"); //$NON-NLS-1$
			String type = NodeUtils.getAttribute(paramNode, "type"); //$NON-NLS-1$
			if(StringUtils.isNullOrEmpty(type))
				type = "T"; //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(value))
				return parseValue(PrepareSqlString(value), type);
			Object result = null;
			String sqlAttr = NodeUtils.getAttribute(paramNode, "sql"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(sqlAttr))
			{
				StringUtils.isNullOrEmpty(NodeUtils.getAttribute(paramNode, "cache")); //$NON-NLS-1$
				com.pelvera.db.commons.Recordset recordset = null;
				String sqlString = PrepareSqlString(sqlAttr);
				if(sqlString.contains("##")) //$NON-NLS-1$
				{
					sqlString = ownerCollection.evaluateMacros(sqlString);
				}
				try
				{
					if (ownerCollection.isSqlLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
						Utils.logMessage("XOneDatabase.log", "ext-formula[" + fieldName + "]: " + sqlString);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						Logger.log(sqlString);
					}
					recordset = ownerCollection.getConnection().CreateRecordset(sqlString);
				    if (recordset == null)
				    {
						String msg = messages.fetch("SYS_MSG_OBJ_GETEXTFORMULAFAIL", 
						"{0} failed. Error executing SQL statement ({1})").replace("{0}", "CXoneDataObject::GetExternalFieldValue").replace("{1}", sqlString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// This error is caught by the handler below and rethrown as -10171.
						throw new XoneException(-1999, msg);
				    }
				    String column = NodeUtils.getAttribute(paramNode, "field"); //$NON-NLS-1$
				    if(StringUtils.isNullOrEmpty(column))
				    	column = "N"; //$NON-NLS-1$
				    // Without a row, result stays null and the default for the declared type is
				    // returned below.
				    if(recordset.next())
					    result = recordset.getValue(column, ownerCollection.getFieldTypeCode(type));
				    recordset.close();
				    if (result == null)
				    {
				    	// No row or no value: default value for the declared type
				    	char c = type.charAt(0);
				    	if (c == 'D')
				    		result = Calendar.getInstance();
				    	else if (c == 'N')
				    	{
				    		if (type.length() == 1)
				    			result = Long.valueOf(0L);
				    		else
				    			result = Double.valueOf(0.0D);
				    	}
				    	else if (c == 'T')
				    		result = ""; //$NON-NLS-1$
				    	return result;
				    }
				}
			    catch(Exception exception)
			    {
			    	if(recordset != null)
			    		try
			    		{
			    			recordset.close();
			    		}
			    		catch(DbException dbexception1) {}
					String message = exception.getMessage();
					String msg = messages.fetch("SYS_MSG_GENERALFAIL", 
					"{0} failed. ").replace("{0}", "CXoneDataObject::GetExternalFieldValue"); //$NON-NLS-1$ //$NON-NLS-2$
					if(!TextUtils.isEmpty(message))
						msg = msg.concat(message);
					throw new XoneException(-10171, exception, msg);
			    }
			}
			// A script node is checked even after a SQL value was read, and when present its
			// result replaces that value.
			XmlNode scriptNode = paramNode.createTextNode("script"); //$NON-NLS-1$
			if(scriptNode != null)
			{
				try
				{
					DoRunScript(paramNode, null);
				}
				catch(XoneScriptException scripterror)
				{
					// Script failures yield null instead of propagating.
					scripterror.printStackTrace();
					return null;					
				}
				return getOwnerApp().PopValue();
			}
			return result;
		}
		return null;
	}

	public boolean autoLoad;

	public boolean skipOwnerRefresh;

	
	
	public final boolean restoreMappedFields(String fieldName) {
		XoneDataCollection ownerColl = null;
		Object linkedValue = null;
		boolean clearAfterLookup = false;
		
		// Fields with no "mapcol" have nothing to restore.
		String collName = FieldPropertyValue(fieldName, "mapcol");
		if (TextUtils.isEmpty(collName)) return true;
		
		String retainValue = FieldPropertyValue(fieldName, "retain");
		boolean retain = StringUtils.parseBoolean(retainValue, true);
		
		XmlNodeList selLinkNode = ownerCollection.GetNodeList("prop", "linkedto", fieldName);
		if (selLinkNode.count() > 0) {
			// "##OWNERCOLL##" targets the collection of this collection's owner object; with no
			// owner object, "default-mapcol" names it instead.
			if (collName.equals("##OWNERCOLL##")) {
				if (ownerCollection.getOwnerObject() != null)
					ownerColl = ownerCollection.getOwnerObject().getOwnerCollection();
				else {
					collName = FieldPropertyValue(fieldName, "default-mapcol");
					if (!StringUtils.isEmpty(collName))
						ownerColl = getOwnerApp().GetCollection(collName);
				}
			} else {
				ownerColl = getOwnerApp().GetCollection(collName);
			}

			if (ownerColl == null) {
				String msg = messages.fetch("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01", "{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");
				msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
				msg = msg.replace("{1}", collName);
				msg = msg.replace("{2}", fieldName);
				throw new XoneException(-3200, msg);
			}
			
			linkedValue = GetPropertyValue(fieldName);
			if (linkedValue == null) 
				return restoreMapValues(fieldName, null);

			String mappedField = FieldPropertyValue(fieldName, "mapfld");
			long objId = -1;
			String type = ownerColl.FieldPropertyValue(mappedField, "type");
			// No declared type on the id field is read from the key kind: "T" for string keys, "N"
			// otherwise. A numeric type leaves objId at -1 for text keys, which selects the equals
			// comparison below.
			if (StringUtils.isEmpty(type) && (mappedField.equals(ownerColl.getIdFieldName()))) {
				if (ownerColl.usesStringKeys())
					type = "T";
				else
					type = "N";
			}
			
			if (type.startsWith("N")) {
				objId = NumberUtils.toLong(linkedValue);
				// Numeric links at or below zero count as no link and clear the mapped values.
				if (objId <= 0)
					return restoreMapValues(fieldName, null);
			} else if (StringUtils.isEmpty(StringUtils.asString(linkedValue)))
				return restoreMapValues(fieldName, null);

			//Check if we have already the referenced object in memory
			XoneDataObject mappedObj = null;
			// If the parent object already belongs to the mapped collection and holds the same
			// key, it is reused and no lookup is done.
			XoneDataObject parentObject = ownerCollection.getOwnerObject();
			if (parentObject != null) {
				XoneDataCollection parentObjectColl = parentObject.getOwnerCollection();
				if (parentObjectColl != null &&
					ownerColl.getName().equals(parentObjectColl.getName())) {

					mappedObj = parentObject;
					Object currentValue = parentObject.GetPropertyValue(mappedField);
					if (objId != -1) {
						long currentObjId = NumberUtils.toLong(currentValue);
						if (currentObjId != objId)
							mappedObj = null;
					} else if (!currentValue.equals(linkedValue))
						mappedObj = null;
				}
			}

			if (mappedObj == null) {
				if (ownerColl.isChangedFlag()) {
					mappedObj = ownerColl.findObjectByField(mappedField, linkedValue, true, true);
				}
				else {
					mappedObj = ownerColl.findObjectByField(mappedField, linkedValue, false, false);
				}
				// Only a lookup can fill the external collection, so only this path clears it
				// afterwards, and only when "retain" is false.
				clearAfterLookup = !retain;
			}

			if (mappedObj != null) {
				if (!restoreMapValues(fieldName, mappedObj))
					return false;
			}
			else if (!(ownerColl.isChangedFlag() || ownerColl.isCached())) 
			{
				Recordset rsLinked = ownerColl.openRecordset(mappedField, linkedValue);
				if (rsLinked == null) return false;
				if (!restoreLinkedValues(ownerColl, fieldName, rsLinked))
					return false;
			}
									
			XoneDataObject ownerObject = ownerCollection.getOwnerObject();
			if (ownerObject != null && !skipOwnerRefresh)
				ownerObject.refreshFromLinkedObject(this, ownerCollection.getName(), fieldName);
				
			if (clearAfterLookup) {
				//The lookup loaded objects into the external collection, so it is cleared unless they are retained.
				ownerColl.Clear();
			}
		}

		String xlatCollName = FieldPropertyValue(fieldName, "xlat");
		if (!StringUtils.isEmpty(xlatCollName)) {
			XoneDataCollection xlatColl = Contents(xlatCollName);
			if (xlatColl != null) {
				
				xlatColl.isReadOnly();
				String cmpField = FieldPropertyValue(fieldName, "cmpfield");
				String cmpValue = FieldPropertyValue(fieldName, "cmpvalue");

				if (!StringUtils.isEmpty(cmpField) &&
						!StringUtils.isEmpty(cmpValue)) {
					XoneDataObject xlatObject = null;
					Object xlatValue = null;
					// "self" on both takes the first object, loading everything first when the
					// collection is not full and objectId is positive.
					if (cmpField.equals("self") && cmpValue.equals("self")) {
						if (!xlatColl.getFull() && (objectId > 0)) xlatColl.LoadAll();
						xlatObject = xlatColl.get(0);
					} 
					else {
						String xlatType = xlatColl.FieldPropertyValue(cmpField, "type");
						xlatValue = parseValue(cmpValue, xlatType);
						if (xlatValue instanceof String) {
							String xlatText = xlatValue.toString();
							if (xlatType.equals("T")) {
								if (xlatText.startsWith("'") && xlatText.endsWith("'")) {
									xlatValue = xlatText.substring(1, xlatText.length() - 1);
								}
							}
						}

						// The last search argument is false only for a browse-only object whose
						// objectId is not positive.
						if (browseOnly && (objectId > 0)) 
							xlatObject = xlatColl.findObjectByField(cmpField, xlatValue, true, true);
						else 
							xlatObject = xlatColl.findObjectByField(cmpField, xlatValue, true, !(browseOnly));
					}

					if (xlatObject == null) {
						String createObject = FieldPropertyValue(fieldName, "create");
						if (StringUtils.parseBoolean(createObject, false)) {
							xlatObject = xlatColl.CreateObject();
							if (xlatObject == null) {
								String valueText = valueToString(get(fieldName));
								String msg = messages.fetch("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}");
								msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
								msg = msg.replace("{1}", fieldName);
								msg = msg.replace("{2}", valueText);
								throw new XoneException(-9000, msg);
							}

							// This flag makes refreshFromLinkedObject return at once, so setting
							// the compare field on the new object triggers no refresh.
							creatingObject = true;

							//Update all related values
							if (!cmpField.equals("self")) {
								xlatObject.SetPropertyValue(cmpField, xlatValue);
							}

							creatingObject = false;

							xlatColl.AddItem(xlatObject);
						}
					}

					if (xlatObject != null) {
						String targetField = FieldPropertyValue(fieldName, "targetfield");
						if (StringUtils.isEmpty(targetField)) {

							String msg = messages.fetch("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
							msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
							msg = msg.replace("{1}", fieldName);
							throw new XoneException(-8888, msg);
						}

						if (!xlatObject.FieldExists(targetField))
						{

							String msg = messages.fetch("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
							msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
							msg = msg.replace("{1}", targetField);
							throw new XoneException(-8889, msg);
						}

						Object val = get(fieldName);

						xlatObject.put(targetField, val);

						// The object is refreshed only when the target field is also the compare
						// field.
						if (targetField.equals(FieldPropertyValue(fieldName, "cmpfield"))) {
							refreshFromLinkedObject(xlatObject, xlatCollName, targetField);
						}
					}
				}
			}
		}
		
		return true;
	}

	
	public final FilterResult evaluateFilterNode(String fieldName, Object currValue, XmlNode fNode, XoneDataObject cmpObject)
	{
		String fType = NodeUtils.getAttribute(fNode, "name");
		FilterResult result = new FilterResult();
		
		boolean bOpposite = fType.startsWith("not-");
		String fOperator = NodeUtils.getAttribute(fNode, "oper");
		boolean bOr = fOperator.equals("or");
		boolean ret = bOr;
		
		XmlNodeList subNode = fNode.getChildNodes();
		// With "or" the result starts invalid and the first valid child decides; with "and" it
		// starts valid and the first invalid child decides. A "not-" name changes the value set on
		// that break. With no children, "or" gives invalid and "and" gives valid; any other
		// operator always gives valid.
		for (int n =0; n < subNode.count(); n++) {
			FilterResult childResult = evaluateFilter(fieldName, currValue, subNode.get(n), cmpObject);
			if (childResult.isValid()) {
				if (bOr) {
					ret = bOpposite;
					result.setMessage(childResult.getMessage());
					break;
				}
			} 
			else if (fOperator.equals("and")) {
				ret = true ^ bOpposite;
				result.setMessage(childResult.getMessage());
				
				break;
			}
		}

		result.setValid(!ret);
		return result;
	}

	
	public final Object getFormulaProperty(String fieldName) {
		//* It evaluates a property formula or default formula
		boolean isDefault = false;
		String type = null;
		String cFormula = null;

		if (FieldExists(fieldName)) {
			//The fieldName is a property
			cFormula = FieldPropertyValue(fieldName, "formula");
			// A field with no formula, or with no type, returns its raw value without being
			// evaluated.
			if (StringUtils.isEmpty(cFormula)) {
				//The field has no formula
				return getRawValue(fieldName);
			}

			type = FieldPropertyValue(fieldName, "type");
		} 
		else {
			isDefault = true;
			cFormula = FieldPropertyValue(fieldName, "formula");
			if (StringUtils.isEmpty(cFormula)) {
				cFormula = fieldName;
			}

			type = FieldPropertyValue(fieldName, "type");
			if (StringUtils.isEmpty(type)) {
				type = "N6";
			}
		}

		if (!isDefault) {
			type = FieldPropertyValue(fieldName, "type");
			if (StringUtils.isEmpty(type)) {
				return getRawValue(fieldName);
			}
		}

		ExpressionEvaluator scParser = new ExpressionEvaluator(messages);

		if (scParser.parse(cFormula) == -1) {

			String msg = messages.fetch("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'");
			msg = msg.replace("{0}", "XoneDataObject::GetFormulaProperty");
			msg = msg.replace("{1}", cFormula);
			throw new XoneException(-6500, msg);
		}

		Vector v = scParser.getChildList().getItems();
		if ((v.size() == 1) &&
				((Token) v.elementAt(0)).getValue().toString().startsWith("ext.")) {
			getOwnerApp().getSecurityContext();
		}
		
		// Tokens are rewritten in place: "[name]" becomes the field value ("ext." prefix, four
		// characters, selects the external value), quoted text loses its quotes, and numeric
		// literals become long, or double when they do not parse as long.
		for (int n = 0; n < v.size(); n++) {
			Token t = (Token) v.elementAt(n);
			Object  tokenValue = t.getValue();
			if (tokenValue instanceof String) {
				String text = tokenValue.toString();
				if (!StringChecks.isOperator(text)) {
					boolean external = false;
					if (text.startsWith("ext.")) {
						text = text.substring(4, text.length());
						external = true;
					}

					text = text.trim();
					if (text.charAt(0) == '[' && text.charAt(text.length() -1) == ']'){
						String refName = text.substring(1, text.length() -1);

						Object refValue = external ? getExternalValue(refName) : GetPropertyValue(refName);
						if (text.charAt(0) == '\'' || text.charAt(text.length() - 1) == '\'') {
							if (type.charAt(0) != 'T') {
								String msg = messages.fetch("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02", "{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
								msg = msg.replace("{0}", "XoneDataObject::GetFormulaProperty");
								msg = msg.replace("{1}", cFormula);
								msg = msg.replace("{2}", refName);
								throw new XoneException(-6501, msg);
							}
						}

						v.removeElementAt(n);
						v.insertElementAt(new Token(refValue), n);
					}
					else {
						// A lone quote both starts and ends with a quote; the length check keeps
						// substring from getting the range 1..0.
						if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
							text = text.substring(1, text.length() -1);
							
							v.removeElementAt(n);
							v.insertElementAt(new Token(text), n);
						}
						else {
							try {
								long longValue = Long.valueOf(text).longValue();
								v.removeElementAt(n);
								v.insertElementAt(new Token(longValue), n);
							} catch (NumberFormatException e){
								try {
									double doubleValue = Double.valueOf(text).doubleValue();
									v.removeElementAt(n);
									v.insertElementAt(new Token(doubleValue), n);
								}catch (NumberFormatException e2){}
							}
						}
					}
				}
			}
		}

		if (!StringUtils.isEmpty(type)) {
			scParser.setNullMarker(type);
		}

		Object val = scParser.evaluateDefault();
		if (val instanceof Token) {
			val = ((Token)val).getValue();
		}

		if (val != null) {

			//We have to trim the value??
			if (val instanceof String) {
				String cVal = (String)val;
				String cTrim = FieldPropertyValue(fieldName, "trim");
				if (cTrim.equals("true") ||
						cTrim.equals("yes") ||
						cTrim.equals("1") ||
						cTrim.equals("both") ||
						cTrim.equals("left")) {
					cVal = cVal.trim();
				}

				val = cVal;
			}
			
			// The digits after the type letter give the rounding scale, so "N6" rounds to 6
			// decimals and a bare "N" is not rounded.
			if (val instanceof Double && type.length() > 1) {
				String scaleText = type.substring(1, type.length());
				int scale = 0;
				if (!StringUtils.isEmpty(scaleText)) scale = NumberUtils.toInt(scaleText);
				val = NumberUtils.round((Double) val, scale);
			}
			
			// Only real fields get the result stored; names resolved as default formulas are
			// evaluated on every call. values is a ConcurrentHashMap and cannot hold null.
			if (!isDefault && (val != null)) {
				//The generated value is assigned to the corresponding field
				values.put(fieldName, val);
			}
		}

		return val;

		}

	
	public final boolean refreshFromLinkedObject(XoneDataObject linkedObject, String linkedCollName, String changedField) {
		if (linkedObject == null) return true;
		if (creatingObject) return true;
		
		XmlNode refreshNode = ownerCollection.GetNode("xlatrefresh");
		if (refreshNode == null) return true;
		
		// Only contents whose src is the linked collection are visited, and only actions whose
		// changefld is the changed field apply.
		XmlNodeList contents = ownerCollection.GetNodeList("contents", "src", linkedCollName);
		for (int i =0; i<contents.count(); i++) {
			XmlNode content = contents.get(i);
			String collName = NodeUtils.getAttribute(content, "name");
			XmlNodeList actionList = refreshNode.selectNodesNs("action", "coll", collName);
			for (int n = 0; n < actionList.count(); n++) {
				XmlNode currentAction = actionList.get(n);
				String chgField = NodeUtils.getAttribute(currentAction, "changefld");
				if (chgField.equals(changedField)) {
					String targetField = NodeUtils.getAttribute(currentAction, "targetfld");

					String linkedField = null;
					String linkedValue = null;
					boolean shouldRefresh = true;
					XmlNode propertyDef = ownerCollection.GetNode("prop", "name", targetField);
					NodeUtils.getAttribute(propertyDef, "type");
					String cmpField = NodeUtils.getAttribute(propertyDef, "cmpfield");
					// With no cmpfield nothing is copied; with cmpfield "self" the source field is
					// copied unconditionally; otherwise only when the parsed cmpvalue equals the
					// linked object's current value.
					if (!StringUtils.isEmpty(cmpField)) {
						if (!cmpField.equals("self")) {
							linkedField = cmpField;
							linkedValue = NodeUtils.getAttribute(propertyDef, "cmpvalue");

							Object value = parseValue(linkedValue, linkedObject.FieldPropertyValue(linkedField, "type"));
							if(value instanceof String) {
								linkedValue = value.toString();
								if ((linkedValue.charAt(0) == '\'') && (linkedValue.charAt(linkedValue.length() -1) == '\'') ) {
									// A quoted value of "''" becomes the empty string.
									if (linkedValue.length() <= 2) 
										value = "";
									else
										value = linkedValue.substring(1, linkedValue.length() -1);
								}
							}

							Object actualValue = linkedObject.GetPropertyValue(linkedField);
							String theType = actualValue.getClass().getSimpleName().toLowerCase();
							if (theType.equals("int") || theType.equals("byte"))
								actualValue = NumberUtils.toLong(actualValue);
							else if (theType.equals("single") || theType.equals("decimal"))
								actualValue = NumberUtils.toDouble(actualValue);

							shouldRefresh = value.equals(actualValue);
						}

						if (shouldRefresh) {
							String sourceField = NodeUtils.getAttribute(currentAction, "sourcefld");
							put(targetField, linkedObject.get(sourceField));
						}
					}
				}
			}
		}
		
		return true;
	}

	
	/**
	 * It process EofRule if any
	 */	
	public final boolean evaluateEofRule(XmlNode rule, String type) {
		String sql = PrepareSqlString(NodeUtils.getAttribute(rule, "sql"));
		// Macros are expanded only when the SQL still holds a "##" marker.
		if (sql.contains("##")) {
			sql =  ownerCollection.evaluateMacros(sql);
		}
		
		boolean ret = false;
		Recordset recSet = null;
		try 
		{
			if (ownerCollection.isDebugLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()){
				Utils.logMessage("XOneDatabase.log", "EvaluateEofRule: " + sql);
				Logger.log(sql);
			}

			// Call sql sentence
			recSet = ownerCollection.getConnection().CreateRecordset(sql);
			if (recSet == null) {
				String msg = messages.fetch("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
				msg = msg.replace("{0}", "CXoneDataObject::EvaluateEofRule");
				throw new XoneException(-1999, msg);
			}

			// Check recordset emptyness
			if (type.equals("eof"))
				ret = recSet.next();
			else
				ret = !(recSet.next());

			recSet.close();
		} catch (Exception e){
			try {
				if (recSet != null) recSet.close();
			} catch (DbException ex1){}
			
			String msg = e.getMessage();
			String msgDef = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::EvaluateEofRule");
			if (!TextUtils.isEmpty(msg)) {
				msgDef += msg;
			}
			
			throw new XoneException(-1919, e, msgDef);
		}
		
		return ret;
	}

	/**
	 * Return an object's property value
	 *
	 * @param propName property name
	 */
	public Object resolveValue(String propName) {
		if (StringUtils.isEmpty(propName)) 
			return null;
		
		Object ret = null;
		// A '%' prefix always means a special value and '$' a formula, before the collection's
		// name lists are checked.
		switch (propName.charAt(0)) {
			case '%':
				return getSpecialValue(propName);

			case '$':
				return getFormulaProperty(propName);
		}

		if (ownerCollection.isExcludedName(propName)) 
			ret = getFormulaProperty(propName);
		else if (ownerCollection.isRequiredName(propName)) 
			ret = getSpecialValue(propName);
		else 		
		{			

			String type = FieldPropertyValue(propName, "type");
			if (!StringUtils.isEmpty(type) && type.equals("B")) {
				//Is a big property
				String title = PropertyTitle(propName);
				String ownerVal = StringUtils.asString(loadProperty(propName));

				// Big properties fall back to their title when their loaded text is empty.
				if (!StringUtils.isEmpty(ownerVal)) 
					ret = ownerVal;
				else
					ret = title;

				return ret;
			}
			
			if (ownerCollection.isCacheEnabled() && cacheValues) {
				ret = null;
				if (values.containsKey(propName)) 
					ret = values.get(propName);
				
				if (ret == null) {
					ret = ownerCollection.updateObject(propName);
					if (ret == null) {
						String linkedTo = FieldPropertyValue(propName, "linkedto");

						// Mapped fields are restored here only when the field has linkedto and
						// linkedfield and the connection cannot do outer joins.
						if (!(StringUtils.isEmpty(linkedTo) || ownerCollection.getConnection().IsOuterJoinSupported())
								&& !StringUtils.isEmpty(FieldPropertyValue(propName, "linkedfield"))) {
							restoreMappedFields(linkedTo);
							if (values.containsKey(propName)) 
								return values.get(propName);	  
						}

						// Values still missing after the collection lookup come from the raw value
						// and are not cached.
						return getRawValue(propName);
					}

					//Process the returned value
					if (ret != null) {
						values.put(propName, ret);
					}
				}

				//Finally, processes the value
				return processValue(propName, ret);
			}

			return loadProperty(propName);
		}

		return ret;
	}

	/**
	 * save all objects subcollections
	 */
	public final boolean saveAllCollections() {
		if(collections == null) return true;
		// Saving stops at the first collection that fails; the others are left unsaved, and
		// Hashtable gives no fixed order.
		for (Enumeration e = collections.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			XoneDataCollection collection = (XoneDataCollection)collections.get(key);
			if (!collection.SaveAll()) 
				return false;
		}
		
		return true;
	}

	
	public final boolean checkUniqueFields() {
		boolean hasRows = false;
		XoneDataCollection currentColl = ownerCollection;

		// Unique filters are collected from this collection and every parent, but each is prepared
		// and run against the owner collection.
		do
		{
			XmlNodeList filterList = currentColl.GetNodeList("prop", "unique-filter", null, true);
			for (int i = 0; i < filterList.count(); i++)
			{
				XmlNode filterNode = filterList.get(i);
				String filter = NodeUtils.getAttribute(filterNode, "unique-filter");
				if (StringUtils.isEmpty(filter)) continue;
				String filterOf = PrepareSqlString(filter);

				String fullFilter = ownerCollection.prepareFilter(filterOf);
				String ownerLinkFilter = ownerCollection.getLinkFilter();
				if (!StringUtils.isEmpty(ownerLinkFilter)) {
					// Both parts are prepared and then joined as "(filter) AND (link filter)", so
					// a row must match both.
					fullFilter = "(" + fullFilter + ") AND (" + ownerCollection.prepareFilter(ownerLinkFilter) + ")";
				}

				String sql = null;
				// fast-check queries the table named by getOwnerAppName() directly; otherwise the
				// collection's access string is wrapped as a subquery, or for aggregated
				// collections the filter is embedded.
				if (!StringUtils.parseBoolean(NodeUtils.getAttribute(filterNode, "fast-check"), false))
				{
					if (ownerCollection.isAggregated())
						sql = ownerCollection.embedFiltersDefault(fullFilter);
					else
						sql = "SELECT " + getIdFieldName() + " FROM (" + ownerCollection.getAccessString() + ") rrss WHERE (" + fullFilter + ")"; 
				}
				else
				{
					sql = "SELECT " + getIdFieldName() + " FROM " + getOwnerAppName() + " WHERE (" + fullFilter + ")";
				}

				if (ownerCollection.isDebugLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
					Utils.logMessage("XOneDatabase.log", "CheckUniqueFields: " + sql);
					Logger.log(sql);
				}
				
				Recordset uniqueRset = ownerCollection.getConnection().CreateRecordset(sql);
				if (uniqueRset == null) {
					String msg = messages.fetch("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.");
					msg = msg.replace("{0}", "CXoneDataObject::CheckUniqueFields");

					throw new XoneException(-7500, msg);
				}
				if (uniqueRset.next()) hasRows = true;
				uniqueRset.close();

				// Any matching row counts as a duplicate; the first one throws, so later filters
				// are not checked.
				if (hasRows)
				{
					//the field value is not unique, throw an exception.        				
					String fieldName = filterNode.getAttribute("name");
					String msg = null;
					String msgKey = filterNode.getAttribute("error-key");
					// The message comes from the error-key resource, else error-msg, else the
					// generic -7000 text.
					if (StringUtils.isEmpty(msgKey))
						msg = filterNode.getAttribute("error-msg");
					else
						msg = messages.fetch(msgKey, "");

					if (StringUtils.isEmpty(msg))
					{
						msg = messages.fetch("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'");
						msg = msg.replace("{0}", "CXoneDataObject::CheckUniqueFields");
						msg = msg.replace("{1}", fieldName);
						msg = msg.replace("{2}", ownerCollection.getName());
					}

					throw new XoneException(-7000, msg);
				}        		
			}            

			currentColl = currentColl.getParentCollection();
		} while (currentColl != null);

		return true;        	
	}

	public boolean cloneStarted;

	public boolean statusFlag;

	public boolean optionFlag;

	public boolean flagN;

	public boolean isChanged;

	public boolean fetchMissingFields;

	public boolean cloneInProgress;

	public final FilterResult evaluateRules(final XmlNode groupNode, final String rule) {
		final boolean negated = rule.contains("-not-");
		final String fieldName = NodeUtils.getAttribute(groupNode, "field");
		final Object value = GetPropertyValue(fieldName);
		final FilterResult fr = new FilterResult();
		final boolean raise = StringUtils.parseBoolean(NodeUtils.getAttribute(groupNode, "raise"), true);
		final XmlNodeList rules = groupNode.selectNodes("rule");
		for(int i = 0; i < rules.count(); i++){
			final XmlNode ruleNode = rules.get(i);
			boolean passed;
			int errorCode;
			try{
				passed = evaluateRule(fieldName, value, ruleNode, null).getResult();
				errorCode = 0;
			}catch (final RuleException e){
				errorCode = e.getCode();
				passed = false;
			}
			// A rule that ends without an exception leaves code 0, which is reported as -7500.
			if(errorCode == 0)
				errorCode = -7500;

			// Without "-not-", the first rule that passes ends the group as false or raises. With
			// "-not-", the first rule that fails does so. The result is true only when no rule
			// triggers.
			if(!passed){
				if(negated){
					if(raise)
						throw new RuleException(errorCode, getErrorMessage(groupNode));
					fr.setResult(false);
					return fr;
				}
			}else if(!negated){
				if(raise){
					final String msg = getErrorMessage(groupNode);
					throw new RuleException(errorCode, StringUtils.isEmpty(msg)
							? messages.fetch("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.")
							: msg);
				}
				fr.setResult(false);
				return fr;
			}
		}
		fr.setResult(true);
		return fr;
	}

	public final void setModified(boolean modified) {
		isDirty = modified;
		
		// Clearing the flag also forgets which fields changed. Setting it keeps the list.
		if(!modified) changedFields.removeAllElements();
	}

	
	@Override
	public void put(final String name , final Object value){
		this.putItem(name, value);
	}

	
	@Override
	public void putVariables(final String name , final Object value) {
		// A null value removes the variable instead of storing null.
		if(value == null){
			if(variables.containsVariable(name))variables.removeVariable(name);
		}else{
			variables.setVariable(name, value);
		}
	}

	
	public void clearVariables(){variables.clear();}

	
	@ScriptAllowed
	public void setNodePropertyValue(final Object ... params)
	{
		Utils.checkArgsNotNull("setNodePropertyValue", params);
		Utils.checkArgCount("setNodePropertyValue", params, 4);		

		applyNodeProperty(StringUtils.asString(params[0]),
				StringUtils.asString(params[1]),
				StringUtils.asString(params[2]),
				StringUtils.asString(params[3]));
	}

	@ScriptAllowed
	public boolean save(){
		return this.Save();
	}

	@ScriptAllowed
	public Object setFieldPropertyValue(Object ... params){
		return invokeFieldProperty("setFieldPropertyValue", 1, params);
	}

	@ScriptAllowed
	public Object setOwnerCollection(Object ... params){
		return this.setOwnerCollection2(params);
	}

	@ScriptAllowed
	public void setValue(String name, Object value){
		put(name, ScriptConverters.unwrapValue(value));
	}

	@ScriptAllowed
	public void setVariable(String name, Object value){
		variables.setVariable(name, value);
	}

	@Override
	@ScriptAllowed
	public void setVariables(String name, Object value){
		setVariable(name, value);
	}

	
	public final FilterResult evaluateFailIfNull(final XmlNode ruleNode, final String rule) {
		final String fieldName = NodeUtils.getAttribute(ruleNode, "field");
		boolean fail = false;

		if(!StringUtils.isEmpty(fieldName)){
			final Object value = GetPropertyValue(fieldName);

			if(value == null){
				fail = true;
			}
			// "zero" checks both a zero date and a numeric value below 1e-6. A value that cannot
			// be converted to a number also fails.
			if(!fail && rule.contains("zero") && CalendarUtils.isZeroDate(value)){
				fail = true;
			}
			if(!fail && rule.contains("empty") && value instanceof String){
				fail = StringUtils.isEmpty(value.toString());
			}
			if(!fail && rule.contains("zero")){
				try {
					fail = Math.abs(NumberUtils.toDouble(value)) < 1e-6;
				} catch (final Exception ex) {
					fail = true;
				}
			}
			// A failure always throws -7000, so when the method returns, the result is always
			// true. An empty field name skips every check.
			if(fail){
				String msg = NodeUtils.getAttribute(ruleNode, "msg");
				if(StringUtils.isEmpty(msg))
					msg = messages.fetch("SYS_MSG_OBJ_FAILIFNULLFAIL","{0} failed. Rule '{1}' has failed.")
							.replace("{0}", "CXoneDataObject::EvaluateFailIfNull")
							.replace("{1}", rule);
				throw new RuleException(-7000, msg);	
			}
		}

		final FilterResult fr = new FilterResult();
		fr.setResult(!fail);
		return fr;
	}

	
	/**
	 * Splits on commas outside parentheses and single quotes. "a,'b,c',(d,e)" gives ["a", "b,c",
	 * "(d,e)"]. Quote marks are dropped at top level and kept inside parentheses.
	 */
	public final Vector splitList(final String value){
		final Vector result = new Vector();
		final int len = value.length();
		int parCnt = 0;
		boolean sQuote = false;
		String block = "";
		char ch;
		boolean writeBlock = false;
		
		for (int i = 0; i < len; ++i)
		{
			ch = value.charAt(i);
			
			switch (ch)
			{
			case '(':
				if (!sQuote)
					++parCnt;
				block += value.substring(i, i + 1); 
				break;
			case ')':
				if (!sQuote)
					if (--parCnt < 0) 
						throw new XoneException(-79, "Syntax error '" + value + "'");
				block += value.substring(i, i + 1); 
				break;
			case ',':
				// Top-level separators end the block and are not kept
				if (parCnt == 0 && !sQuote)
					writeBlock = true;
				else
					block += value.substring(i, i + 1); 
				break;
				
			case '\'':
				if(parCnt == 0){			
					if(!sQuote){
						sQuote = true;
					}else if(i<len-1){
						if(value.charAt(i+1) == '\''){
							// Doubled quote: keep a single one
							block += value.substring(i + 1, i + 2);
							i++;
						}else{
							// Closing quote: the character after it is skipped
							i++;
							writeBlock = true;
						}
					}
					break;
				}
			default:
				block += value.substring(i, i + 1);
			}

			// Empty blocks from adjacent commas are kept, but a trailing empty block is not.
			if( writeBlock){					
				result.addElement(block);
				block = "";
				sQuote = false;
				writeBlock = false;
			}				
		}
		
		if (!StringUtils.isEmpty(block))
			result.addElement(block);

		return result;
	}

	public void setFieldOverride(String fieldName, String property, String override, boolean notifyOwnerApp) {
		String sKey = fieldName + ":" + property;
		// Overrides starting with "##FLD_" are not stored, and any existing entry for the key
		// stays in place. A null override removes the entry. Listeners are always notified of the
		// field.
		if(override != null){
			if(!override.startsWith("##FLD_"))
				fieldOverrides.put(sKey, override);
		}else if(fieldOverrides.containsKey(sKey)){
			fieldOverrides.remove(sKey);
		}
		
		if(notifyOwnerApp)
			ownerCollection.getOwnerApp().onFieldOverrideChanged(ownerCollection.getName(), sKey);
		
		scheduleNotify(fieldName);
	}

	

	public final boolean evaluateCast(final Object value, final String rule) {
		final boolean negated = rule.contains("-not-");
		if(value != null){
			try{
				// The rule holds when the value converts to the Calendar class. A null value
				// counts as not convertible.
				CalendarUtils.convert(value, Calendar.getInstance().getClass());
				return negated;
			}catch (final Exception e){
			}
		}
		return ! negated;
	}

	public void applyNodeProperty(final String path, final String field, final String property, final String value) {
		if (ownerCollection == null)
			return;

		ownerCollection.applyNodeProperty(path, field, property, value);
	}

	
	@ScriptAllowed
	public Object refresh(Object ... params){
		return this.refresh2(params);
	}

	public XoneDataObject duplicate() {
		return cloneRecord(false);
	}

	
	public final void resetOrRollback(boolean reset, boolean rollback) {
		// flagN is held false only while revert or rollback runs, then restored whether or not
		// that step threw.
		boolean savedFlagN = flagN;

		if(reset){
			flagN = false;
			try{
				if(rollback)
					ownerCollection.getConnection().rollBack();
				else
					revert();
			}catch(final Exception e){
			}
			flagN = savedFlagN;

			// Clearing the id, objectId, idString and the row id makes the record look unsaved.
			// The modified flag forces the next save to write it.
			putItem(getIdFieldName(), null);
			objectId = 0;
			idString = null;
			putItem(ownerCollection.getRowIdFieldName2(), null);
			setModified(true);
			bound = true;
		}else if(rollback)ownerCollection.getConnection().rollBack();
	}

	public XoneDataObject cloneRecord(boolean forExport) {
		XoneDataObject obj = ownerCollection.createItem(false);
		
		if(obj != null){
			obj.beginCloning();
			// On failure here, or in onclone, null is returned and the new item is left in its
			// cloning state.
			if(!copyFieldsTo(obj, forExport))return null;

			// Contents must be loaded before the child collections are copied. Collections copy
			// unless "copy-on-clone" is explicitly false.
			if(!this.contentsLoaded) {
				if(!this.loadContents())
					throw new XoneException(-8999, "Clone failed. LoadContents() failed.");
			}

			if (this.collections != null) {
				final Enumeration collectionsEnum = collections.keys();
				while(collectionsEnum.hasMoreElements()) {
					final String sCollectionName = (String)collectionsEnum.nextElement();
					final XoneDataCollection oneCol = (XoneDataCollection)collections.get(sCollectionName);

					final String cpyStr = getCollectionProperty(sCollectionName, "copy-on-clone");
					if (StringUtils.parseBoolean(cpyStr, true)) {
						XoneDataCollection colDest = obj.Contents(sCollectionName);
						if(colDest != null){
							colDest.copyContentsFrom(forExport, oneCol);
							colDest.setFilter(oneCol.getFilter());
							colDest.setLinkFilter(oneCol.getLinkFilter());
							oneCol.copyMacros(colDest);
						}
					}
				}
			}

			// The clone source is visible to onclone only for the duration of the action. It is
			// cleared on both the success and the failure paths.
			obj.putVariables("##CLONESRC##", this);

			if (!obj.executeActionGroup("onclone", "action",
					new Object[] {
						new KeyValue("CloneSrc", this)
					}))
			{
				obj.putVariables("##CLONESRC##", null);
				return null;
			}

			obj.putVariables("##CLONESRC##", null);
			obj.endCloning();
		}
		
		return obj;
	}

	public final boolean evaluateFieldEquals(final String field, final Object value, final XmlNode ruleNode, final String rule, final XoneDataObject srcObject){
		final boolean negated = rule.contains("-not-");

		String ruleValue;
		String fieldName;
				
		
		String srcField = NodeUtils.getAttribute(ruleNode, "srcfield");
		
		Object value2 = value;
		String field2 = field;
		
		if(!StringUtils.isEmpty(srcField)){
			field2 = srcField;
			value2 = GetPropertyValue(srcField);
		}

		fieldName = NodeUtils.getAttribute(ruleNode, "field");
		Object checkValue;
		
		if(StringUtils.isEmpty(fieldName)){
			ruleValue = NodeUtils.getAttribute(ruleNode, "value");
			
			String valueType = NodeUtils.getAttribute(ruleNode, "type");
			if(StringUtils.isEmpty(valueType) && !StringUtils.isEmpty(field2))valueType = FieldPropertyValue(field2, "type");
			checkValue = srcObject.parseValue(ruleValue, StringUtils.isEmpty(valueType)?"N":valueType);
		}else{
			checkValue = srcObject.GetPropertyValue(fieldName);
		}
		
		// A null source value is compared as 0, 0.0 or "" so that equals can run. The returned
		// flag means failure, not equality.
		if(value2 == null){
			String clsName = checkValue.getClass().getSimpleName().toLowerCase();
			if(	clsName.equals("integer")  ||
					clsName.equals("long")     ||
					clsName.equals("short")){
				value2 = 0L;
			}else if(
					clsName.equals("double") ||
					clsName.equals("single")){
				value2 = 0.0D;
			}else if(
					clsName.equals("string")){
				value2 = "";
			}else{
				value2 = 0L;
			}
		}
	
		boolean fail = true;
		try{
			if(negated){
				fail = value2.equals(checkValue);
			}else{
				fail = value2.equals(checkValue)?false:true;
			}
		}catch (final Exception e){
		}

		return fail;
	}

	
	public final String getKeyFilter(){
		return buildKeyFilter(false);
	}

	public final String notSupported(final String threadID, final String prop){
		throw new UnsupportedOperationException("No soportado en esta versión.");
	}

	@ScriptAllowed
	public NativeObject toJson(Object ...params){
		Set<String> keys = values.keySet();
		NativeObject object = new NativeObject();
		for(String key:keys){
			// Keys for which getValueIfMatches returns null are left out. toJsonString writes
			// every key.
			Object value = getValueIfMatches(key, params);
			if (value == null)
				continue;
			
			ScriptableObject.putProperty(object, key, value);
		}
		return object;

	}

	
	@ScriptAllowed
	public String toJsonString() throws JSONException{
		Set<String> keys = values.keySet();
		JSONObject object = new JSONObject();
		for(String key:keys){
			object.put(key, ScriptConverters.toScriptValue(values.get(key)));
		}
		return object.toString();
	}

	
	
	@Override
	@ScriptAllowed
	public String toString(){
		return "Object." + this.getName() + ".@" + Integer.toHexString(hashCode());
	}

	
	
	public final void endCloning(){
		cloneStarted = false;
		cloneInProgress = false;
		// isChanged is set only when cloning ends, so a failed clone never reports a change.
		isChanged = true;
	}

	public final boolean evaluateNotEmpty(XmlNode ruleNode, String rule) {
		final boolean negated = rule.contains("-not-");
	
		final Object obj = GetPropertyValue(NodeUtils.getAttribute(ruleNode, "field"));
		if(obj != null){
			String clsName = obj.getClass().getSimpleName().toLowerCase();
			// Values of an unlisted type report negated. A numeric or date value that cannot be
			// converted reports true either way.
			if(clsName.equals("string")){
				final boolean empty = StringUtils.isEmpty(obj.toString());
				if(negated)return empty;
				return !empty;
			}else if(
					clsName.equals("integer")  || 
					clsName.equals("long")     || 
					clsName.equals("short")    || 
					clsName.equals("single")   || 
					clsName.equals("double")){
				try{				
					final double d = NumberUtils.toDouble(obj);

					return negated?(Math.abs(d)<1e-6):(Math.abs(d)>1e-6);
				}catch(final Exception e){
					return true;
				}
			}else if(
					clsName.equals("datetime") || 
					clsName.equals("date")     || 
					clsName.equals("time")     ||
					clsName.equals("calendar")){

				try{
					final double d = NumberUtils.toDouble(obj);

					return negated?(Math.abs(d)<1e-6):(Math.abs(d)>1e-6);
				}catch(final Exception e){
					return true;
				}
			}
		}
		return negated;
	}

	public final String buildKeyFilter(boolean forQuery){
		String sFilter = "";
		if(ownerCollection.getMultipleKey()){
			// Key fields with null values are left out, so the filter may name fewer fields than
			// the key has.
			for(int i = 0; i < ownerCollection.getKeyFields().size(); i++){
				final String skey = (String)ownerCollection.getKeyFields().elementAt(i);
				final Object val = this.get(skey);
				if(val != null){
					final String sKeyFilter = skey + "=" + formatSqlValue(val);
					if(sFilter.length() > 0)sFilter += forQuery?" AND ":","; 
					sFilter += sKeyFilter;
				}
			}
		}else{
			sFilter = getIdFieldName() + "=" + this.getKeyText(forQuery);
		}
		
		return sFilter;
	}

	
	public boolean validateField(String name, ValueHolder checkValue){
		//If no rules for field, field is valid
		XmlNode node = GetNode("validate");
		if(node == null) return true; 
		
		node = node.selectNode("field", "name", name);
		if(node == null) return true; 
		
		boolean isValid = true;
		XmlNodeList nodes = node.selectNodes("rule");
		
		// The first failing rule stops validation and sets allowupdate, which defaults to false. A
		// rule whose scope object resolves to null is skipped.
		for(int i=0; i < nodes.count();i++){
			node = nodes.get(i);
			
			XoneDataObject parent = resolveScopeNode(node, null);
			if(parent != null) {
				isValid = parent.evaluateRule(name, checkValue.getValue(), node, null).getResult();
			}
				
			if(!isValid){
				checkValue.setEnabled(StringUtils.parseBoolean(NodeUtils.getAttribute(node,"allowupdate"), false));
				return isValid;
			}
		}
		
		return true;
	}

	
	@ScriptAllowed
	public void unbind(final Object ... params)
	{
		Utils.checkArgsNotNull( "Unbind" , params);
		Utils.checkArgCount("Unbind", params, 2);

		final String controlName = StringUtils.asStringOrDefault(params[0], null);
		final String eventName = StringUtils.asStringOrDefault(params[1], null);

		if(TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Unbind" + "(): Empty event name");
		if(TextUtils.isEmpty(controlName))
			throw new IllegalArgumentException("Unbind" + "(): Empty control name");

		// The event name is lowercased with Locale.US so the key does not depend on the device
		// locale. Both names are validated before any lookup.
		final String key = Utils.concatWithMarker(eventName.toLowerCase(Locale.US), 
				controlName);

		if(bindings == null) return;

		final BindingList bind = (BindingList)bindings.get(key);

		if(bind == null) return;

		bind.removeRemovable();
	}

	
	public final void beginCloning(){
		cloneStarted = true;
		cloneInProgress = true;
	}

	public final FilterResult evaluateChanged(final Object value, final String rule) {
		FilterResult fr = new FilterResult();
		final boolean negated = rule.contains("-not-");
		boolean fail = false;

		if(value != null){
			if(value instanceof String){
				final String text = value.toString();
				if(!StringUtils.isEmpty(text)){
					String formatted = formatId(text, true);
					final String sLower = text.toLowerCase();
					final String normalized = normalizeGuid(formatted);
					// A value containing "xx" passes and carries the normalized form. Any other
					// value passes only if its normalized form matches the formatted one.
					// Non-string values fail unless the rule is negated.
					if(sLower.contains("xx")){
						fr.setValue(normalized);
					}else if(!normalizeGuid(sLower).equals(normalizeGuid(formatted))){
						fail = !negated;
					}
				}
			}else{
				fail = !negated;
			}
		}
		fr.setResult(!fail);
		return fr;
	}

	public Object getNormalProperty(String name){
		Object value;
		// A missing value is filled in one of three ways: by developing xlat properties, by
		// restoring mapped fields when outer joins are unsupported and the field is linked, or by
		// fetching from the collection. A fetched non-null value is stored in values.
		if(!values.containsKey(name)){
			final boolean noXlat = StringUtils.isEmpty(FieldPropertyValue(name, "xlat"));
			value = null;
			if(!noXlat){
				if(!developXlatProperties(name, true)){
					final String msg = messages.fetch("SYS_MSG_OBJ_GETNORMALPROPFAIL",
							"CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'")
							.replace("{0}", name);
					throw new XoneException(-19199, msg);
				}
				if(values.containsKey(name))
					value = values.get(name);
			}else{
				String linkedTo;
				if(!ownerCollection.getConnection().IsOuterJoinSupported()
						&& !StringUtils.isEmpty(linkedTo = FieldPropertyValue(name, "linkedto"))){
					if(!StringUtils.isEmpty(FieldPropertyValue(name, "linkedfield"))){
						restoreMappedFields(linkedTo);
						if(values.containsKey(name))
							value = values.get(name);
					}
				}else if(fetchMissingFields){
					value = ownerCollection.fetchFieldValue(name);
					if(value != null)
						values.put(name, value);
				}
			}
		}else{
			value = values.get(name);
		}
		return processValue(name, value);
	}

	public final String normalizeTaxId(String taxId, boolean fixLetter){
		String result = taxId;
		if(!StringUtils.isEmpty(taxId)){
			String number;
			// With a leading 'X', the last character is dropped before the digit checks are made.
			if(taxId.charAt(0) == 'X'){
				number = taxId.substring(0, taxId.length() - 1);
			}else{
				number = result;
			}
			if(!StringUtils.isEmpty(number)){
				if(StringUtils.isDigit(number.charAt(0))){
					String letter = getCheckLetter(number);
					if(StringUtils.isDigit(number.charAt(number.length() - 1))){
						result = taxId + letter;
					}else if(taxId.charAt(taxId.length() - 1) != letter.charAt(0) && fixLetter){
						return taxId.substring(0, taxId.length() - 1) + letter;
					}
				}else{
					// A value that starts with a non-digit and is not nine characters with a
					// leading letter from the list normalizes to "".
					if(taxId.length() == 9){
						String first = taxId.substring(0, 1);
						if("ABCDEFGHKLMPQS".contains(first)){
							String digits = taxId.substring(1, 8);
							// Worked example: for "A1234567X", digits is "1234567" and evenSum is
							// 2+4+6 = 12. The digits at 0, 2, 4 and 6 (1, 3, 5, 7) double to 02,
							// 06, 10 and 14, so oddSum is 2+6+1+5 = 14. The total is 26, control
							// is 10-6 = 4, and the result is "A12345674".
							long evenSum = NumberUtils.toLong(digits.substring(1, 2))
									+ NumberUtils.toLong(digits.substring(3, 4))
									+ NumberUtils.toLong(digits.substring(5, 6));
							long oddSum = 0L;
							for(long n = 1L; n <= 4L; n += 1L){
								int pos = (int) (n - 1L) * 2;
								// Two digits so that the digit sum of the doubled value can be taken
								String doubled = String.format("%02d", Long.valueOf(NumberUtils.toLong(digits.substring(pos, pos + 1)) * 2L));
								oddSum += NumberUtils.toLong(doubled.substring(0, 1)) + NumberUtils.toLong(doubled.substring(1, 2));
							}
							String total = String.format("%d", Long.valueOf(evenSum + oddSum));
							long control = 10L - NumberUtils.toLong(total.substring(total.length() - 1, total.length()));
							// A total ending in 0 gives control 10, which is written as 0. The
							// ninth input character is always replaced, never compared.
							return first + digits + (control >= 10L ? 0L : control);
						}
					}
					result = "";
				}
			}
		}
		return result;
	}

	public final Object convertToTypeOf(Object value, Object sample){
		return CalendarUtils.convert(value, sample.getClass());
	}

	
	public final FilterResult evaluateNormalized(final Object value, final String rule) {
		FilterResult fr = new FilterResult();
		final boolean negated = rule.contains("-not-");
		boolean fail = false;

		if(value != null){
			if(value instanceof String){
				final String text = value.toString();
				if(!StringUtils.isEmpty(text)){
					String normalized = normalizeTaxId(text, true);

					if(!text.equals(normalized)){
						fail = !negated;
					}
					// The normalized value is returned even when it equals the input, so callers
					// can write it back.
					fr.setValue(normalized);
				}
			}else{
				fail = !negated;
			}
		}
		fr.setResult(!fail);
		return fr;
	}

	
	public String getKeyText(boolean forQuery){
		//Build idString
		if(StringUtils.isEmpty(idString) || forQuery){
			if(objectId > 0){
				if(StringUtils.isEmpty(idString)){
					idString = String.format(Locale.US, "%d", objectId);
				}
				return idString;
			}else if(ownerCollection.isKeyDefined()){
				if(ownerCollection.getMultipleKey()){
					// For multiple keys, the cached text uses commas, while the query form joins
					// key fields with " AND ".
					idString = buildKeyFilter(false);
					return buildKeyFilter(forQuery);
				}else if(forQuery){
					return formatSqlValue(get(getIdFieldName()));
				}else{
					idString = StringUtils.safeToString(get(getIdFieldName()));
					return idString;
				}
			}
			// With no positive id and no key value, the query form is the literal NULL and the
			// display form is "".
			if(forQuery)return "NULL";
			return "";
		}

		return idString;
	}

	public final Object bindScript(Object[] params){
		this.checkParamsNotNull("bind", params);
		this.checkParamCount("bind", params, 3);

		bindVbscript(false, StringUtils.asString(params[0]), StringUtils.asString(params[1]), StringUtils.asString(params[2]));
		
		return true;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(kind);
		dest.writeInt(bound ? 1 : 0);
		dest.writeInt(frozen ? 1 : 0);
		dest.writeInt(active2 ? 1 : 0);
		dest.writeLong(objectId);
		dest.writeString(idString);
		ParcelHelper.writeMap(dest, values);
		dest.writeStringList(changedFields);
		dest.writeStringList(childNames);
		dest.writeStringList(developedXlatFields);
		dest.writeParcelable(variables, flags);
		dest.writeStringList(linkedObjects);
	}

	

	// Combines the given field over the items of the node's "contents" collection and
	// tests the result against zero ("-not-" inverts the test)
	public final boolean evalContentsCondition(XmlNode node, String condition)
	{
		// "-not-" may appear anywhere in the condition string. When the collection cannot be found
		// the result is false, even when negated.
		boolean negate = condition.contains("-not-");
		XoneDataCollection coll = Contents(NodeUtils.getAttribute(node, "contents"));
		boolean result = false;
		if (coll != null)
		{
			String fieldName = NodeUtils.getAttribute(node, "field");
			// Fully loaded collections are read by index. Otherwise the items are walked with a
			// browse cursor, which must be closed with EndBrowse.
			boolean full = coll.getFull();
			double value = 1.0;
			if (full)
			{
				int count = coll.getCount();
				for (int i = 0; i < count; i++)
				{
					value *= coll.get(i).GetDblVal(fieldName);
				}
			}
			else
			{
				coll.StartBrowse();
				while (coll.getCurrentItem() != null)
				{
					value *= coll.getCurrentItem().GetDblVal(fieldName);
					coll.MoveNext();
				}
				coll.EndBrowse();
			}
			// A tolerance of 1e-05 treats values close to zero as zero.
			double abs = Math.abs(value);
			if (negate ? abs < 1e-05 : abs > 1e-05)
			{
				result = true;
			}
		}
		return result;
	}

	// Converts the script arguments to the parameter types of the method, falling back
	// to the XML definition when the parameter count does not match
	@SneakyThrows
	public final Object[] getParams(ScriptMethod method, Vector args)
	{
		Map params = method.getParams();
		int size = params.size();
		int argCount = args.size();
		int i = 0;
		if (size != argCount)
		{
			XmlNode node = ownerCollection.GetNode("method", "name", method.getName());
			if (node == null)
			{
				String message = messages.fetch("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
						"{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
						.replace("{0}", "CXoneDataObject::GetParams").replace("{1}", method.getName());
				throw new XoneException(-77223, message);
			}
			XmlNodeList paramNodes = node.selectNodes("param");
			if (paramNodes.count() == 0)
			{
				String message = messages.fetch("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
						"{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
						.replace("{0}", "CXoneDataObject::GetParams").replace("{1}", method.getName());
				throw new XoneException(-77224, message);
			}
			// The result length follows the XML param count, not the argument count. Slots beyond
			// the supplied arguments, or with an unrecognised type letter, stay null.
			Object[] result = new Object[paramNodes.count()];
			int index = 0;
			for (int j = 0; j < paramNodes.count(); j++)
			{
				String type = NodeUtils.getAttribute(paramNodes.get(j), "type");
				// A param without a type is treated as text and passed unchanged.
				if (StringUtils.isEmpty(type))
				{
					type = "T";
				}
				char typeChar = type.charAt(0);
				if (typeChar != 'D')
				{
					if (typeChar != 'N')
					{
						if (typeChar == 'T' && index < args.size())
						{
							result[index] = args.elementAt(index);
						}
					}
					else if (type.length() > 1)
					{
						if (index < args.size())
						{
							result[index] = NumberUtils.toDouble(args.elementAt(index));
						}
					}
					else if (index < args.size())
					{
						result[index] = NumberUtils.toLong(args.elementAt(index));
					}
				}
				else if (index < args.size())
				{
					result[index] = CalendarUtils.toDate(args.elementAt(index));
				}
				index++;
			}
			if (!method.hasParamCount(index))
			{
				throw new Exception("No se puede ejecutar el m\u00e9todo porque la cantidad de par\u00e1metros no es correcta y no se encuentra ninguno con la definici\u00f3n del XML");
			}
			return result;
		}
		// When the counts match, arguments are paired with parameters in the map's iteration
		// order. Types 2 and 3 become long, 5 becomes double, and any other type is passed through
		// unchanged.
		Object[] result = new Object[params.size()];
		for (MethodParam param : (Collection<MethodParam>) params.values())
		{
			int type = param.getType();
			if (type != 2 && type != 3)
			{
				if (type != 5)
				{
					result[i] = args.elementAt(i);
				}
				else
				{
					result[i] = NumberUtils.toDouble(args.elementAt(i));
				}
			}
			else
			{
				result[i] = NumberUtils.toLong(args.elementAt(i));
			}
			i++;
		}
		return result;
	}

	
	public final Object cloneObject(Object args[])
	{
		boolean deep = false;
		// Null or no arguments give a shallow clone. A single argument is read as the deep flag,
		// and more than one is rejected.
		if (args != null)
		{
			if (args.length > 1)
			{
				throw new XoneException(-92102, 
						messages.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
						.replace("{0}", "Clone"));
			}

			if (args.length == 1)
				deep = NumberUtils.toBoolean(args[0]);
		}
		return cloneRecord(deep);
	}

	
	@Override
	public XoneDataCollection Contents(int index)
	{
		int i;

		// Contents load lazily on first access. If loading fails, null is returned rather than an
		// error.
		if (!contentsLoaded)
		{
			if (!loadContents())
				return null;
		}

		if (index >= collections.size())
		{
			return null;
		}
		else
		{
			// Position follows the Hashtable key enumeration, which is not insertion order. A
			// negative index never matches and yields null.
			Enumeration keys = collections.keys();

			for (i = 0; i < collections.size(); i++)
			{
				String name = (String) keys.nextElement();

				if (i == index)
					return ((XoneDataCollection) collections.get(name));
			}

			return null;
		}
	}

	
    public final Object getValue2(String field)
    {
        // A field with a "method" property is computed from that expression instead of being read
        // from stored values.
        String methodName = FieldPropertyValue(field, "method");
        if(StringUtils.isEmpty(methodName))
        	return getItemValue(field);
        else
        	return evaluateExpression(methodName, field);
    }

	
	public final XoneDataCollection getContents2(Object[] args)
	{
	    if(args == null)
	    {
	    	throw new XoneException(-93100, "Error de ejecuci\u00F3n. Faltan par\u00E1metros para 'Contents'");
	    }
	    if(args.length != 1)
	    {
	    	throw new XoneException(-93100, "Error de ejecuci\u00F3n. N\u00FAmero de par\u00E1metros incorrecto para 'Contents'");
	    }
	    Object selector = args[0];
	    // A string argument selects a collection by name. Anything else is converted to an index.
	    if(selector instanceof String)
	    	return Contents(selector.toString());
	    else
	    	return Contents(NumberUtils.toInt(selector));
	}

	
	public Object getProperty(String fieldName)
	{
		// With cacheValues set, values come from the owner collection's cache and the local map is
		// ignored.
		if (cacheValues)
			return ownerCollection.getCachedValue(fieldName);
		else
			if (values.containsKey(fieldName))
				return values.get(fieldName);
			else
				return null;
	}

	
    public final Object executeNodeScript(Object[] args)
    {
        checkParamsNotNull("ExecuteNode", args);

        Object param = args[0];
        if(param instanceof String)
        {
	        if(args.length > 1)
	        {
	            Object nodeArgs[] = new Object[args.length - 1];
	            System.arraycopy(args, 1, nodeArgs, 0, nodeArgs.length);

	            // With extra arguments, a missing node throws. With only the name, the overload
	            // below treats a missing node as success.
	            XmlNode node = GetNode(args[0].toString());
	            if(node != null)
	            {
	                return Boolean.valueOf(ExecuteNode(node, nodeArgs));
	            } else
	            {
	                throw new XoneException(-92108, "ExecuteNode failed. Node '" + args[0].toString() + "' not found");
	            }
	        } else
	        {
	            return Boolean.valueOf(ExecuteNode(param.toString()));
	        }
        }
        else
        {        	
        	String message = messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
        			.replace("{0}", "ExecuteNode")
        			.replace("{1}", "1");
        	throw new XoneException(-92108, message);
        }
    }

	

	@Override
	public boolean ExecuteNode(String nodeName, Object[] nodeArgs)
	{
		XmlNode node = ownerCollection.GetNode(nodeName);
		if (node == null)
		{
			// An unknown node name counts as success, so callers cannot tell it apart from a node
			// that ran.
			return true;			
		}
		else
		{
			return ExecuteNode(node, nodeArgs);
		}		
	}

	

	@Override
	public String FieldPropertyValue(String fieldName, String propertyName
			, boolean considerOverride)
	{
		if (ownerCollection == null)
			return null;

		String finalName = fieldName + ":" + propertyName;		
		
		String value;
		
		// Lookup order is per-object attributes, then fieldOverrides, then the owner collection's
		// definition. The first key present wins, even when its value is empty.
		if (attributes.containsKey(finalName))
		{
			value = (String) attributes.get(finalName);
		}
		else

		if (fieldOverrides.containsKey(finalName))
		{
			value = (String) fieldOverrides.get(finalName);
		}
		else
		{
			value = ownerCollection.FieldPropertyValue(fieldName,
					propertyName);
		}

		if (considerOverride)
		{
			// Only values containing "##" are evaluated. The empty-string marker and an evaluated
			// "NULL" both come back as null.
			if (!StringUtils.isEmpty(value)
					&& value.contains("##"))
			{
				if (value.equals("##XONE_EMPTY_STRING##"))
				{
					return null;
				}

				value = PrepareSqlString(value);
				if (value.equals("NULL"))
				{
					return null;
				}

				if (!StringUtils.isEmpty(value))
				{
					// Surrounding single quotes are stripped, so "'abc'" becomes "abc". For filter
					// and linkfilter they are kept because those values stay SQL literals.
					if (value.startsWith("'") && value.endsWith("'") &&
						value.length() >= 2 && !propertyName.equals("filter") &&
						!propertyName.equals("linkfilter"))
						value = value.substring(1, value.length() - 1);
				}
			}
		}
		return value;
	}

	@Override
	public String NodePropertyValue(String nodeName, String propertyName
			, String propertyKey, boolean isExpression)
	{
		String evaluatedVal;

		if (ownerCollection == null)
			return null;

		String val = ownerCollection.NodePropertyValue(nodeName,
				propertyName, propertyKey);
		if (!isExpression)
			return val;

		if (StringUtils.isEmpty(val))
			return val;

		if (!val.contains("##"))
			return val;

		if (val.equals("##XONE_EMPTY_STRING##"))
			return null;

		evaluatedVal = PrepareSqlString(val);

		if (evaluatedVal.equals("NULL"))
			return null;
		else
		{
			if (StringUtils.isEmpty(evaluatedVal))
				return evaluatedVal;

			// Same quote stripping as FieldPropertyValue, but with no exception for filter
			// properties.
			if (evaluatedVal.startsWith("'") &&
				evaluatedVal.endsWith("'") &&
				evaluatedVal.length() >= 2)
			{
				return (evaluatedVal.substring(1,(evaluatedVal.length() - 1)));
			}
			else
			{
				return (evaluatedVal);
			}
		}
	}

	
	
	@Override
	public void bind(boolean allowUnbind, Object...params)
	{
		String eventName, controlName;		
		Utils.checkArgsNotNull("Bind", params);
		Utils.checkArgRange("Bind", params, 3, 4);

		Object target = null;
		Object code = null;
		
		controlName = StringUtils.asString(params[0], null);
		eventName = StringUtils.asString(params[1], null);

		if(TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Bind" + "(): Empty event name");
				
		if(TextUtils.isEmpty(controlName))
			throw new IllegalArgumentException("Bind" + "(): Empty control name");
			
		// Lower-casing with a fixed locale keeps event ids identical whatever the device locale
		// is.
		eventName = eventName.toLowerCase(Locale.US);
		String eventId = Utils.concatWithMarker(eventName, controlName);				
		
		BindingList bl;
		
		// The bindings map is created on first bind, so lookups must allow for it being null.
		if(bindings == null)
		{
			bindings = new ConcurrentHashMap();
			bl = new BindingList(Utils.ScriptType.JAVASCRIPT);
			bindings.put(eventId, bl);					
		}
		else
		{
			bl = (BindingList) bindings.get(eventId);
			if(bl == null)
			{
				bl = new BindingList(Utils.ScriptType.JAVASCRIPT);
				bindings.put(eventId, bl);									
			}
		}
		
		// Four parameters mean (control, event, code, target). With three, there is no code and
		// the third is the target.
		if(params.length > 3)
		{
			code = params[2];
			target = params[3];
		}
		else 
		{
			target = params[2];
		}
		
		EventBinding binding = new EventBinding(
				target,code, eventName, controlName, allowUnbind);

		// Removable bindings already registered for this event are dropped first, so an unbindable
		// binding replaces earlier ones instead of stacking.
		if(allowUnbind)
			bl.removeRemovable();
		
		bl.add(binding);		
	}

	
	@Override
	public BindingList getEventCallback(String id)
	{
		if(bindings == null)
			return null;
		else
			if(bindings.containsKey(id))
				return (BindingList) bindings.get(id);
			else
				return null;
	}

	
	
	@Override
	@ScriptAllowed
	public XoneApplication getOwnerApp()
	{
		if(ownerCollection == null)
			return null;
		return this.ownerCollection.getOwnerApp();
	}

	@Override
	@ScriptAllowed
	public XoneDataCollection getOwnerCollection()
	{
		return ownerCollection;
	}

	
	
	@Override
	@ScriptAllowed
	public XoneDataObject getParent()
	{
		return this.getOwnerCollection().getOwnerObject();
	}

	
	
	@Override
	public void put(String name, long value)
	{
		putItem(name, Long.valueOf(value));
	}

	@Override
	public Object DoRunScriptFunction(EventBinding binding, Object[] parameters)
	{
		QueryParams params = new QueryParams(this);
		List arguments = new ArrayList();
		for(Object o: parameters)
		{
			if(o instanceof KeyValue)
				arguments.add(((KeyValue)o).value);
			else
				arguments.add(o);
		}
		
		// The binding target must be a script Function. Non-BaseFunction targets run with an empty
		// name.
		Function fn = (Function)binding.getTarget();
		String name = (fn instanceof BaseFunction? ((BaseFunction)fn).getFunctionName():"");
		return this.getOwnerApp().executeScriptFunction(name, fn, params, arguments.toArray());
	}

	
	@Override
	public boolean ExecuteNode(String action)
	{
		XmlNode node;
		ArrayList realParams = null;		
		
		// "name(a, b)" is split into the node name and its arguments. If parsing gives an empty
		// name, a syntax error is thrown.
		if (action.contains("("))
		{			
			realParams = new ArrayList();
			String newAction = parseFunctionCall(action, realParams);
			if (StringUtils.isEmpty(newAction))
				throw new XoneException(-1, "Syntax Error '" + action + "'");
			action = newAction;
		}
		
		node = ownerCollection.GetNode(action);

		if (node == null)
		{
			// As in the other overload, a missing node returns true.
			return true;			
		}
		else
		{
			if(null == realParams)
				return executeAction(node, null);
			else				
				return executeAction(node, realParams.toArray());
		}	
	}

	
	// Parcelable support
	
	@Override
	public int describeContents()
	{
		return 0;		
	}

	
	/**
	 * Fields are read in a fixed sequence, so writing must emit kind, three boolean ints,
	 * objectId, idString, values, three lists, variables and linkedObjects in exactly this
	 * order. Collections, overrides, attributes and child objects start empty, idCounter restarts
	 * at -1, and ownerCollection stays null until it is assigned.
	 */
	public XoneDataObject(Parcel source)
	{
		kind = source.readInt();
		bound = source.readInt() == 0? false:true;
		frozen = source.readInt() == 0? false:true;			
		active2 = (source.readInt() == 0? false:true);
		objectId = source.readLong();			
		idString = source.readString();			
		values = ParcelHelper.readMap(source);
		
		cache = new ExecutionContext();	
		
		changedFields = new Vector(ParcelHelper.readList(source));
		childNames = new Vector(ParcelHelper.readList(source));
		developedXlatFields = new Vector(ParcelHelper.readList(source));
		
		childObjects = new Vector();				
		
		variables = (ExecutionContext)source.readParcelable(ExecutionContext.class.getClassLoader());
		
		collections = new Hashtable();
	
		linkedObjects = new Vector(ParcelHelper.readList(source));
		
		fieldOverrides = new Hashtable();
		
		attributes = new Hashtable();
		
		idCounter = -1L;
	}

    // ------------------------------------------------------------------
    // The action handlers and helpers under the names that doAction and the other callers use.

    public final boolean doSetVal(XmlNode node) {
        return doSetValue(node);
    }

    public final boolean doMapVal(XmlNode node) {
        return doMapValue(node);
    }

    public final boolean doAddContent(XmlNode node) {
        return doAddContents(node);
    }

    /** updateacc: the item nodes update (or create) the objects of the collection that acc names. */
    public final boolean doUpdateAcc(XmlNode node) {
        return processItems(node);
    }

    /** generatemember: generates the node's field of this object from its mask. */
    public final boolean doGenerateMember(String fieldName, XmlNode node) {
        return checkFieldValue(fieldName, node);
    }

    /** generatecnt: generates the node's field on every item of the src contents. */
    public final boolean doGenerateCnt(String fieldName, XmlNode node) {
        return validateContents(fieldName, node);
    }

    /** remove-content: deletes the item of the contents that the key nodes match. */
    public final boolean doRemoveContent(XmlNode node) {
        return deleteByKey(node);
    }

    /** setfldval: stores the expanded mask in the field, parsed by the field's type. */
    public final boolean doSetFieldVal(XmlNode node) {
        return applyMaskRule(null, node);
    }

    /**
     * updatemember: nothing in the program tells what this action does, so it is left out of
     * reach and fails loudly rather than guessing.
     */
    public final boolean doUpdateMember(String fieldName, XmlNode node) {
        throw new XoneException(-1991, "Action 'updatemember' is not available in this runtime");
    }

    public final boolean doUpdateCnt(String fieldName, XmlNode node) {
        return doUpdateContents(fieldName, node);
    }

    public final boolean doMsgBox(XmlNode node) {
        return showMessage(node);
    }

    /** A null target means this object is updated. */
    public final boolean doAddVal(XmlNode node, XoneDataObject target) {
        return addFieldValue(node, target);
    }

    public final boolean doLink(String fieldName, XmlNode node) {
        return executeNodeAction(fieldName, node);
    }

    public final boolean doExecuteMethod(XmlNode node) {
        return runMethodNode(node);
    }

    public final boolean doUpdateObj(XmlNode node) {
        return executeActionOnMappedObject(node);
    }

    /**
     * Runs the collection's method node of that name; the script leaves its result on the
     * application's value stack.
     */
    public Object runMethod(String methodName) {
        XmlNode node = ownerCollection.GetNode("method", "name", methodName);
        if (node == null) {
            String msg = messages.fetch("SYS_MSG_OBJ_METHODNOTFOUND", "{0} failed. Method '{1}' not found.")
                    .replace("{0}", "CXoneDataObject::RunMethod")
                    .replace("{1}", methodName);
            throw new XoneException(-1998, msg);
        }
        return ExecuteNode(node, null);
    }

    public Object invokeMethod(String methodName) {
        return runMethod(methodName);
    }

    /** Not saved yet: no id has been given to it. */
    public boolean isNewRecord() {
        if (ownerCollection != null && ownerCollection.hasStringIds()) {
            return StringUtils.isEmpty(idString);
        }
        return objectId <= 0;
    }

    public boolean isNewObject() {
        return isNewRecord();
    }

    public boolean loadFromRecordset(Recordset recordset) {
        return loadFromRecordSet(recordset);
    }

    public final void loadCollectionFromJson(XoneDataCollection collection, JSONArray source) throws Exception {
        loadFromJson(collection, source);
    }

    public final void loadFromJson2(XoneDataObject object, JSONObject source) throws JSONException {
        loadObjectFromJson(object, source);
    }

    public final String getContentAttribute(String collectionName, String attributeName) {
        return getContentsAttribute(collectionName, attributeName);
    }

    public final Object getExternalValue(String fieldName) {
        return getExternalFieldValue(fieldName);
    }

    public void postChange(Set fields) {
        postFieldsChanged(fields);
    }

    /** One child of a combined filter: the rule that it is, evaluated as any other rule. */
    public final FilterResult evaluateFilter(String fieldName, Object currValue, XmlNode node, XoneDataObject cmpObject) {
        return evaluateRule(fieldName, currValue, node, cmpObject);
    }

    public final boolean isItemAffected(LayoutItem item, String fieldName) {
        return matchesEither(item, fieldName);
    }

    public boolean deleteRecord() {
        return deleteObject();
    }

    public String getRowIdValue() {
        return getRowId();
    }

    public String getIdString(boolean forQuery) {
        return getKeyText(forQuery);
    }

    public String getTableName() {
        return ownerCollection.getTableName();
    }

    /** The object's variables by name. */
    public Map getVariablesMap() {
        Map result = new HashMap();
        if (variables != null) {
            for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                result.put(name, variables.get(name));
            }
        }
        return result;
    }

    public static RuntimeException rethrowUnchecked(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    /** The value as the SQL literal of the collection's connection. */
    public String formatSqlValue(Object value) {
        return ownerCollection.getConnection().DevelopObjectValue(value);
    }

    public String toSqlValue(Object value) {
        return formatSqlValue(value);
    }

    public String formatKey(Object value) {
        return formatSqlValue(value);
    }

    public String formatValue(Object value) {
        return formatSqlValue(value);
    }

    /** The value as text for a message. */
    public String valueToString(Object value) {
        return StringUtils.asString(value);
    }

    /**
     * The field's value as it stands, without formulas or translations; a field that holds none
     * (a new object's, or a null column's) gives its type's empty value.
     */
    public Object getRawValue(String fieldName) {
        Object value = getProperty(fieldName);
        return value != null ? value : getDefaultFieldValue(fieldName);
    }

    public Object getStoredValue(String fieldName) {
        return getProperty(fieldName);
    }

    /** The field's value, its translated properties developed first. */
    public Object getItemValue(String fieldName) {
        return getNormalProperty(fieldName);
    }

    public Object loadProperty(String fieldName) {
        return getNormalProperty(fieldName);
    }

    public Object readPropertyValue(String fieldName) {
        return GetPropertyValue(fieldName);
    }

    public String resolvePropertyGroup(Object[] args) {
        return invokePropertyGroup(args);
    }

    public String resolvePropertyTitle(Object[] args) {
        return invokePropertyTitle(args);
    }

    public XoneDataObject getMappedObject(String fieldName, String collectionName) {
        return getMappedObjectInCollection(fieldName, collectionName);
    }

    public boolean isActive() {
        return active;
    }

    public String getObjectIdForSql(boolean forQuery) {
        return getKeyText(forQuery);
    }

    /** Whether the object runs its events; the collection passes its own setting. */
    public boolean runEvents = true;

    public void setRunEvents(boolean runEvents) {
        this.runEvents = runEvents;
    }

    /** Records the field's old value, as getOldItem gives it back. */
    public void setOldItem(String fieldName, Object value) {
        cache.put(fieldName, value);
    }

    public final Object castTo(Object value, Object sample) {
        return convertToTypeOf(value, sample);
    }

    public Object convertValue(String value, String dataType) {
        return parseValue(value, dataType);
    }

    public String replaceFieldMacros(String text, String prefix) {
        return replaceMacros(text, prefix);
    }

    public String expandOwnerMacros(String text, String prefix) {
        return replaceMacros(text, prefix);
    }

    public final Set<String> getDependentFieldNames(String fieldName) {
        return getAffectedFields(fieldName);
    }

    public final String evaluateNode(XmlNode node) {
        return evaluateFormulaNode(node);
    }

    public final String getCheckLetter(String number) {
        return calculateNifLetter(number);
    }

    public final String getCollectionProperty(String collectionName, String attributeName) {
        return getContentsAttribute(collectionName, attributeName);
    }

    public Object invokeObjectItem(Object[] args) {
        return getObjectItem(args);
    }

    public Object invokeContents(Object[] args) {
        return getContents2(args);
    }

    /** Tells the object's listener which fields changed. */
    public void onFieldsChanged(Set fields) {
        if (dataListener != null) {
            dataListener.onFieldsChanged(this, fields);
        }
    }

    public String expandFieldMacros(String text, String prefix, boolean forInsert) {
        return replaceFieldValueMacros(text, prefix, forInsert);
    }

    public final void collectAttributeFields(String nodeKind, String fieldName, Set found, String nodeName, String attributeName) {
        collectFieldReferences(nodeKind, fieldName, found, nodeName, attributeName);
    }

    /**
     * Runs the action children of a node in order, each whose rules pass; false at the first
     * that fails.
     */
    public boolean runNodeActions(XmlNode node, Object[] args) {
        XmlNodeList actions = node.getElementsByName("action");
        for (int i = 0; i < actions.count(); i++) {
            XmlNode action = actions.get(i);
            if (validateRulesUnscoped(action) && !executeAction(changedFieldName, action, args)) {
                return false;
            }
        }
        return true;
    }

    /** Undoes the unsaved changes: each changed field gets back the value it had. */
    public void revert() {
        for (Enumeration e = cache.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Object oldValue = cache.get(key);
            if (oldValue == null) {
                values.remove(key);
            } else {
                values.put(key, oldValue);
            }
        }
        cache.clear();
        isDirty = false;
    }

    public final boolean runActionOfType(String fieldName, XmlNode node, int mode, Object[] args) {
        return doAction(fieldName, node, mode, args);
    }

    public final boolean loadContentsFromRecordset(String contentsName, Recordset recordset) {
        return fillContentsFromRecordset(contentsName, recordset);
    }

    public final boolean saveLinkedObjects() {
        return saveAllCollections();
    }

    public final boolean purgeDeletedObjects() {
        return processDeletedObject();
    }

    /** The checks that every save makes before it writes: the unique fields. */
    public final boolean validateFields() {
        return checkUniqueFields();
    }

    /** The ids of the users that the current user may see (##CLIENTIDCOLL##). */
    public String getClientIds() {
        return getOwnerApp().getUserIdColl();
    }

    /**
     * Item(name) and OldItem(name) for scripts: callType 2 reads the field (its old value for
     * OldItem), callType 1 writes the second argument into it.
     */
    public Object invokeItem(String entryPoint, int callType, Object[] args) {
        checkParamsNotNull(entryPoint, args);
        String name = StringUtils.asString(args[0]);
        boolean old = entryPoint.equalsIgnoreCase("olditem");
        if (callType == 1) {
            checkParamCount(entryPoint, args, 2);
            if (old) {
                setOldItem(name, args[1]);
            } else {
                put(name, args[1]);
            }
            return null;
        }
        return old ? getOldItem(name) : get(name);
    }

    /** The arguments of a call in the order written. */
    public final Object[] buildArguments(NamedNode typeInfo, Vector args) {
        return args.toArray();
    }

    /**
     * The value of a field that a method computes: the collection's method runs and leaves the
     * value on the application's value stack.
     */
    public Object evaluateExpression(String methodName, String fieldName) {
        runMethod(methodName);
        return getOwnerApp().PopValue();
    }

    public final Vector parseArguments(String argumentList) {
        return splitList(argumentList);
    }

    /** mapval run again while the object recalculates: the same mapping. */
    public final boolean doMapValRecalc(XmlNode node) {
        return doMapValue(node);
    }

    /** An action of another name runs the collection's node of that name, as ExecuteNode does. */
    public final boolean doCustomAction(String fieldName, XmlNode node) {
        String name = NodeUtils.getAttribute(node, "name");
        return StringUtils.isEmpty(name) || ExecuteNode(name);
    }

    /** Ties the object to the state of the screen that shows it; its change events go there. */
    public void attachCursorState(CursorState state) {
        this.cursorState = state;
    }
}
