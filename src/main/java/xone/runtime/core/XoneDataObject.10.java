package xone.runtime.core;

import app.script.JsUtils;

import app.data2.ExpressionEvaluator;
import app.data2.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import util.NumberUtils;
import util.StringUtils;
import util.TextChecks;

import app.xml2.NodeUtils;

import common.HashType;
import common.Logger;

import events.DataObjectListener;

import formula.FormulaBinding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import lombok.SneakyThrows;
import org.json.JSONObject;
import org.mozilla.javascript.u0_2;

import errors.XoneException;
import errors.XoneScriptException;
import activitysupport.ResourceLoader;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * Scriptable record of an owning collection. Most behaviour is driven by the collection's XML
 * nodes along its parent chain.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public boolean loaded;
	public boolean deleted;
	public DataObjectListener dataListener;
	public boolean dirty;
	public final int instanceId;
	public long objectNumber;
	public ExecutionContext cache;
	public Vector changedFields;
	public XoneDataCollection ownerCollection;
	public ResourceLoader messages;
	public Object lock;
	/**
	 * Maps trimmed formula labels to FormulaBinding, built in setOwnerCollection.
	 */
	public Hashtable formulaCache;

	// Control letter of a Spanish DNI/NIE number
	public final String calculateNifLetter(String s)
	{
		String s1;
		String s2;
		s1 = s.trim();
		s1 = s1.toUpperCase();
		s2 = "";
		if (StringUtils.isNullOrEmpty(s1))
			return s;
		char c = s1.charAt(0);
		double d = 0.0D;
		// An 'X' prefix drops the first and the last character. Other non-digits are skipped
		// below, so a trailing letter never counts.
		if (c == 'X')
			s1 = s1.substring(1, s1.length() - 1);
		for (int i = 0; i < s1.length(); i++)
		{
			int j = i + 1;
			if ("0123456789".contains(s1.substring(i, j))) //$NON-NLS-1$
				s2 = s2 + s1.substring(i, j);
		}

		double d1 = NumberUtils.toDouble(s2);
		d = 0.0D;
		// The loop adds up the base-24 digits of the number. Since 24 leaves 1 when divided by 23,
		// that sum has the same remainder mod 23 as the number itself.
		do
		{
			int i1 = (int)(d1 / 24D);
			d += d1 -(i1 * 24D);
			d1 = i1;
		} while (Math.abs(d1) > 0.00001D);

		double d2 = (int)(d / 23D);
		// d3 is the number mod 23. For example, 12345678 gives 14, so the letter at index 14 is
		// returned.
		double d3 = d - d2 *23D;
		return "TRWAGMYFPDXBNJZSQVHLCKE".substring((int)d3, (int)(d3 + 1D)); //$NON-NLS-1$
	}
	
	public final String computeHash(String s, HashType hashType, String s1) throws NoSuchAlgorithmException
	{
		MessageDigest messagedigest;
		// getInstance throws NoSuchAlgorithmException, declared here, when no provider knows the
		// name.
		switch(hashType)
		{
		// NONE skips the digest and encodes the raw bytes of s.
		case NONE:
			messagedigest = null;
			break;

		case MD5:
			messagedigest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			break;

		case SHA1:
			messagedigest = MessageDigest.getInstance("SHA1"); //$NON-NLS-1$
			break;

		case SHA2:
			messagedigest = MessageDigest.getInstance("SHA2"); //$NON-NLS-1$
			break;

		case SHA3:
			messagedigest = MessageDigest.getInstance("SHA3"); //$NON-NLS-1$
			break;

		case SHA256:
			messagedigest = MessageDigest.getInstance("SHA256"); //$NON-NLS-1$
			break;

		case SHA384:
			messagedigest = MessageDigest.getInstance("SHA384"); //$NON-NLS-1$
			break;

		case SHA512:
			messagedigest = MessageDigest.getInstance("SHA512"); //$NON-NLS-1$
			break;

		case BCRYPT:
			// BCRYPT returns here and never reaches the digest path.
			return StringUtils.encodeBytes(T6.a_2.c(T6.h_2.l).b(10, s.toCharArray()), s1);

		default:
			throw new UnsupportedOperationException("Unknown hash type " + hashType); //$NON-NLS-1$
		}
		byte abyte0[] = StringUtils.toBytes(s);
		if (messagedigest != null)
		{
			messagedigest.update(abyte0);
			abyte0 = messagedigest.digest();
		}
		return StringUtils.encodeBytes(abyte0, s1);
	}

	public Object getDefaultFieldValue(String s)
	{
		Object obj = null;
		String s1 = FieldPropertyValue(s, "type"); //$NON-NLS-1$
		// Without its own type, a field takes the type of its linked field, in the collection
		// named by the linked field's mapcol property.
		if (StringUtils.isNullOrEmpty(s1))
		{
			s1 = FieldPropertyValue(s, "linkedto"); //$NON-NLS-1$
			if (!StringUtils.isNullOrEmpty(s1))
			{
				s1 = FieldPropertyValue(s1, "mapcol"); //$NON-NLS-1$
				if (!StringUtils.isNullOrEmpty(s1))
				{
					XoneDataCollection xonedatacollection = ownerCollection.getOwnerApp().GetCollection(s1);
					if (xonedatacollection != null)
						s1 = xonedatacollection.FieldPropertyValue(FieldPropertyValue(s, "linkedfield"), "type"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if (StringUtils.isNullOrEmpty(s1))
		{
			// Untyped key fields default to "" or 0 depending on the key kind. The row id check
			// comes second, so it wins when both names match.
			if (s.equals(getIdFieldName()))
				obj = ownerCollection.hasStringKey() ? "" : Long.valueOf(0L);
			if (s.equals(ownerCollection.getConnection().getRowIdFieldName()))
				obj = "";
		} else
		{
			// Only the first character is matched, case-sensitively. N and NC give Long 0, other N
			// types give Double 0.0, and T, X and "img" give an empty string; anything else gives
			// null.
			switch(s1.charAt(0))
			{
			case 73: // 'I'
				if (s1.equalsIgnoreCase("img")) //$NON-NLS-1$
					obj = "";
				break;

			case 78: // 'N'
				if (s1.length() == 1)
					obj = Long.valueOf(0L);
				else if (s1.equals("NC")) //$NON-NLS-1$
					obj = Long.valueOf(0L);
				else
					obj = Double.valueOf(0.0D);
				break;

			case 84: // 'T'
			case 88: // 'X'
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
		XmlNode xmlnode2;
		XmlNode xmlnode1;
		boolean flag = true;
		XoneDataCollection xonedatacollection = ownerCollection;
		// Each level runs its before-actions and then its rules. It moves to the parent only if
		// its "inherits" property, default true, allows it.
		do
		{
			xmlnode1 = xonedatacollection.GetNode("insert");
			if (xmlnode1 != null)
			{
				XmlNodeList beforeActions = xmlnode1.getElementsByName("beforeaction");
				for (int i = 0; i < beforeActions.count(); i++)
				{
					xmlnode2 = beforeActions.get(i);
					// An action runs only when validateRulesUnscoped accepts the node, and a
					// failing action aborts the insert.
					if (validateRulesUnscoped(xmlnode2) && !runDefaultAction(xmlnode2, null))
						return false;
				}

				flag = StringUtils.parseBoolean(xonedatacollection.CollPropertyValue("inherits"), true); //$NON-NLS-1$

				XmlNodeList rules = xmlnode1.getElementsByName("rule");
				for (int i = 0; i < rules.count(); i++)
				{
					xmlnode2 = rules.get(i);
					if (!checkRule(xmlnode2))
						return false;
				}
			}
			// flag is updated only at levels with an insert node, so a level without one keeps the
			// previous level's choice.
			if(!flag){
				xonedatacollection = null;
			} else {
				xonedatacollection = xonedatacollection.getParentCollection();
			}
		} while (xonedatacollection != null);
		return true;
	}
	
	/**
	 * Always returns true; a rule without field or mask changes nothing. The mask is expanded and
	 * parsed with the field's declared type before storing.
	 */
	public final boolean applyMaskRule(String dataSrc, XmlNode xmlnode)
	{
		String s1 = NodeUtils.getAttribute(xmlnode, "field"); //$NON-NLS-1$
		if (StringUtils.isNullOrEmpty(s1))
			return true;
		String s3 = NodeUtils.getAttribute(xmlnode, "mask"); //$NON-NLS-1$
		if (StringUtils.isNullOrEmpty(s3))
			return true;
		put(s1, parseValue(resolveSqlPlaceholders(s3, null), FieldPropertyValue(s1, "type"))); //$NON-NLS-1$
		return true;
	}

	public final Object getBitFieldValue(String s)
	{
		String s1 = FieldPropertyValue(s, "bit");
		if (StringUtils.isNullOrEmpty(s1))
			return Long.valueOf(0L);
		int i = NumberUtils.toInt(s1);
		String linkedTo = FieldPropertyValue(s, "linkedto");
		if (StringUtils.isNullOrEmpty(linkedTo))
			return Long.valueOf(0L);
		Object linkedName = GetPropertyValue(linkedTo);
		if (linkedName instanceof String){
			// Bit positions are counted from the rightmost character
			String b = linkedName.toString();
			int intLength = b.length();
			if (intLength == 0){
				return Long.valueOf(0L);
			}
			long result = 0;
			if(i < intLength){
				// Bit i is the character i places from the right: "0110" with bit 1 reads "10" and
				// keeps '1'. Bits past the string length read as 0.
				String bitValue = b.substring(b.length() -i-1 , b.length()); 
				String data = bitValue.substring(0, 1);
				result = NumberUtils.toInt(data);
			}
			return result;
		}else {
			long decimalValue = NumberUtils.toLong(linkedName);
			// Numeric values are tested with a mask: 6 with bit 2 gives 4 & 6, so the result is 1.
			return ((1 << i) & decimalValue) !=0 ? 1L:0;		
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
			String s = getOwnerKey();
			if(ownerCollection.isAggregated()){
				s = ownerCollection.qualifiedFieldName(s);	
			}
			if(StringUtils.isNullOrEmpty(sqlString)){
				sqlString = ownerCollection.getAccessString();
				// The access string is used only when it has an ##ID## placeholder; otherwise a
				// query on the key column is built.
				if (!sqlString.contains("##ID##")){
					sqlString = ownerCollection.buildIdQuery(s);
				}
			}
			String s2 = PrepareSqlString(sqlString);
			// Macros are evaluated only when PrepareSqlString left "##" markers in place.
			if (s2.contains("##")){
				s2 = ownerCollection.evaluateMacros(s2);
			}
			recordset = ownerCollection.getConnection().CreateRecordset(s2);
			if (recordset == null)
			{
				s2 = messages.fetch("SYS_MSG_DATASRCFAIL", 
				"{0} failed. Cannot open data source.").replace("{0}", "CXoneDataObject::Refresh"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneException(-1999, s2);
			}
			boolean flag;
			if (recordset.next())
				flag = loadFromRecordSet(recordset);
			else
				flag = true;
			recordset.close();
			return flag;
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
			String s3 = messages.fetch("SYS_MSG_GENERALFAIL", 
			"{0} failed. ").replace("{0}", "CXoneDataObject::Refresh"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!TextUtils.isEmpty(message))
				s3 = s3.concat(message);
			throw new XoneException(-10121, exception, s3);
		}
	}
	
	public void setOwnerCollection(XoneDataCollection xonedatacollection)
	{
		ownerCollection = xonedatacollection;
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
						FormulaBinding binding = new FormulaBinding(evaluator, this);	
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
		XoneDataObject xonedataobject = getMappedObject(NodeUtils.getAttribute(xmlnode, "field"), NodeUtils.getAttribute(xmlnode, "coll")); //$NON-NLS-1$ //$NON-NLS-2$
		if (xonedataobject != null)
			return xonedataobject.executeAction(xmlnode, null);
		// A missing mapped object counts as success.
		return true;
	}

	public String getObjectNumberText()
	{
		return String.format("%d", Long.valueOf(objectNumber)); //$NON-NLS-1$
	}

	public String replaceMacros(String s, String s1)
	{
		return replaceFieldValueMacros(s, s1, false);
	}

	public void setDataListener(DataObjectListener listener)
	{
		this.dataListener = listener;
	}

	public final String evaluateFormulaNode(XmlNode xmlnode)
	{
		String s;
		String s5;
		String s6;
		XmlNode xmlnode1;
		s = NodeUtils.getAttribute(xmlnode, "formula"); //$NON-NLS-1$
		// Returns null when there is no formula or it fails to parse.
		if (StringUtils.isNullOrEmpty(s))
			return null;
		ExpressionEvaluator b = new ExpressionEvaluator(messages);
		if (-1 == b.parse(s))
			return null;
		Vector vector = b.getChildList().toVector();
		s6 = "N2";  //$NON-NLS-1$
		for(int i = 0; i < vector.size(); i++)
		{
			Object ev = vector.elementAt(i);
			// Bracketed string children are parameter references. Each is replaced in place by a
			// Token, which keeps the loop index valid.
			if(ev instanceof String)
			{
				String s1 = ev.toString();
				if(!TextChecks.isEmpty(s1) && s1.startsWith("[") && s1.endsWith("]") ) 
				{
					s5 = s1.substring(1, s1.length()-2);
					xmlnode1 = xmlnode.createChildElement("param", "name", s5); //$NON-NLS-1$ //$NON-NLS-2$
					if(xmlnode1 != null)
					{
						XoneDataObject xonedataobject1 = resolveScope(NodeUtils.getAttribute(xmlnode1, "place"), null, true); //$NON-NLS-1$
						if(xonedataobject1 != null)
						{
							String s7 = NodeUtils.getAttribute(xmlnode1, "value");  //$NON-NLS-1$
							// References whose scope does not resolve or whose value is empty stay
							// as strings. The param type defaults to N2, as does the result type.
							if(!StringUtils.isNullOrEmpty(s7))
							{
								s6 = NodeUtils.getAttribute(xmlnode1, "type"); //$NON-NLS-1$
								if(StringUtils.isNullOrEmpty(s6))
								{
									s6 = "N2";  //$NON-NLS-1$
								}
								Object val = xonedataobject1.parseValue(s7, s6);
								vector.removeElementAt(i);
								vector.insertElementAt(new Token(val), i);
							}
						}
					}
				}
			}
		}	
		s5 = NodeUtils.getAttribute(xmlnode, "type"); //$NON-NLS-1$
		b.setNullMarker(!StringUtils.isNullOrEmpty(s5) ? s5 : "N2");
		Object field = b.evaluateDefault();	
		return formatValue(field);
	}

	public final String getContentsAttribute(String s, String s1)
	{
		String s2 = ""; //$NON-NLS-1$
		XmlNode xmlnode = ownerCollection.GetNode("contents", "name", s); //$NON-NLS-1$ //$NON-NLS-2$
		if (xmlnode != null)
			s2 = NodeUtils.getAttribute(xmlnode, s1);
		// Returns "" when no contents node has that name.
		return s2;
	}
	
	/**
	 * Expands each macro opened by s1 and closed by "##" into the formatted field value. For
	 * example, with s1 "##", "id=##ID##" becomes "id=" followed by the formatted value of ID.
	 */
	public String replaceFieldValueMacros(String s, String s1, boolean flag)
	{
		String s2 = s;
		String s4;
		int i;
		do
		{
			s4 = s2;
			int v = s2.indexOf(s1);
			if (v == -1)
			{
				s2 = s4;
				break;
			}
			String s5 = "##"; //$NON-NLS-1$
			// The closing marker is searched from one past the opening one. A missing closing
			// marker throws -13667.
			i = s2.indexOf(s5, v + 1);
			if (-1 == i)
				throw new XoneException(-13667, messages.fetch("SYS_MSG_OBJ_REPLFLDVALUEMACROFAIL", 
				"{0} failed. Syntax error in expression '{1}'").replace("{0}", "CXoneDataObject::ReplaceFieldValueMacros").replace("{1}", s4)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			String s6 = s2.substring(v + s1.length(), i);
			Object get;
			// A name starting with "$$" loses its first and last character before the lookup.
			if (s6.length() > 1 && s6.charAt(0) == '$' && s6.charAt(1) == '$') {
				
				s6 = s6.substring(1, s6.length()-1);
				get = get(s6);
			}
			else
				get = get(s6);
			String s3 = formatValue(get);
			// With flag set, one pair of surrounding single quotes is removed from the value.
			if (flag && !StringUtils.isNullOrEmpty(s3) && s3.startsWith("'") && s3.endsWith("'")) //$NON-NLS-1$ //$NON-NLS-2$
				s3 = s3.substring(1, s3.length() - 1);
			i += s5.length();
			String s8 = s2.substring(v, i);
			// The loop repeats until s1 no longer occurs, so a value that contains s1 is expanded
			// again on the next pass.
			s2 = StringUtils.replace(s4, s8, s3);
		} while (true);
		return s2;
	}

	@ScriptAllowed
	@SneakyThrows
    public XoneDataObject loadFromJson (Object... args)
	{
    	Utils.checkArgsNotNull("loadFromJson", args); //$NON-NLS-1$
    	Utils.checkArgCount("loadFromJson", args, 1); //$NON-NLS-1$
    	JSONObject jsonData;
		Object data=args[0];
		// A u0_2 value is serialised through JsUtils first, a JSONObject is used as is, and
		// anything else is parsed from its string form. Invalid JSON escapes through SneakyThrows.
		if(data instanceof u0_2)
		{
			String strData=JsUtils.toFormattedJson(data, false);
			jsonData=new JSONObject(strData);
		}
		else
		if(data instanceof JSONObject)
		{
			jsonData=(JSONObject)data;
		}
		else
		{
			String sJSON =StringUtils.toSafeString(data);
			jsonData=new JSONObject(sJSON);
		}
    	loadFromJson2(this, jsonData);
    	// Returns this so script calls can chain.
    	return this;
    }
	
	public boolean canDelete()
    {
		XmlNode xmlnode = null;
		XmlNodeList xmlnodelist = null;
		String objectId = getKeyText(true);
		try
		{
			// An object without a key is always deletable.
			if(StringUtils.isNullOrEmpty(objectId))
			{
				return true;
			}
			XoneDataCollection xdc = ownerCollection;
			// Climb the parent chain until a level's delete node has at least one rule. Only that
			// level's rules are checked.
			do
			{
				xmlnode = xdc.GetNode("delete"); //$NON-NLS-1$
				if (xmlnode != null)
				{
					xmlnodelist = xmlnode.getElementsByName("rule"); //$NON-NLS-1$
					if(xmlnodelist.count() > 0)
						break;
				}
				else
					xmlnodelist = null;
				xdc = xdc.getParentCollection();		
			} while (xdc != null);	
	        // If no level had rules, the list comes from the last level visited: empty, or null
	        // when that level had no delete node.
	        if (xmlnodelist != null)
		        for (int i = 0; i < xmlnodelist.count(); i++)
		        {
		            XmlNode xmlnode1 = xmlnodelist.get(i);
		            if(!checkRule(xmlnode1))
		            {
		                return false;
		            }
		        }
	        // Rules run first, so a failing rule returns false before the read-only check throws
	        // -8101.
	        if(StringUtils.parseBoolean(ownerCollection.CollPropertyValue("readonly"), false)) { //$NON-NLS-1$
	            String s5 = messages.fetch("SYS_MSG_OBJ_CANNOTDELETE", 
	            "Cannot delete object. Collection '{0}' is read-only.").replace("{0}", ownerCollection.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	            throw new XoneException(-8101, s5);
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
			String s6 = messages.fetch("SYS_MSG_GENERALFAIL", 
			"{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!TextUtils.isEmpty(message))
				s6 = s6.concat(message);
			throw new XoneException(-10151, exception, s6);
		}
    }
	
	public final Object getExternalFieldValue(String s)
	{
		XmlNode xmlnode = GetNode("ext-formula"); //$NON-NLS-1$
		if (xmlnode == null)
			return null;
		XmlNode xmlnode1 = null;
		xmlnode1 = xmlnode.createChildElement("param", "name", s); //$NON-NLS-1$ //$NON-NLS-2$
		if(xmlnode1 != null){
			String s4 = NodeUtils.getAttribute(xmlnode1, "value"); //$NON-NLS-1$
			String s2 = NodeUtils.getAttribute(xmlnode1, "type"); //$NON-NLS-1$
			if(StringUtils.isNullOrEmpty(s2))
				s2 = "T"; //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(s4))
				return parseValue(PrepareSqlString(s4), s2);
			Object result = null;
			String s5 = NodeUtils.getAttribute(xmlnode1, "sql"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(s5))
			{
				StringUtils.isNullOrEmpty(NodeUtils.getAttribute(xmlnode1, "cache")); //$NON-NLS-1$
				com.pelvera.db.commons.Recordset recordset = null;
				String sqlString = PrepareSqlString(s5);
				if(sqlString.contains("##")) //$NON-NLS-1$
				{
					sqlString = ownerCollection.evaluateMacros(sqlString);
				}
				try
				{
					if (ownerCollection.isSqlLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
						Utils.logMessage("XOneDatabase.log", "ext-formula[" + s + "]: " + sqlString);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						Logger.log(sqlString);
					}
					recordset = ownerCollection.getConnection().CreateRecordset(sqlString);
				    if (recordset == null)
				    {
						String s6 = messages.fetch("SYS_MSG_OBJ_GETEXTFORMULAFAIL", 
						"{0} failed. Error executing SQL statement ({1})").replace("{0}", "CXoneDataObject::GetExternalFieldValue").replace("{1}", sqlString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// This error is caught by the handler below and rethrown as -10171.
						throw new XoneException(-1999, s6);
				    }
				    String s6 = NodeUtils.getAttribute(xmlnode1, "field"); //$NON-NLS-1$
				    if(StringUtils.isNullOrEmpty(s6))
				    	s6 = "N"; //$NON-NLS-1$
				    // Without a row, result stays null and the default for the declared type is
				    // returned below.
				    if(recordset.next())
					    result = recordset.getValue(s6, ownerCollection.getFieldTypeCode(s2));
				    recordset.close();
				    if (result == null)
				    {
				    	// No row or no value: default value for the declared type
				    	char c = s2.charAt(0);
				    	if (c == 'D')
				    		result = Calendar.getInstance();
				    	else if (c == 'N')
				    	{
				    		if (s2.length() == 1)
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
					String s8 = messages.fetch("SYS_MSG_GENERALFAIL", 
					"{0} failed. ").replace("{0}", "CXoneDataObject::GetExternalFieldValue"); //$NON-NLS-1$ //$NON-NLS-2$
					if(!TextUtils.isEmpty(message))
						s8 = s8.concat(message);
					throw new XoneException(-10171, exception, s8);
			    }
			}
			// A script node is checked even after a SQL value was read, and when present its
			// result replaces that value.
			XmlNode xmlNode2 = xmlnode1.createTextNode("script"); //$NON-NLS-1$
			if(xmlNode2 != null)
			{
				try
				{
					DoRunScript(xmlnode1, null);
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
}
