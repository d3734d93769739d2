package xone.runtime.core;

import app.data2.ExecutionContext;
import app.data2.ExpressionEvaluator;
import app.data2.FilterResult;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import dc.CursorState;

import fb.NumberUtils;
import fb.StringChecks;
import fb.StringUtils;

import app.xml2.NodeUtils;

import ha.Logger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import pa.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public boolean isReadOnly;
	public boolean autoLoad;
	public boolean browseOnly;
	public boolean creatingObject;
	public boolean skipOwnerRefresh;
	public CursorState accessRights;
	public boolean cacheValues;
	public final int kind;
	public long objectId;
	public ConcurrentHashMap<String,Object> values;
	public ExecutionContext cache;
	public Vector changedFields;
	public Hashtable collections;
	public XoneDataCollection ownerCollection;
	public ResourceLoader messages;
	
	
	public final boolean restoreMappedFields(String fieldName) {
		XoneDataCollection ownerColl = null;
		Object linkedValue = null;
		boolean hasManyObjects = false;
		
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
				String msg = messages.getString("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01", "{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");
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
				hasManyObjects = !retain;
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
				
			if (hasManyObjects) {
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
								String sz = valueToString(get(fieldName));
								String msg = messages.getString("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}");
								msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
								msg = msg.replace("{1}", fieldName);
								msg = msg.replace("{2}", sz);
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

							String msg = messages.getString("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
							msg = msg.replace("{0}", "CXoneDataObject::RestoreMappedFields");
							msg = msg.replace("{1}", fieldName);
							throw new XoneException(-8888, msg);
						}

						if (!xlatObject.FieldExists(targetField))
						{

							String msg = messages.getString("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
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
			FilterResult f1 = evaluateFilter(fieldName, currValue, subNode.get(n), cmpObject);
			if (f1.isValid()) {
				if (bOr) {
					ret = bOpposite;
					result.setMessage(f1.getMessage());
					break;
				}
			} 
			else if (fOperator.equals("and")) {
				ret = true ^ bOpposite;
				result.setMessage(f1.getMessage());
				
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

		String source = cFormula;

		ExpressionEvaluator scParser = new ExpressionEvaluator(messages);

		int sts = scParser.parse(source);

		if (sts == -1) {

			String msg = messages.getString("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'");
			msg = msg.replace("{0}", "XoneDataObject::GetFormulaProperty");
			msg = msg.replace("{1}", cFormula);
			throw new XoneException(-6500, msg);
		}

		Vector v = scParser.getChildList().getTokens();
		if ((v.size() == 1) &&
				((Token) v.elementAt(0)).getValue().toString().startsWith("ext.")) {
			getOwnerApp().getSecurityContext();
		}
		
		// Tokens are rewritten in place: "[name]" becomes the field value ("ext." prefix, four
		// characters, selects the external value), quoted text loses its quotes, and numeric
		// literals become long, or double when they do not parse as long.
		for (int n = 0; n < v.size(); n++) {
			Token t = (Token) v.elementAt(n);
			Object  aux = t.getValue();
			if (aux instanceof String) {
				String cAux = aux.toString();
				if (!StringChecks.isOperator(cAux)) {
					boolean external = false;
					if (cAux.startsWith("ext.")) {
						cAux = cAux.substring(4, cAux.length());
						external = true;
					}

					cAux = cAux.trim();
					if (cAux.charAt(0) == '[' && cAux.charAt(cAux.length() -1) == ']'){
						String fn = cAux.substring(1, cAux.length() -1);

						Object fVal = external ? getExternalValue(fn) : GetPropertyValue(fn);
						if (cAux.charAt(0) == '\'' || cAux.charAt(cAux.length() - 1) == '\'') {
							if (type.charAt(0) != 'T') {
								String msg = messages.getString("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02", "{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
								msg = msg.replace("{0}", "XoneDataObject::GetFormulaProperty");
								msg = msg.replace("{1}", cFormula);
								msg = msg.replace("{2}", fn);
								throw new XoneException(-6501, msg);
							}
						}

						v.removeElementAt(n);
						v.insertElementAt(new Token(fVal), n);
					}
					else {
						// A lone quote both starts and ends with a quote; the length check keeps
						// substring from getting the range 1..0.
						if (cAux.startsWith("'") && cAux.endsWith("'") && cAux.length() >= 2) {
							cAux = cAux.substring(1, cAux.length() -1);
							
							v.removeElementAt(n);
							v.insertElementAt(new Token(cAux), n);
						}
						else {
							try {
								long nRet = Long.valueOf(cAux).longValue();
								v.removeElementAt(n);
								v.insertElementAt(new Token(nRet), n);
							} catch (NumberFormatException e){
								try {
									double q = Double.valueOf(cAux).doubleValue();
									v.removeElementAt(n);
									v.insertElementAt(new Token(q), n);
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
				String zz = type.substring(1, type.length());
				int n = 0;
				if (!StringUtils.isEmpty(zz)) n = NumberUtils.toInt(zz);
				val = NumberUtils.round((Double) val, n);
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
							String theType = actualValue.getClass().getName().toLowerCase();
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
				String msg = messages.getString("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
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
			String msgDef = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::EvaluateEofRule");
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
			XmlNodeList filterList = currentColl.GetNodeList("prop", "unique-filter]", null, true);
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
					String msg = messages.getString("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.");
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
						msg = messages.getString(msgKey, "");

					if (StringUtils.isEmpty(msg))
					{
						msg = messages.getString("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'");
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
}
