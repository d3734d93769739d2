package app.voice;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.model.CollectionPanel;
import app.model.CollectionProperties;

import com.pelvera.android.framework.mainEntry;

import java.lang.ref.WeakReference;
import java.util.List;

import view.ListItemView;

/**
 * Click on an entry of the launcher's menu. An entry with entries of its own opens them in the
 * menu; any other asks the launcher, by message 300, to open its collection. Clicks after the
 * first are ignored until reset(), so that a double tap opens one screen.
 */
public final class PanelItemClickListener implements AdapterView.OnItemClickListener {
    private final WeakReference<mainEntry> entryRef;
    private final ListItemView menuView;
    private final List panels;
    private boolean clicked;

    public PanelItemClickListener(final mainEntry entry, final ListItemView menuView, final List panels) {
        this.entryRef = new WeakReference<>(entry);
        this.menuView = menuView;
        this.panels = panels;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final mainEntry entry = entryRef.get();
        if (entry == null || position < 0 || position >= panels.size()) {
            return;
        }
        final CollectionPanel panel = (CollectionPanel) panels.get(position);
        menuView.setCurrentSelect(position);
        if (!panel.getChildren().isEmpty()) {
            menuView.openPanel(panel);
            return;
        }
        if (clicked) {
            return;
        }
        clicked = true;
        final CollectionProperties properties = panel.getProperties();
        final Message msg = entry.handler.obtainMessage();
        msg.what = 300;
        final Bundle data = new Bundle();
        data.putString("collname", properties.getCollectionName());
        data.putInt("mode", properties.getMode());
        data.putInt("mask", properties.getMask());
        msg.setData(data);
        entry.handler.sendMessage(msg);
    }

    public void reset() {
        clicked = false;
    }
}
