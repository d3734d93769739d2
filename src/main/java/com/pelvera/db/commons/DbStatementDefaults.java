package com.pelvera.db.commons;

/**
 * What a statement does for the options it has no use for: nothing.
 */
public final class DbStatementDefaults {
    private DbStatementDefaults() {
    }

    public static void setOption(DbStatement statement, int flags) {
    }

    public static void setTimeout(DbStatement statement, int timeout) {
    }
}
