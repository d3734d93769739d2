package com.pelvera.interfaces;

import androidx.annotation.Keep;

/**
 * The members that collections (IXoneCollection) and objects (IXoneObject) share: their
 * application, the mapping's property values and their script variables.
 */
@Keep
public interface IXoneDataCommon {

    IXoneApp getOwnerApp();

    String FieldPropertyValue(String fieldName, String propertyName);

    String NodePropertyValue(String nodeName, String propertyName, String propertyKey);

    /** With a flag: for an object, whether the field's overrides are looked at. */
    default String FieldPropertyValue(String fieldName, String propertyName, boolean flag) {
        return FieldPropertyValue(fieldName, propertyName);
    }

    /** With a flag: for an object, whether the value is an expression to evaluate. */
    default String NodePropertyValue(String nodeName, String propertyName, String propertyKey, boolean flag) {
        return NodePropertyValue(nodeName, propertyName, propertyKey);
    }

    String PropertyTitle(String fieldName);

    Object getVariables(String name);

    void setVariables(String name, Object value);
}
