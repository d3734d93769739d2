package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import app.events.BindingList;
import exceptions.XoneException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import layout.ViewLayout;
import nodes.BrowseListener;
import app.xml2.TreeNode;
import app.data2.ExecutionContext;
import objects.SelectableView;
import app.data2.UserAwareDataObject;
import sql.ParsedSql;
import threading.UiThreadRunner;
import utils.NumberUtils;
import utils.StringUtils;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {

		public String cachedValue;

		public boolean isVolatile;

		public String colorViewFieldName;

		public String objectPrefix;

		public XoneConnectionData connection;

		public String lookupMacro;

		public String filter;

		public String linkFilter;

		public ParsedSql parsedSql;

		public String sqlText;

		public boolean logSql;

		public boolean loadLayouts;

		public String className;

		public Map eventCallbacks;

		public String progId;

		public boolean compoundIdField;

		public int threshold;

		public String objectName;

		public String updateObject;

		public Recordset recordset;

		public long arrayPosition;

		public String sort;

		public long rowNumber;

		public long maxRows;

		public boolean deferredLoad;

		public String parentName;

		public boolean suppressed;

		public boolean loadAllObjects;

		public boolean special;

		public boolean hasXlat;

		public boolean checkOwner;

		public boolean notifyFlag;

		public boolean sqlIsTableName;

		public boolean readOnlyFlag;

		public boolean useRawSql;

		public boolean useSqlParser;

		public boolean stringKeyEnabled;

		public boolean indexed;

		public XoneDataObject currentObject;

		public XoneDataObject currentItem;

		public boolean loaded;

		public boolean initialized = false;

		public final int collectionIndex;

		public String collectionName;

		public String connectionName;

		public long itemCount;

		public int currentRow;

		public int parentPropertyCount;

		public int browseMode;

		public XmlNode definition;

		public String idFieldName;

		public int keyType;

		public Vector items;

		public final Map itemsByKey;

		public final ExecutionContext macros;

		public final ExecutionContext variables;

		public final Map valueCache;

		public BrowseListener browseListener;

		public final List formulaFields;

		public final List bitFields;

		public XoneApplication app;

		public ResourceLoader messages;

		public HashMap cache;

		public ViewLayout viewLayout;

	/**
	* Refreshes the owner's content properties that point to collections with the same name as this one.
	**/
		public final void refreshContentLinks()
		{
			// Nothing happens without an owner, without access rights, or when no same-named
			// collections exist.
			XoneDataObject ownerObject = this.getOwnerObject();
			if(ownerObject == null)
				return;

			if(ownerObject.getAccessRights() == null)
				return;

			List collections = this.getSameNamedCollections();
			if(collections.isEmpty())
				return;

			XmlNodeList xnl = ownerObject.getOwnerCollection().GetNodeList("prop","type","Z");
			int nCount = xnl.count();
			// A set, so a field is filled once even if several props point to matching
			// collections.
			Set fieldNames = new HashSet<>();
			for(int i = 0; i < nCount; ++i)
			{
				XmlNode xn = xnl.get(i);
				XoneDataCollection xdc = ownerObject.Contents(xn.getAttribute("contents"));
				if(xdc != null && collections.contains(xdc))
					fieldNames.add(xn.getAttribute("name"));
			}

			if(fieldNames.isEmpty())
				return;

			// Filling is handed to the UI thread, and only after the field names have been
			// gathered here.
			UiThreadRunner.run(new Runnable()
			 {
				 @Override
					public void run()
				 {
					fillObjectSet(ownerObject, fieldNames);
				 }
			 });
		}

	@ScriptAllowed
		public String name()
		{
			return getName();
		}

		public void copyMacros(XoneDataCollection retVal)
		{
			Enumeration enu = macros.keys();
			String name = "";
			while(enu.hasMoreElements())
			{
				// Macro values are cast to String, so every stored macro must be text.
				name = (String)enu.nextElement();
				retVal.setMacro(name, (String)macros.get(name));
			}
		}

		public final boolean hasFieldMapping(String fieldName)
		{
			boolean result = false;
			try
			{
				// A field counts as mapped only when both "mapcol" and "mapfld" are non-empty.
				if(!TextUtils.isEmpty(FieldPropertyValue(fieldName, "mapcol")) && !TextUtils.isEmpty(FieldPropertyValue(fieldName, "mapfld")))
					result = true;
			}
			catch(Exception ex)
			{
				// Treated as not mapped
			}
			return result;
		}

	/**
	* Reads or writes an indexed macro or variable. An access type of 1 writes, 2 reads.
	**/
		public final Object accessIndexedProperty(String propertyName, int accessType, Object[] args)
		{
			// The property name is matched case-insensitively as "macro" or "variables". Any other
			// name, or an access type other than 1 or 2, returns null.
			String lowerName = propertyName.toLowerCase(Locale.US);
			checkParamsPresent(propertyName, args);
			if(accessType != 1)
			{
				if(accessType == 2)
				{
					checkParamCount(propertyName, args, 1);
					// A string argument addresses the entry by name. Any other argument is
					// converted to an int index.
					if(args[0] instanceof String)
					{
						if(lowerName.equals("macro"))
							return getMacro(args[0].toString());

						if(lowerName.equals("variables"))
							return getVariables(args[0].toString());
					}
					else
					{
						if(lowerName.equals("macro"))
							return getMacro(NumberUtils.toInt(args[0]));

						if(lowerName.equals("variables"))
							return getVariableAt(NumberUtils.toInt(args[0]));
					}
				}
			}
			else
			{
				checkParamCount(propertyName, args, 2);
				if(args[0] instanceof String)
				{
					if(lowerName.equals("macro"))
					{
						// Macro values are converted to text, while variables keep the object as
						// given.
						setMacro(args[0].toString(), StringUtils.toText(args[1]));
						return null;
					}
					if(lowerName.equals("variables"))
					{
						setVariables(args[0].toString(), args[1]);
						return null;
					}
				}
				else
				{
					if(lowerName.equals("macro"))
					{
						setMacro(NumberUtils.toInt(args[0]), StringUtils.toText(args[1]));
						return null;
					}
					if(lowerName.equals("variables"))
						setVariableAt(NumberUtils.toInt(args[0]), args[1]);
				}
			}
			return null;
		}

		public void setNotifyFlag(boolean changed)
		{
			this.notifyFlag = changed;
		}

	@ScriptAllowed
		public XoneDataObject ownerObject()
		{
			return getOwnerObject();
		}

		public final void copyVariables(XoneDataCollection retVal)
		{
			Enumeration enu = variables.keys();
			String name = "";
			while(enu.hasMoreElements())
			{
				name = (String)enu.nextElement();
				retVal.setVariables(name, variables.get(name));
			}
		}

		public final boolean containsSpecialChar(String text)
		{
			// The characters checked are space, slash, both braces, backslash, comma, semicolon,
			// carriage return, newline, tab, colon and hash.
			String special = " /{}\\,;\r\n\t:#";
			for(int i = 0; i < special.length(); ++i)
				if(text.indexOf(special.charAt(i)) != -1)
					return true;

			return false;
		}

	/**
	* Setup the application for use
	*
	* @param app2 A XoneApplication object
	**/
		public void attachApplication(XoneApplication app2)
		{
			this.app = app2;
			this.messages = app2.getMessageHolder();

			// The key index is rebuilt from the items and each item is re-owned by this
			// collection. Items with an empty id are not indexed. A failure on one item is printed
			// and the loop goes on.
			for(XoneDataObject currentItem : (Vector<XoneDataObject>) items)
			{
				currentItem.setOwnerCollection(this);

				try
				{
					String keyValue = currentItem.GetObjectIdString();

					if(!TextUtils.isEmpty(keyValue))
						itemsByKey.put(keyValue, currentItem);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

	@ScriptAllowed
		public String propType(Object...args)
		{
			return getPropTypeValue(args);
		}

	@ScriptAllowed
	@Deprecated
		public String propVisibility(Object...args)
		{
			return getPropVisibility(args);
		}

	@ScriptAllowed
		public String propertyName(int index)
		{
			return PropertyName(index);
		}

		@Override
		public XoneDataCollection CreateClone()
		{
			XoneDataCollection retVal = new XoneDataCollection(this, "", this.browseMode);
			// If the clone's properties fail to load, null is returned. Otherwise the sort, the
			// filter, the macros and the variables are copied over.
			if(!retVal.loadProperties())
				return null;

			retVal.setSort(this.sort);
			retVal.setFilter(this.filter);
			copyMacros(retVal);
			copyVariables(retVal);
			return retVal;
		}

		public final boolean isSqlPrefiltered()
		{
			if(!this.useSqlParser)
				return false;

			// The SQL is parsed lazily on first use, and a parse failure raises -6631.
			if(this.parsedSql == null)
			if(!parseSql())
			{
				String msg = this.messages.fetch("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection \'{1}\'").replace("{0}","CXoneDataCollection::IsSqlPrefiltered").replace("{1}",this.collectionName);
				throw new XoneException(-6631, msg);
			}

			// A WHERE or ORDER clause in the main query or in any union part counts as
			// prefiltered.
			if(StringUtils.isEmpty(this.parsedSql.getWhereClause()) == false)
				return true;

			if(StringUtils.isEmpty(this.parsedSql.getOrderClause()) == false)
				return true;

			if(this.parsedSql.isUnion())
			{
				// Any filtered part of a union counts
				for(int j = 0; j < this.parsedSql.getUnionQueries().size(); ++j)
				{
					ParsedSql parsed2 = (ParsedSql)this.parsedSql.getUnionQueries().elementAt(j);
					if(StringUtils.isEmpty(parsed2.getWhereClause()) == false)
						return true;

					if(StringUtils.isEmpty(parsed2.getOrderClause()) == false)
						return true;
				}
			}

			return false;
		}

		public void setCurrentObject(XoneDataObject currentObject2)
		{
			this.currentObject = currentObject2;
		}

		public final boolean isUnionQuery()
		{
			// A parse failure here raises -10990.
			if(this.parsedSql == null)
				if(!parseSql())
				{
					String msg = this.messages.fetch("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection \'{1}\'").replace("{0}","CXoneDataCollection::IsUnionQuery").replace("{1}",this.collectionName);
					throw new XoneException(-10990, msg);
				}

			return this.parsedSql == null ? false : this.parsedSql.isUnion();
		}

		public void setReadOnlyFlag(boolean changed)
		{
			this.readOnlyFlag = changed;
		}

	@ScriptAllowed
		public void rebuildLayout(Object...params)
		{
			RebuildLayout();
		}

	@ScriptAllowed
		public boolean reload(TreeNode nodeToAdd)
		{
			return Reload(nodeToAdd);
		}

	/**
	* Removes an object from this data collection
	*
	*/
	@ScriptAllowed
		public boolean removeItem(Object...arg1)
		{
			Utils.checkArgCount("RemoveItem", arg1, 1);
			Object obj = arg1[0];

			if(obj == null)
				throw new IllegalArgumentException("RemoveItem".concat("(): Empty argument"));

			// A data object is removed by its index, a number is truncated by intValue (2.7
			// removes index 2), and text is used as a key.
			if(obj instanceof XoneDataObject)
				return this.RemoveItem(((XoneDataObject) obj).getObjectIndex());

			if(obj instanceof Number)
				return this.RemoveItem(((Number) obj).intValue());

			if(obj instanceof CharSequence)
				return this.RemoveItem(obj.toString());

			throw new IllegalArgumentException("RemoveItem(): Invalid argument of type ".concat(obj.getClass().getSimpleName()));
		}

		@Override
		public XoneDataObject CreateObject()
		{
			return createItem(true);
		}

		public void setVariableAt(int index, Object name)
		{
			this.variables.setAt(index, name);
		}

	@ScriptAllowed
		public boolean saveAll()
		{
			return SaveAll();
		}

		@Override
	@ScriptAllowed
		public void setFilter(String filterValue)
		{
			this.filter = filterValue;
		}

		@Override
	@ScriptAllowed
		public void setLinkFilter(String filterValue)
		{
			this.linkFilter = filterValue;
		}

		@Override
	@ScriptAllowed
		public void setMacro(int index, String name)
		{
			this.macros.setAt(index, name);
		}

		@Override
	@ScriptAllowed
		public void setSort(String sortValue)
		{
			this.sort = sortValue;
		}

	@ScriptAllowed
		public void setVariable(String aName, Object aValue)
		{
			// A null value removes the variable instead of storing null.
			if(aValue==null)
			{
				if(this.variables.contains(aName))
					this.variables.remove(aName);
			}
			else
				this.variables.put(aName, aValue);
		}

		@Override
	@ScriptAllowed
		public void setVariables(String name, Object value)
		{
			setVariable(name, value);
		}

	/**
	* Starts browsing the collection
	**/
	@ScriptAllowed
		public boolean startBrowse(Object...arg1)
		{
			Utils.checkArgRange("StartBrowse", arg1, 0, 1);

			if(arg1 == null || arg1.length == 0)
				return this.StartBrowse();

			// An argument that cannot be read as a boolean browses as if false had been given.
			boolean bForward = StringUtils.parseBoolean(arg1[0],false);
			return this.beginBrowse(bForward);
		}

	@ScriptAllowed
		public boolean stringKey()
		{
			return this.usesStringKeys();
		}

	@ScriptAllowed
		public Object swapItems(Object...args)
		{
			return this.wrapSwapItemsVbs(args);
		}

		public XoneDataObject createItem(boolean isNew)
		{
			String typeName;
			// The type resolved from the prog id is stored in className, so later calls take the
			// user class mapping branch.
			if(StringUtils.isEmpty(this.className))
			{
				typeName = this.app.resolveTypeName(this.progId);
				this.className = typeName;
			}
			else
				typeName = this.app.mapUserClassName(this.className);

			ViewLayout layout = this.viewLayout;
			// Any existing layout is invalidated before the new object is built.
			if(layout != null)
				layout.invalidate();

			XoneDataObject retVal;

			// Matching is case-insensitive, and a null type name falls through to the plain data
			// object.
			switch((typeName == null ? "" : typeName).toLowerCase(Locale.US))
			{
				case "xoneuser":
				retVal = new SelectableView(this);
				break;

				case "xonecompany":
				retVal = new UserAwareDataObject(this);
				break;

				default:
				retVal = new XoneDataObject(this);
				break;
			}

			retVal.onCreate(isNew);
			return retVal;
		}

		public boolean isUniqueValue(String value)
		{
			return this.getConnection().isUniqueRowID(this.getFixedObjectName(), value);
		}

		public final Object getObjectIndexValue(Object[] arg2)
		{
			checkParamsPresent("ObjectIndex", arg2);
			checkParamCount("ObjectIndex", arg2, 1);

			Object value = arg2[0];
			// Only data objects are accepted. Any other value raises a type mismatch with code
			// -9100.
			if(value instanceof XoneDataObject)
				return ObjectIndex((XoneDataObject)value);

			String msg = "VBS Runtime Error. Type Mismatch (1)";
			throw new XoneException(-9100, msg);
		}

		public void setSuppressed(boolean changed)
		{
			this.suppressed = changed;
		}

		@Override
	@ScriptAllowed
		public String toString()
		{
			// For example, a collection named "Orders" gives something like
			// "Collection.Orders.@1b6d3586".
			return "Collection." + this.getName() + ".@" + Integer.toHexString(this.hashCode());
		}

		public boolean endAndClear()
		{
			// Clearing happens only after browsing has ended and while every item is still active.
			// Otherwise false is returned and nothing is cleared.
			if(this.EndBrowse()==false)
				return false;

			for(int i = 0; i < this.items.size(); ++i)
				if(((XoneDataObject)this.items.elementAt(i)).isActive() == false)
					return false;

			return this.Clear();
		}

	/**
	* Reads the collection's properties from its definition node
	*
	* @returns True or false
	**/
		public boolean loadProperties()
		{
			try
			{
				XmlNode definitionNode = this.definition;
				// Without a definition node nothing is read and loading counts as successful.
				if(definitionNode == null)
					return true;

				this.collectionName = definitionNode.getAttribute("name");

				if(StringUtils.isEmpty(this.collectionName))
					throw new Exception(this.messages.fetch("SYS_MSG_COLL_NONAME" , "Cannot create a collection with an empty name."));

				if(this.allConnectionsValid() == false)
				{
					Utils.logMessage("XOneAndroidFramework", "DataCollection.Load(): Cannot extract connections from collection ".concat(this.collectionName));
					return false;
				}

				// Extract current properties
				String connectionValue = this.CollPropertyValue("connection");

				if(StringUtils.isEmpty(connectionValue)==false)
				{
					this.connectionName = connectionValue;
					this.connection = this.app.getNamedConnection(connectionValue);
				}
				else
					this.connection = this.app.GetConnection();

				this.loadLayouts = StringUtils.toBoolean(this.CollPropertyValue("load-layouts"), true);
				this.indexed = StringUtils.toBoolean(this.CollPropertyValue("indexed"), false);
				this.checkOwner = StringUtils.toBoolean(this.CollPropertyValue("check-owner"), true);
				this.special = StringUtils.toBoolean(this.CollPropertyValue("special"), false);
				this.stringKeyEnabled = StringUtils.toBoolean(this.CollPropertyValue("stringkey"), false);
				this.loadAllObjects = StringUtils.toBoolean(this.CollPropertyValue("obj-loadall"), true);
				this.isVolatile = StringUtils.toBoolean(this.CollPropertyValue("volatile"), false);
				this.deferredLoad = StringUtils.toBoolean(this.CollPropertyValue("deferred-load"), true);
				this.logSql = StringUtils.toBoolean(this.CollPropertyValue("sql-debug"), false);
				String rawSql = this.CollPropertyValue("userawsql");
				// An explicit "userawsql" value wins. When it is absent, raw SQL is used exactly
				// when the connection does not support subqueries.
				this.useRawSql = StringUtils.toBoolean(rawSql, true);
				// Without an explicit value, the connection's subquery support decides
				if(StringUtils.isEmpty(rawSql) && this.getConnection() != null)
					this.useRawSql = !this.getConnection().getSubqueries();

				this.useSqlParser = StringUtils.toBoolean(this.CollPropertyValue("sql-parser"), true);

				String idfieldname = this.CollPropertyValue("idfieldname");

				if(StringUtils.isEmpty(idfieldname) == false)
				{
					this.idFieldName = idfieldname;
					// The key type is set only when an id field is declared: 1 for string keys, 0
					// otherwise.
					this.keyType = StringUtils.toBoolean(this.CollPropertyValue("stringkey"),false) ? 1 : 0;

					// A comma marks a compound key, for example "ID,LINE".
					if(this.idFieldName.contains(","))
						compoundIdField = true;
				}

				String prefix = this.CollPropertyValue("object-prefix");

				if(StringUtils.isEmpty(prefix) == false)
					this.objectPrefix = prefix;

				this.linkFilter = this.CollPropertyValue("filter");
				this.sort = this.CollPropertyValue("sort");
				this.lookupMacro = this.CollPropertyValue("lookup-macro");

				this.sqlText = this.CollPropertyValue("sql");

				if(StringUtils.isEmpty(this.sqlText) == false)
				{
					// A sentence without spaces is a plain table name
					this.sqlIsTableName = this.sqlText.indexOf(' ')  == -1;
				}

				this.progId = this.CollPropertyValue("progid");
				this.className = this.CollPropertyValue("classname");

				this.parentName = this.CollPropertyValue("inherits");

				// Fix for collection inheriting stuff from itself!
				if(TextUtils.isEmpty(this.parentName) == false)
				{
					if(this.parentName.equals(this.collectionName))
						this.parentName = "";
				}

				String thresholdValue = this.CollPropertyValue("threshold");

				// Threshold and max rows keep their previous values when the attribute is absent.
				if(!StringUtils.isEmpty(thresholdValue))
					this.threshold = NumberUtils.toInt(thresholdValue);

				String maxRowsValue = this.CollPropertyValue("maxrows");

				if(!StringUtils.isEmpty(maxRowsValue))
					this.maxRows = NumberUtils.toInt(maxRowsValue);

				this.objectName = this.CollPropertyValue("objname");

				// Special collections keep an empty object name. All others fall back to the
				// collection name.
				if(StringUtils.isEmpty(this.objectName) && this.special == false)
					this.objectName = this.collectionName;

				this.updateObject = this.CollPropertyValue("updateobj");

				// The xlat flag is taken from the parent first. The own props are searched only
				// when the parent reports none.
				if(this.getParentCollection() != null)
					this.hasXlat = this.getParentCollection().getHasXlatProperties();

				if(this.hasXlat==false)
				{
					XmlNodeList xnl = this.GetNodeList("prop", "xlat", null, true);

					if(xnl.count() > 0)
						this.hasXlat = true;
				}

				// Collect formula and bit fields
				XmlNodeList aRes = this.definition.selectNodesWithFlag("prop", "formula", "", true);
				for(int j = 0; j < aRes.count(); ++j)
				{
					XmlNode aNode = aRes.get(j);
					this.formulaFields.add(aNode.getAttribute("name"));
				}

				aRes =  this.definition.selectNodesWithFlag("prop", "bit", "", true);
				for(int j = 0; j < aRes.count(); ++j)
				{
					XmlNode aNode = aRes.get(j);
					this.bitFields.add(aNode.getAttribute("name"));
				}

				this.loadIncludeLayouts();

				// Collections that can be browsed get a layout once. The others only have their
				// properties counted, and only before initialization.
				if(isBrowseAllowed())
				{
					if(this.viewLayout == null)
						RebuildLayout();
				}
				else
				if(!this.initialized)
					countProperties();

				this.loadIncludes();
				return true;
			}
			catch(Throwable ex)
			{
				// Any failure, including the empty-name check above, leaves through rethrow.
				throw rethrow(ex);
			}
		}

		public final String getPropTypeValue(Object[] arg2)
		{
			checkParamsPresent("PropType", arg2);
			checkParamCount("PropType", arg2, 1);

			Object value = arg2[0];

			// Only a string property name is accepted. Otherwise error -19131 is raised.
			if(!(value instanceof String))
			{
				String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}","PropType").replace("{1}","1");
				throw new XoneException(-19131, msg);
			}

			return PropType(value.toString());
		}

	/**
	* Removes the callbacks bound to an event, given by its case-insensitive name
	**/
	@ScriptAllowed
		public void unbind(Object...args)
		{
			Utils.checkArgsNotNull("Unbind", args);
			Utils.checkArgCount("Unbind", args, 2);
			// The event name is read from the second of exactly two arguments.
			String eventName = StringUtils.asString(args[1],null);
			if(TextUtils.isEmpty(eventName))
				throw new IllegalArgumentException("Unbind".concat("(): Empty event name"));

			eventName = eventName.toLowerCase(Locale.US);

			// No callback in the first place
			Map callbacks = this.eventCallbacks;
			if(callbacks == null)
				return;

			// Nothing to remove
			BindingList cbList = (BindingList)callbacks.get(eventName);

			if(cbList == null)
				return;

			// Delegate to the binding list
			cbList.removeRemovable();
		}

	@ScriptAllowed
		public void unlock()
		{
			Unlock();
		}

	/**
	* Replaces the ##...## macros of a SQL sentence with the current company, user and object values
	**/
		public final String replaceSqlMacros(String sql)
		{
			// Only the "=##TOKEN##" forms are rewritten for the company and user macros, so a
			// macro with no leading "=" is left in the text. If there is no current company, every
			// company and user macro stays as written. If the text has no "##" at all, it is
			// returned before the connection's custom operator step runs.
			String result = sql;
			if(!sql.contains("##"))
				return sql;

			boolean hasEntId = sql.contains("##ENTID##");
			String nullClause = " IS NULL";
			if(hasEntId || sql.contains("##ENTIDCOLL##") || sql.contains("##USERID##") || sql.contains("##USERIDCOLL##")
					|| sql.contains("##ENTIDLEVEL##") || sql.contains("##ENTIDOWNER##"))
			{
				XoneDataObject currentCompany = this.app.getCurrentCompany();
				if(currentCompany != null)
				{
					String entIdClause = "=" + currentCompany.getObjectIdForSql(true);
					String entIdCollClause;
					if(!StringUtils.isEmpty(this.app.getEntIdColl()))
					{
						String entIdColl = this.app.getEntIdColl();
						// A single value becomes an equality and a list becomes IN. For example,
						// "7" gives "=7" and "1,2" gives " IN (1,2) ". Any space also forces the
						// IN form.
						entIdCollClause = entIdColl.indexOf(',') == -1 && entIdColl.indexOf(' ') == -1 ? "=" + entIdColl : " IN (" + entIdColl + ") ";
					}
					else
						entIdCollClause = entIdClause;

					// With no user id list, the macro turns into " IS NULL" rather than an empty
					// IN list.
					String userIdCollClause = !StringUtils.isEmpty(this.app.getUserIdColl()) ? " IN (" + this.app.getUserIdColl() + ")" : " IS NULL";
					String replaced = StringUtils.replace(StringUtils.replace(StringUtils.replace(sql, "=##ENTID##", entIdClause), "=##ENTIDCOLL##", entIdCollClause), "=##USERIDCOLL##", userIdCollClause);
					if(replaced.contains("##ENTIDLEVEL##"))
					{
						String entIdLevelClause;
						if(!StringUtils.isEmpty(this.app.getEntIdLevel()))
						{
							String entIdLevel = this.app.getEntIdLevel();
							entIdLevelClause = entIdLevel.indexOf(',') == -1 && entIdLevel.indexOf(' ') == -1 ? "=" + entIdLevel
									: " IN (" + entIdLevel + ") ";
						}
						else
							entIdLevelClause = entIdClause;

						replaced = StringUtils.replace(replaced, "=##ENTIDLEVEL##", entIdLevelClause);
					}
					if(replaced.contains("##ENTIDOWNER##"))
					{
						String entIdOwner = this.app.getEntIdOwner();
						replaced = StringUtils.replace(replaced, "=##ENTIDOWNER##", !StringUtils.isEmpty(entIdOwner) ? "=" + entIdOwner : entIdClause);
					}
					// Double quotes become single quotes only on this path, that is, only when a
					// current company exists.
					String quoted = StringUtils.replace(replaced, "\"", "'");
					long userId = NumberUtils.toLong(currentCompany.readPropertyValue("MAP_IDCURRENTUSER"));
					// A user id of 0, including one that does not parse, yields " IS NULL".
					// Otherwise it yields "=" plus the number, for example "=42".
					result = StringUtils.replace(quoted, "=##USERID##", userId == 0L ? " IS NULL" : "=" + userId);
				}
			}
			// ##MID## is replaced even without a leading "=", and only while the connection is
			// replicating.
			if(result.contains("##MID##") && this.connection.getIsReplicating())
				result = StringUtils.replace(result, "##MID##", "'" + this.connection.getMID() + "'");

			if(result.contains("##ID##"))
			{
				XoneDataObject current = this.currentObject;
				if(current != null)
				{
					String id = current.getObjectIdForSql(true);
					// An id rendered as "NULL" becomes " IS NULL" so the comparison stays valid
					// SQL. Without a current object the macro is left as is.
					result = StringUtils.replace(result, "=##ID##", !id.equals("NULL") ? "=" + id : nullClause);
				}
			}
			return this.connection.ReplaceCustomOper(this, result, "##BIT##");
		}

		public final boolean loadCurrentItem()
		{
			try
			{
				XoneDataObject item = null;
				if(this.special)
				{
					this.currentItem = null;

					// A negative count means the size is not known yet, so it is taken from the
					// items held in memory.
					if(this.itemCount < 0L)
						this.itemCount = this.items.size();

					if(this.itemCount != 0L)
					{
						long position = this.arrayPosition;
						if(position >= 0L)
							this.currentItem = this.getItemAt((int)position);
					}

					return true;
				}

				// The current item is only reused when loading is deferred
				boolean isNode = (this.currentItem == null || this.deferredLoad == false);
				boolean isEmpty = false;

				// A missing or empty recordset always clears the current object and returns true
				// with no item.
				if( this.recordset == null || this.recordset.isEmpty() )
				{
					isEmpty = true;
					isNode = true;
				}

				if(isNode)
					clearCurrentObject();

				if(isEmpty)
					return true;

				if(!isNode)
					item = this.currentItem;

				if(item == null)
				{
					item = this.createItem(false);

					if(item == null)
					{
						String msg = this.messages.fetch("SYS_MSG_COLL_LOADCURRITEMFAIL_01", "{0} failed. Cannot create new object from collection \'{1}\'").replace("{0}","CXoneDataCollection::LoadCurrentItem").replace("{1}",this.collectionName);
						throw new XoneException(-1818, msg);
					}
				}

				// The order is zero-based, so row number 1 stores 0.
				item.SetPropertyValue("MAP_SYS_ORDER", this.rowNumber - 1L);

				if(this.deferredLoad == false)
				{
					if(!item.loadFromRecordSet(this.recordset))
						return false;
				}
				else
					item.setLoaded(true);

				this.currentItem = item;
				return true;
			}
			catch(XoneException ex)
			{
				// Framework exceptions pass through unchanged. Anything else is wrapped with code
				// -10089 and its message appended.
				throw ex;
			}
			catch(Exception ex)
			{
				String exceptionMessage = ex.getMessage();
				String msg = this.messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}","CXoneDataCollection::LoadCurrentItem");

				if(!TextUtils.isEmpty(exceptionMessage))
					msg+=exceptionMessage;

				throw new XoneException(-10089, ex, msg);
			}
		}

		public final Object getPropVisibilityValue(Object[] arg2)
		{
			checkParamsPresent("PropVisibility", arg2);
			checkParamCount("PropVisibility", arg2, 1);

			Object value = arg2[0];

			if(!(value instanceof String))
			{
				String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}","PropVisibility").replace("{1}","1");
				throw new XoneException(-19131, msg);
			}

			return PropVisibility(value.toString());
		}

	}
