// Stand-in for the Itron meter-reading driver's event, handed to a listener on connection.
package itrondriver;

public class ItronDriverEvent {
}
