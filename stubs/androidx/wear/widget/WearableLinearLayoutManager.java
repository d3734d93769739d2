// Stand-in for androidx.wear.widget.WearableLinearLayoutManager: a vertical LinearLayoutManager for WearableRecyclerView.
package androidx.wear.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class WearableLinearLayoutManager extends LinearLayoutManager {

    public WearableLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
