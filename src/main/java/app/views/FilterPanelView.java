/*
 * Rebuilds a vertical list of labelled single-line text boxes from the field entries of a
 * collection's filter node each time setData runs. Every box gets the same view id and carries its
 * field name as its tag, so the boxes can be told apart only by tag.
 */
package app.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.interfaces.IXoneCollection;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * The filter fields of a collection (its "asfilter" node): one labelled text box per field,
 * tagged with the field's name so that the list screen can read what the user typed.
 */
public class FilterPanelView extends LinearLayout {
    public FilterPanelView(final Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setData(final IXoneCollection collection) {
        // The previous rows are cleared first, so calling setData again replaces the fields
        // instead of appending to them.
        removeAllViews();
        final XmlNode filterNode = collection.getProperties().createTextNode("asfilter");
        // Without a filter node the panel stays empty.
        if (filterNode == null) {
            return;
        }
        final XmlNodeList fields = filterNode.getElementsByName("field");
        for (int i = 0; i < fields.count(); i++) {
            final XmlNode field = fields.get(i);
            final String name = field.getAttribute("name");
            // A field with no name is skipped, since the name is what identifies its box through
            // the tag.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            String title = field.getAttribute("title");
            if (TextUtils.isEmpty(title)) {
                title = collection.PropertyTitle(name);
            }
            final LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(VERTICAL);
            final TextView label = new TextView(getContext());
            // The label falls back from the field's title, to the collection's title for the
            // property, to the bare name.
            label.setText(TextUtils.isEmpty(title) ? name : title);
            final EditText value = new EditText(getContext());
            value.setSingleLine(true);
            value.setId(ResIds.fieldContainer);
            value.setTag(name);
            row.addView(label);
            row.addView(value);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
