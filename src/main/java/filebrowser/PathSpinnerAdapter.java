package filebrowser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The path bar of the file browser: the current path first, then its parent directories up to
 * the root.
 */
public final class PathSpinnerAdapter extends BaseAdapter {
    public final Spinner spinner;
    public final List<String> paths = new ArrayList<String>();

    public PathSpinnerAdapter(Spinner spinner) {
        this.spinner = spinner;
    }

    /** Shows the path (which may carry a note after the directory) and its parents. */
    public void setPath(String path) {
        paths.clear();
        paths.add(path);
        final int note = path.indexOf(' ');
        File parent = new File(note < 0 ? path : path.substring(0, note)).getParentFile();
        while (parent != null) {
            paths.add(parent.getAbsolutePath());
            parent = parent.getParentFile();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(spinner.getContext());
        view.setSingleLine(true);
        view.setText(paths.get(position));
        return view;
    }
}
