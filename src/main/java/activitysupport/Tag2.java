package activitysupport;

/**
 * Marker interface
 */
public interface Tag2 { }
