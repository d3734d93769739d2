/*
 * Builds a vertical grid of cells for one collection item and later refreshes it in place. init
 * stores the collection, the layout model, the row sources and the sizing factors, then calls
 * buildRows. buildRows walks the sources and places each one as a text cell or an image cell
 * inside horizontal rows, which may be nested in styled frames that are found or created by tag.
 * Views are tagged (text and image views by source name, frames by frameTag), so populate can find
 * them with findViewWithTag and update text, images, frame styles and the gradient background
 * without rebuilding. init must therefore run before populate.
 */
package app.views;

import config.ConfigSource;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.data.FrameProperties;
import app.data.ImageProperties;
import app.task.DrawableDecoder;
import app.task.ViewUtils;
import app.task.AsyncMediaTask;
import utils.StringUtils;

import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.XoneBaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CollectionGridView extends LinearLayout {

    /**
     * Queried for per-collection options such as "label-ongrid", "scale-fontsize",
     * "cell-selected-bgcolor" and "cell-selected-forecolor".
     */
    public IXoneCollection collection;
    /**
     * findParentView(key) gives a cell's properties and findChildView(name) a frame's. The model's
     * own value, index, height and editable flag drive the background.
     */
    public XoneBaseView layoutModel;
    /**
     * ConfigSource entries in display order. A cell starts a new row when its getRow() is greater
     * than the previous entry's.
     */
    public List rows;
    /**
     * Together with maxHeight, this is passed as an upper bound to the Utils dimension
     * conversions, for horizontal and vertical sizes respectively.
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Percent factors applied through Utils.percentOf to frame padding, sizes and margins:
     * hSpacing to horizontal values, vSpacing to vertical ones.
     */
    public int hSpacing;
    public int vSpacing;
    /**
     * Holds names, not tags, of frames that resolveContainer created. refreshFrames turns each
     * name back into a tag to restyle that frame.
     */
    public final List pendingFrameTags = new ArrayList();

    /**
     * outer is the row that later cells continue in; inner is the row the current cell is added
     * to. createRowContainer puts the same view in both fields.
     */
    public static class ContainerPair {
        public final LinearLayout outer;
        public final LinearLayout inner;

        public ContainerPair(LinearLayout outer, LinearLayout inner) {
            this.outer = outer;
            this.inner = inner;
        }
    }

    public CollectionGridView(Context context) {
        super(context);
    }

    /**
     * Builds the whole grid right away, so every field must be set before buildRows reads them.
     */
    public void init(IXoneCollection collection, XoneBaseView layoutModel, List rows, int maxWidth, int maxHeight, int hSpacing, int vSpacing) {
        this.collection = collection;
        this.layoutModel = layoutModel;
        this.rows = rows;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.hSpacing = hSpacing;
        this.vSpacing = vSpacing;
        setOrientation(VERTICAL);
        int paddingH = (int) Utils.dpToPx(getContext(), 3.0f);
        int paddingV = (int) Utils.dpToPx(getContext(), 2.0f);
        // The bottom padding reuses the 3dp horizontal value. All of this padding is replaced when
        // buildRows reaches applyBackground, which pads by the layout model's getHeight().
        setPadding(paddingH, paddingV, paddingH, paddingH);
        buildRows();
    }

    /**
     * Expects views built earlier by buildRows. Sources that have no matching tagged view are
     * skipped silently by updateText and updateProp.
     */
    public void populate(XoneBaseView layoutModel, List sources) {
        refreshFrames(layoutModel);
        Iterator it = sources.iterator();
        while (it.hasNext()) {
            ConfigSource s = (ConfigSource) it.next();
            String key = s.getName();
            // Labels "IMG" and "PH" mark image cells; every other source is treated as a
            // FieldStyle text cell.
            if (isImageCell(layoutModel.findParentView(key))) {
                updateProp(layoutModel.findParentView(key));
            } else {
                FieldStyle fs = (FieldStyle) layoutModel.findParentView(key);
                updateText(fs.getRawValue(), s.getName(), fs);
            }
        }
        applyBackground(layoutModel);
    }

    /**
     * The first cell and any cell whose row number rises open a new horizontal row. Frames named
     * by a cell's properties wrap their rows, as resolveCell decides.
     */
    public final void buildRows() {
        int wStep;
        // The minimum height comes from the layout model's getWidth(), with negative values
        // clamped to 0.
        setMinimumHeight(Math.max(this.layoutModel.getWidth(), 0));
        setGravity(Gravity.CENTER_VERTICAL);
        setTag(this.layoutModel.getType());
        applyBackground(this.layoutModel);
        Iterator it = this.rows.iterator();
        LinearLayout currentContainer = null;
        int index = 0;
        // Image cells get consecutive view ids starting at 1000, counted over image cells only.
        // Text cells get no id.
        int viewIndex = 1000;
        ConfigSource previousSource = null;
        while (it.hasNext()) {
            ConfigSource source = (ConfigSource) it.next();
            index++;
            String key = source.getName();
            if (previousSource != null) {
                wStep = previousSource.getRow();
            } else {
                wStep = 0;
            }
            // For rows 1, 1, 2: the first compares against 0 and is new, the second (1 > 1) stays
            // on the same row, and the third (2 > 1) is new. A falling row number, such as 2 then
            // 1, does not start a row.
            boolean newRow = source.getRow() > wStep;
            ContainerPair containers = resolveCell(
                    this, currentContainer, index, this.layoutModel, key, newRow);
            ContainerPair resolved = containers;
            currentContainer = containers.inner;
            // resolveContainer may return a null outer when it had no inner to keep, so the inner
            // row is used instead.
            if (containers.outer != null) {
                currentContainer = containers.outer;
            }
            if (isImageCell(this.layoutModel.findParentView(key))) {
                // buildGraphicCell does not attach a newly created view, so the cell is added
                // here, vertically centered.
                View cell = buildGraphicCell(
                        resolved.inner,
                        (ImageProperties) this.layoutModel.findParentView(key),
                        source.getName());
                cell.setId(viewIndex);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                resolved.inner.addView(cell, params);
                viewIndex++;
            } else {
                addTextCell(resolved.inner, (FieldStyle) this.layoutModel.findParentView(key), source);
            }
            previousSource = source;
        }
    }

    /**
     * Makes a new horizontal row in parent for a new line, the first position or a missing inner
     * row. Otherwise the cell continues in inner.
     */
    public final ContainerPair createRowContainer(LinearLayout parent, LinearLayout inner, boolean newline, int position) {
        if (newline || position == 1 || inner == null) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.TOP | Gravity.LEFT);
            parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new ContainerPair(row, row);
        }
        return new ContainerPair(inner, inner);
    }

    // Finds or creates the frame named frameName (nested in its parent frame if it has one)
    // and returns the row inside it that the next cell goes into.
    public final ContainerPair resolveContainer(LinearLayout parent, LinearLayout inner, String frameName,
                                           boolean newline, int position, XoneBaseView layout,
                                           int height, int depth, int hPadding, int vPadding) {
        LinearLayout container;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Cells without a frame name go into plain rows of parent.
        if (TextUtils.isEmpty(frameName)) {
            return createRowContainer(parent, inner, newline, position);
        }
        boolean created = false;
        FrameProperties frameProps = (FrameProperties) layout.findChildView(frameName);
        String frameTagKey = frameTag(layout, frameName);
        boolean frameNewline = frameProps.newline;
        // Frames are looked up by frameTag under parent, so a second cell naming the same frame
        // reuses it instead of creating another.
        LinearLayout frameContainer = parent.findViewWithTag(frameTagKey);
        AppContext app = getApp();
        Context context = getContext();
        int themeId = app.getThemeId();
        int versionCode = app.getVersionCode();
        if (frameContainer == null) {
            int horizontalPadding;
            int verticalPadding;
            // Recording the name lets refreshFrames restyle this frame when populate runs.
            this.pendingFrameTags.add(frameName);
            LinearLayout newFrame = (LinearLayout) View.inflate(context, ResLayouts.gridFrame, null);
            newFrame.setTag(frameTagKey);
            try {
                // Both paddings convert frameProps.leftPadding: horizontally against hPadding and
                // maxWidth, vertically against vPadding and maxHeight. Each result is scaled by
                // hSpacing or vSpacing percent. If any conversion throws, the frame gets 1px
                // padding on every side.
                int pw = Utils.getDimensionPxWithBase(context, frameProps.leftPadding, themeId, hPadding, this.maxWidth);
                int ph = Utils.getDimensionPxWithBase(context, frameProps.leftPadding, versionCode, vPadding, this.maxHeight);
                horizontalPadding = Utils.percentOf(pw, this.hSpacing);
                verticalPadding = Utils.percentOf(ph, vSpacing);
                int horizontalPadding2 = Utils.percentOf(pw, this.hSpacing);
                newFrame.setPadding(horizontalPadding, verticalPadding, horizontalPadding2, Utils.percentOf(ph, vSpacing));
            } catch (Exception e) {
                newFrame.setPadding(1, 1, 1, 1);
            }
            AttributeUtils.applyFrameStyle(context, app.getAppFilesPath(), app.getAppTag(), newFrame, frameProps, true, false, false, themeId, versionCode);
            String parentName = frameProps.frame2;
            if (TextUtils.isEmpty(parentName)) {
                // A top-level frame either opens its own row in parent or joins parent's last row.
                // A new row is made only when no usable last row exists.
                if (frameNewline) {
                    container = createRowContainer(parent, inner, true, position).inner;
                } else {
                    container = findParentContainer(layout, frameProps, parent);
                    if (container == null) {
                        container = createRowContainer(parent, null, false, position).inner;
                    }
                }
                LinearLayout.LayoutParams p = buildLayoutParams(parent, frameProps, screenWidth, height);
                container.addView(newFrame, p);
            } else {
                // A nested frame first resolves its parent frame recursively, creating it if
                // needed, and is added to the row that call returns. The caller keeps inner as its
                // continuing row.
                LinearLayout parentContainer = findParentContainer(layout, frameProps, parent);
                ContainerPair nested = resolveContainer(parent, parentContainer, parentName, frameNewline, position, layout, height, depth + 1, hPadding, vPadding);
                LinearLayout.LayoutParams layoutParams = buildLayoutParams(parent, frameProps, screenWidth, height);
                LinearLayout linearLayout = nested.inner;
                linearLayout.addView(newFrame, layoutParams);
                container = inner;
            }
            frameContainer = newFrame;
            created = true;
        } else {
            container = inner;
        }
        // A freshly created frame, or a cell asking for a new line, gets a new horizontal row
        // inside the frame aligned by frameProps.align. Otherwise the cell joins the frame's last
        // row.
        if (newline || created) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            ViewUtils.applyGravity(row, frameProps.align);
            frameContainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new ContainerPair(container, row);
        }
        LinearLayout lastRow = (LinearLayout) frameContainer.getChildAt(frameContainer.getChildCount() - 1);
        return new ContainerPair(container, lastRow);
    }

    /**
     * The frame a cell belongs to is the default value of the cell's properties. The -2 arguments
     * match LayoutParams.WRAP_CONTENT.
     */
    public final ContainerPair resolveCell(LinearLayout parent, LinearLayout inner, int position, XoneBaseView layout, String key, boolean newline) {
        String parentName = layout.findParentView(key).getDefaultValue();
        if (!TextUtils.isEmpty(parentName)) {
            return resolveContainer(parent, inner, parentName, newline, position, layout, -2, 0, -2, -2);
        }
        return createRowContainer(parent, inner, newline, position);
    }

    /**
     * Without frame2, returns the last child of container, or null when container has no children
     * or that child is not a LinearLayout. With frame2, returns the last row of that tagged frame,
     * or null if the frame is not found.
     */
    public final LinearLayout findParentContainer(XoneBaseView layout, FrameProperties props, LinearLayout container) {
        try {
            String ref = props.frame2;
            if (TextUtils.isEmpty(ref)) {
                return (LinearLayout) container.getChildAt(container.getChildCount() - 1);
            }
            String tag = frameTag(layout, ref);
            View found = container.findViewWithTag(tag);
            if (found == null) {
                return null;
            }
            return (LinearLayout) ((LinearLayout) found).getChildAt(((LinearLayout) found).getChildCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sizes resolve against the screen width and the given height, or against the parent frame's
     * own layout width and height when that frame exists. Missing width or height strings default
     * to "-2". Each size and margin is then scaled by hSpacing or vSpacing percent.
     */
    public final LinearLayout.LayoutParams buildLayoutParams(LinearLayout container, FrameProperties props, int screenWidth, int screenHeight) {
        int targetWidth = screenWidth;
        int targetHeight = screenHeight;
        if (!TextUtils.isEmpty(props.frame2)) {
            LinearLayout found = (LinearLayout) container.findViewWithTag(frameTag(this.layoutModel, props.frame2));
            if (found != null) {
                targetWidth = found.getLayoutParams().width;
                targetHeight = found.getLayoutParams().height;
            }
        }
        int widthPx = Utils.getDimensionPxOrDefault(getContext(), AttributeUtils.valueOrDefault(props.width, String.valueOf(-2)), targetWidth);
        int heightPx = Utils.getDimensionPxOrDefault(getContext(), AttributeUtils.valueOrDefault(props.height, String.valueOf(-2)), targetHeight);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Utils.percentOf(widthPx, this.hSpacing),
                Utils.percentOf(heightPx, this.vSpacing));
        // Left and right margins convert against targetWidth and maxWidth; top and bottom convert
        // against targetHeight and maxHeight.
        int left = Utils.percentOf(
                Utils.getDimensionPxWithBase(getContext(), props.leftMargin, getApp().getThemeId(), targetWidth, this.maxWidth),
                this.hSpacing);
        int top = Utils.percentOf(
                Utils.getDimensionPxWithBase(getContext(), props.topMargin, getApp().getVersionCode(), targetHeight, this.maxHeight),
                this.vSpacing);
        int right = Utils.percentOf(
                Utils.getDimensionPxWithBase(getContext(), props.rightMargin, getApp().getThemeId(), targetWidth, this.maxWidth),
                this.hSpacing);
        int bottom = Utils.percentOf(
                Utils.getDimensionPxWithBase(getContext(), props.bottomMargin, getApp().getVersionCode(), targetHeight, this.maxHeight),
                this.vSpacing);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    public final void addTextCell(LinearLayout container, FieldStyle field, ConfigSource cell) {
        LinearLayout cellView = new LinearLayout(getContext());
        // Passing -2 for both width and height adds the cell as WRAP_CONTENT.
        container.addView(cellView, -2, -2);
        cellView.setTag(0);
        // The tag ends up as an Integer equal to field.textFieldSize, because it starts from 0.
        cellView.setTag(Integer.valueOf(((Integer) cellView.getTag()).intValue() + field.textFieldSize));
        String fieldType = field.type;
        // The label appears only when "label-ongrid" resolves to true (true is the fallback) and
        // field.labelWidth is positive.
        if (StringUtils.toBoolean(collection.CollPropertyValue("label-ongrid"), true) && field.labelWidth > 0) {
            TextView label = buildLabel(field);
            cellView.addView((View) label, -2, -2);
        }
        // "TL" cells show only the label. Other types get a value view whose tag is the source
        // name, which lets updateText find it later.
        if (!fieldType.equals("TL")) {
            // Types starting with "D" are formatted through Utils.formatDateValue with the type
            // code; others show the raw value.
            String displayValue = fieldType.startsWith("D")
                    ? Utils.formatDateValue(getContext(), field.getRawValue(), fieldType)
                    : field.getRawValue();
            TextView textView = addTextView(cellView, displayValue, cell.getName(), field);
            // Cell padding comes from the field margins, falling back to 3 on the left and to the
            // text view's own padding on the other sides.
            cellView.setPadding(
                    Utils.getDimension(getContext(), field.leftMargin, 3),
                    Utils.getDimension(getContext(), field.topMargin, textView.getPaddingTop()),
                    Utils.getDimension(getContext(), field.rightMargin, textView.getPaddingRight()),
                    Utils.getDimension(getContext(), field.bottomMargin, textView.getPaddingBottom()));
        }
        XoneBaseActivity context = (XoneBaseActivity) getContext();
        xoneApp app = xoneApp.getInstance();
        int themeId = app.getThemeId();
        int versionCode = app.getVersionCode();
        int maxWidth = context.getMaxScreenWidth();
        int maxHeight = context.getMaxScreenHeight();
        // The cell size converts field.width and field.height against the activity's maximum
        // screen size, with -2 as the fallback.
        int width = Utils.getDimensionPxFull(
                context,
                field.width, themeId, maxWidth, maxHeight, -2);
        int height = Utils.getDimensionPxFull(
                context,
                field.height, versionCode, maxWidth, maxHeight, -2);
        cellView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    /**
     * The label text is the field's data source. The "scale-fontsize" collection property
     * overrides the app-wide scaling setting.
     */
    public final TextView buildLabel(FieldStyle field) {
        String labelText = field.getDataSource();
        Integer labelWidth = field.labelWidth;
        TextView view = (TextView) View.inflate(getContext(), ResLayouts.gridLabel, null);
        AppContext app = getApp();
        String scaleEnabled = collection.CollPropertyValue("scale-fontsize");
        boolean scaleFontSize = StringUtils.toBoolean(scaleEnabled, app.isScaleFontSize());
        AttributeUtils.applyLabelStyle(view, field, app.getFontSize(), scaleFontSize, null);
        // A zero label width hides the label. Otherwise it shows on a single line.
        if (labelWidth.equals(0)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setMaxLines(1);
            view.setText(labelText);
        }
        return view;
    }

    public final TextView addTextView(LinearLayout container, String text, String tag, FieldStyle field) {
        // Reuses a text view already tagged with this source name, so calling this again updates
        // the view instead of adding a second one.
        TextView textView = (TextView) container.findViewWithTag(tag);
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setTag(tag);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the value view take the space the label leaves in the cell.
            params.weight = 1.0f;
            container.addView(textView, params);
        }
        // Width in ems is two less than the field size; for example, fieldSize 10 gives 8 ems.
        textView.setEms(field.fieldSize - 2);
        // Styling is skipped while the app reports isPaused(); text, gravity and visibility are
        // still applied.
        if (!getApp().isPaused()) {
            AttributeUtils.applyTextStyle(getContext(), textView, field, false, false);
        }
        String fieldType = field.type;
        // An empty type is treated as plain text "T".
        if (TextUtils.isEmpty(fieldType)) {
            fieldType = "T";
        }
        String displayText = text;
        switch (fieldType) {
            // "NC" fields show a checked or unchecked icon chosen from the raw value, which is
            // read as a boolean with false as the fallback.
            case "NC":
                textView.setGravity(Gravity.TOP | Gravity.LEFT);
                showIcon(textView, StringUtils.toBoolean(field.getRawValue(), false));
                break;
            case "THTML":
                textView.setText(Html.fromHtml(displayText));
                textView.setGravity(Gravity.LEFT);
                break;
            default:
                // "N" followed by a number fixes the fraction digits using the default locale. For
                // example, "N2" with 3.5 shows "3.50", or "3,50" in locales with a decimal comma.
                // Bare "N", or a suffix that fails to parse or format, keeps the raw text. Numbers
                // are right-aligned.
                if (fieldType.startsWith("N")) {
                    if (!"N".equals(fieldType)) {
                        try {
                            int decimals = Integer.parseInt(fieldType.substring(1));
                            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                            format.setMinimumFractionDigits(decimals);
                            format.setMaximumFractionDigits(decimals);
                            displayText = format.format(field.getValue());
                        } catch (Exception e) {
                        }
                    }
                    textView.setText(displayText);
                    textView.setGravity(Gravity.RIGHT);
                    break;
                } else {
                    textView.setText(displayText);
                    textView.setGravity(Gravity.LEFT);
                    break;
                }
        }
        // disableVisible removes the view from layout with GONE rather than leaving blank space.
        if (field.disableVisible) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        return textView;
    }

    public final View buildGraphicCell(ViewGroup container, ImageProperties props, String tag) {
        // When the container is the image view itself, as in updateProp, findViewWithTag matches
        // that view and it is reused.
        ImageCellView imageView = (ImageCellView) container.findViewWithTag(tag);
        if (imageView == null) {
            imageView = new ImageCellView(getContext());
            imageView.setTag(tag);
        }
        int maxWidth = ((XoneBaseActivity) getContext()).getMaxScreenWidth();
        int maxHeight = ((XoneBaseActivity) getContext()).getMaxScreenHeight();
        imageView.setImageSize(props.width, props.height, maxWidth, maxHeight);
        // Margins are multiples of 10dp. At a density of 2, a leftMargin of 2 gives 2 × 20 = 40px
        // of left padding.
        double dp = Utils.dpToPx(getContext(), 10.0f);
        imageView.setPadding(
                (int) (props.leftMargin * dp),
                (int) (props.topMargin * dp),
                (int) (props.rightMargin * dp),
                (int) (props.bottomMargin * dp));
        imageView.setVisibility(View.VISIBLE);
        String mediaPath = Utils.buildPathNoCreate(
                xoneApp.getInstance().getAppPath(),
                xoneApp.getInstance().getAppFilesPath(),
                props.filePath, false);
        // Paths that URLUtil does not accept as a URL are decoded synchronously through loadImage
        // after the old image is reset. URLs go to an AsyncMediaTask run serially.
        if (!URLUtil.isValidUrl(mediaPath)) {
            imageView.resetImage();
            loadImage(imageView.getImageView(), mediaPath, props);
        } else {
            new AsyncMediaTask(
                    props, imageView,
                    props.width, props.height,
                    "cache/media", maxWidth, maxHeight, false, true, ""
            ).runSeriallyAsyncTask();
        }
        return imageView;
    }

    /**
     * The target size converts props width and height against maxWidth and maxHeight, with -1 as
     * the fallback. An empty path clears the image.
     */
    public final void loadImage(ImageView imageView, String imagePath, ImageProperties props) {
        Drawable drawable;
        xoneApp app = xoneApp.getInstance();
        int width = Utils.getDimensionPxFull(
                app, props.width, app.getThemeId(), 0, this.maxWidth, -1);
        int height = Utils.getDimensionPxFull(
                app, props.height, app.getVersionCode(), 0, this.maxHeight, -1);
        if (TextUtils.isEmpty(imagePath)) {
            drawable = null;
        } else {
            String appPath = app.getAppPath();
            String deviceId = app.getAppFilesPath();
            String iconPath = Utils.getIconPath(appPath, deviceId, imagePath);
            drawable = DrawableDecoder.loadDrawable(
                    app, deviceId, iconPath, 0, width, height, 1);
            // A failed decode throws NullPointerException. Its message names the resolved icon
            // path, or says no path was given when that path is empty.
            if (drawable == null) {
                if (TextUtils.isEmpty(iconPath)) {
                    throw new NullPointerException("Cannot load image file, no path specified");
                }
                throw new NullPointerException("Cannot load image file " + iconPath);
            }
        }
        // Each new image fades in from transparent over 300 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(300L);
        imageView.setAnimation(alphaAnimation);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Restyles only frames still found by tag under this grid. Names whose frames are gone are
     * skipped.
     */
    public final void refreshFrames(XoneBaseView layout) {
        Iterator it = this.pendingFrameTags.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            LinearLayout frame = (LinearLayout) findViewWithTag(frameTag(layout, name));
            if (frame != null) {
                FrameProperties fp = (FrameProperties) layout.findChildView(name);
                AttributeUtils.applyFrameStyle(getContext(), getApp().getAppFilesPath(), getApp().getAppTag(), frame, fp, true, false, false, getApp().getThemeId(), getApp().getVersionCode());
            }
        }
    }

    /**
     * Mirrors the formatting in addTextView but searches the whole grid for the tag, and "NC"
     * keeps its current gravity. Nothing changes when no view has the tag.
     */
    public final void updateText(String text, String tag, FieldStyle field) {
        TextView textView = (TextView) findViewWithTag(tag);
        if (!getApp().isPaused()) {
            AttributeUtils.updateTextStyle(getContext(), textView, field, false, false, false, false);
        }
        if (textView != null) {
            String fieldType = field.type;
            if (TextUtils.isEmpty(fieldType)) {
                fieldType = "T";
            }
            String displayText = text;
            switch (fieldType) {
                case "NC":
                    showIcon(textView, StringUtils.toBoolean(field.getRawValue(), false));
                    break;
                case "THTML":
                    textView.setText(Html.fromHtml(displayText));
                    textView.setGravity(Gravity.LEFT);
                    break;
                default:
                    if (fieldType.startsWith("N")) {
                        if (!"N".equals(fieldType)) {
                            try {
                                int decimals = Integer.parseInt(fieldType.substring(1));
                                DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                                format.setMinimumFractionDigits(decimals);
                                format.setMaximumFractionDigits(decimals);
                                displayText = format.format(field.getValue());
                            } catch (Exception e) {
                            }
                        }
                        textView.setText(displayText);
                        textView.setGravity(Gravity.RIGHT);
                        break;
                    } else {
                        textView.setText(displayText);
                        textView.setGravity(Gravity.LEFT);
                        break;
                    }
            }
            if (field.disableVisible) {
                textView.setVisibility(GONE);
            } else {
                textView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only updates an image view that already exists somewhere under this grid, found by a
     * recursive tag search; it never creates one.
     */
    public final void updateProp(PropertyDescriptor item) {
        ImageProperties props = (ImageProperties) item;
        ImageCellView view = (ImageCellView) Utils.findViewByTagRecursive(this, item.getPropName());
        if (view != null) {
            buildGraphicCell(view, props, item.getPropName());
        }
    }

    /**
     * Fills the background with a top-to-bottom gradient built from a comma-separated color list
     * and draws a rounded border around it.
     */
    public final void applyBackground(XoneBaseView layout) {
        String bgColor;
        String colorsCsv;
        Vector gradientColors = new Vector();
        String rawColor = layout.getValue();
        // An empty model value falls back, in order, to "cell-selected-bgcolor" for editable
        // layouts, white while the app is paused, and otherwise the app's getAppTag() color.
        if (TextUtils.isEmpty(rawColor)) {
            String selectedColor = this.collection.CollPropertyValue("cell-selected-bgcolor");
            if (layout.isEditable() && !TextUtils.isEmpty(selectedColor)) {
                bgColor = selectedColor;
            } else if (getApp().isPaused()) {
                bgColor = "#FFFFFF";
            } else {
                bgColor = getApp().getAppTag();
            }
            colorsCsv = bgColor;
        } else {
            String selectedColor = this.collection.CollPropertyValue("cell-selected-bgcolor");
            // For editable layouts, a set "cell-selected-bgcolor" overrides even an explicit model
            // value.
            if (layout.isEditable() && !TextUtils.isEmpty(selectedColor)) {
                rawColor = selectedColor;
            }
            colorsCsv = rawColor;
        }
        // The stroke color comes from the model's getIndex(), with 0 replaced by the app's
        // getBuildNumber().
        int strokeColor = layout.getIndex();
        if (strokeColor == 0) {
            strokeColor = getApp().getBuildNumber();
        }
        String[] colorNames = colorsCsv.split(",");
        try {
            for (String colorName : colorNames) {
                gradientColors.add(Integer.valueOf(Color.parseColor(colorName)));
            }
        } catch (Exception e) {
            gradientColors.add(Integer.valueOf(Color.WHITE));
        }
        if (gradientColors.isEmpty()) {
            gradientColors.add(Integer.valueOf(Color.WHITE));
        }
        // A single color is paired with the app's getAppVersion() color when that is set, or
        // otherwise with itself. For example, "#00FF00" alone becomes a green-to-green flat fill.
        if (gradientColors.size() == 1) {
            if (TextUtils.isEmpty(getApp().getAppVersion())) {
                gradientColors.add(gradientColors.get(0));
            } else {
                gradientColors.add(Integer.valueOf(Color.parseColor(getApp().getAppVersion())));
            }
        }
        int[] colorInts = new int[gradientColors.size()];
        for (int i = 0; i < gradientColors.size(); i++) {
            colorInts[i] = ((Integer) gradientColors.get(i)).intValue();
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorInts);
        // Editable layouts take their stroke from "cell-selected-forecolor", falling back to
        // Color.BLUE.
        if (layout.isEditable()) {
            String selectedForeColor = this.collection.CollPropertyValue("cell-selected-forecolor");
            if (!TextUtils.isEmpty(selectedForeColor)) {
                try {
                    strokeColor = Color.parseColor(selectedForeColor);
                } catch (Exception e) {
                    strokeColor = Color.BLUE;
                }
            } else {
                strokeColor = Color.BLUE;
            }
        }
        // Both calls give every corner a 4px radius.
        drawable.setCornerRadii(new float[] {4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f});
        drawable.setCornerRadius(4.0f);
        drawable.setShape(GradientDrawable.RECTANGLE);
        // layout.getHeight() serves as both the stroke width and the padding on every side, so
        // children sit inside the border.
        drawable.setStroke(layout.getHeight(), strokeColor);
        setBackground(drawable);
        setPadding(layout.getHeight(), layout.getHeight(), layout.getHeight(), layout.getHeight());
    }

    /**
     * Text cells are every label other than these two.
     */
    public final boolean isImageCell(PropertyDescriptor item) {
        String label = item.getLabel();
        return label.equals("IMG") || label.equals("PH");
    }

    /**
     * Scopes frame tags to the layout, for example "##FRAME##|grid1|f1". If building the tag
     * throws, the bare frame id is used.
     */
    public final String frameTag(XoneBaseView layout, String frame2Id) {
        try {
            return "##FRAME##|" + layout.getTag() + "|" + frame2Id;
        } catch (Exception e) {
            return frame2Id;
        }
    }

    /**
     * Turns the text view into a square checkbox icon sized from its font.
     */
    public final void showIcon(TextView textView, boolean checked) {
        Bitmap original = BitmapFactory.decodeResource(
                getResources(),
                checked ? ResDrawables.iconChecked : ResDrawables.iconUnchecked);
        Rect bounds = Utils.getTextBounds("()", Paint.Align.LEFT, textView.getTextSize(), textView.getTypeface());
        float fontHeight = Utils.getFontSpacing(Paint.Align.LEFT, textView.getTextSize(), textView.getTypeface());
        // Side length is the font spacing plus the height of "()" at the current text size; for
        // example, 19 + 17 = 36px. The bitmap is scaled to that square and shown behind a single
        // space.
        int size = ((int) fontHeight) + bounds.height();
        textView.setEms(1);
        textView.setMaxHeight(size);
        textView.setMaxWidth(size);
        textView.setBackground(new BitmapDrawable(Bitmap.createScaledBitmap(original, size, size, false)));
        textView.setVisibility(View.VISIBLE);
        textView.setText(" ");
    }

    /**
     * Returns the xoneApp singleton, which every app-wide setting here is read from.
     */
    private AppContext getApp() {
        return xoneApp.getInstance();
    }
}
