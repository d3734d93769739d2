package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import fb.NumberUtils;
import fb.StringUtils;

import app.xml2.NodeUtils;

import ha.ExceptionWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import pa.XoneException;

import activitysupport.ResourceLoader;
import activitysupport.TreeModel;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import ta.LayoutItem;

@ScriptAllowed
public class XoneDataObject
    implements IRuntimeObject, IXoneObject, Parcelable {
    public boolean active;
    public boolean frozen;
    public boolean isReadOnly;
    public boolean browseOnly;
    public boolean creatingObject;
    public boolean creatingNew;
    public String changedField;
    public ConcurrentHashMap bindings;
    public boolean contentsLoaded;
    public final int kind;
    public boolean bound;
    public boolean autoSave;
    public boolean active2;
    public long objectId;
    public String idString;
    public ConcurrentHashMap values;
    public Vector changedFields;
    public Vector childNames;
    public Vector childObjects;
    public Hashtable collections;
    public Vector linkedObjects;
    public long idCounter;
    public XoneDataCollection ownerCollection;
    public ResourceLoader messages;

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
              String propComparison = this.FieldPropertyValue(itemName, "create");
              if(StringUtils.parseBoolean(propComparison, false)) {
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
      boolean success = this.executeDeleteActions(false);
      return success;
    }

    public final boolean processDeletedObject() {

        boolean result = true;

        for(int i3 = 0; i3 < this.childObjects.size(); ++i3) {
            android.support.v4.media.session.b_2.a(this.childObjects.elementAt(i3));

            if(this.isSupported(null)) {
                this.childObjects.removeElement(null);
                --i3;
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
      String tmp = entryPoint.toLowerCase(Locale.US);

      switch(tmp) {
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
            return this.invokeObjectProperty(tmp, type, args);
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
    public final boolean doAddContents(XmlNode node03) {
      if(node03 == null) {
        return true;
      }

      String str = NodeUtils.getAttribute(node03, "contents");
      if(StringUtils.isEmpty(str)) {
        return true;
      }

      XoneDataCollection coll = this.Contents(str);
      if(coll == null) {
        return true;
      }

      XmlNodeList keyNodes = node03.getElementsByName("key");
      int i2 = 0;
      XoneDataObject ob = null;
      Object fldValue = null;
      String keyFilter = "";

      for(i2 = 0; i2 < keyNodes.count(); ++i2) {
        // Crear los campos
        XmlNode cnf = keyNodes.get(i2);

        String fld = NodeUtils.getAttribute(cnf, "name");
        String ft  = coll.FieldPropertyValue(fld, "type");

        // A key whose name has no type in the target collection is ignored. The same holds for
        // fields below.
        if(StringUtils.isEmpty(ft)) {
          continue;
        }

        String value = NodeUtils.getAttribute(cnf, "value");
        // Original single quotes are parked as [%COMMENT], so trimChars strips only end quotes
        // that were not in the value. They are restored afterwards.
        value = StringUtils.replace(value, "'", "[%COMMENT]");
        value = PrepareSqlString(value);
        value = StringUtils.trimChars(value, "'");
        value = StringUtils.replace(value, "[%COMMENT]", "'");

        fldValue = this.parseValue(value, ft);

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

      XmlNodeList fieldXmlList = node03.getElementsByName("field");

      for(i2 = 0; i2 < fieldXmlList.count(); i2++) {
        // Crear los campos
        XmlNode xmlElement = fieldXmlList.get(i2);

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

      boolean save = StringUtils.parseBoolean(NodeUtils.getAttribute(node03, "save"), false);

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

        String ft = targetObject.FieldPropertyValue(name, "type");

        fldValue = this.parseValue(value, ft);

        Object fldActualValue = this.castTo(targetObject.GetPropertyValue(name), fldValue);

        String tp = fldValue.getClass().getName().toLowerCase();

        if(tp.equals("int") || tp.equals("long")) {
          fldValue = NumberUtils.toLong(fldActualValue) +
              NumberUtils.toLong(fldValue);
        }
        else if(tp.equals("double") || tp.equals("single")) {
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
     * Adds parseProp to found when its value contains "##FLD_<name>##". An empty value adds
     * nothing.
     */
    public final void collectFieldReferences(String value, String name, Set found, String parseProp, String xmlProp) {
        try {
            XoneDataObject ob = this;
            String sValue = ob.NodePropertyValue(value, parseProp, xmlProp, false);
            if (TextUtils.isEmpty((CharSequence)sValue)) {
                return;
            }
            String searchFor = "##FLD_" + name + "##";
            if (sValue.contains((CharSequence)searchFor)) {
                found.add(parseProp);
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
      TreeModel treeModel = item.getAltModel();
      return this.containsNamedItem(model, targetKey) ||
          this.containsNamedItem(treeModel, targetKey);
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

      String tmp = null;
      Enumeration eComp = this.collections.keys();
      XoneDataCollection coll = null;
      while(eComp.hasMoreElements()) {
          tmp = (String)eComp.nextElement();
          coll = (XoneDataCollection)this.collections.get(tmp);
          if(!coll.getFull()  && coll.isLoadable()) {
              if(!coll.LoadAll()) {
                  return false;
              }
          }
      }

      return true;


    }

    }
