/*
 * Stores a field tag as the node name and the captured field text as its one argument.
 * doInBackground then sends both through EditViewController.runNode on the given host.
 */
package app.editor;

import tasks.AsyncTaskRunner.AsyncCallback;

import java.text.ParseException;

public final class NodeCallTask implements AsyncCallback {
    public final EditViewController host;
    public final String nodeName;
    public final String argument;

    public NodeCallTask(EditViewController host, String tag, String currentText) {
        this.host = host;
        this.nodeName = tag;
        this.argument = currentText;
    }

    @Override
    public final void doInBackground() throws InterruptedException, ParseException {
        EditViewController.runNode(host, nodeName, argument);
    }
}
