package xone.runtime.core;

import app.data2.ExecutionContext;
import app.data2.KeyValue;
import app.data2.QueryParams;
import app.events.BindingList;
import app.events.EventBinding;
import app.xml2.NodeUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import common.CalendarUtils;
import common.NumberUtils;
import common.StringUtils;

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

import errors.XoneException;
import activitysupport.MethodParam;
import activitysupport.ResourceLoader;
import activitysupport.ScriptMethod;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public long objectId;	
	public String idString;
	public final int kind;
	public Vector changedFields, childNames, developedXlatFields;
	public ConcurrentHashMap values;
	public Vector childObjects;
	public ExecutionContext cache;
	public ExecutionContext executionContext;
	public Hashtable collections;
	public Vector linkedObjects;
	public Hashtable fieldOverrides;
	// Per-object property values, checked before fieldOverrides
	public Hashtable attributes;
	public long idCounter;
	public boolean bound;
	public	boolean frozen;
	public boolean active2;
	public ConcurrentHashMap bindings;
	public XoneDataCollection ownerCollection;
	public ResourceLoader messages;
	public boolean contentsLoaded;	
	public boolean cacheValues;	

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
			double value = 0.0;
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
					else if (type.length() > 0)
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
        String m = FieldPropertyValue(field, "method");
        if(StringUtils.isEmpty(m))
        	return getItemValue(field);
        else
        	return evaluateExpression(m, field);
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
	    Object datacollection = args[0];
	    // A string argument selects a collection by name. Anything else is converted to an index.
	    if(datacollection instanceof String)
	    	return Contents(datacollection.toString());
	    else
	    	return Contents(NumberUtils.toInt(datacollection));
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
	            Object args2[] = new Object[args.length - 1];
	            System.arraycopy(args, 1, args2, 0, args2.length);

	            // With extra arguments, a missing node throws. With only the name, the overload
	            // below treats a missing node as success.
	            XmlNode node = GetNode(args[0].toString());
	            if(node != null)
	            {
	                return Boolean.valueOf(ExecuteNode(node, args2));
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
	public String NodePropertyValue(String nodeName, String attributeName
			, String def, boolean isExpression)
	{
		String evaluatedVal;

		if (ownerCollection == null)
			return null;

		String val = ownerCollection.NodePropertyValue(nodeName,
				attributeName, def);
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
		Utils.checkParamsNotNull("Bind", params);
		Utils.checkParamCount("Bind", params, 3, 4);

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
		String eventId = Utils.buildEventId(eventName, controlName);				
		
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
		List ret = new ArrayList();
		for(Object o: parameters)
		{
			if(o instanceof KeyValue)
				ret.add(((KeyValue)o).value);
			else
				ret.add(o);
		}
		
		// The binding target must be a script Function. Non-BaseFunction targets run with an empty
		// name.
		Function fn = (Function)binding.getTarget();
		String name = (fn instanceof BaseFunction? ((BaseFunction)fn).getFunctionName():"");
		return this.getOwnerApp().executeScriptFunction(name, fn, params, ret.toArray());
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
	
	public static class ParcelCreator implements Parcelable.Creator
	{
		@Override
		public XoneDataObject createFromParcel(Parcel source)
		{
			return new XoneDataObject(source);
		}

		@Override
		public XoneDataObject[] newArray(int size)
		{
			return new XoneDataObject[size];
		}
		
	}
	
	/**
	 * Fields are read in a fixed sequence, so writing must emit kind, three boolean ints,
	 * objectId, idString, values, three lists, executionContext and linkedObjects in exactly this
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
		
		executionContext = (ExecutionContext)source.readParcelable(ExecutionContext.class.getClassLoader());
		
		collections = new Hashtable();
	
		linkedObjects = new Vector(ParcelHelper.readList(source));
		
		fieldOverrides = new Hashtable();
		
		attributes = new Hashtable();
		
		idCounter = -1L;
	}	
}
