package app.map;

import android.graphics.Color;

import com.pelvera.interfaces.IXoneObject;

import java.util.Map;

import app.list.CachedListItem;
import layout.LayoutNode;
import utils.NumberUtils;
import utils.StringUtils;

/**
 * A hotspot of a picture map: one object of the collection, placed on the picture by the fields
 * that the collection flags as "xcoord", "ycoord", "wcoord", "hcoord" and "circle-radius", drawn in
 * its "touchcolor" with the icons of its "icon-mark" (off) and "icon-touch" (on) fields. The field
 * map gives, for each flag, the flagged field names separated by ';' (the first one is used).
 */
public class PictureRow extends CachedListItem {
    public final Map fieldMap;

    public PictureRow(Map parentEvaluators, Map childEvaluators, IXoneObject object, LayoutNode node, Map fieldMap) {
        super(parentEvaluators, childEvaluators, object, node, null);
        this.fieldMap = fieldMap;
    }

    /** The value of the field flagged so, or null. */
    public final Object flaggedValue(String flag) {
        if (fieldMap == null) {
            return null;
        }
        Object names = fieldMap.get(flag);
        if (names == null) {
            return null;
        }
        String name = String.valueOf(names);
        int separator = name.indexOf(';');
        if (separator >= 0) {
            name = name.substring(0, separator);
        }
        return dataObject.get(name);
    }

    public float getX() {
        return NumberUtils.toFloat(flaggedValue("xcoord"), 0f);
    }

    public float getY() {
        return NumberUtils.toFloat(flaggedValue("ycoord"), 0f);
    }

    @Override
    public int getWidth() {
        return NumberUtils.toInt(flaggedValue("wcoord"), 0);
    }

    @Override
    public int getHeight() {
        return NumberUtils.toInt(flaggedValue("hcoord"), 0);
    }

    public float getRadius() {
        return NumberUtils.toFloat(flaggedValue("circle-radius"), 0f);
    }

    /** The hotspot colour; translucent red where none is set. */
    public int getColor() {
        return StringUtils.parseColor(StringUtils.toStringOrNull(flaggedValue("touchcolor")), Color.argb(128, 255, 0, 0));
    }

    public String getOffIcon() {
        return StringUtils.toStringOrNull(flaggedValue("icon-mark"));
    }

    public String getOnIcon() {
        return StringUtils.toStringOrNull(flaggedValue("icon-touch"));
    }
}
