package widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

/**
 * Makes the view of one property of an edit form or frame, by the property's definition: its
 * type="..." code and, where one type has several views, its viewmode="..." or other
 * attributes. The view is only made here (new View(context)); the frame then calls its
 * createView with the layout node, sizes and host.
 *
 * Type codes: B* button; Z contents (viewmode: normal list, recycler, expandable, slider,
 * calendar, gallery, multilevel, chips, map: the OpenStreetMap view, mapview: the button that
 * opens the full-screen map); D, DT, TT, TH date and time (a T with mask Hh#:#Mm: time); NC check box;
 * IMG image (zoom="true": zoomable), PH photo (the picture with its camera button), DR drawing, SG signature, TL label, WEB web page,
 * VD video, AT attachment, PDF document, CAM camera. A text or number property with
 * linkedfield="..." is a combo; one with viewmode slider, seekarc, rating, rangeslider or
 * progress is that control. Any other property is a text field.
 */
public final class ViewFactory {
    private static final String VIEWS = "com.pelvera.android.framework.views.";

    private ViewFactory() {
    }

    /** The class name of the view of the property. */
    public static String viewClassName(IXoneObject dataObject, String propName) {
        String type = upper(dataObject.FieldPropertyValue(propName, "type"));
        String viewMode = lower(dataObject.FieldPropertyValue(propName, "viewmode"));
        if (type.isEmpty())
            type = "T";
        if (type.startsWith("B"))
            return VIEWS + "XOneButton";
        switch (type) {
            case "Z":
                return contentsViewClassName(viewMode);
            case "D":
            case "DT":
            case "TT":
            case "TH":
                return VIEWS + "XOneDateTime";
            case "NC":
                return VIEWS + "XOneCheckBox";
            case "PH":
                return "app.views.PictureView";
            case "IMG":
                return "true".equalsIgnoreCase(dataObject.FieldPropertyValue(propName, "zoom"))
                        ? VIEWS + "XOneImageViewZoom" : VIEWS + "XOneImageView";
            case "DR":
                return VIEWS + "XOneDrawingV2";
            case "SG":
                return VIEWS + "XOneSignView";
            case "TL":
                return "app.views.DataTextView";
            case "WEB":
                return VIEWS + "XOneWebView";
            case "VD":
                return VIEWS + "XOneVideo";
            case "AT":
                return VIEWS + "XOneAttachment";
            case "PDF":
                return VIEWS + "pdfview2.XOnePdfView2";
            case "CAM":
                return VIEWS + "XOneCameraView";
            default:
                break;
        }
        // A T field with the mask Hh#:#Mm is a time field (XOneDateTime's time-only case).
        if (type.startsWith("T") && utils.StringUtils.matchesMask("Hh#:#Mm", dataObject.FieldPropertyValue(propName, "mask")))
            return VIEWS + "XOneDateTime";
        if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(propName, "linkedfield")))
            return "app.views.LinkedSpinner";
        switch (viewMode) {
            case "slider":
                return "com.android.xone.controls.views.XOneSlider";
            case "seekarc":
                return "app.slider.SeekArcView";
            case "rating":
                return "app.slider.StarRatingView";
            case "rangeslider":
                return "app.slider.RangeSliderView";
            case "progress":
                return "com.android.xone.controls.views.XOneProgressBar";
            case "inline":
                return VIEWS + "XOneEditInline";
            default:
                return VIEWS + "XOneEditText";
        }
    }

    private static String contentsViewClassName(String viewMode) {
        switch (viewMode) {
            case "recycler":
            case "recyclerview":
            case "wearable":
                return VIEWS + "XOneContentRecyclerView";
            case "expandable":
            case "expanview":
                return VIEWS + "XOneContentExpandable";
            case "slider":
                return VIEWS + "XOneContentSlider";
            case "calendar":
                return "com.pelvera.android.calendarcontent.views.XoneContentCalendar";
            case "gallery":
            case "pager":
                return "app.contentpager.ContentPager";
            case "multilevel":
                return VIEWS + "multilevelexpand.XOneMultiLevelExpandView";
            case "chips":
                return VIEWS + "ChipsView";
            case "map":
                return "com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView";
            case "mapview":
                return "app.views.MapViewButton";
            default:
                return VIEWS + "XOneContentNormalView";
        }
    }

    /**
     * A new view for the property. A view class that cannot be made throws, so the frame reports
     * the property's error and goes on with the others.
     */
    public static View createView(Context context, IXoneObject dataObject, String propName) {
        String className = viewClassName(dataObject, propName);
        try {
            return (View) Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the view " + className + " of property " + propName, e);
        }
    }

    private static String upper(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.US);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }
}
