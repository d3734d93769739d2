package core;

/**
 * Bool resource ids. isTablet is false by default and true on screens of 600dp and more
 * (values-sw600dp).
 */
public final class BoolResources {
    public static int isTablet = 0x7f050000;

    private BoolResources() {
    }
}
