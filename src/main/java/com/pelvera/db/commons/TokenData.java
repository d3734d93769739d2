package com.pelvera.db.commons;

/**
 * An authentication token and the time (epoch milliseconds) when it expires.
 */
public final class TokenData {
    private final String token;
    private final long expirationTime;

    public TokenData(String token, long expirationTime) {
        this.token = token;
        this.expirationTime = expirationTime;
    }

    public String getToken() {
        return token;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
