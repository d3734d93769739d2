/*
 * Defines a button that, when clicked, gathers the rows of a collection linked to the current
 * property and opens them in a full-screen Google map activity. createView sets the id, gravity
 * and background, runs the superclass build, then registers itself as click listener and sets
 * created2, which isCreated reports. onClick runs showMap. showMap finds the collection through
 * the property's "contents" attribute and loads it fully if needed. It builds parallel address,
 * coordinate and description lists, clears the collection and starts the activity with the lists
 * as intent extras. Any exception goes to handleError.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;

import intents.IntentExtras;
import utils.NumberUtils;

import app.xml.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.LayoutNode;

public final class MapViewButton extends XOneButton implements android.view.View.OnClickListener {
    /**
     * Stays false while the superclass builds the view and becomes true only after the click
     * listener is registered, so isCreated reports false during createView.
     */
    public boolean created2;

    public MapViewButton(Context context) {
        super(context);
    }

    /**
     * Returns the "name" attribute of the node that createChildElement yields for a "prop" with
     * the given marker set to "true"; showMap uses it to find the address, latitude and longitude
     * fields.
     */
    public static String getMapviewPropName(XmlNode mainFields, String strProp) {
        XmlNode node = mainFields.createChildElement("prop", strProp, "true");
        return NodeUtils.getAttribute(node, "name");
    }

    /**
     * Returns null if either argument is null, otherwise the property's "contents" attribute,
     * which names the collection showMap opens.
     */
    public static String getContentsName(IXoneObject dataObject, String propName) {
        if ((dataObject != null) && (propName != null))
            return dataObject.FieldPropertyValue(propName, "contents");

        return null;
    }

    private Activity getActivity() {
        return ((Activity) (getContext()));
    }

    /**
     * Throws if the data object is null, the contents attribute is empty, or no collection has
     * that name; onClick catches these and passes them to handleError.
     */
    public final void showMap() {
        Intent mapIntent;

        String propName = getPropName();
        IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("dataObject == null");
        }

        String xoneContentsName = getContentsName(dataObject, propName);

        if (TextUtils.isEmpty(xoneContentsName)) {
            throw new IllegalArgumentException("Error, contents attribute not defined for mapview.");
        }

        IXoneCollection xoneContents = dataObject.Contents(xoneContentsName);

        if (xoneContents == null) {
            throw new IllegalArgumentException("Error, contents node or collection missing for mapview.");
        }

        // The three lists are kept parallel: index i in each describes row i of the collection, so
        // the map activity can pair them by position.
        ArrayList alAddress = new ArrayList();
        ArrayList alCoordinates = new ArrayList();
        ArrayList alDescription = new ArrayList();
        XmlNode mainFields = xoneContents.getProperties();
        String propAddress = getMapviewPropName(mainFields, "mapview-address");
        String propLatitude = getMapviewPropName(mainFields, "mapview-latitude");
        String propLongitude = getMapviewPropName(mainFields, "mapview-longitude");
        String apiKey = dataObject.FieldPropertyValue(propName, "googlemaps-apikey");
        // 16 is the fallback handed to NumberUtils.parseInt for a missing or unparsable
        // start-zoom.
        int startZoom = NumberUtils.parseInt(dataObject.FieldPropertyValue(propName, "start-zoom"), 16);
        String markerIconName = dataObject.FieldPropertyValue(propName, "marker-icon");

        // Every prop marked mapview-description adds one line to each row's description, in node
        // order.
        XmlNodeList nlDesc = mainFields.selectNodesNs("prop", "mapview-description", "true");

        // The loop bound comes from getCount, so the collection is loaded completely first.
        if (!xoneContents.getFull()) {
            xoneContents.LoadAll();
        }

        for (int i = 0; i < xoneContents.getCount(); i++) {
            IXoneObject item = xoneContents.get(i);
            String coordinates = null;

            // Coordinates are built only when both field names are configured and both values are
            // nonzero, e.g. 40.4 and -3.7 give "40.4##-3.7". A value of exactly 0 on either axis
            // leaves the entry null.
            if ((!TextUtils.isEmpty(propLatitude)) && (!TextUtils.isEmpty(propLongitude))) {
                double latValue = item.GetDblVal(propLatitude);
                double lngValue = item.GetDblVal(propLongitude);
                if ((latValue != 0) && (lngValue != 0)) {
                    coordinates = latValue + "##" + lngValue;
                }
            }

            // A null is still added so the coordinate list stays aligned with the address and
            // description lists.
            alCoordinates.add(coordinates);
            alAddress.add(item.GetRawStringField(propAddress));

            StringBuilder description = new StringBuilder();

            // Description values are joined by newlines, e.g. "Shop" and "Main St" become
            // "Shop\nMain St".
            for (int j = 0; j < nlDesc.count(); j++) {
                if (description.length() > 0) {
                    description.append("\n");
                }

                description.append(item.GetRawStringField(NodeUtils.getAttribute(nlDesc.get(j), "name")));
            }

            // Appends the row id after the "##ID##" separator, e.g. "Shop\nMain St##ID##42". With
            // no description fields the string starts with "##ID##".
            description.append("##ID##").append(item.GetRawStringField(xoneContents.getIdFieldName()));
            alDescription.add(description.toString());
        }

        // The collection is cleared only after every row has been copied into the string lists.
        xoneContents.Clear();

        // getActivity casts the view's context, so the button must be created with an Activity
        // context.
        Activity activity = getActivity();

        mapIntent = new Intent(activity, FullScreenGoogleMapActivity.class);

        // The API key and marker icon are added only when non-empty, while start-zoom is always
        // sent.
        if (!TextUtils.isEmpty(apiKey)) {
            IntentExtras.putString(mapIntent, "googlemaps-apikey", apiKey);
        }

        IntentExtras.putInt(mapIntent, "start-zoom", startZoom);

        if (!TextUtils.isEmpty(markerIconName)) {
            IntentExtras.putString(mapIntent, "marker-icon", markerIconName);
        }

        mapIntent.putExtra("address", alAddress);
        mapIntent.putExtra("coords", alCoordinates);
        mapIntent.putExtra("descriptions", alDescription);
        mapIntent.putExtra("propname", propName);
        mapIntent.putExtra("contentname", xoneContents.getName());
        mapIntent.setAction(Intent.ACTION_MAIN);
        // setFlags replaces any flags already on the intent with NEW_TASK alone.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(mapIntent);
    }

    @Override
    public void Refresh(Context context, AppContext xOneApp, WebInteractionListener container, IXoneObject dataObject, LayoutNode propContext, Boolean disabled, PropertyDescriptor cssItem, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int margin, List extraItems, int maxWidth, int maxHeight) {
        // Delegates entirely to the superclass; no map-specific state is refreshed here.
        super.Refresh(context, xOneApp, container, dataObject, propContext, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);
    }

    @Override
    public void createView(Context context, AppContext xOneApp, WebInteractionListener container, IXoneObject dataObject, LayoutNode propContext, Boolean showLabel, Boolean addBorders, Boolean showButton, Boolean disabled, PropertyDescriptor cssItem, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int margin, List extraItems, int maxWidth, int maxHeight) {
        // Id, gravity and background are set before the superclass build, and created2 is cleared
        // so isCreated stays false until the build finishes.
        this.setId(ResIds.mapview_button);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundResourceId(ResDrawables.button_background);
        this.created2 = false;
        super.createView(context, xOneApp, container, dataObject, propContext, showLabel, addBorders, showButton, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);
        // The listener is attached after the superclass build, and only then is the view marked
        // created.
        this.setOnClickListener(this);
        this.created2 = true;
    }

    @Override
    public boolean isCreated() {
        return created2;
    }

    @Override
    public void onClick(View v) {

        // Wrapping showMap keeps its exceptions, including the deliberate NullPointerException and
        // IllegalArgumentException, from escaping the click handler.
        try {
            showMap();
        } catch (Exception e) {
            handleError(e);
        }
    }
}
