package activitysupport;

// Marker interface
public interface Holder
{
}
