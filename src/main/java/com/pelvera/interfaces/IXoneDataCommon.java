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

    String PropertyTitle(String fieldName);

    Object getVariables(String name);

    void setVariables(String name, Object value);
}
