package xone.runtime.core;

import app.script.ScriptObjectUtils;

import app.data2.CollectionCreator;
import app.data2.ExecutionContext;
import app.data2.ExpressionEvaluator;
import app.data2.QueryParams;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.events.BindingList;

import search.CollectionSorter;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;

import common.DataSourceSpec;
import common.NumberUtils;
import common.CalendarUtils;
import common.StringUtils;

import app.xml2.TreeNode;
import app.xml2.NodeList;
import app.xml2.NodeUtils;

import parcel.ParcelHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.json.JSONException;
import org.mozilla.javascript.a0_2;
import org.mozilla.javascript.u0_2;

import exceptions.XoneException;

import activitysupport.TreeModel;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.ViewLayout;

@ScriptAllowed
public class XoneDataCollection implements
    IRuntimeObject, DataCollectionInterface, IXoneCollection,
    Parcelable {
  public static final CollectionCreator CREATOR = new CollectionCreator();
  public String sortOrder;
  public String filter;
  public ParsedSql formulaCache2;
  public Vector deletedObjects;
  public String accessString;
  public boolean logSql;
  public Map eventCallbacks;
  public int maxRows;
  public long loadTime;
  public long lastAccessTime;
  public String linkFilter;
  public String parentName;
  public boolean browsing;
  public boolean cacheEnabled2;
  public boolean autoLoad;
  public boolean modified;
  public XoneDataObject currentObject;
  public XoneDataObject currentItem2;
  public boolean initialized = false;
  public final int collectionIndex;
  public String collectionName;
  public String connectionName;
  public String copyName;
  public boolean isDone;
  public long cachedSize;
  public int currentRow;
  public int currentIndex;
  public int parentPropertyCount;
  public int browseMode;
  public XmlNode definition;
  public String idFieldName;
  public int flags;
  public Vector items;
  public final Map itemsByKey;
  public final ExecutionContext macros;
  public final ExecutionContext variables;
  public final Vector stringNames;
  public final Map cache2;
  public NodeList nodes;
  public final List addedObjects;
  public final List pendingItems;
  public final Map formulaCache;
  public XoneApplication app;
  public Vector groupNodes;
  public ResourceLoader messages;
  public DataSourceSpec loader;
  public ViewLayout viewLayout;
  public Hashtable cachedResults;
  public Hashtable quotedNames;
  public XoneDataCollection parentCollection;

  public XoneDataCollection(XoneDataCollection collection, String copyName, int copyIndex) {
    this(collection.getOwnerApp(), collection.getData(), copyIndex);
    // The copy has no loader of its own.
    loader = null;
    viewLayout = collection.getViewLayout();
    nodes = collection.getNodes();
    cachedResults = collection.getFieldProperties();
    quotedNames = collection.getIndexes();
    initialized = true;
    parentCollection = collection.getParentCollection();
    this.copyName = copyName;
    // Only formulas that are ExpressionEvaluator instances are carried into the copy.
    if (collection.reloadFormulas()) {
      for (String str : (Set<String>) collection.getFormulas().keySet()) {
        TreeModel t = (TreeModel) collection.getFormulas().get(str);
        if (t instanceof ExpressionEvaluator) {
          formulaCache.put(str, t);
        }
      }
    }
  }

  /**
   * Reads in exactly the order writeToParcel writes. itemsByKey, cache2, addedObjects,
   * pendingItems and formulaCache always start empty here, and fields that are never written, such
   * as app and messages, stay unset.
   */
  public XoneDataCollection(Parcel parcel) {
    this.collectionIndex = parcel.readInt();
    this.collectionName = parcel.readString();
    this.connectionName = parcel.readString();
    this.copyName = parcel.readString();
    this.isDone = parcel.readInt() != 0;
    this.cachedSize = parcel.readLong();
    this.currentRow = parcel.readInt();
    this.currentIndex = parcel.readInt();
    this.parentPropertyCount = parcel.readInt();
    this.browseMode = parcel.readInt();
    this.definition = parcel.readParcelable(TreeNode.class.getClassLoader());
    this.idFieldName = parcel.readString();
    this.flags = parcel.readInt();
    this.items = new Vector<>(ParcelHelper.readList(parcel, XoneDataObject.CREATOR));
    this.itemsByKey = new Hashtable<>();
    this.macros = parcel.readParcelable(ExecutionContext.class.getClassLoader());
    this.variables = parcel.readParcelable(ExecutionContext.class.getClassLoader());
    this.stringNames = new Vector<>(ParcelHelper.readStringList(parcel));
    this.cache2 = new Hashtable<>();
    this.nodes = parcel.readParcelable(NodeList.class.getClassLoader());
    this.addedObjects = new ArrayList<>();
    this.pendingItems = new ArrayList<>();
    this.formulaCache = new Hashtable<>();
  }

  @Override
  public String NodePropertyValue(String str, String str2, String str3, boolean flag) {
    return NodePropertyValue(str, str2, str3);
  }

  @Override
  public String FieldPropertyValue(String str, String str2, boolean flag) {
    return FieldPropertyValue(str, str2);
  }

  /**
   * Field order here must match the Parcel constructor read for read. Adding, removing or
   * reordering a write breaks unparceling of every later field.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(collectionIndex);
    dest.writeString(collectionName);
    dest.writeString(connectionName);
    dest.writeString(copyName);
    dest.writeInt(isDone?1:0);
    dest.writeLong(cachedSize);
    dest.writeInt(currentRow);
    dest.writeInt(currentIndex);
    dest.writeInt(parentPropertyCount);
    dest.writeInt(browseMode);
    dest.writeParcelable(definition,flags);
    dest.writeString(idFieldName);
    dest.writeInt(this.flags);
    dest.writeTypedList(items);
    dest.writeParcelable(macros,flags);
    dest.writeParcelable(variables,flags);
    dest.writeStringList(stringNames);
    dest.writeParcelable(nodes,flags);
  }

  // Replaces an include-layout node with the nodes of the layout it refers to,
  // handing its group and frame down to them.
  public final XmlNode flattenIncludeLayout(XmlNode node, XmlNode parent) {
    XmlNode parentNode = parent;
    String str = node.getAttribute("group");
    String str2 = node.getAttribute("frame");
    XmlNode layout = app.loadIncludeLayout(node).getRoot();
    XmlNodeList layoutNodes = layout.getChildNodes();
    if (layoutNodes.count() > 0) {
      int count = layoutNodes.count();
      for (int i = 0;i < count;i++) {
        // The first child is placed relative to the include node itself, and each later child
        // relative to the node placed before it.
        if (parentNode==null) parentNode = node;
        XmlNode rnode = layoutNodes.get(i);
        String nodeName = rnode.getName();

        // Children inherit the include's group and frame only where they have none of their own.
        if ((nodeName.compareTo("prop")==0) ||
            (nodeName.compareTo("frame")==0) ||
            (nodeName.compareTo("include-layout")==0)) {
          String propGroup = rnode.getAttribute("group");
          String propFrame = rnode.getAttribute("frame");

          if ((TextUtils.isEmpty(propGroup)) && (!TextUtils.isEmpty(str)))
            rnode.setAttribute("group", str);

          if ((TextUtils.isEmpty(propFrame)) && (!TextUtils.isEmpty(str2)))
            rnode.setAttribute("frame", str2);

        }

        if (nodeName.compareTo("include-layout") == 0) {
          // Nested includes are flattened recursively. Placement continues from the last node they
          // inserted.
          parentNode = flattenIncludeLayout(rnode, parentNode);
          layout.hasChild(rnode);
        }else{
          rnode.removeChild(definition);
          definition.replaceChild(rnode, parentNode);
          parentNode = rnode;
        }
      }
      definition.hasChild(node);
    }
    // Returns the last node placed, so a caller can keep inserting after it. If the layout has no
    // children, the given parent is returned unchanged, which may be null.
    return parentNode;
  }

  public final void loadIncludeLayouts() {
    XmlNodeList includeLayoutNodes = definition.getElementsByName("include-layout");
    if (includeLayoutNodes.count() > 0) {
      Iterator iterator = includeLayoutNodes.iterator();
      while (iterator.hasNext()) {
        flattenIncludeLayout((XmlNode) iterator.next(), null);
      }
    }
  }

  public final void loadIncludes() {
    String str;
    String str2;
    Hashtable<String, String> fileNames = new Hashtable<>();
    XmlNodeList nodes = definition.getElementsByName("include");
    for (int i = 0; i < nodes.count(); i++) {
      XmlNode includeNode = nodes.get(i);
      String includeFile = includeNode.getAttribute("file");
      // A leading "/" or "\" is dropped, so the path resolves through fixPath2.
      if (includeFile.startsWith("/") || includeFile.startsWith("\\")) {
        includeFile = Utils.fixPath2(includeFile.substring(1), true);
      }
      str = includeNode.getAttribute("language");
      str2 = includeNode.getAttribute("encoding");
      boolean delayCompilation = StringUtils.parseBoolean(includeNode.getAttribute("delay-compilation"), false);

      String tmp = includeNode.getAttribute("compile");
      boolean compile = StringUtils.parseBoolean(tmp, true);

      // Defaults: ISO-8859-1 encoding and the application's script language. compile defaults to
      // true and delay-compilation to false.
      if (TextUtils.isEmpty(str2)) {
        str2 = "ISO-8859-1";
      }
      if (StringUtils.isEmpty(str)) {
        str = app.getDefaultScriptLanguage();
      }
      // The same file path is included only once per call, even if it is listed several times.
      if (!fileNames.containsKey(includeFile)) {
        if (str.compareToIgnoreCase("javascript") == 0) {
          getOwnerApp().includeJavascript(includeFile, str2, delayCompilation, compile, new QueryParams(this));
        } else if (app.loadVbsIncludeFile(includeFile, null, str, str2) == null) {
          throw new IllegalArgumentException("Cannot load include file " + includeFile);
        }
        fileNames.put(includeFile, includeFile);
      }
    }
  }

  public final String propertyGroupFromArgs(Object[] args) {
    checkParamsPresent("PropertyGroup", args);
    checkParamCount("PropertyGroup", args, 1);
    Object arg = args[0];
    // Only a String argument is accepted. Anything else raises the type-mismatch error with code
    // -19131.
    if (arg instanceof String) {
      return PropertyGroup(arg.toString());
    }
    throw new XoneException(-19131, messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyGroup").replace("{1}", "1"));
  }

  public final String propertyTitleFromArgs(Object[] args) {
    checkParamsPresent("PropertyTitle", args);
    checkParamCount("PropertyTitle", args, 1);
    Object arg = args[0];
    // Only a String argument is accepted. Anything else raises the type-mismatch error with code
    // -19130.
    if (arg instanceof String) {
      return PropertyTitle(arg.toString());
    }
    throw new XoneException(-19130, messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyTitle").replace("{1}", "1"));
  }

  public final String propertyNameFromArgs(Object[] args) {
    checkParamsPresent("PropertyName", args);
    checkParamCount("PropertyName", args, 1);
    return PropertyName(NumberUtils.toInt(args[0]));
  }

  public String formatDateValue(Object value) {
    return developValue(value, true);
  }

  public final boolean reloadFromArgs(Object[] args) {
    XmlNode node;
    Utils.checkArgsNotNull("Reload", args);
    // Accepts one or two arguments. The second is the force flag and defaults to false.
    Utils.checkArgRange("Reload", args, 1, 2);
    Object obj = Utils.getObjectArg(args, 0, null);
    boolean flag = Utils.getBooleanArg(args, 1, false);
    if (obj==null) {
      throw new NullPointerException("Reload" + "(): Empty XML node argument");
    }
    // The node may be given directly or inside an XoneXmlObjectWrapper. Any other type is
    // rejected.
    if (obj instanceof TreeNode) {
      node = (TreeNode)obj;
    } else if (obj instanceof XoneXmlObjectWrapper) {
      XoneXmlObjectWrapper wrapper = (XoneXmlObjectWrapper)obj;
      node = wrapper.getNode();
    } else {
      throw new IllegalArgumentException("Reload" + "(): Invalid parameter of type " + args[0].getClass().getSimpleName());
    }
    return Reload(node, flag);
  }

  @ScriptAllowed
  public boolean reload(Object... args) {
    return reloadFromArgs(args);
  }

  @Override
  public Object ExecuteCollAction(String nodePath, String action, Object[] params) {
    if (!StringUtils.isEmpty(nodePath)) {
      XmlNode node = GetNode(nodePath);
      if (node != null) {
        String typeAction;
        XmlNode actionNode ;
        if (!StringUtils.isEmpty(action)) {
          actionNode = node.createChildElement("action", "name", action);
        } else {
          actionNode = node.createTextNode("action");
        }
        if (actionNode != null) {
          typeAction = NodeUtils.getAttribute(actionNode, "type");
          // An action with no type runs as a script. Any other type returns null.
          if (StringUtils.isEmpty(typeAction)) typeAction = "runscript";

          if (typeAction.equals("runscript")) return DoRunScript(actionNode, params);

        }else
          if (logSql) System.out.println("Colección '"+getName()+"' ExecuteCollAction"+
                  " no encuentra el nodo action[name='"+(StringUtils.isEmpty(action)?"":action)+"']");

      }else
        if (logSql) System.out.println("Colección '"+getName()+"' ExecuteCollAction no encuentra el nodo '"+nodePath+"'");
    }
    return null;
  }

  @Override
  public Object ExecuteCollAction(String nodePath) {
    return ExecuteCollAction(nodePath, null);
  }

  @Override
  public boolean Reload(XmlNode node, boolean force) {
    // Without force, reloading with a definition equal to the current one changes nothing and
    // returns true.
    if ((!force) && definition.equals(node)) {
      return true;
    } else {
      this.definition = node;
      pendingItems.clear();
      cache2.clear();
      this.addedObjects.clear();
      this.macros.clear();
      this.nodes.clear();
      // -1 marks the position and cached size as unknown until loadProperties runs again.
      this.currentRow = -1;
      this.currentIndex = -1;
      this.cachedSize = -1;
      this.initialized = false;
      this.viewLayout = null;
      this.app.ClearCollPropValueCache(this.collectionName);
      return loadProperties();
    }
  }

  @ScriptAllowed
  public void createPersistData(String name, String... fields) {
    CollectionSorter.storeIndex(app.getContext(), app.getApplicationName(), name, this, fields, items, 0);
  }

  @ScriptAllowed
  public void createSearchIndex(String[] fieldNames) {
    createSearchIndex(getName(), fieldNames);
  }

  @ScriptAllowed
  public void doSearch(String str, String str2) {
    // deletedObjects holds the full list from before the first search. An empty second argument
    // puts that list back, and every search indexes into it rather than into the filtered items.
    if (TextUtils.isEmpty(str2)&&deletedObjects!=null) {
      items.clear();
      items = new Vector<>(deletedObjects);
      return;
    }
    List<Integer> list = CollectionSorter.search(app.getContext(), app.getApplicationName(), str, str2);
    if (deletedObjects==null) deletedObjects = new Vector<>(items);
    items.clear();
    for (Integer i : list) {
      // Indexes returned by the search that fall outside the saved list are skipped.
      if (i >= 0 && i < deletedObjects.size()) {
        items.add((XoneDataObject)deletedObjects.get(i));
      }
    }
  }

  @Override
  @ScriptAllowed
  public XoneApplication getOwnerApp() {
    return app;
  }

  @Override
  @ScriptAllowed
  public XoneDataObject getCurrentItem() {
    return currentItem2;
  }

  @Override
  public BindingList getEventCallback(String objectName) {
    if (eventCallbacks!=null&&eventCallbacks.containsKey(objectName)) {
      return (BindingList) eventCallbacks.get(objectName);
    }
    return null;
  }

  @Override
  @ScriptAllowed
  public XoneDataObject getOwnerObject() {
    return currentObject;
  }

  @Override
  @ScriptAllowed
  public String getMacro(String str) {
    if (!macros.containsKey(str)) {
      return null;
    }
    return (String) macros.get(str);
  }

  @Override
  @ScriptAllowed
  public void setMacro(String str, String str2) {
    // A null value is stored as "", so getMacro returns "" for it. getMacro returns null only for
    // a name that was never set.
    if (str2 == null) {
      str2 = "";
    }
    macros.put(str, str2);
    // The parsed SQL is discarded when the macro name occurs anywhere in accessString. This is a
    // substring match, so a short name can cause extra reparsing.
    if (formulaCache2!=null&&accessString.contains(str)) {
      formulaCache2 = null;
    }
  }

  @Override
  public XmlNodeList GetNodeList(String path) {
    XmlNodeList tmpNodes;
    tmpNodes = definition.getElementsByName(path);
    // Falls back to the parent only when nothing matches locally. The two lists are not merged
    // here.
    if ((tmpNodes==null||tmpNodes.count()==0)&&!StringUtils.isEmpty(parentName)) {
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) tmpNodes = xonecol.GetNodeList(path);
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return tmpNodes;
  }

  @Override
  public XmlNodeList GetNodeList(String name, String attr, String value) {
    XmlNodeList tmpNodes = definition.getElementsByAttribute(name, attr, value);
    if (TextUtils.isEmpty(parentName)) {
      return tmpNodes;
    }
    if (tmpNodes!=null&&tmpNodes.count()!=0) {
      // Add the parent's nodes that are not overridden here
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) {
          XmlNodeList parentNodes = xonecol.GetNodeList(name, attr, value);
          if (parentNodes!=null) {
            // A local node overrides the parent's node with the same key. The key is "id" for
            // groups and "name" for everything else. Parent nodes with no local match are
            // appended.
            String keyAttr = name.equals("group") ? "id" : "name";
            for (int i = 0; i < parentNodes.count(); i++) {
              if (!tmpNodes.containsNode(name, keyAttr, StringUtils.safeString(parentNodes.get(i).getAttribute(keyAttr)))) {
                tmpNodes.addNode(parentNodes.get(i));
              }
            }
          }
        }
      } catch (Exception e){
        e.printStackTrace();
      }
      return tmpNodes;
    }
    // With no local match, the parent's list replaces the local one. Errors from the parent are
    // printed and the local result is returned.
    try {
      XoneDataCollection xonecol = getParentCollection();
      if (xonecol!=null) tmpNodes = xonecol.GetNodeList(name, attr, value);
    } catch (Exception e){
      e.printStackTrace();
    }
    return tmpNodes;
  }

  @ScriptAllowed
  public void createSearchIndex(String str, String[] strArr) {
    CollectionSorter.storeIndex(app.getContext(), app.getApplicationName(), str, this, strArr, items, 1);
  }

  @Override
  @ScriptAllowed
  public XoneDataObject get(long jj) {
    // The long index is narrowed to int, so values beyond int range wrap.
    return getItemAt((int) jj);
  }

  @ScriptAllowed
  public XoneDataObject getObject(int i) {
    return getItemAt(i);
  }

  @ScriptAllowed
  public XoneDataObject getObject(String str) {
    return getObjectByKey(str);
  }

  @ScriptAllowed
  public XoneDataObject get(Object... objects) {
    return getObject(objects);
  }

  @ScriptAllowed
  public XoneDataObject getObject(IXoneObject obj) {
    return getObjectFromOwner(obj);
  }

  /**
   * Always returns true, even when the key is not present.
   */
  @Override
  public boolean RemoveItem(String str) {
    // Any change to the items drops the saved pre-search list, so a later empty search no longer
    // restores it.
    if (this.deletedObjects != null) {
      deletedObjects.removeAllElements();
      deletedObjects = null;
    }
    XoneDataObject obj = null;
    if (itemsByKey.containsKey(str)) {
      obj = (XoneDataObject) itemsByKey.get(str);
      itemsByKey.remove(str);
    }
    if (obj != null) {
      items.removeElement(obj);
      groupNodes.removeElement(obj);
    }
    // In browsing mode cachedSize follows the in-memory item count.
    if (this.browsing) {
      this.cachedSize = this.items.size();
    }
    this.cacheEnabled2 = false;
    return true;
  }

  @Override
  public boolean DeleteItem(int i) {
    // An out-of-range index is treated as a no-op and returns true.
    if (i >= 0 && i < items.size()) {
      XoneDataObject obj = (XoneDataObject) items.elementAt(i);
      // Browsing removes the item directly, without setUpdating or the isActive check.
      if (browsing) {
        return RemoveItem(i);
      }
      obj.setUpdating(isDone);
      // An item that is not active after setUpdating is kept, and false is returned.
      if (!obj.isActive()) {
        return false;
      }
      return RemoveItem(i);
    }
    return true;
  }

  @Override
  public XmlNode GetNode(String str, String str2, String str3) {
    XmlNode tmpNode;
    if (definition==null) return null;
    tmpNode = definition.createChildElement(str, str2, str3);
    if (tmpNode==null&&!StringUtils.isEmpty(parentName)) {
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) tmpNode = xonecol.GetNode(str, str2, str3);
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return tmpNode;
  }

  @ScriptAllowed
  public XoneDataCollection loadFromJson(a0_2 json) throws JSONException {
    if (json == null) {
      throw new IllegalArgumentException(("loadFromJson" + "(): Empty value"));
    }
    return loadFromJsonInternal(json, false);
  }

  @ScriptAllowed
  public XoneDataCollection loadFromJson(a0_2 json, u0_2 obj) throws JSONException {
    if (json == null) {
      throw new IllegalArgumentException(("loadFromJson" + "(): Empty value"));
    }
    return loadFromJsonInternal(json, ScriptObjectUtils.getBoolean(obj, "strictMode", false));
  }

  @ScriptAllowed
  public void bind(Object... objects) {
    bind(false, objects);
  }

  // Bits 1 and 2 move a date to the start of its day, bit 4 to its end;
  // bit 8 strips the quotes from the result.
  @Override
  public String variantToString(Object obj, int i) {
    Calendar calendar = null;
    boolean flag = false;
    if ((obj instanceof Date) || (obj instanceof Calendar)) {
      if (i != 0) {
        if (obj instanceof Calendar) {
          // The Calendar is cloned so the caller's value is not moved to the start or end of the
          // day.
          calendar = (Calendar) ((Calendar) obj).clone();
          obj = calendar;
        } else {
          calendar = CalendarUtils.toCalendar(obj);
          obj = calendar;
        }
        // Bits 1 and 2 win over bit 4, so i = 5 gives the start of the day, not the end. Only bit
        // 1 asks for the " 00:00:00" suffix to be dropped. For example, i = 9 moves the date to
        // midnight and strips the quotes.
        if ((i & 3) != 0) {
          // A Date is rejected here only when a time bit is set. With i = 8 the converted value
          // goes on unchecked.
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          // Fields 10, 12 and 13 are Calendar.HOUR, MINUTE and SECOND.
          calendar.set(10, 0);
          calendar.set(12, 0);
          calendar.set(13, 0);
          flag = (i & 1) != 0;
        } else if ((i & 4) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(10, 23);
          calendar.set(12, 59);
          calendar.set(13, 59);
        }
      }
    }
    String devValue = this.getConnection().DevelopObjectValue(obj);
    if (flag) {
      StringUtils.removeSuffix(devValue, " 00:00:00");
    }
    return (i & 8) != 0 ? Utils.stripQuotes(devValue) : devValue;
  }

  @Override
  public String variantToString(Object obj, int i, String str) {
    Calendar calendar = null;
    boolean flag = false;
    if ((obj instanceof Date) || (obj instanceof Calendar)) {
      if (i != 0) {
        if (obj instanceof Calendar) {
          calendar = (Calendar) ((Calendar) obj).clone();
          obj = calendar;
        } else {
          calendar = CalendarUtils.toCalendar(obj);
          obj = calendar;
        }
        if ((i & 3) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(10, 0);
          calendar.set(12, 0);
          calendar.set(13, 0);
          flag = (i & 1) != 0;
        } else if ((i & 4) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(10, 23);
          calendar.set(12, 59);
          calendar.set(13, 59);
        }
        // The default format applies only to a date with a nonzero i. Other values pass str
        // through as given, even when it is empty.
        if (TextUtils.isEmpty(str)) {
          str = "yyyy-MM-dd HH:mm:ss";
        }
      }
    }
    String devValue = this.getConnection().DevelopObjectValue(obj, str, false);
    if (flag) {
      StringUtils.removeSuffix(devValue, " 00:00:00");
    }
    return (i & 8) != 0 ? Utils.stripQuotes(devValue) : devValue;
  }

  public final String expandNowMacros(String value) {
    if (StringUtils.isEmpty(value)) {
      return value;
    } else if (!value.contains("##")) {
      return value;
    } else {
      String result = value;
      if (value.contains("##NOW")) {
        Calendar now = Calendar.getInstance();
        // ##NOW_TIME## is replaced before the time is cleared, so it keeps the current time. For
        // "##NOW_TIME## / ##NOW##", the first gets the current date and time and the second gets
        // today at midnight.
        if (value.contains("##NOW_TIME##")) {
          result = StringUtils.replace(result, "##NOW_TIME##", this.formatDateValue(now));
        }
        // Checked again on the result so that clearTime runs only when a date-only token remains.
        if (result.contains("##NOW")) {
          CalendarUtils.clearTime(now);
          String formattedNow = this.formatDateValue(now);
          if (result.contains("##NOW_NOTIME##")) {
            result = StringUtils.replace(result, "##NOW_NOTIME##", formattedNow);
          }
          if (result.contains("##NOW##")) {
            result = StringUtils.replace(result, "##NOW##", formattedNow);
          }
        }
      }
      return result;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
