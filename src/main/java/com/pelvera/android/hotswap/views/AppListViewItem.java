/*
 * A list row that shows one AppInfo's title and icon with two progress bars, and turns a click
 * into an app-selection request. initViews must run once after inflation to find the child views,
 * wire the click handlers and clear progress. bind then fills the row, and it needs initViews
 * first because it uses title and icon. The downloading flag, set from outside, gates clicks, and
 * the hosting context must be an activity of the types the handlers cast it to.
 */
package com.pelvera.android.hotswap.views;

import app.model.AppInfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.utils.Utils;

import org.json.JSONObject;

import activitysupport.AppContext;
import activitysupport.RequestClient;

import app.anim.AnimIds;

import app.settings.DrawableIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import app.ui.ErrorDialogActivity;

public final class AppListViewItem extends RelativeLayout {
    /**
     * Set by bind and null until then, which makes clicks and matchesFilter do nothing.
     */
    public AppInfo item;
    public ImageView icon;
    public TextView title;
    public ProgressBar currentFileProgress;
    public ProgressBar totalProgress;
    public TextView totalProgressLabel;
    public TextView currentFileProgressLabel;

    /**
     * Row index from bind, handed to the confirm dialog on long press.
     */
    public int position;
    public Animation loadingAnimation;
    public boolean downloading;

    public AppListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The application object must be an AppContext or this cast throws.
     */
    private RequestClient getTransport() {
        AppContext app = (AppContext) getContext().getApplicationContext();
        return app.getRequestQueue();
    }

    /**
     * Below Lollipop the background is left as it is. Otherwise the theme's
     * selectableItemBackground is layered over any existing background, so the old one stays
     * visible beneath it, and each call adds one more layer. The TypedArray is recycled in finally
     * even if getDrawable throws.
     */
    public final void applySelectableBackground() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        TypedArray attrs = getContext()
                .getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});

        try {
            Drawable ripple = attrs.getDrawable(0);
            Drawable background = getBackground();
            if (background != null) {
                Drawable[] layers = new Drawable[]{background, ripple};
                ripple = new LayerDrawable(layers);
            }
            setBackground(ripple);
        } finally {
            attrs.recycle();
        }
    }

    public void playLoadingAnimation() {
        if (loadingAnimation != null) {
            startAnimation(loadingAnimation);
        }
    }

    /**
     * False when nothing is bound; otherwise equality is whatever AppInfo.sameAs decides.
     */
    public boolean matchesFilter(AppInfo item) {
        if (this.item == null) {
            return false;
        }

        return this.item.sameAs(item);
    }

    public void initViews() {
        Context context = getContext();
        icon = findViewById(ViewIds.appIcon);
        title = findViewById(ViewIds.appTitle);
        currentFileProgress = findViewById(ViewIds.currentFileProgress);
        currentFileProgressLabel = findViewById(ViewIds.currentFileProgressLabel);
        totalProgress = findViewById(ViewIds.totalProgress);
        totalProgressLabel = findViewById(ViewIds.totalProgressLabel);

        loadingAnimation = AnimationUtils.loadAnimation(context, AnimIds.itemAnimation);
        setOnClickListener(v -> onItemClick(v));

        // The long-press confirm is only wired when Utils.isTabletResource returns true for this
        // context.
        if (Utils.isTabletResource(context)) {
            setOnLongClickListener(v -> onItemLongClick(v));
        }

        resetProgress();

        applySelectableBackground();
    }

    public boolean isDownloadingAnyApp() {
        return downloading;
    }

    public ProgressBar getCurrentFileProgress() {
        return currentFileProgress;
    }

    public TextView getCurrentFileProgressLabel() {
        return currentFileProgressLabel;
    }

    public ProgressBar getTotalProgress() {
        return totalProgress;
    }

    public TextView getTotalProgressLabel() {
        return totalProgressLabel;
    }

    /**
     * Does nothing with no bound item, and only shows a toast while a download is flagged.
     * Otherwise it sends selectApp with an appName equal to the app directory name minus its first
     * four characters. A shorter name, a JSON error or a transport failure all land in the catch,
     * which needs the context to be an ErrorDialogActivity.
     */
    public final void onItemClick(View v) {
        try {
            if (item == null) {
                return;
            }

            if (isDownloadingAnyApp()) {
                Toast.makeText(getContext(), StringIds.downloadInProgress, Toast.LENGTH_LONG).show();
                return;
            }

            String appName = item.getAppDir().getName().substring(4);
            getTransport().getImplementation().selectApp(
                    new JSONObject().put("appName", appName));
        } catch (Exception e) {
            ((ErrorDialogActivity) getContext()).showError(e);
        }
    }

    /**
     * Assumes the context is a SetupActivity; returning true consumes the press so no click
     * follows.
     */
    public final boolean onItemLongClick(View v) {
        ((SetupActivity) getContext()).showConfirmDialog(position);
        return true;
    }

    /**
     * From API N the reset is animated and older versions use the plain setter; the null checks
     * cover layouts without these bars.
     */
    public final void resetProgress() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (currentFileProgress != null) {
                currentFileProgress.setProgress(0, true);
            }
            if (totalProgress != null) {
                totalProgress.setProgress(0, true);
            }
        }
        else {
            if (currentFileProgress != null) {
                currentFileProgress.setProgress(0);
            }
            if (totalProgress != null) {
                totalProgress.setProgress(0);
            }
        }
    }

    /**
     * A null or empty display title hides the title with GONE so it takes no space, and a null
     * icon URI falls back to the default drawable. Progress is cleared so that progress from an
     * item shown earlier does not stay visible.
     */
    public void bind(AppInfo item, int position) {
        this.item = item;
        this.position = position;

        CharSequence oTitle = item.getDisplayTitle();
        title.setText(oTitle);
        if (TextUtils.isEmpty(oTitle)) {
            title.setVisibility(View.GONE);
        }
        else {
            title.setVisibility(View.VISIBLE);
        }

        Uri oIconUri = item.getIconUri();
        if (oIconUri != null) {
            icon.setImageURI(oIconUri);
        } else {
            icon.setImageResource(DrawableIds.defaultAppIcon);
        }

        resetProgress();
    }

    public void setIsDownloadingAnyApp(boolean value) {
        this.downloading = value;
    }
}
