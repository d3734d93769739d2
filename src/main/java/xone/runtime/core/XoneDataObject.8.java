package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import common.NumberUtils;
import common.StringUtils;
import common.TypeUtils;

import debug.DebugLog;
import errors.XoneException;
import app.events.BindingList;
import activitysupport.ResourceLoader;
import framework.ScriptScope;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import app.xml2.NodeUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.u0_2;
import app.script.ScriptConverters;
import support.ExecutionContext;
import app.data2.ValueHolder;

/**
 * Every public field can be read and written directly by other classes, so none of these rules is
 * enforced here alone.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    public boolean isReadOnly;
    public String changedField;
    public boolean updating;
    public boolean isDirty;
    public long objectId;
    public ConcurrentHashMap values;
    public ExecutionContext cache;
    public Vector changedFields;
    public ExecutionContext variables;
    public Hashtable collections;
    public long idCounter;
    public XoneDataCollection ownerCollection;
    public ResourceLoader messages;
    public Object lock;
    public Hashtable formulaCache;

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
            String message = messages.getString("SYS_MSG_OBJ_UPDATECNTFAIL", "{0} failed. Cannot find a contents named '{1}'.")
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
        return ScriptConverters.toNativeArray(GetAllContentNames());
    }

    @ScriptAllowed
    public u0_2 getAllVariables() {
        return ScriptConverters.toScriptObject(getVariablesMap());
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
        final String[] fields = (String[]) changedFields.toArray(new String[0]);
        return new NativeArray(fields);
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

    @ScriptAllowed
    public Object getObjectItem(Object... args) {
        return findObjectItem(args);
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
            String message = messages.getString("SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                    "{0} failed. Field '{1}' is not declared in collection '{2}'.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", fieldName).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1111, message);
        }
        if (!FieldExists(depthField)) {
            String message = messages.getString("SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                    "{0} failed. Field '{1}' is not declared in collection '{2}'.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", depthField).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1111, message);
        }
        // The id field's declared type must start with "N".
        if (!FieldPropertyValue(fieldName, "type").startsWith("N")) {
            String message = messages.getString("SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                    "{0} failed. Field '{1}' in collection '{1}' is not numeric.")
                    .replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", fieldName).replace("{2}", ownerCollection.getName());
            throw new XoneException(-1112, message);
        }
        Object value = get(fieldName);
        long depth = 0L;
        long parentId;
        // A null parent id means a root object with depth 0.
        if (value != null) {
            if (!TypeUtils.isNumber(value)) {
                String message = messages.getString("SYS_MSG_OBJ_UPDDEPTHFAIL_02",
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
            String message = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoUpdateDepth")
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
                        String message = messages.getString("SYS_MSG_COLL_UNDEFINEDFIELD",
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
                        Utils.writeLogFile("XOneDatabase.log", "GenerateField (" + fieldName + "): " + preparedSql);
                        DebugLog.write(preparedSql);
                    }
                    recordset = this.ownerCollection.getConnection().CreateRecordset(preparedSql);
                    if (recordset == null) {
                        throw new XoneException(-1999,
                                messages.getString("SYS_MSG_OBJ_GENERATEFLDFAIL",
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
                    String prefix = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ")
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
}
