/*
 * Passes only drop events to the DropHandler and returns its answer; every other drag action
 * returns true without calling the handler.
 */
package app.callbacks;

import dragdrop.DropHandler;

import android.view.DragEvent;
import android.view.View;

final public class DragDropListener implements View.OnDragListener {

    public final DropHandler handler;

    public DragDropListener(DropHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return (event.getAction() != DragEvent.ACTION_DROP) || handler.onDrop(v, event);

    }
}
