/*
 * Shows a PDF, whose path is held in a bound data field, in a paged recycler view, with a tappable
 * page label in the bottom-right corner that opens a page-jump dialog. Refresh stores the data
 * object and sizes, then calls createView the first time and only loadFromField after that.
 * createView wraps the recycler and label in a FrameLayout, sizes and hides the view, then loads
 * the file. loadFromField and the script method loadPdf both resolve a path to a File and call
 * showPdf, which hands it to the PdfPagesAdapter only when the absolute path differs from the one
 * last shown. The constructor throws below Lollipop, because the recycler is built there.
 */
package com.pelvera.android.framework.views.pdfview2;

import pdf.PdfRecyclerView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.data.BaseStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import activitysupport.PropertyDescriptor;
import activitysupport.ErrorReporter;
import core.ExtendedXoneView;
import activitysupport.AppContext;
import activitysupport.WebInteractionListener;
import activitysupport.DragMarginCalculator;

import pdfpages.PageSkipListener;
import pdfpages.PdfPagesAdapter;
import pdfpages.PdfRecyclerCallback;
import pdfpages.ScrollToPageRunnable;

import layout.LayoutNode;

import dialogs.CancelClickListener;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import com.pelvera.android.utils.Utils;

@ScriptAllowed
public class XOnePdfView2 extends
        LinearLayout implements IXoneView, IXoneViewInfo, ExtendedXoneView, View.OnClickListener {

    @Nullable public IXoneObject dataObject;
    @Nullable public LayoutNode dataRecord;

    public String propName;
    public boolean created;

    @Nullable public DragMarginCalculator viewInfo;
    @Nullable public PropertyDescriptor cssItem;

    public int parentWidth;
    public int parentHeight;
    public int widthMax;
    public int heightMax;
    public int minWidth;
    public int minHeight;

    public String widthProp;
    public String height;

    public PdfRecyclerView pdfRecycler;
    public TextView paginationView;

    /**
     * setupRecycler runs here, so pdfRecycler exists before createView adds it to the layout; on
     * API levels below Lollipop this constructor throws.
     */
    public XOnePdfView2(Context context) {
        super(context);
        setupRecycler();
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        //Do nothing
    }

    @Override
    public void Refresh(Context context, AppContext application, WebInteractionListener xoneFragment, IXoneObject dataObject, LayoutNode dataRecord, Boolean dataSource, PropertyDescriptor cssItem, int parentWidth, int parentHeight, int widthMax, int heightMax, int requestedWidth, List columnsTypeAndSize, int minWidth, int minHeight) {
        this.dataObject = dataObject;
        this.dataRecord = dataRecord;
        // Only a BaseStyle replaces the stored style. Any other value keeps the previous one,
        // and createView never stores it.
        if(cssItem instanceof BaseStyle) {
            this.cssItem = cssItem;
        }

        this.parentWidth = parentWidth;

        this.parentHeight = parentHeight;

        this.widthMax = widthMax;

        this.heightMax = heightMax;

        this.minWidth = minWidth;

        this.minHeight = minHeight;

        // dataRecord must be non-null here; its property name becomes the key for every later
        // field and property lookup.
        propName = dataRecord.getProperty().getName();

        // Only the first call builds the view; later calls reload the file, and showPdf makes that
        // a no-op when the path is unchanged.
        if (!created) {
            createView(getContext(), application, xoneFragment, dataObject, dataRecord, false, false, false, dataSource, cssItem, parentWidth, parentHeight, widthMax, heightMax, requestedWidth, columnsTypeAndSize, minWidth, minHeight);
        } else {
            loadFromField();
        }
    }

    /**
     * Reads a property of the bound field named by propName and rethrows any exception unchecked;
     * it needs dataObject to be set.
     */
    public final String getPropValue(String prop) {
        try {
            return dataObject.FieldPropertyValue(propName, prop);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public void onFieldChanged(IXoneObject xoneObject, String propName) {
        // Any field change triggers a reload, but only a new resolved path replaces the shown PDF.
        loadFromField();
    }

    /**
     * Errors go to the hosting context when it implements ErrorReporter, and are only printed
     * otherwise.
     */
    public final void reportError(Throwable throwable) {
        Context context = getContext();

        if (context instanceof ErrorReporter) {
            ErrorReporter errorReporter = (ErrorReporter)context;
            errorReporter.handleError(throwable);

            return;
        }

        throwable.printStackTrace();
    }

    @Override
    public void createView(Context context, AppContext application, WebInteractionListener xoneFragment, IXoneObject dataObject, LayoutNode dataRecord, Boolean dataSource, Boolean showXandGo, Boolean showInlineTitle, Boolean showAtXY, PropertyDescriptor cssItem, int parentWidth, int parentHeight, int widthMax, int heightMax, int requestedWidth, List columnsTypeAndSize, int minWidth, int minHeight) {
        this.dataObject = dataObject;
        this.dataRecord = dataRecord;

        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        this.widthMax = widthMax;
        this.heightMax = heightMax;

        this.minWidth = minWidth;
        this.minHeight = minHeight;

        propName = dataRecord.getProperty().getName();

        // Width and height are read once, here; Refresh never calls updateLayoutSize again, so it
        // keeps these first values.
        widthProp = getPropValue("width");
        height = getPropValue("height");

        FrameLayout container = new FrameLayout(context);

        // The page listener is built around this view, so it can reach the pagination label
        // through getPaginationTextView.
        pdfRecycler.addPageListener(new PdfRecyclerCallback(this));

        // Only the exact value "vertical" gives vertical paging; null, empty or any other value
        // scrolls horizontally.
        int orientation = TextUtils.equals(getPropValue("orientation"), "vertical") ?
            RecyclerView.VERTICAL :
            RecyclerView.HORIZONTAL;

        pdfRecycler.setOrientation(orientation);

        paginationView = new TextView(getContext());
        paginationView.setGravity(Gravity.CENTER);
        paginationView.setTextColor(Color.WHITE);

        // The label has a fixed width of 100 px and wraps its height; below it is placed at the
        // bottom-right with 10 px margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        paginationView.setOnClickListener(this);
        // The recycler is added before the label, so the FrameLayout draws the label on top of the
        // pages.
        container.addView(pdfRecycler);

        layoutParams.setMargins(0, 0, 10, 10);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        paginationView.setLayoutParams(layoutParams);
        container.addView(paginationView);

        addView(container);

        int startColor = 0x70000000;
        int endColor = 0x60000000;

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {startColor, endColor});


        float radius = 10f;

        gradientDrawable.setCornerRadius(radius);

        paginationView.setBackground(gradientDrawable);

        boolean isHidden = dataRecord.isHidden();

        // Sizing and visibility are applied before the file loads, and created is set last, once
        // every step has run.
        updateLayoutSize();

        setHidden(isHidden);

        loadFromField();

        created = true;
    }

    public final void setupRecycler() {
        Context context = getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PdfPagesAdapter pagesAdapter = new PdfPagesAdapter(context);

            pdfRecycler = new PdfRecyclerView(context);
            pdfRecycler.setBackgroundColor(Color.WHITE);
            pdfRecycler.setAdapter(pagesAdapter);

        } else {
            throw new UnsupportedOperationException("Unsupported Android version");
        }
    }

    /**
     * A null or empty field value leaves whatever PDF is already shown in place.
     */
    public final void loadFromField() {
        String path = getFieldValue();

        if (TextUtils.isEmpty(path)) {
            return;
        }

        AppContext application = (AppContext) getContext().getApplicationContext();

        File file = Utils.getFileFromExecutionPath(application.getAppName(), application.getAppFilesPath(),
            path, false);

        showPdf(file);
    }

    /**
     * Absolute path of the file last handed to the adapter, compared in showPdf to skip reloading
     * the same file.
     */
    @Nullable public String currentPath;
    @Nullable public File pdfFile;

    /**
     * A null, missing or directory file is ignored, and the previous PDF and currentPath are kept.
     */
    public final void showPdf(@Nullable File file) {
        if ((file == null) || !file.exists() || !file.isFile()) {
            return;
        }

        String path = file.getAbsolutePath();

        if (TextUtils.equals(currentPath, path)) {
            return;
        }

        currentPath = path;
        pdfFile = file;

        PdfPagesAdapter pagesAdapter = (PdfPagesAdapter)pdfRecycler.getAdapter();

        if (pagesAdapter != null) {
            pagesAdapter.setFile(file);
        }
    }

    /**
     * Empty width or height values fall back to "-2" before conversion to pixels against the app
     * base size, the parent size and the maximum.
     */
    public final void updateLayoutSize() {
        Context context = getContext();
        xoneApp app = xoneApp.getInstance();

        String validWidth = StringUtils.emptyToDefault(widthProp, "-2");
        String validHeight = StringUtils.emptyToDefault(height, "-2");

        int width = Utils.getDimensionPxWithBaseAll(context, validWidth, app.getBaseWidth(), parentWidth, widthMax);
        int height = Utils.getDimensionPxWithBaseAll(context, validHeight, app.getBaseHeight(), parentHeight, heightMax);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Layout params are null until the view has a parent, and then no size is applied; they
        // are reassigned only when a value changes.
        if (layoutParams != null) {
            int newWidth = applyMinSize(width, minWidth);
            int newHeight = applyMinSize(height, minHeight);

            if ((layoutParams.width != newWidth) || (layoutParams.height != newHeight)) {
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;

                setLayoutParams(layoutParams);
            }
        }
    }

    /** A size below the minimum becomes the minimum; WRAP_CONTENT and MATCH_PARENT stay. */
    private static int applyMinSize(int size, int minSize) {
        // For example, a size of 40 with a minimum of 60 gives 60, while a negative size such as
        // -1 stays -1.
        return (size >= 0 && size < minSize) ? minSize : size;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public DragMarginCalculator getXoneViewInfo() {
        // Built lazily, once, from the propName and dataObject present at that first call.
        if (viewInfo == null) {
            viewInfo = new DragMarginCalculator("prop", propName, dataObject);
        }

        return viewInfo;
    }

    /**
     * The raw string value of the bound field is used as the PDF path.
     */
    private String getFieldValue() {
        try {
            return dataObject.GetRawStringField(propName);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Script entry point: it needs exactly one non-null argument, converted to a non-empty path
     * string. It does not write the field, so a later field change can replace this PDF.
     */
    @ScriptAllowed
    @Keep
    public void loadPdf(@NonNull Object... arguments) {
        final String caller = "LoadPdf";

        Utils.checkArgsNotNull(caller, arguments);
        Utils.checkArgCount(caller, arguments, 1);

        String path = StringUtils.safeToString(arguments[0], null);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(caller + "(): Empty PDF path argument");
        }

        AppContext application = (AppContext) getContext().getApplicationContext();

        File file = Utils.getFileFromExecutionPath(application.getAppName(), application.getAppFilesPath(), path, false);

        showPdf(file);
    }

    /**
     * Returns the number of pages of the current PDF.
     * In case of no PDF currently loaded, it just returns 0
     *
     * @return see description
     */
    @ScriptAllowed
    @Keep
    public int getPageCount() {
        PdfPagesAdapter pagesAdapter = (PdfPagesAdapter)pdfRecycler.getAdapter();

        if (pagesAdapter == null) {
            return 0;
        }

        return pagesAdapter.getItemCount();
    }

    /**
     * Sets the current visible page based on the given position.
     * It won't check (or care about) out of bounds values.
     *
     * @param arguments must contain only one argument:
     *
     *     position: number.
     */
    @ScriptAllowed
    @Keep
    public void setPage(@NonNull Object... arguments) {
        final String caller = "SetPage";

        Utils.checkArgsNotNull(caller, arguments);
        Utils.checkArgCount(caller, arguments, 1);

        // The argument is converted to an int. Posting defers the scroll to the view's message
        // queue, after any pending layout.
        final int position = NumberUtils.toInt(arguments[0]);

        post(new ScrollToPageRunnable(pdfRecycler, position));
    }

    public final void setHidden(boolean hidden) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in its parent.
        setVisibility(hidden ? GONE : VISIBLE);
    }

    public TextView getPaginationTextView() {
        return paginationView;
    }

    /**
     * Callback for when user clicks on label to trigger the page jump dialog
     */
    @Override
    public void onClick(View view) {
        // Any exception raised while building the dialog is passed to reportError instead of
        // escaping the click handler.
        try {
            if (view == paginationView) {
                showPageDialog();
            }

        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * Both the EditText and the Spinner are always created and passed, with the input flag, to
     * PageSkipListener, which uses the flag to pick which one to read. Only the one chosen by
     * "pdf-goto-page" is shown.
     */
    public void showPageDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Saltar...");

        final EditText editTxt = new EditText(context);
        final Spinner spinnerPage = new Spinner(context);

        String gotoPage = dataObject.FieldPropertyValue(propName, "pdf-goto-page");
        boolean input = TextUtils.equals(gotoPage, "input");

        if (input) {
            editTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(editTxt);

        } else {
            LinearLayout layout = new LinearLayout(context);

            // A three-page PDF gives the labels "Página 1" to "Página 3" at spinner positions 0 to
            // 2; with no pages the spinner is empty.
            int tot = getPageCount();
            List<String> listPages = new ArrayList<>();

            for (int i = 0; i < tot; i++) {
                listPages.add("Página " + (i + 1));
            }

            ArrayAdapter<String> adapterPage = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    listPages);

            spinnerPage.setAdapter(adapterPage);
            layout.setGravity(Gravity.CENTER);
            layout.addView(spinnerPage);
            builder.setView(layout);
        }

        builder.setPositiveButton("Saltar", new PageSkipListener(this, input, editTxt, spinnerPage));
        builder.setNegativeButton("Cancelar", new CancelClickListener());
        builder.show();
    }
}
