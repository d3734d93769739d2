package activitysupport;

// Marker interface
public interface Tagged { }
