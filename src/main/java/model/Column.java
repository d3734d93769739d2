package model;

import exceptions.XoneException;

/**
 * An error about a named part of a query or data definition (a column, a collection), with its
 * numeric code and text.
 */
public class Column extends XoneException {
    public Column(int code, String text) {
        super(code, text);
    }
}
