/*
 * Abstract base that holds a priority and a label, with the label starting as an empty string.
 */
package activitysupport;

public abstract class PrioritizedItem {

    public String label;
    public int priority;

    public PrioritizedItem(int priority) {
        this.priority = priority;
        this.label = "";
    }

    public int getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Negative values are ignored: for example, setPriority(-1) keeps the current priority, while
     * 0 and above are stored.
     */
    public void setPriority(int priority) {
        if (priority >= 0) {
            this.priority = priority;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
