/*
 * Reads an element's lmargin and tmargin field properties from the owner object's collection and
 * splits each into a number and a unit suffix. It then scales the number by a drag event's
 * position relative to the view's position, producing a margin string such as "5dp". Each getter
 * reads the property afresh, so the values follow changes in the collection.
 */
package activitysupport;

import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public final class DragMarginCalculator
{
    public final String name;
    public final IXoneCollection collection;
    public final IXoneObject owner;
    public final String elementId;

    public DragMarginCalculator(final String name, final String elementId, final IXoneObject object)
    {
        super();

        this.name=name;
        this.elementId=elementId;
        this.owner=object;
        // The collection is taken from the object once; a null object throws here.
        this.collection = this.owner.getOwnerCollection();
    }

    public static String unitOf(final String value)
    {
        if (TextUtils.isEmpty(value))
            return "";

        // Order matters: "dp" also ends in 'p', so it must be tested before "p". A value with no
        // known suffix gets an empty unit.
        if (value.endsWith("%"))
            return "%";
        else if(value.endsWith("dp"))
            return "dp";
        else if(value.endsWith("px"))
            return "px";
        else if(value.endsWith("p"))
            return "p";
        else
            return "";
    }

    public String getCollectionName()
    {
        return collection.getName();
    }

    public float getLeftMargin()
    {
        final String value = collection.FieldPropertyValue(elementId, "lmargin");

        if (TextUtils.isEmpty(value))
            return 0;

        // Every unit text is stripped before parsing, so "12.5dp" gives 12.5. Any other text makes
        // parseFloat throw NumberFormatException.
        return Float.parseFloat(value.replace("px", "").replace("dp", "").replace("p", "").replace("%", ""));
    }

    public String getLeftMarginUnit()
    {
        return unitOf(collection.FieldPropertyValue(elementId, "lmargin"));
    }

    public String getElementId()
    {
        return elementId;
    }

    public String computeLeftOffset(final DragEvent event, final View view)
    {
        final float leftValue = getLeftMargin();
        final float viewX = view.getX();

        // Scales the margin by the drag X over the view's X, then truncates. For example, a margin
        // of 10, event X 50 and view X 100 give "5dp" when the unit is dp. A view at X 0 gives no
        // scale, and the margin is kept.
        return (int) (viewX == 0 ? leftValue : leftValue * event.getX() / viewX) + getLeftMarginUnit();
    }

    public String computeTopOffset(final DragEvent event, final View view)
    {
        final float topValue = getTopMargin();
        final float viewY = view.getY();

        // A margin of 20, event Y 30 and view Y 60 give 10, followed by the top unit, for example
        // "10%".
        return (int) (viewY == 0 ? topValue : topValue * event.getY() / viewY) + getTopMarginUnit();
    }

    public float getTopMargin()
    {
        final String value = collection.FieldPropertyValue(elementId, "tmargin");

        if (TextUtils.isEmpty(value))
            return 0;

        return Float.parseFloat(value.replace("px", "").replace("dp", "").replace("p", "").replace("%", ""));
    }

    public String getTopMarginUnit()
    {
        return unitOf(collection.FieldPropertyValue(elementId, "tmargin"));
    }

    public String getName() { return name; }
}
