package notifications;

import com.pelvera.interfaces.IXoneObject;

import app.executor.NotificationExecuteTask;

import java.util.List;

/**
 * What a shown notification runs: the node for a click on its body and its buttons.
 */
public final class NotificationData {
    private final int id;
    private final IXoneObject dataObject;
    private final String nodeName;
    private final String parameters;
    private final List<NotificationButton> buttons;

    public NotificationData(final int id, final IXoneObject dataObject, final String nodeName, final String parameters, final List<NotificationButton> buttons) {
        this.id = id;
        this.dataObject = dataObject;
        this.nodeName = nodeName;
        this.parameters = parameters;
        this.buttons = buttons;
    }

    public int getId() {
        return id;
    }

    public List<NotificationButton> getButtons() {
        return buttons;
    }

    public NotificationButton getButton(final int buttonId) {
        if (buttons == null) {
            return null;
        }
        for (final NotificationButton button : buttons) {
            if (button != null && button.getId() == buttonId) {
                return button;
            }
        }
        return null;
    }

    /**
     * A new task for a click on the body, or null when the notification runs no node.
     */
    public NotificationExecuteTask getTask() {
        if (dataObject == null || nodeName == null || nodeName.isEmpty()) {
            return null;
        }
        return new NotificationExecuteTask(dataObject, nodeName, id, parameters);
    }
}
