/*
 * Declares a bindable data record: it has an id, an owner collection and app, a parent, and child
 * collections reachable by index or name. Field values are read and written through get/put and
 * the property accessors, with dirty state and old values. Script nodes, expressions and event
 * functions run in the record's context.
 */
package com.pelvera.interfaces;

import app.events.EventBinding;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.DependencyTracker;

@Keep
public interface IXoneObject extends IXoneDataCommon, IBindable {

    long getId();

    IXoneCollection getOwnerCollection();

    Object get(String p_nIndex);

    boolean FieldExists(String p_sField);

    boolean Save();

    @Override
    IXoneApp getOwnerApp();

    /**
     * Child collections are reachable by position or by name; GetAllContents and
     * GetAllContentNames list them all.
     */
    IXoneCollection Contents(int p_nIndex);

    IXoneCollection Contents(String p_sName);

    String GetObjectIdString();

    String PropertyGroup(String p_sName);

    Object GetPropertyValue(String p_sName);
    double GetDblVal(String p_sName);
    long GetLong(String p_sValue);
    XmlNode GetNode(String p_sXPath);
    int GetRawNumberField(String p_sFieldName);
    String GetRawStringField(String p_sFieldName);

    void SetPropertyValue(String p_sName, Object p_sVal);
    void SetFieldPropertyValue(String p_sName, String p_sValAttribute, String p_sPropName);

    String PrepareSqlString(String value);

    boolean ExecuteNode(XmlNode p_oNode, Object[] oObjectValue);
    XmlNodeList GetNodeList(String p_sXpath, String fields, String p_sPropCopyDefinition, boolean p_bUseCache);
    /**
     * put has a long-valued form and an Object-valued form.
     */
    void put(String p_sName, long value);
    void put(String p_sName, Object value);
    IXoneObject getParent();
    Object getOldItem(String p_sObject);

    boolean getDirty();
    void ClearContents();

    List<IXoneCollection> GetAllContents();

    List<String> GetAllContentNames();

    void ClearCaches();

    <T> T DoRunScript(
            XmlNode a_oNode,
            Object[] oObjectValue);

    <T> T DoRunScriptFunction(EventBinding eBinding, Object[] oObjectValue);

    /**
     * ExecuteNode runs an XmlNode or an expression string, either with or without an argument
     * array.
     */
    boolean ExecuteNode(String expression);

    Map<String, DependencyTracker> getFormulas();

    boolean ExecuteNode(
            String expression,
            Object[] oObjectValue);

    void putVariables(String key, Object value);

    <T> T DoRunScriptFunction(
            String sEventDefImpl,
            String sValue,
            String sFieldName,
            Object[] oObjectValue
    );

}
