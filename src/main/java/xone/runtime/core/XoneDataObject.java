package xone.runtime.core;

import app.data2.AppStrings;
import app.data2.CodedException;
import app.data2.ExecutionContext;
import app.data2.ExpressionEvaluator;
import app.data2.ValidationContext;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import fb.CalendarUtils;
import fb.NumberUtils;
import fb.StringUtils;

import app.xml2.NodeUtils;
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

import pa.XoneException;
import activitysupport.ContentNode;
import activitysupport.ResourceLoader;
import activitysupport.XmlNodeList;
import dc.CursorState;
import ta.DependencyTracker;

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
	public ExecutionContext localVariables;
	public Vector fieldList;
	public Vector developedXlatFields;
	public Vector dependentFields;
	public Vector changedFields;
	public ExecutionContext valueContext;
	public Hashtable subCollections;
	public Vector pendingItems;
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
		localVariables = new ExecutionContext();
		fieldList = new Vector<>();
		developedXlatFields = new Vector<>();
		dependentFields = new Vector<>();
		ownerCollection = collection;
		visible = true;
		changedFields = new Vector<>();
		valueContext = new ExecutionContext();
		subCollections = new Hashtable<>();
		pendingItems = new Vector<>();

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
					DependencyTracker depTracher = new DependencyTracker(formula, this);
					// Each formula gets its own DependencyTracker bound to this object, keyed by
					// its trimmed label.
					formulaCache.put(formula.getLabel().trim(), depTracher);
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
					String errorM = messages.getMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
					throw new XoneException(-92116, errorM);
				}
			}
			
			// contentscount, dirty and ownerapp cannot be set, and ownercollection only accepts a
			// XoneDataCollection.
			if (propertyName.equals("contentscount") || propertyName.equals("dirty") || propertyName.equals("ownerapp")) {
				String errorM = messages.getMessage("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.")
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
			String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
					.replace("{0}", "PropertyGroup").replace("{1}", "1");
					
			throw new XoneException(-92117, errorM);
		}
		return PropertyGroup(arguments[0].toString());
	}

	private String invokePropertyTitle(Object[] arguments) {
		checkParamsNotNull("PropertyTitle", arguments);
		checkParamCount("PropertyTitle", arguments, 1);
		if (!(arguments[0] instanceof String)) {
			String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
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
	
	private Map attributesAsMap() {
		// A new map is built on each call. It is empty when there is no value context.
		Map oit = new HashMap();
		if (valueContext == null) {
			return oit;
		}
		
		Enumeration enumT = valueContext.keys();
		while(enumT.hasMoreElements()) {
			String entry = (String)enumT.nextElement();
			oit.put(entry, valueContext.get(entry));
		}
		
		return oit;
		
	}
	
	private void checkParamCount(String functionName, Object[] arguments, int expectedCount) {
	    // The count must match exactly, so extra arguments are an error too.
	    if (arguments.length != expectedCount) {
	        String errorM = messages.getMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
	            .replace("{0}", functionName);
	        throw new XoneException(-92119, errorM);
	    }
	}
	
	private void checkParamsNotNull(String functionName, Object[] arguments) {
		if (arguments == null) {
			String errorM = messages.getMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
					.replace("{0}", functionName);

			throw new XoneException(-92113, errorM);
		}
	}
	
	private boolean validateRulesUnscoped(ContentNode node) {
		return validateRules(node, null);
	}
	
	@Override
	public XoneDataCollection Contents(String name) {
		// Sub-collections load on first access, and a failed load returns null.
		if (!contentsLoaded && !loadContents()) {
			return null;
		}
		if (subCollections == null) {
			subCollections = new Hashtable<>();
		}
		if (name == null) return null;

		// Unknown names return null rather than throwing.
		if (!subCollections.containsKey(name)) {
			return null;
		}
		return (XoneDataCollection) subCollections.get(name);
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
				String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "1");
						
				throw new XoneException(-92109, errorM);
			}
			
			if(!(arguments[1] instanceof String)) {
				String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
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
				String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
						.replace("{0}", functionName).replace("{1}", "1");
						
				throw new XoneException(-92109, errorM);
			}
			
			if(!(arguments[1] instanceof String)) {
				String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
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
	
	public final boolean validateRules(ContentNode ruleNode, ValidationContext fctx) {
		// A missing rule node passes, and so does a node with no rule children.
		if (ruleNode == null) return true;

		String attrName = NodeUtils.getAttribute(ruleNode, "field");

		// The field value is read once and shared by every rule.
		Object fieldValue = null;
		if (!StringUtils.isEmpty(attrName))
			fieldValue = GetPropertyValue(attrName);

		XmlNodeList rules = ruleNode.getElementsByName("rule");
		for (int i = 0; i < rules.count(); i++) {
			ContentNode node = rules.get(i);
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
	public final String getErrorMessage(ContentNode node) {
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
		while(node != null && node.getName() == "rule");
		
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
	
	public final boolean copyFieldsTo(XoneDataObject objeto, boolean batchMode) {
		Enumeration oEnum = values.keys();
		while (oEnum.hasMoreElements()) {
			String key = (String) oEnum.nextElement();
			// The id and row id fields are copied only in batch mode, so a normal copy leaves the
			// target's identity fields untouched.
			if (key.equals(getIdFieldName()) || key.equals(ownerCollection.getRowIdFieldName2())) {
				if (batchMode) objeto.put(key, values.get(key));
			} else {
				objeto.put(key, values.get(key));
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
			String errorM = messages.getMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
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
		if (subCollections == null) return;
		Enumeration i = subCollections.keys();
		while (i.hasMoreElements()) {
			XoneDataCollection collection = (XoneDataCollection) subCollections.get(i.nextElement());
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
				errorM = messages.getMessage("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.")
						.replace("{0}", "CXoneDataObject::Create");
						
				throw new XoneException(-19195, errorM);
			}
			for (int i = 0; i < fieldcount;) {
				fieldNameObj = arguments[i++];
				value = arguments[i++];
				if (!(fieldNameObj instanceof String)) {
					// The reported index is that of the name slot, zero-based: a bad name at
					// position 4 reports 4, since i has already moved past both items of the pair.
					errorM = messages.getMessage("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.").replace("{0}", "CXoneDataObject::Create")
							.replace("{1}", StringUtils.safeToString(i-2));
							
					throw new XoneException(-19196, errorM);
				}
				fieldname = fieldNameObj.toString();
				if (!FieldExists(fieldname)) {
					errorM = messages.getMessage("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'")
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
							auxCal.get(Calendar.MONTH), auxCal.get(Calendar.DAY_OF_MONTH));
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
					String[] sTfecha2 = StringUtils.split(resultS, '/');
					String sc, sm, sy;
					switch(formatCode) {
						case 0:
							sm = sTfecha2[0];
							sc = sTfecha2[1];
							sy = sTfecha2[2];
							break;
						case 1:
							sc = sTfecha2[0];
							sm = sTfecha2[1];
							sy = sTfecha2[2];
							break;
						default:
							sy = sTfecha2[0];
							sm = sTfecha2[1];
							sc = sTfecha2[2];
							break;
					}
					//----- Verificar si es un formato válido (si no lo es, convertir)
					String sWeb = getOwnerApp().getDisplayDatemask();
					final int m_ieDateFormat;
					if(sWeb.equals("mdy")) m_ieDateFormat = 0;
					else if(sWeb.equals("dmy")) m_ieDateFormat = 1;
					else if(sWeb.equals("ymd"))m_ieDateFormat = 2;
					else m_ieDateFormat = 2;
					// Parts are put back together in the display mask order. With mask dmy and
					// display mdy, "25/12/2024" becomes "12/25/2024". A fourth part is appended
					// only for the mdy and ymd layouts.
					switch (m_ieDateFormat) {
					case 0:
						sTemp = sm + '/' + sc + '/' + sy;
						if (sTfecha2.length > 3)
							sTemp += ' ' + sTfecha2[3];
						break;
					case 1:
						sTemp = sc + '/' + sm + '/' + sy;
						break;
					case 2:
						sTemp = sy + '/' + sm + '/' + sc;
						if (sTfecha2.length > 3)
							sTemp += ' ' + sTfecha2[3];	// parte horaria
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
}
