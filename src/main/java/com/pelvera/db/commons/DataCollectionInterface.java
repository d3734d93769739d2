package com.pelvera.db.commons;

/**
 * A data collection as a connection sees it, when it rewrites a collection's SQL.
 */
public interface DataCollectionInterface {
    String FieldPropertyValue(String fieldName, String propertyName);

    String resolveFieldName(String fieldName);
}
