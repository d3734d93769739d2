package xone.runtime.core;

import app.data2.ExecutionContext;
import app.data2.FilterResult;
import app.data2.KeyValue;
import rules.RuleException;
import app.data2.ValueHolder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.script.ScriptConverters;
import errors.XoneException;
import app.events.BindingList;
import app.xml2.NodeUtils;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import parcels.ParcelHelper;
import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable{

	public boolean cloneStarted;
	public boolean statusFlag;
	public boolean optionFlag;
	public boolean flagN;
	public boolean isChanged;
	public ConcurrentHashMap bindings;
	public boolean isDirty;
	public boolean fetchMissingFields;
	public boolean contentsLoaded;
	public boolean cloneInProgress;
	public final int kind;
	public boolean bound;
	public boolean frozen;
	public boolean active2;
	public long objectId;
	public String idString;
	public ConcurrentHashMap values;
	public Vector changedFields;
	public Vector childNames;
	public Vector developedXlatFields;
	public ExecutionContext variables;
	public Hashtable collections;
	public Vector linkedObjects;
	public Hashtable fieldOverrides;
	public XoneDataCollection ownerCollection;
	public ResourceLoader resources;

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
							? resources.getString("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.")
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
		put(name, ScriptConverters.fromScriptValue(value));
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
				final String s = value.toString();
				fail = StringUtils.isEmpty(s);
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
					msg = resources.getString("SYS_MSG_OBJ_FAILIFNULLFAIL","{0} failed. Rule '{1}' has failed.")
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
		String s = "";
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
				s += value.substring(i, i + 1); 
				break;
			case ')':
				if (!sQuote)
					if (--parCnt < 0) 
						throw new XoneException(-79, "Syntax error '" + value + "'");
				s += value.substring(i, i + 1); 
				break;
			case ',':
				// Top-level separators end the block and are not kept
				if (parCnt == 0 && !sQuote)
					writeBlock = true;
				else
					s += value.substring(i, i + 1); 
				break;
				
			case '\'':
				if(parCnt == 0){			
					if(!sQuote){
						sQuote = true;
					}else if(i<len-1){
						if(value.charAt(i+1) == '\''){
							// Doubled quote: keep a single one
							s += value.substring(i + 1, i + 2);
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
				s += value.substring(i, i + 1);
			}

			// Empty blocks from adjacent commas are kept, but a trailing empty block is not.
			if( writeBlock){					
				result.addElement(s);
				s = "";
				sQuote = false;
				writeBlock = false;
			}				
		}
		
		if (!StringUtils.isEmpty(s))
			result.addElement(s);

		return result;
	}

	public void setFieldOverride(String path, String value, String override, boolean notifyOwnerApp) {
		String sKey = path + ":" + value;
		// Overrides starting with "##FLD_" are not stored, and any existing entry for the key
		// stays in place. A null override removes the entry. Listeners are always notified of the
		// path.
		if(override != null){
			if(!override.startsWith("##FLD_"))
				fieldOverrides.put(sKey, override);
		}else if(fieldOverrides.containsKey(sKey)){
			fieldOverrides.remove(sKey);
		}
		
		if(notifyOwnerApp)
			ownerCollection.getOwnerApp().onFieldOverrideChanged(ownerCollection.getName(), sKey);
		
		scheduleNotify(path);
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
		boolean bActiveTable = flagN;

		if(reset){
			flagN = false;
			try{
				if(rollback)
					ownerCollection.getConnection().rollBack();
				else
					revert();
			}catch(final Exception e){
			}
			flagN = bActiveTable;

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


	public XoneDataObject cloneRecord(boolean bollForExport) {
		XoneDataObject obj = ownerCollection.createItem(false);
		
		if(obj != null){
			obj.beginCloning();
			// On failure here, or in onclone, null is returned and the new item is left in its
			// cloning state.
			if(!copyFieldsTo(obj, bollForExport))return null;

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
							colDest.copyContentsFrom(bollForExport, oneCol);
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

	public final boolean evaluateFieldEquals(final String field, final Object value, final XmlNode ruleNode, final String rule, final XoneDataObject thisObj){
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
			
			String sXonType = NodeUtils.getAttribute(ruleNode, "type");
			if(StringUtils.isEmpty(sXonType) && !StringUtils.isEmpty(field2))sXonType = FieldPropertyValue(field2, "type");
			checkValue = thisObj.parseValue(ruleValue, StringUtils.isEmpty(sXonType)?"N":sXonType);
		}else{
			checkValue = thisObj.GetPropertyValue(fieldName);
		}
		
		// A null source value is compared as 0, 0.0 or "" so that equals can run. The returned
		// flag means failure, not equality.
		if(value2 == null){
			String clsName = checkValue.getClass().getName().toLowerCase();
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
			Object o1 = getValueIfMatches(key, params);
			if (o1 == null)
				continue;
			
			ScriptableObject.putProperty(object, key, o1);
		}
		return object;

	}
	
	@ScriptAllowed
	public String toJsonString() throws JSONException{
		Set<String> keys = values.keySet();
		JSONObject object = new JSONObject();
		for(String key:keys){
			Object value = values.get(key);
			Object converted = ScriptConverters.toScriptValue(value);
			object.put(key, converted);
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
		final XmlNode rn = ruleNode;
	
		final Object obj = GetPropertyValue(NodeUtils.getAttribute(rn, "field"));
		if(obj != null){
			String clsName = obj.getClass().getName().toLowerCase();
			// Values of an unlisted type report negated. A numeric or date value that cannot be
			// converted reports true either way.
			if(clsName.equals("string")){
				final String s = obj.toString();	
				final boolean empty = StringUtils.isEmpty(s);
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
				checkValue.setAllowUpdate(StringUtils.parseBoolean(NodeUtils.getAttribute(node,"allowupdate"), false));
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
				final String s = value.toString();
				if(!StringUtils.isEmpty(s)){
					String s2 = formatId(s, true);
					final String sLower = s.toLowerCase();
					final String s2CCUIT = normalizeGuid(s2);
					// A value containing "xx" passes and carries the normalized form. Any other
					// value passes only if its normalized form matches the formatted one.
					// Non-string values fail unless the rule is negated.
					if(sLower.contains("xx")){
						fr.setValue(s2CCUIT);
					}else if(!normalizeGuid(sLower).equals(normalizeGuid(s2))){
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
					final String msg = resources.getString("SYS_MSG_OBJ_GETNORMALPROPFAIL",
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
						return taxId.substring(1, taxId.length() - 1) + letter;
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
				final String s = value.toString();
				if(!StringUtils.isEmpty(s)){
					String s2CCUIT = normalizeTaxId(s, true);

					if(!s.equals(s2CCUIT)){
						fail = !negated;
					}
					// The normalized value is returned even when it equals the input, so callers
					// can write it back.
					fr.setValue(s2CCUIT);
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
					idString = get(getIdFieldName()).toString();
					return idString;
				}
			}
			// With no positive id and no defined key, the query form is the literal NULL and the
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

}
