package xone.map.model;

import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

/**
 * One point of a map's marker list: the data object it comes from, its address and position, the
 * map marker placed for it, its icons (on the map and in the list) and the look of its description.
 */
public final class MarkerData {
    private IXoneObject dataObject;
    private String address;
    private LatLng position;
    private String description;
    private File iconFile;
    private File listIconFile;
    private Typeface fontFamily;
    private int fontSize;
    private int fontColor;
    private Marker marker;
    private String markerId;

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The address, which names the point when it has no description. */
    public String getTitle() {
        return address;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The marker's icon on the map. */
    public File getIconFile() {
        return iconFile;
    }

    public void setIconFile(File iconFile) {
        this.iconFile = iconFile;
    }

    /** The icon of the point's route button in the list. */
    public File getListIconFile() {
        return listIconFile;
    }

    public void setListIconFile(File listIconFile) {
        this.listIconFile = listIconFile;
    }

    public Typeface getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(Typeface fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
