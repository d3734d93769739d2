package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.events.BindingList;
import app.events.EventBinding;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import common.Base64Codec;
import common.NumberUtils;
import common.StringUtils;

import app.data2.CodedException;
import app.data2.ExecutionContext;
import app.data2.FilterResult;

import errors.XoneException;

import events.CursorState;
import events.MarkerEvent;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import threads.UiThreadRunner;

import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import app.xml2.NodeUtils;

/**
 * An object (record) of a {@link XoneDataCollection}, exposed to scripts.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable  {
    public boolean loaded;
    public boolean modified;
    public boolean deleted;
    public boolean isNew;
    public CursorState cursorState;
    public ConcurrentHashMap bindings;
    public boolean readOnly;
    public final int instanceId;
    public boolean dirty;
    public boolean locked;
    public long lastAccess;
    public ConcurrentHashMap values;
    public Vector childNames;
    public Vector developedXlatFields;
    public ExecutionContext executionContext;
    public Hashtable collections;
    public Hashtable attributes;
    public long lastUpdate;
    public XoneDataCollection ownerCollection;
    public ResourceLoader resourceLoader;

    // ------------------------------------------------------------------
    /**
     * Removes the decimal point of a number string (e.g. "1234.56") and inserts zeros between
     * the integer and decimal parts until the digit count matches the company's first positive
     * MAP_N value (checked from MAP_N5 down to MAP_N1), or 8 if there is none.
     */
    public final String padToCompanyMapLength(String input) {
        String result = input.trim();
        XoneDataObject company = getOwnerApp().getCompany();
        // The search runs from MAP_N5 down to MAP_N1, and the first positive value wins. When
        // there is no company or no positive value, the length stays 8.
        int mapLength = 8;
        if (null != company) {
            for (int i = 5; i > 0; --i) {
                Object mapValue = company.GetPropertyValue("MAP_N" + i);
                int v = mapValue == null ? 0 : NumberUtils.toInt(mapValue);
                if (v > 0) {
                    mapLength = v;
                    break;
                }
            }
        }
        int length = result.length();
        // 46 is the character code of '.'. Without a decimal point, the trimmed input is returned
        // as it is.
        int dotIdx = result.indexOf(46);
        if (dotIdx == -1) {
            return result;
        }
        String integerPart = result.substring(0, dotIdx);
        String decimalPart = result.substring(dotIdx + 1, length);
        // For "12.34" with a length of 8, this gives 8 - 4 = 4, so the result is "12000034". When
        // the digits already reach the length, padding is zero or negative and only the point is
        // removed.
        int padding = mapLength - (integerPart.length() + decimalPart.length());
        for (int n = 0; n < padding; ++n) {
            integerPart = integerPart + "0";
        }
        return integerPart + decimalPart;
    }

    // ------------------------------------------------------------------
    /**
     * Resolves the macro placeholders ([%VALUE], [%EAN-13-DC], [%TEXT-DATE], [%DAY], [%MONTH],
     * [%YEAR], [%RANDOM]) in the given template.
     */
    public final String replacePlaceholders(String markerSpec, String value) {
        // [%VALUE] is substituted first so that the EAN-13 check digit is computed over the first
        // 12 characters of the filled-in text.
        markerSpec = StringUtils.replace(markerSpec, "[%VALUE]", value == null ? "" : value);
        if (markerSpec.contains("[%EAN-13-DC]")) {
            markerSpec = StringUtils.replace(markerSpec, "[%EAN-13-DC]", computeEan13Check(markerSpec.substring(0, 12)));
        }
        // A single Calendar read makes every date placeholder in one template refer to the same
        // moment. Fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR.
        Calendar now2 = Calendar.getInstance();
        // Calendar months are zero-based
        if (markerSpec.contains("[%TEXT-DATE]"))
            markerSpec = StringUtils.replace(markerSpec, "[%TEXT-DATE]", String.format("%02d%02d%04d", now2.get(5), now2.get(2) + 1, now2.get(1)));
        if (markerSpec.contains("[%DAY]"))
            markerSpec = StringUtils.replace(markerSpec, "[%DAY]", String.format("%02d", now2.get(5)));
        if (markerSpec.contains("[%MONTH]"))
            markerSpec = StringUtils.replace(markerSpec, "[%MONTH]", String.format("%02d", now2.get(2) + 1));
        if (markerSpec.contains("[%YEAR]"))
            markerSpec = StringUtils.replace(markerSpec, "[%YEAR]", String.format("%04d", now2.get(1)));
        if (markerSpec.contains("[%RANDOM]")) {
            Random r2 = new Random();
            int ri1 = r2.nextInt(100000);
            int ri2 = r2.nextInt(100000);
            // Two numbers below 100000 are each padded to five digits, giving ten digits. For
            // example, 42 and 7 give "0004200007".
            markerSpec = StringUtils.replace(markerSpec, "[%RANDOM]", String.format("%05d%05d", ri1, ri2));
        }
        return markerSpec;
    }

    // ------------------------------------------------------------------
    /**
     * Collects the fields that depend on the given one and hands them to
     * {@link #onFieldsChanged(Set)} through the task runner.
     */
    public final void scheduleNotify(String fieldToNotify) {
        // Without a cursor state no notification is scheduled. The dependent fields are collected
        // on the calling thread, before posting.
        if (null == cursorState) {
            return;
        }
        Set targetFields = getDependentFieldNames(fieldToNotify);
        UiThreadRunner.post(() -> this.onFieldsChanged(targetFields));
    }

    @ScriptAllowed
    public void bind(Object... objectArray) {
        // Script binds are never replacing.
        bind(false, objectArray);
    }

    // ------------------------------------------------------------------
    /**
     * Registers a VBScript handler for the given control and event. When {@code replace} is set,
     * the removable bindings under that key are dropped first.
     */
    @Override
    public void bindVbscript(boolean replace, String controlName, String eventName, String script) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("bind"
                    + "(): Empty event name");
        }
        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("bind"
                    + "(): Empty control name");
        }
        // Bindings are keyed by event and control together, and the map is created on first use.
        String key = Utils.concatWithMarker(eventName, controlName);
        BindingList bindingList = null;
        if (bindings == null) {
            bindings = new ConcurrentHashMap<>();
            bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
            bindings.put(key, bindingList);
        } else {
            bindingList = (BindingList) bindings.get(key);

            if (null == bindingList) {
                bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
                bindings.put(key, bindingList);
            }
        }

        // With replace, only the removable bindings are dropped, and the new binding itself
        // carries the replace flag.
        if (replace) {
            bindingList.removeRemovable();
        }

        bindingList.add(new EventBinding(script, eventName, controlName, replace));
    }

    // ------------------------------------------------------------------
    /**
     * Stores a related child data collection under a specific child relationship {@code name} and assigns this
     * object as its current owner context.
     */
    public final void addSubCollection(String name, XoneDataCollection contentCollection) {
        collections.put(name, contentCollection);
        // The collection is stored first and then pointed at this object as its current owner.
        contentCollection.setCurrentObject(this);
    }

    // ------------------------------------------------------------------
    /**
     * Substitutes the ##FLD_, ##NONULL_ (1 or 0), ##OWN_ and ##VAL## placeholders of a SQL
     * fragment with values from the current runtime context.
     */
    public final String resolveSqlPlaceholders(String sql, Object replacementObj) {
        // ##FLD_ macros are expanded before the ##NONULL_ markers, so a field macro can produce a
        // ##NONULL_ marker that is still resolved below.
        if (sql.contains("##FLD_"))
            sql = replaceFieldMacros(sql, "##FLD_");
        int subStart = -1;
        // "##NONULL_QTY##" becomes "1" when QTY is a nonzero number and "0" otherwise. A marker
        // with no closing "##" ends the loop and stays in the text.
        while ((subStart = sql.indexOf("##NONULL_")) != -1) {
            int subEnd = sql.indexOf("##", subStart + 1);
            if (-1 == subEnd)
                break;
            // 9 is the length of "##NONULL_". The search for the closing "##" starts one past the
            // marker, and the marker's second '#' is followed by 'N', so it cannot match itself.
            String fldName = sql.substring(subStart + 9, subEnd);
            long propVal = NumberUtils.toLong(GetPropertyValue(fldName));
            String val = (0L != propVal) ? "1" : "0";
            subEnd += 2;
            sql = StringUtils.replace(sql, sql.substring(subStart, subEnd), val);
        }
        XoneDataObject parentObject = ownerCollection.getOwnerObject();
        // ##OWN_ macros are expanded only when this object's collection has an owner object.
        // Otherwise they stay in the returned SQL.
        boolean forceReplace = (parentObject != null && sql.contains("##OWN_"));
        String toSearch = forceReplace ? replaceFieldMacros(sql, "##OWN_") : sql;
        String repValue = toSqlValue(replacementObj);
        // The surrounding quotes of a quoted SQL literal are dropped so the template can place
        // ##VAL## inside its own quotes. For example, 'abc' is inserted as abc.
        if (repValue.startsWith("'")) {
            repValue = repValue.substring(1, repValue.length() - 1);
        }
        return StringUtils.replace(toSearch, "##VAL##", repValue);
    }

    // ------------------------------------------------------------------
    /**
     * Posts a change event for the given fields.
     */
    public void postFieldsChanged(Set fields) {
        // cursorState must be set, because the event goes through its dispatcher.
        this.cursorState.getDispatcher().post(new MarkerEvent(this, fields));
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCaches();
    }

    // ------------------------------------------------------------------
    /**
     * Duplicates this object; the optional first argument is passed on as a boolean flag.
     */
    @ScriptAllowed
    public XoneDataObject clone(Object... objectArray) {
        // Only a null array falls through to duplicate(). Any non-null array has its first element
        // read as the flag.
        if (null != objectArray) {
            return cloneRecord(StringUtils.toBoolean(StringUtils.asString(objectArray[0]), false));
        }
        return duplicate();
    }

    // ------------------------------------------------------------------
    /**
     * Retrieves a related child data collection managed by this object.
     */
    @ScriptAllowed
    public XoneDataCollection contents(Object... parameters) {
        return getContents2(parameters);
    }

    // ------------------------------------------------------------------
    /**
     * Stores a field-specific attribute override in this object's memory map,
     * removing it if the requested override value is null. Values starting
     * with ##FLD_ are not stored.
     */
    public final void setFieldOverride(String obj, String attr, String value) {
        // Overrides are keyed as "object:attribute". A "##FLD_" value leaves any existing entry
        // unchanged, and null removes it.
        String myKey = obj + ':' + attr;
        if (value != null) {
            if (!value.startsWith("##FLD_"))
                attributes.put(myKey, value);
        } else {
            if (attributes.containsKey(myKey))
                attributes.remove(myKey);
        }
    }

    // ------------------------------------------------------------------
    /**
     * Copies the owner object's source field into the target field, falling back to the
     * node's default value when the source is null.
     */
    public boolean addFieldValue(XmlNode dom) {
        // Returns true on every path that does not throw, including missing attributes and objects
        // without an owner.
        String sourceFld = NodeUtils.getAttribute(dom, "sourcefld");
        if (StringUtils.isEmpty(sourceFld))
                return true;

        String targetFld = NodeUtils.getAttribute(dom, "targetfld");
        if (StringUtils.isEmpty(targetFld))
                return true;

        String defVal = NodeUtils.getAttribute(dom, "default");
        XoneDataObject owner = ownerCollection.getOwnerObject();
        if (null == owner)
            return true;

        Object val = owner.get(sourceFld);
        if (null == val) {
            String sourceType = FieldPropertyValue(sourceFld, "type");
            if (StringUtils.isEmpty(sourceType)) {
                String msg = resourceLoader.fetch("SYS_MSG_OBJ_SETFLDVALFAIL", "{0} failed. Field '{1}' has no defined type. Possible undefined property.");
                msg = msg.replace("{0}", "CXoneDataObject::DoSetFldVal");
                msg = msg.replace("{1}", sourceFld);
                throw new XoneException(-8100, msg);
            } else if (!defVal.equals("##EMPTY##")) {
                if (sourceType.charAt(0) == 'T')
                    val = defVal;
                if (sourceType.charAt(0) == 'N') {
                    if (defVal.contains("##ENTID##")) {
                        XoneDataObject obj = getOwnerApp().getCompany();
                        defVal = StringUtils.replace(defVal, "##ENTID##", (null != obj) ? obj.getIdString(false) : "NULL");
                    }

                    if (defVal.contains("##CURRID##")) {
                        XoneDataObject obj = (XoneDataObject) getOwnerApp().getCurrency();
                        defVal = StringUtils.replace(defVal, "##CURRID##", (null != obj) ? obj.getIdString(false) : "NULL");
                    }

                    if (defVal.contains("##ID##")) {
                        defVal = StringUtils.replace(defVal, "##ID##", getIdString(false));
                    }

                    // "NULL" also stands in for a missing company or currency, so an unresolved
                    // ##ENTID##/##CURRID## on its own yields null.
                    if (defVal.equals("NULL")) {
                        val = null;
                    } else if (sourceType.length() == 1)
                        val = NumberUtils.toInteger(defVal);
                    else
                        val = NumberUtils.toDouble(defVal);
                }
            }
        }

        put(targetFld, val);
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Rewrites a '#'-separated or unseparated 20-digit code into the dash-separated
     * 4-4-2-10 form.
     */
    public final String normalizeGuid(String guidString) {
        String result = guidString;
        // A '#'-separated 22-character code "12345678#90#1234567890" and a plain 20-digit
        // "12345678901234567890" both become "1234-5678-90-1234567890".
        if (result.substring(8, 9).equals("#") && result.substring(11, 12).equals("#")) {
            result = result.substring(0, 4) + "-" + result.substring(4, 8) + "-" +
                     result.substring(9, 11) + "-" + result.substring(12, 22);
        } else if (result.length() == 20 && !result.contains("#") && !result.contains("-")) {
            result = result.substring(0, 4) + "-" + result.substring(4, 8) + "-" + result.substring(8, 10) + "-" + result.substring(10, 20);
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Handles a failed validation rule: builds its message, then either throws it or,
     * with fail="setval", writes the rule's message into its destination field and marks
     * the result as valid.
     */
    public final FilterResult applyValidationRule(String fieldName, Object newVal, XmlNode rule, FilterResult objClearCorrect) {
        // A valid result passes through untouched, and no message is built.
        if (objClearCorrect.isValid()) {
            return objClearCorrect;
        }
        boolean raise = StringUtils.toBoolean(NodeUtils.getAttribute(rule, "raise"), true);
        String message = getErrorMessage(rule);
        if (StringUtils.isEmpty(message)) {
            message = resourceLoader.fetch("SYS_MSG_OBJ_RULEFAIL", "Validation rule for field '{0}' failed.").replace("{0}", fieldName);
        }
        // ##CRLF## is expanded before ##CORRECT## and ##VAL##, so line breaks inside the
        // substituted values are left as they are.
        if (message.contains("##CRLF##")) {
            message = StringUtils.replace(message, "##CRLF##", "\r\n");
        }
        if (message.contains("##CORRECT##")) {
            message = StringUtils.replace(message, "##CORRECT##", toSqlValue(objClearCorrect.getCorrectedValue()));
        }
        if (message.contains("##VAL##")) {
            message = StringUtils.replace(message, "##VAL##", toSqlValue(newVal));
        }
        String wrnCaption = NodeUtils.getAttribute(rule, "caption");
        if (StringUtils.isEmpty(wrnCaption))
            wrnCaption = resourceLoader.fetch("SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");
        String fail = NodeUtils.getAttribute(rule, "fail");
        // With no fail mode or fail="fail" and raise="false", or with any unrecognised fail mode,
        // the result is returned still invalid. Only "setval" marks it valid.
        if (StringUtils.isEmpty(fail) || fail.equals("fail")) {
            if (raise) {
                throw new CodedException(-7500, message);
            }
        } else if (fail.equals("setval")) {
            String dstFld = NodeUtils.getAttribute(rule, "dstfield");
            String repVal = NodeUtils.getAttribute(rule, "msg");
            repVal = PrepareSqlString(repVal);
            // Macros are evaluated only when the prepared text still contains "##".
            SetPropertyValue(dstFld, repVal.contains("##") ? ownerCollection.evaluateMacros(repVal) : repVal);
            objClearCorrect.setValid(true);
        }
        return objClearCorrect;
    }

    // ------------------------------------------------------------------
    /**
     * Passes a change record to the execution context.
     */
    public void recordChange(int changeId, Object changeObj) {
        executionContext.addChange(changeId, changeObj);
    }

    @ScriptAllowed
    public Object deleteObject(Object... params) {
        return deleteRecord();
    }

    public final String formatIdShort(String id) {
        return formatId(id, false);
    }

    // ------------------------------------------------------------------
    /**
     * Sets a field from the node's "field" and "value" attributes, parsing the value with the
     * field's declared type (or the node's "type" attribute if the field has none).
     */
    public final boolean doSetValue(XmlNode dom) {
        String valFld, v;
        valFld = NodeUtils.getAttribute(dom, "field");
        v = NodeUtils.getAttribute(dom, "value");
        // An empty value returns before the field name is checked, so a node without a field
        // attribute is ignored as long as its value is empty.
        if (StringUtils.isEmpty(v))
            return true;
        String fieldTypeValue;
        if (TextUtils.isEmpty(valFld)) {
            String msg = resourceLoader.fetch("SYS_MSG_OBJ_SETVALFAIL", "CXoneDataObject::DoSetVal failed. Field attribute is missing.");
            throw new CodedException(-1991, msg);
        }

        if (!FieldExists(valFld)) {
            String msg = resourceLoader.fetch("SYS_MSG_OBJ_SETVALFAIL", "{0} failed. Field '{1}' is not declared in collection '{2}.");
            msg = msg.replace("{0}", "CXoneDataObject::DoSetVal");
            msg = msg.replace("{1}", valFld);
            msg = msg.replace("{2}", ownerCollection.getName());
            throw new CodedException(-1991, msg);
        }
        Object o = null;
        fieldTypeValue = FieldPropertyValue(valFld, "type");
        // The field's declared type takes priority over the node's "type" attribute.
        if (StringUtils.isEmpty(fieldTypeValue))
            fieldTypeValue = NodeUtils.getAttribute(dom, "type");
        o = parseValue(v, fieldTypeValue);

        put(valFld, o);
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Computes the two control digits of a 20-digit account code ('#' and '-' are ignored);
     * returns null for any other length.
     */
    public final String computeCheckDigits(String guid) {
        // The weights apply to two separate blocks. The first check digit comes from characters 0
        // to 7 with weight1, and the second from characters 10 to 19 with weight2. Characters 8
        // and 9 are the existing control digits and never take part, so "XX" in that slot does not
        // matter.
        int[] weight1 = new int[]{4, 8, 5, 10, 9, 7, 3, 6};
        int[] weight2 = new int[]{1, 2, 4, 8, 5, 10, 9, 7, 3, 6};
        if (guid.indexOf('#') != -1) {
            guid = StringUtils.removeAll(guid, "#");
        }
        if (guid.contains("-")) {
            guid = StringUtils.removeAll(guid, "-");
        }
        String result = null;
        if (guid.length() == 20) {
            int i, d1, d2, r1 = 0, r2 = 0;
            for (i = 0; i < 10; ++i) {
                if (i < 8) {
                    r1 += NumberUtils.toInt(guid.substring(i, i + 1)) * weight1[i];
                }
                r2 += NumberUtils.toInt(guid.substring(i + 10, i + 11)) * weight2[i];
            }
            // Each sum becomes 11 minus its remainder mod 11, with 11 mapped to 0 and 10 mapped to
            // 1, so each result is a single digit. For example, first-block digits "00000001" give
            // r1 = 1*6 = 6 and d1 = 5.
            d1 = 11 - (r1 % 11);
            if (d1 == 11)
                d1 = 0;
            else if (d1 == 10)
                d1 = 1;
            d2 = 11 - (r2 % 11);
            if (d2 == 11)
                d2 = 0;
            else if (d2 == 10)
                d2 = 1;
            result = String.format("%d%d", d1, d2);
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Processes the value of a field according to its declared type (xlat development,
     * "TW" words, "X" encoded values, protected text, "TD" dates, "TC" codes and integer types).
     */
    public final Object processValue(String name, Object value) {
        Object result = value;
        String type = null;
        // A null value reads the stored raw value. A field in childNames has its xlat properties
        // developed first, and only once per field, tracked through developedXlatFields.
        if (null == value) {
            if (childNames.contains(name) && !developedXlatFields.contains(name)) {
                if (!developXlatProperties(name, true)) {
                    String msg = resourceLoader.fetch("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'");
                    msg = msg.replace("{0}", name);
                    throw new XoneException(-19991, msg);
                }
                developedXlatFields.addElement(name);
            }
            return getRawValue(name);
        }
        if (value instanceof String) {
            String strVal = value.toString();
            result = strVal;
            type = FieldPropertyValue(name, "type");
            // A field with no declared type is treated as text "T".
            if (StringUtils.isEmpty(type))
                type = "T";
            if (type.equals("TW")) {
                int workWeekVal = NumberUtils.toInt(value);
                result = getOwnerApp().getTextWord(workWeekVal);
            } else if (type.equals("X")) {
                // Empty values and fields declared with encode="none" keep the string as it is. A
                // field with a hash-type is Base64-decoded, but the result still holds the
                // undecoded string.
                if (StringUtils.isEmpty(strVal) || TextUtils.equals(FieldPropertyValue(name, "encode"), "none")) {
                } else {
                    byte[] decodedBytes = Base64Codec.decode(strVal);
                    if (StringUtils.isEmpty(FieldPropertyValue(name, "hash-type"))) {
                        result = StringUtils.fromBytes(decodedBytes);
                    }
                }
            } else {
                String pwFld = FieldPropertyValue(name, "protect");
                // Protection is off when the attribute is empty, "0" or "false". Any other value
                // unprotects the string before the format conversions below.
                if (!StringUtils.isEmpty(pwFld) && !pwFld.equals("0") && !pwFld.equals("false")) {
                    strVal = unprotectValue(strVal, pwFld);
                    result = strVal;
                }
                int strLen = strVal.length();
                switch (strLen) {
                    case 8:
                        if (type.equals("TD"))
                            result = String.format("%02d/%02d/%04d", Integer.parseInt(strVal.substring(6, 8)), Integer.parseInt(strVal.substring(4, 6)), Integer.parseInt(strVal.substring(0, 4)));
                        break;
                    case 22:
                        if (type.equals("TC") && strVal.substring(8, 9).equals("#") && strVal.substring(11, 12).equals("#"))
                            result = strVal.substring(0, 4) + "-" + strVal.substring(4, 8) + "-" + strVal.substring(9, 11) + "-" + strVal.substring(12, 22);

                        break;
                    default:
                        break;
                }
            }
        }
        // Type is still null when the value was not a String, so it is looked up here. "N" and
        // "NC" fields return the truncated integer, so 3.9 becomes 3.
        if (value instanceof Double || value instanceof Float) {
            Double myDoubleValue = NumberUtils.toDouble(value);
            if (StringUtils.isEmpty(type)) {
                type = FieldPropertyValue(name, "type");
            }

            if ("N".equals(type) || "NC".equals(type))
                return myDoubleValue.intValue();
        }
        // These two fields are removed from the value map after they are read.
        if (name.equals("MAP_MULTIPLE") || name.equals("MAP_REFINE"))
            values.remove(name);

        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Maps a "##index" reference to the name of the collection property with that index;
     * other names are returned unchanged.
     */
    public String resolvePropertyName(String name) {
        String result = name;
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        if (!result.startsWith("##")) {
            return result;
        }
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        XmlNode rootProperty = ownerCollection.getProperties();
        if (rootProperty == null) {
            return result;
        }
        // "##3" and "##3##" both look up the prop whose index is "3". An unknown index returns the
        // name unchanged.
        int otherPos = result.indexOf("##", 2);
        int endPos = otherPos < 0 ? result.length() : otherPos;
        String otherCaption = result.substring(2, endPos);
        XmlNode selProp = rootProperty.findChild("prop", "index", otherCaption);
        if (selProp == null)
            return result;

        return selProp.getAttribute("name");
    }

    @ScriptAllowed
    public Object executeNode(Object... objectArray) {
        return executeNodeScript(objectArray);
    }

    // ------------------------------------------------------------------
    /**
     * Brings a 20-, 22- or 23-character account code into the '#'-separated 22-character form
     * and fills in its control digits when they are "XX"/"xx" or {@code status} is set.
     */
    public final String formatId(String id, boolean status) {
        String result = id;
        // A 22-character id with no "xx"/"XX" is returned unchanged, even when status is true.
        // Status only forces recomputation once this branch is entered.
        if (id.length() != 22 || id.contains("xx") || id.contains("XX")) {
            // The 23-character dashed form "AAAA-BBBB-CC-DDDDDDDDDD" and the plain 20-digit form
            // are both rewritten to "AAAABBBB#CC#DDDDDDDDDD" before the control digits are filled
            // in.
            if (result.length() == 23 && id.charAt(4) == '-' && result.charAt(9) == '-' && result.charAt(12) == '-') {
                result = result.substring(0, 4) + result.substring(5, 9) + "#" + result.substring(10, 12) + "#" + result.substring(13, 23);
            } else if (result.length() == 20 && !result.contains("-")) {
                result = result.substring(0, 8) + "#" + result.substring(8, 10) + "#" + result.substring(10, 20);
            }
            // computeCheckDigits strips the '#' separators, so here it always sees 20 characters
            // and returns two digits rather than null.
            if (result.length() == 22 && (result.substring(9, 11).equals("XX") || result.substring(9, 11).equals("xx") || status)) {
                String checkDigits = computeCheckDigits(result);
                result = result.substring(0, 9) + checkDigits + result.substring(11, 22);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * For each "item" node, finds the matching object of the target collection by its "key"
     * nodes (creating it if missing), sets its "field" nodes and saves it.
     */
    public boolean processItems(XmlNode dom) {
        String idField = NodeUtils.getAttribute(dom, "idfield");
        String search = NodeUtils.getAttribute(dom, "coll");
        XoneDataCollection objColl = null;
        XmlNodeList items, itemKeys, itemFlds;
        String aux, filter = "";
        Object val;
        // "##SELF##" takes the collection straight from the app by name. Any other acc value is
        // read as a sub-collection of the object mapped through idfield.
        if (!NodeUtils.getAttribute(dom, "acc").equals("##SELF##")) {
            XoneDataObject refObject = getMappedObject(idField, search);
            if (null == refObject)
                return true;

            objColl = refObject.Contents(NodeUtils.getAttribute(dom, "acc"));
            if (null == objColl)
                return true;
        } else {
            objColl = getOwnerApp().GetCollection(search);
            if (null == objColl)
                return true;
        }
        items = dom.getElementsByName("item");
        for (int i = 0; i < items.count(); ++i) {
            XoneDataObject child;
            XmlNode item = items.get(i);
            itemKeys = item.getElementsByName("key");
            filter = "";
            for (int j = 0; j < itemKeys.count(); ++j) {
                XmlNode keyNode = itemKeys.get(j);
                String keyName = NodeUtils.getAttribute(keyNode, "name");
                String keyValue = NodeUtils.getAttribute(keyNode, "value");
                if (keyValue.equals("##EVAL##"))
                    keyValue = evaluateNode(keyNode);
                String keyPlace = NodeUtils.getAttribute(keyNode, "place");
                String fldType = objColl.FieldPropertyValue(keyName, "type");
                // Keys whose field has no declared type in the target collection are left out of
                // the filter.
                if (StringUtils.isEmpty(fldType))
                    continue;

                // Each key value is quoted by the object named in "place", and keys are joined
                // with AND.
                keyValue = resolveObjectReference(keyPlace, this, null, null).PrepareSqlString(keyValue);
                if (!StringUtils.isEmpty(filter))
                    filter = filter + " AND ";
                filter = filter + keyName + " = " + keyValue;
            }
            child = objColl.findFirstObject(filter);
            if (null == child) {
                // With no match, a new object is created and added before its fields are set.
                child = objColl.CreateObject();
                objColl.AddItem(child);
            }
            if (null == child)
                continue;

            itemFlds = item.getElementsByName("field");
            for (int j = 0; j < itemFlds.count(); ++j) {
                XmlNode fldNode = itemFlds.get(j);
                String fldName = NodeUtils.getAttribute(fldNode, "name");
                String fldValue = NodeUtils.getAttribute(fldNode, "value");
                if (fldValue.equals("##EVAL##"))
                    fldValue = evaluateNode(fldNode);
                String fldPlace = NodeUtils.getAttribute(fldNode, "place");
                String fldType = child.FieldPropertyValue(fldName, "type");
                val = null;
                // A field without a declared type is set to null.
                if (!StringUtils.isEmpty(fldType)) {
                    XoneDataObject myObject = resolveObjectReference(fldPlace, this, null, null);
                    fldValue = myObject.PrepareSqlString(fldValue);
                    if (StringUtils.toBoolean(NodeUtils.getAttribute(fldNode, "strip"), false))
                        fldValue = StringUtils.removeAll(fldValue, "'");
                    val = myObject.parseValue(fldValue, fldType);
                }
                child.SetPropertyValue(fldName, val);
            }
            aux = NodeUtils.getAttribute(item, "saldo");
            if (!StringUtils.isEmpty(aux)) {
                // The "saldo" field is read only for the side effects of getValue, and the value
                // is discarded.
                child.getValue(aux);
            }
            child.Save();
        }
        return true;
    }

    // ------------------------------------------------------------------
    /**
     * Computes the EAN-13 check digit (13th digit) of a 12-digit code; returns "0" for any other length.
     */
    public final String computeEan13Check(String codBarras) {
        int total = 0;
        int remainder = 0;
        if (codBarras.length() == 12) {
            // Even positions are weighted 1 and odd positions 3. For "400638133393" the sums are
            // 20 and 23*3 = 69, the total is 89, and the check digit is 10 - 9 = 1. A remainder of
            // 0 yields "0", and so does any length other than 12.
            for (int i = 0; i < codBarras.length(); ++i) {
                int digit = 0;
                if (i % 2 == 0) {
                    digit = NumberUtils.toInt(codBarras.substring(i, i + 1));
                        total += 1 * digit;
                } else {
                    digit = NumberUtils.toInt(codBarras.substring(i, i + 1));
                        total += 3 * digit;
                }
            }
            remainder = 10 - (total % 10);
            if (remainder == 10) {
                remainder = 0;
            }
        }
        String result = String.format("%01d", remainder);
        return result;
    }

    // ------------------------------------------------------------------
    /**
     * Not supported in this version; always throws.
     */
    public final String notSupported(String strVal, long pwFld) {
        throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
    }

    // ------------------------------------------------------------------
    /**
     * Replaces a field name by its "##index" reference when the owner collection uses indexes.
     */
    public String toIndexPlaceholder(String fieldName) {
        if (!ownerCollection.isSortableFlag())
            return fieldName;

        if (TextUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        if (ownerCollection.getProperties() == null) {
            return fieldName;
        }
        String indexValue = null;
        try {
            indexValue = ownerCollection.FieldPropertyValue(fieldName, "index");
        } catch (Exception e) {
            return fieldName;
        }
        if (TextUtils.isEmpty(indexValue)) {
            return fieldName;
        }
        // This is the inverse of resolvePropertyName: a field with index "3" becomes "##3". A
        // failed lookup keeps the name.
        fieldName = "##" + indexValue;
        return fieldName;
    }

    @ScriptAllowed
    public Object fieldPropertyValue(Object... objectArray) {
        return invokeFieldProperty("fieldPropertyValue", 2, objectArray);
    }
}
