package com.lorlavan.tpvvinapplibrary;

/**
 * Stand-in for the payment-terminal library: the merchant settings that payments use: licence, environment (0 development, 1 integration,
 * 2 real, 3 test), merchant code (FUC), terminal and currency.
 */
public final class TPVVConfiguration {
    public static String packageName;
    private static String license;
    private static String environment;
    private static String fuc;
    private static String terminal;
    private static String currency;

    private TPVVConfiguration() {
    }

    public static void setLicense(String value) {
        license = value;
    }

    public static String getLicense() {
        return license;
    }

    public static void setEnvironment(String value) {
        environment = value;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setFuc(String value) {
        fuc = value;
    }

    public static String getFuc() {
        return fuc;
    }

    public static void setTerminal(String value) {
        terminal = value;
    }

    public static String getTerminal() {
        return terminal;
    }

    public static void setCurrency(String value) {
        currency = value;
    }

    public static String getCurrency() {
        return currency;
    }
}
