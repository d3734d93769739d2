package xone.runtime.core;
import app.data2.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;
import sql.SqlCondition;

import util.PropertyLoader;
import util.NumberUtils;
import util.StringUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import error.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.XmlNode;
import layout.ViewLayout;
import app.xml2.NodeList;
import app.xml2.NodeUtils;

/**
 * Representa una coleccion de datos Xone
 */
@ScriptAllowed
public class XoneDataCollection
    implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable
{
    public String colorViewFieldName;
    public String cachedValue;
    public String sortExpression;
    public String dateToFieldName;
    public String filter2;
    public String linkFilter;
    public ParsedSql formulaCache2;
    public Vector deletedObjects;
    public String accessString;
    public boolean logSql;
    public String objectName;
    public Map attributeCache;
    public String groupByClause;
    public int rowLimit;
    public String dataConnector;
    public String selectClause;
    public Recordset recordset;
    public String updateObjectName;
    public String parentName;
    public boolean readOnly;
    public boolean loadAllObjects;
    public boolean browsing;
    public boolean itemsSynced;
    public boolean dirty;
    public boolean isRecordsetNew;
    public boolean cacheEnabled2;
    public boolean autoSave;
    public boolean isLocked;
    public final Object lock = new Object();
    public boolean initialized = false;
    public final int collectionIndex;
    public String collectionName;
    public String connectionName;
    public long cachedSize;
    public int recordCount;
    public int parentPropertyCount;
    public XmlNode definition;
    public String idFieldName;
    public int flags;
    public Vector items;
    public final Map itemsByKey;
    public final ExecutionContext macros;
    public final ExecutionContext variables;
    public final Vector itemList;
    public NodeList nodes;
    public XoneApplication app;
    public ResourceLoader messages;
    public HashMap propertyMap;
    public PropertyLoader loader;
    public ViewLayout viewLayout;
    public XoneDataCollection parentCollection;

    @Override
    public String NodePropertyValue(String nodeName, String propertyName, String propertyKey) {
        if (definition == null)
            return "";
        Map nodeCacheValues = app.getCollPropValueCache(collectionName, nodeName, propertyName);
        if ((nodeCacheValues != null) && (nodeCacheValues.containsKey(propertyKey))) {
            return (String) nodeCacheValues.get(propertyKey);
        }
        XmlNode platNode;
        String value, cls, platform;
        XmlNode price = definition.findChild(nodeName, "name", propertyName);
        if (price != null) {
            // Buscamos en el definition
            platform = getOwnerApp().getPlatform();
            // A platform-specific child overrides the node's own attribute, but only when it holds
            // a non-empty value.
            if (  !(StringUtils.isEmpty(platform)) &&
                  (platNode = price.findChild("platform", "name", platform)) != null) {

                value = NodeUtils.getAttribute(platNode, propertyKey);
                if (!StringUtils.isEmpty(value)) {
                    if (nodeCacheValues != null)
                        nodeCacheValues.put(propertyKey, value);
                    return translateOrLog(propertyName, propertyKey, value);
                }
            }
            if (!StringUtils.isEmpty(value = price.getAttributeValue(propertyKey))) {
                // Each found value is cached under propertyKey for this collection, node and
                // property, so later calls skip the definition and stylesheet search.
                if (nodeCacheValues != null)
                    nodeCacheValues.put(propertyKey, value);
                return translateOrLog(propertyName, propertyKey, value);
            }
            StyleRule stylerule;
            // Buscamos en el stylesheet
            if (app.hasVisualConditions()) {
                // La clase tiene prioridad con las clases de cada propiedad
                if (StringUtils.isEmpty(cls = price.getAttributeValue("class")))
                    if (app.isDebugging())
                        cls = definition.getAttributeValue("class");

                if (!StringUtils.isEmpty(cls)) {
                    // La busqueda debe ser primero por clase especifica de la propiedad y si no por genericas s/collection
                    List clss = Arrays.asList(cls.split(" "));
                    // The class list is reversed so the last class written in the attribute is
                    // tried first. For class="a b", "b" is looked up before "a".
                    Collections.reverse(clss);
                    Iterator it = clss.iterator();
                    stylerule = null;

                    String clsv;
                    while (it.hasNext()) {
                        clsv = ((String)it.next()).trim();
                        if (TextUtils.isEmpty(clsv))
                            continue;

                        // Each class is tried as "node.class" before the generic ".class", and the
                        // first rule found ends the search even if a later class would also match.
                        if ((stylerule =
                             app.FindStylesheetByClassName(nodeName + "." + clsv, propertyKey)) == null)
                            stylerule = app.FindStylesheetByClassName("." + clsv, propertyKey);
                        if (stylerule != null)
                            break;
                    }
                }
                else {
                    // With no class, the stylesheet is looked up by the node name alone.
                    stylerule = app.FindStylesheetByClassName(nodeName, propertyKey);
                }

                if (stylerule != null && !StringUtils.isEmpty(value = stylerule.getProperty(propertyKey))) {
                    if (nodeCacheValues != null)
                        nodeCacheValues.put(propertyKey, value);
                    return translateOrLog(propertyName, propertyKey, value);
                }
            }
            // An empty result is cached too, so a property with no value anywhere is not searched
            // again on the next call.
            if (nodeCacheValues != null)
                nodeCacheValues.put(propertyKey, "");
            return "";
        }
        else {
            // Si existe getParentCollection debemos envïarle el comando y no se encontro nada
            if (StringUtils.isEmpty(parentName) == false) {
                // When this collection does not define the node, the lookup goes to the parent
                // collection. The parent's result is not cached here. If parentName is set but no
                // parent collection is returned, error -17171 is thrown.
                XoneDataCollection coll = getParentCollection();
                if (coll != null) {
                    return coll.NodePropertyValue(nodeName, propertyName, propertyKey);
                }
                else {
                    throw new XoneException(
                                -17171,
                                messages.fetch(
                                           "SYS_MSG_COLL_XPROPVALUEFAIL",
                                           "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.")
                                .replace("{0}", "CXoneDataCollection::NodePropertyValue")
                                .replace("{1}", collectionName)
                                .replace("{2}", parentName));
                }
            }

            if (nodeCacheValues != null)
                nodeCacheValues.put(propertyKey, "");
            return "";
        }
    }

    public String getRowId() {
        return getConnection().GenerateRowId(getFixedObjectName());
    }

    public String qualifyCondition(String str) {
        return translateCondition(str, null);
    }

    final public XoneDataObject getObject(Object keyValue) {
        // Strings are looked up as keys, runtime objects by identity of the object, and any other
        // value is first converted with NumberUtils.toKey.
        if (keyValue instanceof String)
            return get(keyValue.toString());
        else if (keyValue instanceof IRuntimeObject)
            return findObject2((IRuntimeObject) keyValue);
        else
            return get(NumberUtils.toKey(keyValue));
    }

    /**
     * Obtiene el orinal que corresponde a la colección.
     * @param object Objeto a buscar en el arreglo.
     * @return Indice correspondiente al objeto (o -1 si no existe)
     */
    @Override
    public int ObjectIndex(IXoneObject object) {
        // The contains() check gives -1 for absent objects before the equals-based scan for the
        // position.
        if (!items.contains(object)) {
            return -1;
        }
        int i = 0;
        int rc = -1;
        XoneDataObject obj;
        while (i < items.size()) {
            if ((obj = (XoneDataObject) items.elementAt(i)).equals(object)) {
                rc = i;
                break;
            }
            i++;
        }
        return rc;
    }

    /**
     * Devuelve el constructor del WHERE de un recordset teniendo en cuenta
     * si se debe completar la cláusula WHERE o bien retornar la
     * cláusula de acceso.<br>
     * Este método también tiene encuenta si es una SELECT UNION donde se asegura el
     * anidamiento del FROM.
     *
     * @param sqlWhere WHERE a incluir en la cadena.
     *
     * @return WHERE ok.
     */
    public final String buildWhereClause(String sqlWhere) {
        // For a new-style recordset sqlWhere is only used after the row-id matcher has parsed
        // something. Without cacheEnabled2 the access string alone is returned, and a failed or
        // empty parse gives "".
        if (this.isRecordsetNew) {
            if (!cacheEnabled2)
                return getAccessString();

            if ((formulaCache2 == null) && (!initRowIdMatcher()))
                return "";
            return ((formulaCache2 == null) || (formulaCache2.getCount() == 0)) ?
                    "" : embedFiltersDefault(sqlWhere);
        }

        StringBuilder sb = new StringBuilder();
        // When dirty, the access string is placed after FROM without parentheses.
        if (this.dirty) {
            sb.append("SELECT * FROM ");
            sb.append(getAccessString());
            sb.append(" rrss WHERE ");
            sb.append(sqlWhere);
        }
        else {
            // Si es un SQL UNION mejor embeberlo en el FROM para no acarrear problemas.
            sb.append("SELECT * FROM (").append(getAccessString()).append(") rrss WHERE ").append(sqlWhere);
        }
        return sb.toString();
    }

    /**
     * Devuelve las banderas de caracteristicas de la colección.
     * @return Valor formado por flags asignados.
     */
    public int getFlags() {
        return flags;
    }

    @Override
    public String PropType(String fieldName) {
        String proptype = FieldPropertyValue(fieldName, "type");

        // The id field's type ignores its declared type: "N" when autoSave is false, "T" when it
        // is true. getFieldValue relies on the same rule to return the id as a Long.
        if (fieldName.equals(idFieldName)) {
            return !autoSave ? "N" : "T";
        }
        return StringUtils.isEmpty(proptype) ?
                "T" :
                proptype;
    }

    @Override
    public String PropVisibility(String fieldName) {
        String value = FieldPropertyValue(fieldName, "visible");
        if (StringUtils.isEmpty(value))
            return "1";
        // Only the exact strings "true" and "false" are mapped. Any other non-empty value is
        // returned as written.
        if (value.equals("true"))
            value = "1";
        else if (value.equals("false"))
            value = "0";
        return value;
    }

    public String PropertyGroup(String property) {
        // Recorre jerarquia y devuelve grupo
        XmlNode prop, group, groupplatform;

        XoneDataCollection col = this;
        // The property or button is searched up the parent chain, and the first collection that
        // defines it wins.
        do {
            if ((prop = col.GetNode("prop", "name", property)) != null)
                break;

            // ##Button
            if ((prop = col.GetNode("button", "name", property)) != null)
                break;

        } while ((col = col.getParentCollection()) != null);

        if (prop == null)
            return "General";

        String groupudid = NodeUtils.getAttribute(prop, "group");
        if (StringUtils.isEmpty(groupudid))
            return "General";
        col = this;


        // The group definition can live in any ancestor, not necessarily the one that defined the
        // property.
        do {
            group = col.GetNode("group", "id", groupudid);
        } while ((group == null) && ((col = col.getParentCollection()) != null));

        String platform = getOwnerApp().getPlatform();
        groupplatform =  StringUtils.isEmpty(platform) ?
                         null :
                         group.findChild("platform", "name", platform);

        // Title precedence is the platform child's title, then the group title, then the group
        // name.
        String groupTitle;
        if (!StringUtils.isEmpty(groupTitle =
                   groupplatform == null ? "" : NodeUtils.getAttribute(groupplatform, "title")))
            return groupTitle;

        if (!StringUtils.isEmpty(groupTitle = NodeUtils.getAttribute(group, "title")))
            return groupTitle;

        return NodeUtils.getAttribute(group, "name");
    }
    
    @Override
    public String PropertyName(int index) {
        String rc = null;
        // Property indices are shared with the parent chain. Indices below parentPropertyCount
        // belong to the parent, and the rest are offset into this collection's nodes. With
        // parentPropertyCount 3, index 5 reads nodes.get(2).
        if (index < parentPropertyCount) {
            if (getParentCollection() != null) {
                rc = getParentCollection().PropertyName(index);
            }
        }
        else {
            XmlNode n;
            // The property list is built lazily, under lock, so concurrent callers do not count
            // properties twice.
            synchronized (lock) {
                if ((nodes.count() == 0) && (!initialized))
                    countProperties();
            }
            if ((n = nodes.get(index - parentPropertyCount)) != null)
                rc = NodeUtils.getAttribute(n, "name");
        }
        return rc;
    }

    // Devuelve el titulo para un campo
    @Override
    public String PropertyTitle(String fieldName) {
        String title = FieldPropertyValue(fieldName, "title");
        if (!StringUtils.isEmpty(title))
            return title;

        title = FieldPropertyValue(fieldName, "caption");
        if (!StringUtils.isEmpty(title))
            return title;
        XoneDataCollection col = this;

        XmlNode prop;
        // El campo puede ser de un padre
        do {
            if ((prop = col.GetNode("prop", "name", fieldName)) != null)
                break;

            // ##Button
            if ((prop = col.GetNode("button", "name", fieldName)) != null)
                break;

        } while ((col = col.getParentCollection()) != null);

        if (prop == null)
            return fieldName;

        String platform = getOwnerApp().getPlatform();
        XmlNode pf =  StringUtils.isEmpty(platform) ?
            null :
            prop.findChild("platform", "name", platform);

        // Precedence is the platform title, then the platform caption, then the prop's title, then
        // its caption, then its text.
        String nTitle = pf == null ?
                            "" :
                            StringUtils.isEmpty((nTitle = NodeUtils.getAttribute(pf, "title"))) ?
                                pf.getAttributeValue("caption") :
                                nTitle;

        if (!StringUtils.isEmpty(nTitle))
            return nTitle;

        if (!StringUtils.isEmpty(nTitle = NodeUtils.getAttribute(prop, "title")))
            return nTitle;

        if (StringUtils.isEmpty(nTitle = prop.getAttributeValue("caption")))
            nTitle = prop.getText();
        if (!StringUtils.isEmpty(nTitle))
            return nTitle;

        // If every title source is empty, ordinary properties fall back to the field name.
        // Buttons, whether a button node or type "B", return the empty title.
        if (!prop.getName().equals("button")) {
            String type = prop.getAttributeValue("type");
            if (StringUtils.isEmpty(type) || !type.equals("B"))
                return fieldName;
        }
        return nTitle;
    }

    public String translateCondition(String sqlCondExp, ParsedSql parsed) {
        final char SQLCHAR_OPERATOR_LB      = '(';
        final char SQLCHAR_OPERATOR_RB      = ')';
        final char SQLCHAR_OPERATOR_LT      = '<';
        final char SQLCHAR_OPERATOR_EQ      = '=';
        final char SQLCHAR_OPERATOR_GT      = '>';

        StringBuilder sb = new StringBuilder();
        StringBuilder operator = new StringBuilder();
        String possibleField = "";

        if (StringUtils.isEmpty(sqlCondExp))
            return sqlCondExp;

        boolean isOper = false,
                isFieldName = false,
                isString = false;
        int pos;
        // Conditions are only rewritten for a new-style recordset. Otherwise the input is returned
        // unchanged.
        if (!isRecordsetNew)
            return sqlCondExp;

        if (parsed == null) {
            if (this.formulaCache2 == null)
                initRowIdMatcher();
            parsed = this.formulaCache2;
        }

        if (parsed != null) {
            SqlCondition condition = parsed.getCondition();
            // A parsed condition without an expression means there is nothing to qualify, so the
            // input is returned unchanged.
            if ((condition != null) && (condition.getExpression() == null))
                return sqlCondExp;
        }

        int len = sqlCondExp.length();
        char act;
        // Tokenizer: separators are copied through, quoted text is copied verbatim, and each bare
        // word is collected and qualified before the operator text that follows it. For "a = 1"
        // the result is qualifyField("a") + " = 1". The last word, "1", is appended as is, after
        // the loop.
        for (pos = 0; pos < len; pos++) {
            act = sqlCondExp.charAt(pos);
            boolean isSeparator = false;

            switch(act) {
                // Separadores
                case ',':
                case ' ':
                // Operators
                case SQLCHAR_OPERATOR_LT:
                case SQLCHAR_OPERATOR_EQ:
                case SQLCHAR_OPERATOR_GT:
                case SQLCHAR_OPERATOR_LB:
                case SQLCHAR_OPERATOR_RB:
                    isSeparator = true;
                    break;

                // A quote flushes any pending word unqualified and toggles string mode. Separators
                // inside a string are still copied through.
                case '\'':
                    // El campo pendiente se copia tal cual antes de la cadena
                    if (!StringUtils.isEmpty(possibleField)) {
                        sb.append(possibleField);
                        possibleField = "";
                        isOper = false;
                        isFieldName = false;
                    }
                    isString = !isString;
                    sb.append(act);
                    break;

                default:
                    if (isOper)
                        possibleField = possibleField + act;
                    else {
                        if (isString)
                            sb.append(act);
                        else {
                            // Operator begin
                            pos--;
                            isOper = true;
                        }
                    }
            }

            if (isSeparator) {
                if (isOper && (!isString)) {
                    operator = new StringBuilder();
                    // Ver si el proximo caracter es un operador
                    while ((pos < len) &&
                           ((sqlCondExp.charAt(pos) != ' ') &&
                            (isSqlOperatorChar(sqlCondExp.charAt(pos)))))
                        operator.append(sqlCondExp.charAt(pos++));

                    // Coloca todas las tabuladoras
                    while ((pos < len) &&
                        (sqlCondExp.charAt(pos) == ' '))
                        operator.append(sqlCondExp.charAt(pos++));

                    // The operator loops leave pos on the first non-operator character. Stepping
                    // back lets the for loop's increment land on it.
                    pos--;
                    isOper = false;
                    isFieldName = true;
                }
                else
                    sb.append(act);
            }

            if (isFieldName) {
                // Verificar si es un nombre/funcion pura, si es "is" y otros
                // operadores dejar el nombre tal cual esta
                String tmpUp = possibleField.toLowerCase();
                // SQL keywords such as IS, AND, OR, IN, BETWEEN and NOT are kept as written, so
                // only real field names pass through qualifyField.
                if (!(tmpUp.equals("is") || tmpUp.equals("and") ||
                      tmpUp.equals("or") || tmpUp.equals("in") ||
                      tmpUp.equals("between") || tmpUp.equals("not")))
                    possibleField = qualifyField(possibleField, parsed);
                sb.append(possibleField);
                sb.append(operator);
                possibleField = "";
                isFieldName = false;
            }
        }

        return sb.append(possibleField).toString();
    }

    public boolean hasRecordset() {
        return recordset != null;
    }

    public boolean isLogSql() {
        return logSql;
    }

    // Reconstruye la visualizacion de forma automatica
    @Override
    public void RebuildLayout() {
        int i;
        viewLayout = new ViewLayout();
        countProperties();
        viewLayout.build(this, -1);
        viewLayout.setColorViewField(this.colorViewFieldName);
        viewLayout.cachedValue = this.cachedValue;
        viewLayout.dateToFieldName = this.dateToFieldName;
        for (i = 0; i < nodes.count(); i++) {
            XmlNode prop = nodes.get(i);
            if (!StringUtils.parseBoolean(prop.getAttributeValue("subject"), false))
                continue;

            viewLayout.addSubject(prop.getAttributeValue("name"));
        }
    }

    @Override
    public boolean Reload(XmlNode node) {
        return Reload(node, false);
    }

    @Override
    public boolean RemoveItem(int index) {
        // Any pending list of deleted objects is discarded on every call, even when the index is
        // out of range.
        if (deletedObjects != null) {
            deletedObjects.removeAllElements();
            deletedObjects = null;
        }

        // An out-of-range index removes nothing, but the call still returns true and marks the
        // items as unsynced.
        if ((index >= 0) && (index < items.size())) {
            XoneDataObject obj = (XoneDataObject) items.elementAt(index);
            items.removeElement(obj);
            final String objKey;
            // Objects without an id string were never keyed, so there is nothing to remove from
            // itemsByKey.
            if (!TextUtils.isEmpty(objKey = obj.GetObjectIdString())) {
                itemsByKey.remove(objKey);
            }
        }
        // While browsing, cachedSize tracks the in-memory item count.
        if (browsing)
            cachedSize = items.size();
        itemsSynced = false;
        return true;
    }

    public final String normalizeOrderBy(String sqlOrder) {
        if (StringUtils.isEmpty(sqlOrder))
            return sqlOrder;

        String orderBy, ant, operator, field;
        int i, j;

        // Eliminar los flags constantes
        orderBy = sqlOrder.trim();
        if (StringUtils.isEmpty(orderBy))
            return orderBy;

        // Any ORDER BY entry starting with %, $ or # is removed, from the flag up to the next
        // comma. "a,%b,c" becomes "a,c" and "a,%b" becomes "a". After each removal the scan
        // restarts from the start of the shortened string.
        for (i = 0, j = orderBy.length(); i < j; i++) {
            ant = orderBy.substring(i, i + 1);
            if (ant.equals("%") || ant.equals("$") || ant.equals("#")) {
                int k = orderBy.indexOf(",", i);
                if (k == -1) {
                    if (i > 0) {
                        ant = orderBy.substring(i - 1, i);
                        if (ant.equals(","))
                            return orderBy.substring(0, i - 1);
                        else
                            return orderBy.substring(0, i);
                    }
                    return "";
                }
                else {
                    if (i > 0) {
                        ant = orderBy.substring(i - 1, i);
                        if (ant.equals(","))
                            orderBy = orderBy.substring(0, i - 1) +
                                      orderBy.substring(k + 1);
                        else
                            orderBy = orderBy.substring(0, i) +
                                      orderBy.substring(k + 1);
                    }
                    else
                        orderBy = orderBy.substring(k + 1);
                    j = orderBy.length();
                    i = -1;
                }
            }
        }
        orderBy = orderBy.trim();
        if (StringUtils.isEmpty(orderBy))
            return orderBy;

        // si es un query tipo UNION no se debe asegurar
        if (isRecordsetNew && !isUnionQuery()) {
            StringBuilder sb = new StringBuilder();

            boolean isOper = false,
                    isFieldName = false;
            int len, pos;

            operator = "";
            field = "";
            len = orderBy.length();
            for (pos = 0; pos < len; pos++) {
                ant = orderBy.substring(pos, pos + 1);
                // Separadores de distritos
                if ((ant.equals(" ")) || (ant.equals(","))) {
                    if (isOper) {
                        operator = orderBy.substring(pos, pos + 1);
                        // Coloca todas las tabuladoras
                        while ((pos < len) &&
                            (orderBy.substring(pos + 1, pos + 2).equals(" "))) {
                            operator = operator + orderBy.substring(pos, ++pos);
                        }

                        isOper = false;
                        isFieldName = true;
                    }
                    else
                        sb.append(ant);
                }
                else {
                    if (isOper)
                        field = field + ant;
                    else
                        pos--;
                    isOper = true;
                }

                if (isFieldName) {
                    // Verificar si es un nombre/funcion pura, si es "asc" o "desc"
                    // dejar el nombre tal cual esta
                    String tmpUp = field.toLowerCase();

                    // "asc" and "desc" in any case are kept verbatim. Every other word is passed
                    // to quotedFieldName.
                    if (tmpUp.equals("asc") || tmpUp.equals("desc"))
                        tmpUp = field;
                    else
                        tmpUp = quotedFieldName(field);

                    // Removing a flagged entry can leave doubled spaces or commas, and these are
                    // collapsed in the separator text.
                    if (operator.contains("  "))
                        operator = StringUtils.replaceText(operator, "  ", " ");
                    if (operator.contains(",,"))
                        operator = StringUtils.replaceText(operator, ",,", ",");
                    sb.append(tmpUp).append(operator);
                    operator = field = "";
                    isFieldName = false;
                }
            }
            if (!StringUtils.isEmpty(field)) {
                String tmpUp = field.toLowerCase();
                if (!(tmpUp.equals("asc") ||
                      tmpUp.equals("desc")))
                    tmpUp = quotedFieldName(field);
                else
                    tmpUp = field;
                sb.append(tmpUp);
                sb.append(operator);
            }

            orderBy = sb.toString();
        }

        return orderBy;
    }

    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public boolean SaveAll() {
        int i = 0;
        // Saving stops at the first object that fails. Objects saved before it stay saved, and
        // later ones are not attempted.
        while (i < items.size()) {
            XoneDataObject obj = (XoneDataObject) items.elementAt(i++);
            if (!obj.Save()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean StartBrowse() {
        return beginBrowse(false);
    }

    public final String resolveAccessString() {
        // Macros are only evaluated when the access string contains "##".
        return !accessString.contains("##") ?
                accessString :
                evaluateMacros(accessString);
    }

    /**
     * Obtiene la lista de objetos XoneDataObject que pertenecen a esta colección.
     * @return Vector conteniendo a los objetos.
     */
    public Vector getItemList() {
        return this.itemList;
    }

    public boolean isLoadAllObjects() {
        return loadAllObjects;
    }

    @Override
    public void Unlock() {
        this.isLocked = false;
    }

    /**
     * Get the current macros defined in this collection.
     * @return All macros defined.
     */
    public final Map getMacroMap() {
        // Returns a new map copied key by key, so changes to it do not affect the macros. It is
        // empty when there are no macros.
        Map current = new java.util.HashMap();
        if (macros == null)
            return current;

        Enumeration keys = macros.keys();
        String macroName;
        while (keys.hasMoreElements()){
            macroName = (String)keys.nextElement();

            current.put(macroName, macros.get(macroName));
        }
        return current;
    }

    public final boolean executeOnPrepare() {
        // Without an onprepare node the action is not run and false is returned.
        if (GetNode("onprepare") == null)
            return false;

        return (Boolean) ExecuteCollAction("onprepare");
    }

    @Override
    public XoneDataCollection getParentCollection() {
        if (parentCollection != null)
            return parentCollection;
        else if (StringUtils.isEmpty(parentName))
            return null;
        else if (!collectionName.equals(parentName))
            return parentCollection = app.GetCollection(parentName);

        throw new XoneException(-2322, "CXoneDataCollection::ParentCollection has failed for collection " +
                                       collectionName + ". Cannot define a parent collection as its own.");
    }

    /**
     * Maps all available variables.
     *
     * @return All available variables.
     */
    public final Map getVariableMap() {
        // Returns a new map copied key by key. It is empty when there are no variables.
        HashMap current = new HashMap();

        if (variables == null)
            return current;

        Enumeration keys = variables.keys();
        String varName;
        while(keys.hasMoreElements()) {
            varName = (String)keys.nextElement();

            current.put(varName, variables.get(varName));
        }

        return current;
    }

    /**
     * Cambia el string formateado adecuadamente para que sea enviado hacia el DBMS.
     * El string es evaluado conforme a lo que contiene y se le asigna, desasignan
     * macros y se formateas las fechas.
     *
     * Los siguientes son macros:
     *    ##FILTER##
     *    ##LINKFILTER##
     *    ##ACCESS_STRING##
     *    ##ROWID##
     * @param strIn Cadena de entrada a ser preparada.
     * @return Cadena preparada para el DBMS.
     */
    public String prepareSql(
            String strIn,
            boolean replaceGlobalVars,
            boolean dateTimeStamp) {
        if (StringUtils.isEmpty(strIn))
            return strIn;

        // No hace falta analizarla
        if (!strIn.contains("##"))
            return strIn;

        // No hay conexion
        if (getConnection() == null)
            return strIn;

        // Solo hacer el filter, intercambia y otras macros
        if (strIn.contains("##FILTER##")) {
            strIn = StringUtils.replaceText(strIn, "##FILTER##", StringUtils.quote(this.filter2));
            if (!strIn.contains("##"))
                return strIn;
        }

        // Filtro de la relacion
        if (strIn.contains("##LINKFILTER##")) {
            strIn = StringUtils.replaceText(strIn, "##LINKFILTER##", StringUtils.quote(this.linkFilter));
            if (!strIn.contains("##"))
                return strIn;
        }

        // Acceso de la coleeccion
        if (strIn.contains("##ACCESS_STRING##")) {
            strIn = StringUtils.replaceText(strIn, "##ACCESS_STRING##", StringUtils.quote(resolveAccessString()));
            if (!strIn.contains("##"))
                return strIn;
        }

        String strOut;
        // Checked after the three macros above. ##ROWID## is only replaced if one of them left a
        // "##" behind, or if none of them was present.
        strOut = strIn.contains("##ROWID##") ?
            StringUtils.replaceText(strIn, "##ROWID##", StringUtils.quote(getRowId())) :
            strIn;

        XoneConnectionData conn = getConnection();
        strOut = conn.PrepareSqlString(strOut, replaceGlobalVars, dateTimeStamp);
        if (strOut.contains("##BIT##"))
            strOut = conn.ReplaceCustomOper(this, strOut, "##BIT##");
        // Procesar ## para interactuar ;).
        if (strOut.contains("##"))
            strOut = app.expandPlaceholders(strOut);
        return strOut;
    }

    public NodeList waitAndGetNodes() {
        try {
            // Waits on the loader when there is one. Otherwise it polls every 5 ms on this
            // object's monitor until initialized is set. If interrupted, it stops waiting and
            // returns the current nodes.
            if (loader != null)
                loader.await();
            else {
                synchronized (this) {
                    while (!initialized)
                        wait(5);
                }
            }
        }
        catch (InterruptedException i) {

        }
        return this.nodes;
    }

    public Object getFieldValue(String name) {
        if (recordset == null)
            return null;

        try {
            Object rc;
            rc = recordset.getValue(name, getFieldTypeCode(PropType(name)));
            // Si el campo es el ID de la coleccion y no es N entonces devolver
            // el valor como long.
            if (name.equals(idFieldName)) {
                // With autoSave false, the id is always returned as a Long, whatever type the
                // recordset produced.
                if ((!autoSave) && (!(rc instanceof Long)))
                    rc = Long.valueOf((long)NumberUtils.toLong(rc));
            }

            return rc;
        }
        catch(Exception e){
            return null;
        }
    }
}
