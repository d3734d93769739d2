package activitysupport;

// Marker interface
public interface WebMarker {}
