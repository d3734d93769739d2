/*
 * Reads a box's border flag, text and background colors, and background image from an object's
 * properties under the given field name, with mode 1, so no grid prefix applies.
 */
package app.data;

import com.pelvera.interfaces.IXoneObject;

import config.ConfigSource;

/**
 * Style of a box: border, foreground color, background color and background image.
 */
public class BoxStyle extends BaseStyle {
	public boolean bordered;
	public String forecolor;
	public String bkImage;
	public String bgColor;

	public BoxStyle(IXoneObject ado, ConfigSource root) {
		this(ado, root.getName());
	}

	public BoxStyle(IXoneObject ado, String fieldName) {
		super(ado, fieldName, 1);
		boolean labelBox =  BaseStyle.getObjectBoolean(ado, fieldName, "labelbox", true);
		boolean  border =  BaseStyle.getObjectBoolean(ado, fieldName, "border", true);
		// The box is bordered only when both labelbox and border are true, and each of them counts
		// as true when unset.
		bordered = (labelBox && border);
		forecolor =  BaseStyle.getObjectFieldOrFallback(ado, fieldName, "forecolor", "#FF000000");
		// The default "#00000000" maps to Color.TRANSPARENT in parseColor.
		bgColor = BaseStyle.getObjectFieldOrFallback(ado, fieldName, "bgcolor", "#00000000");
		bkImage = BaseStyle.getObjectFieldOrFallback(ado, fieldName,"bkimagen", null);
	}
}
