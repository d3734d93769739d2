package view;

import android.widget.LinearLayout;

import app.model.CollectionPanel;
import app.voice.PanelItemClickListener;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.mainEntry;

import java.util.ArrayList;
import java.util.List;

import views.PanelItemView;

/**
 * The launcher's main menu: the entries of the user's menu panel. An entry that holds entries
 * opens them in place; back-navigation is the launcher's.
 */
public class ListItemView extends LinearLayout {
    private final mainEntry entry;
    private PanelItemView panelView;
    private CollectionPanel rootPanel;
    private int menuMode;
    private int currentSelect;

    public ListItemView(final mainEntry entry) {
        super(entry);
        this.entry = entry;
        setOrientation(VERTICAL);
        setId(ResIds.main_menu_view);
    }

    /**
     * Shows the panel's entries in the given menu mode, with the entry at selectedItem selected.
     */
    public void setup(final CollectionPanel panel, final int menuMode, final int selectedItem, final int width) {
        this.rootPanel = panel;
        this.menuMode = menuMode;
        this.currentSelect = selectedItem;
        showPanel(panel, width);
    }

    public void openPanel(final CollectionPanel panel) {
        currentSelect = 0;
        showPanel(panel, getMeasuredWidth());
    }

    private void showPanel(final CollectionPanel panel, final int width) {
        removeAllViews();
        panelView = null;
        if (panel == null) {
            return;
        }
        final List panels = new ArrayList(panel.getChildren());
        panelView = new PanelItemView(getContext());
        panelView.setup(panels, menuMode, width);
        panelView.setOnItemClickListener(new PanelItemClickListener(entry, this, panels));
        if (currentSelect >= 0 && currentSelect < panels.size()) {
            panelView.setSelection(currentSelect);
        }
        addView(panelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Lays the menu out again for the given width, keeping the entry at selectedItem selected.
     */
    public void refreshLayout(final int selectedItem, final int width) {
        currentSelect = selectedItem;
        if (panelView != null) {
            panelView.applyMode(menuMode, width);
            panelView.setSelection(selectedItem);
        }
    }

    public CollectionPanel getRootPanel() {
        return rootPanel;
    }

    public int getCurrentSelect() {
        return currentSelect;
    }

    public void setCurrentSelect(final int currentSelect) {
        this.currentSelect = currentSelect;
    }
}
