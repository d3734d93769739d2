/*
 * Declares a bindable collection of IXoneObject items. Items can be fetched by key, index,
 * field/value pair or id, and traversed with a cursor through Move*, StartBrowse/EndBrowse and
 * getCurrentItem. Filters and sorting are shaped by macros, with raw and developed forms, and
 * items load and save as a batch. The collection also answers XPath node queries, formulas, groups
 * and property metadata, and exposes its parent collection and owner object.
 */
package com.pelvera.interfaces;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import activitysupport.TreeModel;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.ViewLayout;

@Keep
public interface IXoneCollection extends IXoneDataCommon, IBindable {

    /**
     * Four lookup overloads: by string key, by position, by field name and value, and by long id.
     */
    IXoneObject get(String value);
    IXoneObject get(int p_nIndex);
    IXoneObject get(String p_sFieldNameEx, Object p_oFieldValue);
    IXoneObject get(long pId);

    boolean DeleteItem(int index);
    boolean DeleteItem(String value);

    boolean AddFormula(String nFormulaID);
    boolean AddItem(IXoneObject pObject);
    boolean MoveTo(int p_nRecordSeq);
    /**
     * Cursor moves report success as a boolean.
     */
    boolean MoveFirst();
    boolean MoveLast();
    boolean MoveNext();

    /**
     * Lock and Unlock are meant to be called as a pair.
     */
    void Lock();
    void Unlock();

    ArrayList<String> GetFields();
    IXoneObject CreateObject();
    IXoneObject getCurrentItem();

    String getMacro(String p_sName);
    String getMacro(int p_sName);

    boolean EndBrowse();
    void setMacro(String p_sName, String p_sVal);
    void setMacro(int p_nNumber, String p_sVal);

    /**
     * Each filter has a raw form and a developed form; the developed getters return the text after
     * macro handling.
     */
    String getFilter();
    String getDevelopedFilter();

    String EvaluateAllMacros(String p_sFilter, boolean p_bForCheckReps);
    String getLinkFilter();
    String getDevelopedLinkFilter();
    void setFilter(String value);

    boolean getFull();
    void setLinkFilter(String value);

    void ClearCaches();
    /**
     * GetNodeList and GetNode each have an XPath form and a three-string form taking an
     * expression, a compare value and a compare column.
     */
    XmlNodeList GetNodeList(
            String p_sExpression,
            String p_sCompareValue,
            String p_sULCompareColumn);

    int ObjectIndex(IXoneObject value);

    String getSort();
    void setSort(String value);
    IXoneCollection CreateClone();

    XmlNode GetNode(String p_sXPath);

    XmlNodeList GetNodeList(String p_sXPath);

    ViewLayout getViewLayout();

    String getName();

    String variantToString(
            Object value,
            int p_nFieldType);

    XmlNode getData();

    <T> T ExecuteCollAction(String p_sAction);

    <T> T ExecuteCollAction(String p_sAction,
                            String p_sActionValue);

    XmlNode GetNode(
            String p_sExpression,
            String p_sCompareValue,
            String p_sULCompareColumn);

    boolean FieldExists(String p_sField);

    boolean NodeExists(String p_sNodeName, String p_sName);

    <T> T ExecuteCollAction(String p_sAction,
                            String p_sActionValue,
                            Object[] p_oActionValueExtra);

    <T> T ExecuteAction(String p_sAction);

    Map<String, TreeModel> getFormulas();

    boolean LoadAll();
    boolean SaveAll();
    String PropertyName(int p_nIndex);
    String PropType(String p_sName);
    String getIdFieldName();
    void RebuildLayout();
    String getObjectName();

    String PropVisibility(String p_sValue);

    boolean StartBrowse();
    boolean Clear();
    String CollPropertyValue(String p_sMask);

    /**
     * Overload of variantToString that also takes a macro string.
     */
    String variantToString(
            Object value,
            int p_nFieldType,
            String p_sMacro);

    IXoneCollection getParentCollection();

    IXoneObject getOwnerObject();

    boolean Reload(XmlNode p_oNode);

    boolean Reload(
            XmlNode p_oActionsNode,
            boolean p_bFilterDeleted);

    int FieldPropValueCount(
            String p_sField,
            String p_sPropertyID);

    boolean RemoveItem(String value);
    boolean RemoveItem(int p_nItemIndex);

    Collection<String> getOwnAttrsEvents();

    Collection<String> getAttrsEvents(String value, String p_sDataType);

    Set<String> getEvaluatedAttributes();

    int getCount();
    int getPropertyCount();
    XmlNode getProperties();
    String getFixedUpdateObjectName();

    int getGroupCount();

    String Group(int p_nGroupNumber);

    String GroupPropertyValue(
            String p_sGroupNum,
            String p_sPropMask);

    boolean getHasXlatProperties();
}
