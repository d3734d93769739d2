/*
 * Static fallbacks that a DbConnection answers with when it has nothing of its own, and that
 * DbConnection's default methods call. Each method ignores its connection argument and returns a
 * fixed value, does nothing, or, in decryptBlock, throws.
 */
package com.pelvera.db.commons;

import java.util.Map;

/**
 * What a connection answers for the calls it has nothing of its own for: no transactions, no
 * authentication, no encryption, and -1 for row ids and counts.
 */
public final class ConnectionHelper {
    private ConnectionHelper() {
    }

    /**
     * -1 means no row id is known.
     */
    public static long lastInsertedRowId(DbConnection connection) {
        return -1L;
    }

    public static long lastRowsAffected(DbConnection connection) {
        return -1L;
    }

    public static boolean acceptsEmptyQueries(DbConnection connection) {
        return false;
    }

    public static boolean acceptsParsedSentences(DbConnection connection) {
        return false;
    }

    public static boolean outerJoinsSupported(DbConnection connection) {
        return false;
    }

    /**
     * A connection relying on this fallback never reports itself closed.
     */
    public static boolean isClosed(DbConnection connection) {
        return false;
    }

    public static void beginTrans(DbConnection connection) {
    }

    /**
     * With no transactions, commit has no result to give and returns null.
     */
    public static Object commit(DbConnection connection) {
        return null;
    }

    public static void rollback(DbConnection connection) {
    }

    public static void cancelProcesses(DbConnection connection, int processId) {
    }

    public static void clearAuthenticationToken(DbConnection connection) {
    }

    /**
     * A null token means this connection cannot authenticate.
     */
    public static TokenData getTokenFromAuth(DbConnection connection, String login, String password) {
        return null;
    }

    public static TokenData refreshAuthenticationToken(DbConnection connection) {
        return null;
    }

    public static void setOnTokenExpiredCallback(DbConnection connection, Object callback) {
    }

    public static boolean isCryptoSupported(DbConnection connection) {
        return false;
    }

    public static String decryptBlock(DbConnection connection, String key, String value) {
        // Unlike the other fallbacks this one throws, so a caller that does not check
        // isCryptoSupported first gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("This connection does not decrypt data");
    }

    public static Map getCryptoData(DbConnection connection) {
        return null;
    }

    public static void setCryptoData(DbConnection connection, Map cryptoData) {
    }
}
