// Stand-in for the Itron meter-reading driver's listener of a sent command's status messages.
package itrondriver;

public interface ItronDriverListener {
    void onStatusUpdated(String message);

    /** Listener that ignores every message; subclasses override what they need. */
    class ItronDriverAdapter implements ItronDriverListener {
        @Override
        public void onStatusUpdated(String message) {
        }
    }
}
