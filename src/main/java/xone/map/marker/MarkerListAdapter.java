/*
 * List adapter that shows a header button followed by one row per marker; each row moves the map
 * camera to its marker. Row 0 is always the header, so the count is the marker count plus one and
 * row p shows items[p-1]. Every row holds a text button and an icon button, tagged 1 and 2;
 * zoomToMarker reads the tag to decide whether to also draw a driving route. The header button
 * cycles the map type. Exceptions while building a row or zooming go to the map view's reportError
 * instead of propagating.
 */
package xone.map.marker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import app.map.route.RouteDrawTask;
import app.maps.TravelMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import helpers.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import strings.DialogStrings;
import resources.ResourceIds;

import xone.map.model.MarkerData;

public final class MarkerListAdapter extends BaseAdapter {

    /**
     * Holds MarkerData in display order; list row p shows index p-1.
     */
    public final List items = new ArrayList();
    public final XoneMapsViewEmbed mapView;

    /**
     * Created on the first header request and returned for every later one.
     */
    public Button headerButton;

    public MarkerListAdapter(XoneMapsViewEmbed map) {
        super();
        if (map == null) {
            throw new NullPointerException("parentMap == null");
        }
        this.mapView = map;
    }

    /**
     * The clicked view's tag selects the behaviour: 2 (icon button) also clears the default route
     * and starts an asynchronous driving route to the marker, while 1 only zooms.
     */
    public static void zoomToMarker(View view, XoneMapsViewEmbed parent, MarkerData markerData) {
        try {
            int tag = ((Integer) view.getTag());

            parent.refreshMap();

            // Zoom 17 is fixed, regardless of the current zoom level.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(markerData.getPosition(), 17.0f);

            GoogleMap map = parent.getGoogleMap();
            // Without a map instance nothing is animated and no route is drawn.
            if (map == null) {
                return;
            }
            map.animateCamera(update);

            if (tag == 2) {
                parent.clearDefaultRoute();
                new RouteDrawTask(parent, null, markerData.getPosition(), TravelMode.Driving, Color.BLUE, 5, false, "none", null).runAsync();
            }

        } catch (Exception e) {
            parent.reportError(e);
        }
    }

    public void addItem(MarkerData data) {
        this.items.add(data);
    }

    public MarkerData findByTitle(String markerTitle) {
        Iterator iter = items.iterator();

        while (iter.hasNext()) {
            MarkerData data = (MarkerData) iter.next();
            // Matches on marker id, not title; the first exact match wins, and null is returned
            // when none matches.
            if (data.getMarkerId().compareTo(markerTitle) == 0) return data;
        }
        return null;
    }

    public final Context getContext() {
        return mapView.getContext();
    }

    @Override
    public MarkerData getItem(int index) {
        // Valid for positions 1 to getCount()-1; position 0 is the header and has no MarkerData.
        return (MarkerData) this.items.get(index - 1);
    }

    @Override
    public int getCount() {
        // The extra row is the header, so an empty list still reports a count of 1.
        return this.items.size() + 1;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (position == 0) {
                return this.createHeaderButton();
            }

            final MarkerData markerData = (MarkerData) this.items.get(position - 1);
            Context context;
            LinearLayout rootLayout;
            Button infoButton;
            Button iconButton;

            if (markerData == null) {
                throw new NullPointerException("markerData == null");
            }

            context = mapView.getContext();

            rootLayout = new LinearLayout(context);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // With MATCH_PARENT widths the shortfall is shared by weight, so the text button
            // (weight 1) gets about three quarters of the row and the icon button (weight 3) about
            // one quarter, before margins.
            lp.weight = 1;

            infoButton = new Button(context);
            infoButton.setBackgroundColor(Color.TRANSPARENT);

            String infoText = markerData.getDescription();
            // The description is preferred; the title is used when it is null or empty.
            if (TextUtils.isEmpty(infoText)) {
                infoText = markerData.getTitle();
            }

            Typeface fontFamily = markerData.getFontFamily();
            if (fontFamily != null) {
                infoButton.setTypeface(fontFamily);
            }

            // A size of zero or less and a colour of 0 keep the Button defaults; the size is in
            // scaled pixels.
            int fontSize = markerData.getFontSize();
            if (fontSize > 0) {
                infoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }

            int fontColor = markerData.getFontColor();
            if (fontColor != 0) {
                infoButton.setTextColor(fontColor);
            }

            infoButton.setText(infoText);
            infoButton.setLayoutParams(lp);
            infoButton.setOnClickListener(v -> onInfoClick(markerData, v));
            // Tags 1 and 2 are read back by zoomToMarker to tell text clicks from icon clicks.
            infoButton.setTag(1);

            rootLayout.addView(infoButton);

            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 3;
            // Margins are raw pixels, not density-independent units.
            lp.setMargins(0, 30, 30, 30);

            iconButton = new Button(mapView.getContext());
            iconButton.setBackgroundColor(Color.TRANSPARENT);

            File iconFile = markerData.getListIconFile();

            if (iconFile != null) {
                // The icon is decoded at 128 by 128 before becoming the button background; entries
                // without a list icon file use a default resource.
                Bitmap bmp = BitmapLoader.loadScaledBitmap(iconFile, 128, 128, false);
                Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
                iconButton.setBackgroundDrawable(drawable);
            } else {
                iconButton.setBackgroundResource(ResourceIds.defaultMarkerIcon);
            }

            iconButton.setLayoutParams(lp);
            iconButton.setOnClickListener(v -> onIconClick(markerData, v));
            iconButton.setTag(2);

            rootLayout.addView(iconButton);
            return rootLayout;

        } catch (Exception e) {
            mapView.reportError(e);
        }
        // Reached only after an error was reported; the empty layout keeps getView from returning
        // null.
        return new LinearLayout(getContext());
    }

    public final Button createHeaderButton() {
        if (this.headerButton != null) {
            return this.headerButton;
        }

        this.headerButton = new Button(mapView.getContext());
        this.headerButton.setBackgroundResource(ResourceIds.mapTypeButtonBackground);
        this.headerButton.setTextColor(Color.parseColor("#777777"));
        this.headerButton.setText(DialogStrings.changeMapType);
        this.headerButton.setOnClickListener(this::cycleMapType);
        this.headerButton.setLayoutParams(
                new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        return this.headerButton;
    }

    /**
     * One position per item in list order, with no header entry.
     */
    public List getPositions() {
        List latLngs = new ArrayList(this.items.size());
        Iterator iter = this.items.iterator();

        while (iter.hasNext()) {
            MarkerData markerData = (MarkerData) iter.next();
            latLngs.add(markerData.getPosition());
        }
        return latLngs;
    }

    public final void cycleMapType(View v) {
        GoogleMap map = this.mapView.getGoogleMap();
        if (map == null) {
            return;
        }

        // Advance to the next map type, wrapping from 4 back to 1
        int type = map.getMapType();
        // MAP_TYPE_NONE also moves to normal; any other value is left unchanged, but the map is
        // still refreshed.
        switch (type) {
            case GoogleMap.MAP_TYPE_NONE:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

        this.mapView.refreshMap();
    }

    /**
     * Text and icon clicks share zoomToMarker; the view's tag decides whether a route is drawn.
     */
    public final void onInfoClick(MarkerData markerData, View v) {
        zoomToMarker(v, this.mapView, markerData);
    }

    public final void onIconClick(MarkerData markerData, View v) {
        zoomToMarker(v, this.mapView, markerData);
    }

    /**
     * Only the backing list is cleared; no notifyDataSetChanged is issued here.
     */
    public void clearItems() {
        this.items.clear();
    }
}
