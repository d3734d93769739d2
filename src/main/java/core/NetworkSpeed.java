package core;

/**
 * How fast the active network is, from its type and subtype.
 */
public enum NetworkSpeed {
    VERY_SLOW,
    SLOW,
    FAST,
    VERY_FAST
}
