/*
 * Shows the PDF named by a data object's field as swipeable pages in a PagerView, with a page
 * counter drawn over the bottom-right corner that opens a go-to-page dialog when tapped. The
 * constructor creates the pager and its adapter. The first Refresh builds the layout through
 * createView, which reads the width, height, orientation and ignore-load-errors field properties,
 * sizes the view and loads the file. Later Refresh calls only switch visibility and reload. A file
 * reaches the adapter only when its SHA-1 differs from the last one shown. Script-callable methods
 * (loadPdf, setPage, nextPage, previousPage, getPageCount) all act on that same pager.
 */
package com.pelvera.android.framework.views.pdf2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.data.FieldStyle;

import activitysupport.AppContext;
import activitysupport.DragMarginCalculator;
import activitysupport.ErrorReporter;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;

import app.task.ViewUtils;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pdfpages.PdfPagesAdapter;
import activitysupport.WebInteractionListener;
import pdf.PdfPageListener;

import layout.LayoutNode;

import widget.PagerView;

@ScriptAllowed
public final class XOnePdfView2 extends LinearLayout implements IXoneView, IXoneViewInfo, ObjectPropertySetter, View.OnClickListener {
    public PropertyDescriptor cssItem;
    public DragMarginCalculator xoneViewInfo;
    /**
     * Record and property this view is bound to; set by Refresh or createView and needed before
     * any field is read or a file is loaded.
     */
    public IXoneObject dataObject;
    public String propName;
    public TextView paginationTextView;
    public PagerView pager;
    public String widthSpec;
    public String heightSpec;
    /**
     * Base and unit values taken from Refresh's x/y padding and multiplier arguments, used by
     * updateLayoutSize to turn the width and height specs into pixels.
     */
    public int widthBase;
    public int heightBase;
    public int widthUnit;
    public int heightUnit;
    /**
     * Percentages applied to the computed width and height through Utils.percentOf.
     */
    public int widthOffset;
    public int heightOffset;
    /**
     * Set only at the end of a createView that reached the visible path, so a view that was hidden
     * on creation is built again on the next Refresh.
     */
    public boolean created;
    /**
     * SHA-1 of the file last handed to the adapter; null until the first successful load.
     */
    public String lastFileHash;
    public LayoutNode sourceInfo;
    /**
     * When true, failures while resolving or loading the field's file are swallowed by
     * loadPdfFromField; loadPdf is not affected.
     */
    public boolean ignoreLoadErrors;

    /**
     * Raw string value of the bound property, with any exception rewrapped by ExceptionWrapper.
     */
    private String getFieldValue() {
        try {
            return dataObject.GetRawStringField(propName);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Shows the error through the hosting context when it is an ErrorReporter; otherwise it only
     * prints the stack trace.
     */
    private void handleError(Throwable e) {
        final Context context = getContext();
        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).showError(e);
        } else {
            e.printStackTrace();
        }
    }

    public XOnePdfView2(Context context) {
        super(context);
        initViews();
    }
    
    private void initViews() {
        final Context context = getContext();

        // Requires Lollipop (API 21) or later; older versions fail in the constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Unsupported Android version");
        }

        // The adapter is attached here, so getPageCount and loadPdfFile can read it back from the
        // pager with a cast.
        final PdfPagesAdapter adapter = new PdfPagesAdapter(context);
        pager = new PagerView(context);
        pager.setBackgroundColor(Color.WHITE);
        pager.setAdapter(adapter);
    }

    @Override
    public void Refresh(
            Context context,
            AppContext appContext,
            WebInteractionListener activity,
            IXoneObject dataObject,
            LayoutNode sourceInfo,
            Boolean bForceCreate,
            PropertyDescriptor cssItem,
            int xPadding,
            int yPadding,
            int xMultiplier,
            int yMultiplier,
            int widthAnchor,
            List tags,
            int widthOffset,
            int heightOffset) {

        this.dataObject = dataObject;
        this.sourceInfo = sourceInfo;

        // A style that is not a FieldStyle leaves the previously stored cssItem in place.
        if (cssItem instanceof FieldStyle) {
            this.cssItem = cssItem;
        }

        this.widthBase = xPadding;
        this.heightBase = yPadding;

        this.widthUnit = xMultiplier;
        this.heightUnit = yMultiplier;

        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;

        propName = sourceInfo.getPropertyInfo().getName();

        // The first call builds the whole layout, passing false for the redraw, auto-ascii and
        // centering flags; later calls only re-check the hidden state.
        if (!created) {
            createView(
                    getContext(),
                    appContext,
                    activity,
                    dataObject,
                    sourceInfo,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    bForceCreate,
                    cssItem,
                    xPadding,
                    yPadding,
                    xMultiplier,
                    yMultiplier,
                    widthAnchor,
                    tags,
                    widthOffset,
                    heightOffset);
        } else if (ViewUtils.isHidden(
                dataObject,
                sourceInfo, propName)) {

            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // Reload is cheap when the file is unchanged because loadPdfFile compares hashes.
            loadPdfFromField();
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        // ignore
    }

    /**
     * Both arguments are ignored; the value is read again through the stored dataObject and
     * propName.
     */
    @Override
    public void setPropertyValue(IXoneObject dataObject, String propName) {
        loadPdfFromField();
    }

    @Override
    public void createView(
            Context context,
            AppContext appContext,
            WebInteractionListener activity,
            IXoneObject dataObject,
            LayoutNode sourceInfo,
            Boolean bForceRedraw,
            Boolean bAutoAscii,
            Boolean bCentered,
            Boolean bForceCreate,
            PropertyDescriptor cssItem,
            int xPadding,
            int yPadding,
            int xMultiplier,
            int yMultiplier,
            int widthAnchor,
            List tags,
            int widthOffset,
            int heightOffset) {

        this.dataObject = dataObject;
        this.sourceInfo = sourceInfo;
        this.widthBase = xPadding;
        this.heightBase = yPadding;
        this.widthUnit = xMultiplier;
        this.heightUnit = yMultiplier;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;
        propName = sourceInfo.getPropertyInfo().getName();

        // Returning here skips building the layout and leaves created false.
        if (ViewUtils.isHidden(
                dataObject,
                sourceInfo, propName)) {

            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // Raw size specs, converted to pixels later in updateLayoutSize; null falls back to "-2"
        // there.
        widthSpec = getFieldProperty("width");
        heightSpec = getFieldProperty("height");

        // Layout contenedor total
        final ViewGroup container = new FrameLayout(context);

        // The listener is given this view so page changes can update the counter.
        final PdfPageListener listener = new PdfPageListener(this);
        pager.registerPageChangeCallback(listener);

        final String orientation = getFieldProperty("orientation");
        ignoreLoadErrors = StringUtils.parseBoolean(getFieldProperty("ignore-load-errors"), false);

        // Only the exact value "vertical" gives vertical paging; null or any other value gives
        // horizontal.
        int orientationCode = TextUtils.equals(orientation, "vertical") ? VERTICAL : HORIZONTAL;
        pager.setOrientation(orientationCode);
        
        paginationTextView = new TextView(getContext());
        paginationTextView.setGravity(Gravity.CENTER);
        paginationTextView.setTextColor(Color.WHITE);

        // The counter is a fixed 100 px wide. It is added after the pager, so the FrameLayout
        // draws it on top, and it sits bottom-right with 10 px margins.
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.WRAP_CONTENT);
        paginationTextView.setOnClickListener(this);
        container.addView(pager);
        
        textViewParams.setMargins(0,0,10,10);
        textViewParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        paginationTextView.setLayoutParams(textViewParams);
        
        container.addView(paginationTextView);
        addView(container);
        // Semi-transparent dark gradient with rounded corners behind the white counter text.
        final GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x70000000, 0x60000000});
        gd.setCornerRadius(10f);
        paginationTextView.setBackground(gd);
        // The view is sized before the file loads, then marked as created once everything is in
        // place.
        updateLayoutSize();
        loadPdfFromField();
        created = true;
    }

    /**
     * The parameter names the attribute to read, such as "width". It shadows the field, which
     * stays the bound property name used through this.propName.
     */
    public final String getFieldProperty(String propName) {
        try {
            return dataObject.FieldPropertyValue(this.propName, propName);
        } catch (Exception e){
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Static entry point that lets code holding a view reference refresh its counter text.
     */
    public static void updatePaginationText(XOnePdfView2 pdfView2, int page) {
        pdfView2.showPageNumber(page);
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Returns 0 when the pager has no adapter; otherwise returns the adapter's page count.
     */
    @ScriptAllowed
    @Keep
    public int getPageCount() {
        final PdfPagesAdapter pdfPageAdapter = (PdfPagesAdapter) pager.getAdapter();
        if (pdfPageAdapter == null) {
            return 0;
        }

        return pdfPageAdapter.getItemCount();
    }

    public TextView getPaginationTextView() {
        return paginationTextView;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * Created on first use from the property name current at that moment and then reused.
     */
    @Override
    public DragMarginCalculator getXoneViewInfo() {
        if (xoneViewInfo == null) {
            xoneViewInfo = new DragMarginCalculator("prop", propName, dataObject);
        }
        return xoneViewInfo;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Each dimension is computed from its spec, the app-wide base size and this view's base and
     * unit values. It is then scaled by its offset percentage.
     */
    private void updateLayoutSize() {
        final Context context = getContext();
        final xoneApp app = xoneApp.getInstance();
        final int width = Utils.getDimensionPxWithBaseAll(
                context,
                StringUtils.valueOrDefault(widthSpec, "-2"),
                app.getBaseWidth(),
                widthBase,
                widthUnit);

        final int height = Utils.getDimensionPxWithBaseAll(
                context,
                StringUtils.valueOrDefault(heightSpec, "-2"),
                app.getBaseHeight(),
                heightBase,
                heightUnit);

        // Without layout params (for example before the view is attached) nothing is changed.
        // Params are reassigned only when a value differs, which avoids needless layout requests.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            final int goalWidth = Utils.percentOf(width, widthOffset);
            final int goalHeight = Utils.percentOf(height, heightOffset);
            if ((layoutParams.width != goalWidth) || (layoutParams.height != goalHeight)) {
                layoutParams.width = goalWidth;
                layoutParams.height = goalHeight;
                setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * An empty field leaves the current document on screen. The value is resolved to a file
     * through the app's files path and user agent.
     */
    public final void loadPdfFromField() {
        final String propVal = getFieldValue();

        if (TextUtils.isEmpty(propVal)) {
            return;
        }

        final AppContext appContext = (AppContext)getContext().getApplicationContext();
        final String userAgent = appContext.getUserAgent();
        final String appFilesPath = appContext.getAppFilesPath();

        try {
            final File file = Utils.getFileFromExecutionPath(userAgent, appFilesPath, propVal, false);
            loadPdfFile(file);
        } catch (Exception e) {
            if (!ignoreLoadErrors) {
                throw ExceptionWrapper.wrap(e);
            }
        }
    }
    
    public final void loadPdfFile(File file) {
        // A null, missing or non-regular file is ignored without error.
        if ((file != null) && file.exists() && file.isFile()) {

            final String hash = Utils.computeSha1(file);

            // Same content as the file already shown: nothing to reload
            if (TextUtils.equals(lastFileHash, hash)) {
                return;
            }

            lastFileHash = hash;

            final PdfPagesAdapter pdfPageAdapter = (PdfPagesAdapter) pager.getAdapter();            
            if (pdfPageAdapter != null) {
                pdfPageAdapter.setFile(file);
            }
        }
    }

    /**
     * The pager index is zero-based, so index 0 of a 12-page document shows "1/12".
     */
    public final void showPageNumber(int pageNum) {
        final int pageCount = getPageCount();
        getPaginationTextView().setText((pageNum +1) + "/" + pageCount);
    }

    /**
     * Script call taking exactly one non-null argument, the PDF path. Unlike loadPdfFromField,
     * resolution errors always propagate.
     */
    @ScriptAllowed
    @Keep
    public void loadPdf(Object... params) {
        final String name = "LoadPdf";
        Utils.checkArgsNotNull(name, params);
        Utils.checkArgCount(name, params, 1);

        final String propVal = StringUtils.toStringOrDefault(params[0], null);
        if (TextUtils.isEmpty(propVal)) {
            throw new IllegalArgumentException(name + "(): Empty PDF path argument");
        }

        final Context context = getContext();
        final AppContext appContext = (AppContext)context.getApplicationContext();

        final String userAgent = appContext.getUserAgent();
        final String appFilesPath = appContext.getAppFilesPath();
        final File file = Utils.getFileFromExecutionPath(userAgent, appFilesPath, propVal, false);
        loadPdfFile(file);
    }

    /**
     * Treats the pager's first child as its inner RecyclerView and jumps straight to the
     * zero-based position.
     */
    public final void scrollToPage(int pageNumber) {
        final RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        rv.scrollToPosition(pageNumber);
    }

    public final void onGotoPageSelected(boolean input, Spinner spinner, EditText editText, DialogInterface dialog, int which) {
        if (!input) {
            // Spinner positions match the zero-based page index, because item i is labelled with
            // page i + 1.
            final int page = spinner.getSelectedItemPosition();
            setPage(page);
        } else {
            // The typed number is one-based, so "3" selects index 2. Empty or non-numeric text
            // and out-of-range numbers are reported instead of propagating.
            try {
                int page = Integer.parseInt(editText.getText().toString()) - 1;
                int pageCount = getPageCount();
                if (page < 0 || page >= pageCount) {
                    throw new UnsupportedOperationException("No se encuentra en el rango 0- " + pageCount);
                }
                setPage(page);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Returns true whenever a pager exists, whether or not the page actually changed.
     */
    @ScriptAllowed
    @Keep
    public boolean nextPage() {
        if (pager == null) {
            return false;
        }

        final int currentPage = pager.getCurrentItem();
        pager.setCurrentItem(currentPage + 1);
        return true;
    }

    @Override
    public void onClick(View v) {
        try {
            // Only taps on the counter open the dialog; any exception is routed to handleError.
            if (v == paginationTextView) {
                showGotoDialog();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @ScriptAllowed
    @Keep
    public boolean previousPage() {
        if (pager == null) {
            return false;
        }

        final int currentPage = pager.getCurrentItem();
        pager.setCurrentItem(currentPage -1);
        return true;
    }

    /**
     * The dialog's content depends on the "pdf-goto-page" field property. "input" gives a numeric
     * text field; any other value gives a spinner with one entry per page. Both widgets are
     * created up front so the positive-button lambda can capture them either way.
     */
    public void showGotoDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Saltar...");

        final Spinner spinner = new Spinner(context);
        final EditText editText = new EditText(context);
        boolean input = TextUtils.equals(dataObject.FieldPropertyValue(propName, "pdf-goto-page"), "input");

        if (input) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            builder.setView(editText);
        } else {
            final LinearLayout layout = new LinearLayout(context);

            int pageCount = getPageCount();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < pageCount; ++i) {
                items.add("Página " + (i + 1));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
            spinner.setAdapter(adapter);

            layout.setGravity(Gravity.CENTER);
            layout.addView(spinner);

            builder.setView(layout);
        }

        builder.setPositiveButton("Saltar", (dialog, which) -> onGotoPageSelected(input, spinner, editText, dialog, which));
        builder.setNegativeButton("Cancelar", (dialog, which) -> cancelDialog(dialog, which));

        builder.show();
    }

    /**
     * Script call taking one zero-based page index, converted with NumberUtils.toInt. The scroll
     * is posted to the view's message queue, so it runs after the current pass rather than
     * immediately.
     */
    @ScriptAllowed
    @Keep
    public void setPage(Object... params) {
        final String name = "SetPage";
        Utils.checkArgsNotNull(name, params);
        Utils.checkArgCount(name, params, 1);

        final int pageNumber = NumberUtils.toInt(params[0]);
        post(new Runnable() {
            @Override
            public void run() {
                scrollToPage(pageNumber);
            }
        });
    }

    /**
     * Used by the dialog's negative button.
     */
    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
