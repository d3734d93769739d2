/*
 * Collects a button's look (colors, font flags, images, borders, corner radii, margins, padding
 * and size) from an object or collection definition and holds it in public fields. Mode 2 means a
 * grid: lookups then try the "grid-" prefixed property first and fall back to the plain one when
 * that is empty. The constructors fill the fields once. dispatchEvent re-reads a single changed
 * property into its field, and dispatchAction does the same with the grid prefix while also
 * writing the value into an ActionDefinition through applyStringField and applyIntField.
 */
package app.data;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import activitysupport.ActionDispatcher;

import actions.ActionDefinition;

import layout.LayoutNode;

/**
 * This class stores and applies CSS style attributes for buttons.
 */
public final class ButtonStyle extends BaseStyle implements ActionDispatcher {
	/* Main button attributes */
	public String title;
	/**
	 * forecolor falls back to "#FF000000" in every path that sets it. The disabled and pressed
	 * variants are normalized by the object constructor, but they default to "#FF000000" in the
	 * collection constructor and the dispatch methods.
	 */
	public String forecolor;
	public String forecolorPressed;
	public String forecolorDisabled;
	public boolean fontBold;
	public boolean fontUnderline;
	public boolean fontItalic;
	public boolean labelShadow;
	public String image;
	public String imageSelected;
	public String imageDisabled;
	public boolean labelWrap;
	public int borderWidth;
	public String borderColor;
	/**
	 * Corner radii are parsed with "-1" as the default in the constructors. The dispatch methods
	 * use 0 as the default instead.
	 */
	public int cornerRadius;
	public int cornerRadiusTopLeft;
	public int cornerRadiusTopRight;
	public int cornerRadiusBottomLeft;
	public int cornerRadiusBottomRight;
	public String elevation;
	public int fontSize;
	public String fontName;
	public String align; //Label alignment, such as left or center
	public String width;
	public String height;
	/**
	 * labelLeft is set only by the object constructor, so a collection-built style keeps 0.
	 */
	public int labelLeft=0;
	public int labelWidth=0;
	
	/* Margins and padding attributes */
	public double lMargin;
	public double rMargin;
	public double tMargin;
	public double bMargin;
	/**
	 * Paddings are kept as the raw property strings and may be null or empty.
	 */
	public String lPadding;
	public String rPadding;
	public String tPadding;
	public String bPadding;
	
	/**
	 * mode2 holds the mode given to the (IXoneObject, String, int) constructor and drives its
	 * grid-header check. The collection constructor leaves it at 0.
	 */
	public int mode2=0;

	/**
	 * Delegates to the object constructor for colors, fonts, borders and spacing. It then reads
	 * images, corner radii and elevation, which that constructor does not read, using the node's
	 * source name as the property name.
	 */
	public ButtonStyle(IXoneObject objectDefinition, LayoutNode node, int mode) {
		this(objectDefinition, node.getSource().getName(), mode);
		String css = node.getSource().getName();

		String prefix = "";

		if (mode==2)//grid
			prefix="grid-";

		// Each image lookup uses the same grid prefix as the delegated constructor, so in a grid
		// "grid-img" wins over "img".
		image = BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "img", prefix);
		imageDisabled = BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "img-disabled", prefix);
		imageSelected = BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "img-sel", prefix);
		// If "img-sel" is empty, the alternate "imgsel" spelling is read instead.
		if (TextUtils.isEmpty(imageSelected))
			imageSelected = BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "imgsel", prefix);
		cornerRadius = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-corner-radius"), "-1");
		cornerRadiusTopLeft = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-corner-radius-top-left"), "-1");
		cornerRadiusTopRight = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-corner-radius-top-right"), "-1");
		cornerRadiusBottomLeft = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-corner-radius-bottom-left"), "-1");
		cornerRadiusBottomRight = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-corner-radius-bottom-right"), "-1");
		// elevation is read only under its plain name, even in grid mode.
		elevation = objectDefinition.FieldPropertyValue(css, "elevation");
	}

	/**
	 * Refreshes one field after property fieldProperty of fieldName changes, reading it with the
	 * caller's prefix. The if-chain matches by suffix, so "grid-forecolor" or "label-align" also
	 * hit their branches, while the switch below matches exact names. No switch name ends with a
	 * chain suffix, so at most one field changes per call.
	 */
	@Override
	public void dispatchEvent(IXoneObject ad, String fieldName, String fieldProperty, String prefix) {
		// Returning early also keeps a null fieldProperty away from endsWith and the string
		// switch.
		if (TextUtils.isEmpty(fieldProperty)) {
			return;
		}

		// "forecolor-disabled" and "forecolor-pressed" do not end with "forecolor", so each of the
		// first three branches only catches its own name.
		if (fieldProperty.endsWith("forecolor")) {
			forecolor = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "forecolor"), "#FF000000");
		} else if (fieldProperty.endsWith("forecolor-disabled")) {
			forecolorDisabled = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "forecolor-disabled"), "#FF000000");
		} else if (fieldProperty.endsWith("forecolor-pressed")) {
			forecolorPressed = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "forecolor-pressed"), "#FF000000");
		} else if (fieldProperty.endsWith("fontbold")) {
			fontBold = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "labelfont-bold", "fontbold"), false);
		} else if (fieldProperty.endsWith("fontunderline")) {
			fontUnderline = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "labelfont-underline", "fontunderline"), false);
		} else if (fieldProperty.endsWith("fontitalic")) {
			fontItalic = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "labelfont-italic", "fontitalic"), false);
		} else if (fieldProperty.endsWith("fontname")) {
			fontName = AttributeUtils.getObjectProperty(ad, fieldName, prefix, "labelfont-name", "fontname");
		} else if (fieldProperty.endsWith("fontsize")) {
			// An unset font size falls back to 8.
			fontSize =  AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "labelfontsize", "fontsize"), "8");
		} else if (fieldProperty.endsWith("align")) {
			// When the event re-reads align, an empty value becomes "left".
			align = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ad, fieldName, prefix, "label-align", "align"), "left");
		}

		// Exact matching means "grid-img" or "grid-title" does not refresh these fields; only the
		// plain names do.
		switch (fieldProperty) {
			case "title":
				title = BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "title", prefix);
				break;
			case "img":
				image = BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "img", prefix);
				break;
			case "img-disabled":
				imageDisabled = BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "img-disabled", prefix);
				break;
			case "img-sel":
				imageSelected = BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "img-sel", prefix);
				// Uses the same "imgsel" fallback as the constructors.
				if (TextUtils.isEmpty(imageSelected)) {
					imageSelected = BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "imgsel", prefix);
				}
				break;
			case "border-corner-radius-top-left":
				// Each radius is converted with NumberUtils.toInt and 0 as the default, not -1 as
				// in the constructors.
				cornerRadiusTopLeft = NumberUtils.toInt(BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "border-corner-radius-top-left", prefix), 0);
				break;
			case "border-corner-radius-bottom-left":
				cornerRadiusBottomLeft = NumberUtils.toInt(BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "border-corner-radius-bottom-left", prefix), 0);
				break;
			case "border-corner-radius-bottom-right":
				cornerRadiusBottomRight = NumberUtils.toInt(BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "border-corner-radius-bottom-right", prefix), 0);
				break;
			case "border-corner-radius-top-right":
				cornerRadiusTopRight = NumberUtils.toInt(BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "border-corner-radius-top-right", prefix), 0);
				break;
			case "border-corner-radius":
				cornerRadius = NumberUtils.toInt(BaseStyle.getObjectFieldWithPrefix(ad, fieldName, "border-corner-radius", prefix), 0);
				break;
		}
	}

	/**
	 * Similar to {@link ButtonStyle#dispatchEvent(IXoneObject, String, String, String)} but assumes
	 * prefix to be "grid-" (falling back to the unprefixed property) and also sets the values in the
	 * provided {@link ActionDefinition}
	 */
	@Override
	public void dispatchAction(ActionDefinition ad, IXoneObject ado, String fieldName, String fieldProperty) {
		if (TextUtils.isEmpty(fieldProperty)) {
			return;
		}

		// Each branch stores the field and copies it into ad under the plain property name, even
		// though the lookup tried "grid-" first.
		if (fieldProperty.endsWith("forecolor")) {
			forecolor = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "forecolor"), "#FF000000");
			ad.setProperty(fieldName, "forecolor", forecolor);
		} else if (fieldProperty.endsWith("forecolor-disabled")) {
			forecolorDisabled = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "forecolor-disabled"), "#FF000000");
			ad.setProperty(fieldName, "forecolor-disabled", forecolorDisabled);
		} else if (fieldProperty.endsWith("forecolor-pressed")) {
			forecolorPressed = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "forecolor-pressed"), "#FF000000");
			ad.setProperty(fieldName, "forecolor-pressed", forecolorPressed);
		} else if (fieldProperty.endsWith("fontbold")) {
			fontBold = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "labelfont-bold", "fontbold"), false);
			// fontbold, fontunderline and fontitalic go into ad as booleans and fontsize as an
			// int, in their parsed form.
			ad.setProperty(fieldName, "fontbold", fontBold);
		} else if (fieldProperty.endsWith("fontunderline")) {
			fontUnderline = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "labelfont-underline", "fontunderline"), false);
			ad.setProperty(fieldName, "fontunderline", fontUnderline);
		} else if (fieldProperty.endsWith("fontitalic")) {
			fontItalic = StringUtils.toBoolean(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "labelfont-italic", "fontitalic"), false);
			ad.setProperty(fieldName, "fontitalic", fontItalic);
		} else if (fieldProperty.endsWith("fontname")) {
			fontName = AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "labelfont-name", "fontname");
			ad.setProperty(fieldName, "fontname", fontName);
		} else if (fieldProperty.endsWith("fontsize")) {
			fontSize = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "labelfontsize", "fontsize"), "8");
			ad.setProperty(fieldName, "fontsize", fontSize);
		} else if (fieldProperty.endsWith("align")) {
			align = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(ado, fieldName, "grid-", "label-align", "align"), "left");
			ad.setProperty(fieldName, "align", align);
		} else if (fieldProperty.endsWith("bgcolor")) {
			// bgcolor and the two accessibility properties have no field in this class; they are
			// only copied into ad.
			ad.setProperty(fieldName, "bgcolor", AttributeUtils.getObjectProperty(ado, fieldName,"grid-", "bgcolor"));
		} else if (fieldProperty.endsWith("accessibility-enabled")) {
			ad.setProperty(fieldName, "accessibility-enabled", AttributeUtils.getObjectProperty(ado, fieldName,"grid-", "accessibility-enabled"));
		} else if (fieldProperty.endsWith("accessibility-label")) {
			ad.setProperty(fieldName, "accessibility-label", AttributeUtils.getObjectProperty(ado, fieldName,"grid-", "accessibility-label"));
		}

		// As in dispatchEvent, only exact property names reach these cases.
		switch (fieldProperty) {
			case "title":
				title = applyStringField(ad, ado, fieldName, "title");
				break;
			case "img":
				image = applyStringField(ad, ado, fieldName, "img");
				break;
			case "img-sel":
				// Not routed through applyStringField because of the "imgsel" fallback; only the
				// final value is written to ad, once.
				imageSelected = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "img-sel", "grid-");
				if (TextUtils.isEmpty(imageSelected)) {
					imageSelected = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "imgsel", "grid-");
				}
				ad.setProperty(fieldName, "img-sel", imageSelected);
				break;
			case "img-disabled":
				imageDisabled = applyStringField(ad, ado, fieldName, "img-disabled");
				break;
			case "border-corner-radius":
				// Radii go through applyIntField, so ad receives the unparsed string while the
				// field gets the int, with 0 for an empty value.
				cornerRadius = applyIntField(ad, ado, fieldName, "border-corner-radius");
				break;
			case "border-corner-radius-top-left":
				cornerRadiusTopLeft = applyIntField(ad, ado, fieldName, "border-corner-radius-top-left");
				break;
			case "border-corner-radius-top-right":
				cornerRadiusTopRight = applyIntField(ad, ado, fieldName, "border-corner-radius-top-right");
				break;
			case "border-corner-radius-bottom-left":
				cornerRadiusBottomLeft = applyIntField(ad, ado, fieldName, "border-corner-radius-bottom-left");
				break;
			case "border-corner-radius-bottom-right":
				cornerRadiusBottomRight = applyIntField(ad, ado, fieldName, "border-corner-radius-bottom-right");
				break;
			case "border-color":
				// border-color is refreshed only here; dispatchEvent has no case for it.
				borderColor = applyStringField(ad, ado, fieldName, "border-color");
				break;
		}
	}

	/**
	 * Helper method that defines the string to be applied both in the provided {@link ActionDefinition} and
	 * returns the resulting value.
	 *
	 * @param ad {@link ActionDefinition} where the value will be set
	 * @param ado {@link IXoneObject} whose area property is evaluated
	 * @param fieldName Field name portion of the property. Will be used as such also for the action definition.
	 * @param fieldProperty Field property portion of the property. Will be used as such also for the action definition.
	 * @return Actual value of the field and property. This comes from the area definition.
	 */
	public final String applyStringField(ActionDefinition ad, IXoneObject ado, String fieldName, String fieldProperty) {
		// A non-empty "grid-" value wins. For "title", "grid-title" is tried first, then "title".
		String value = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, fieldProperty, "grid-");
		// The value is passed to ad even when it is empty or null.
		ad.setProperty(fieldName, fieldProperty, value);

		return value;
	}

	/**
	 * Same as {@link ButtonStyle#applyStringField(ActionDefinition, IXoneObject, String, String)} but
	 * parses the value as integers. It uses 0 as a fallback if no value is available.
	 *
	 * @param ad See {@link ButtonStyle#applyStringField(ActionDefinition, IXoneObject, String, String)}
	 * @param ado See {@link ButtonStyle#applyStringField(ActionDefinition, IXoneObject, String, String)}
	 * @param fieldName See {@link ButtonStyle#applyStringField(ActionDefinition, IXoneObject, String, String)}
	 * @param fieldProperty See {@link ButtonStyle#applyStringField(ActionDefinition, IXoneObject, String, String)}
	 * @return Actual value of the field and property. This comes from the area definition.
	 */
	public final int applyIntField(ActionDefinition ad, IXoneObject ado, String fieldName, String fieldProperty) {
		// ad receives the raw string; only the returned value is converted. For example, "12"
		// gives 12 and an empty value gives 0.
		String value = applyStringField(ad, ado, fieldName, fieldProperty);

		return NumberUtils.toInt(value, 0);
	}

	/**
	 * Reads every non-image attribute once from the object definition, using the "grid-" prefix
	 * first when mode is 2. BaseStyle has already resolved name, type, frame and owner app before
	 * this body runs.
	 */
	public ButtonStyle(IXoneObject objectDefinition, String css, int mode) {
		super(objectDefinition, css, mode);
		
		// Stored before any reads so the grid-header check below can test it.
		this.mode2=mode;
		
		String prefix = "";
		
		if (mode==2)//grid
			prefix="grid-";
		
		// An opaque black default keeps forecolor non-empty, and borderColor below relies on that.
		forecolor = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "forecolor"), "#FF000000");
		forecolorDisabled = AttributeUtils.normalizeValue(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "forecolor-disabled"));
		forecolorPressed = AttributeUtils.normalizeValue(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "forecolor-pressed"));

		fontBold = StringUtils.toBoolean(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "labelfont-bold", "fontbold"), false);
		fontUnderline = StringUtils.toBoolean(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "labelfont-underline", "fontunderline"), false);
		fontItalic = StringUtils.toBoolean(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "labelfont-italic", "fontitalic"), false);
		// fontName has no default and may stay null or empty.
		fontName = AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "labelfont-name", "fontname");
		
		// labelShadow and labelWrap read only their own single property names, with false as the
		// fallback.
		labelShadow = StringUtils.toBoolean(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "labelshadow", prefix), false);

		fontSize = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "labelfontsize", "fontsize"), "8");
		
		// In the constructors, an unset alignment centers the label.
		align= AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "label-align", "align"), "center");
		
		labelWrap=StringUtils.toBoolean(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "label-wrap", prefix), false);
		
		// borderColor falls back to forecolor, so forecolor must be set first. With neither
		// property set, both become "#FF000000".
		borderColor = AttributeUtils.valueOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-color"), forecolor);
		// Border width defaults to 1 and label-left to 0.
		borderWidth = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "border-width"), "1");
		labelLeft = AttributeUtils.parseIntOrDefault(AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "label-left"), "0");
		// In grids with a header the label width is 0; otherwise it defaults to 8
		if (mode2 == 2 && StringUtils.toBoolean(BaseStyle.getObjectFieldOrEmpty(objectDefinition, css, "grid-header"), false)) {
			labelWidth = 0;
		} else {
			labelWidth = AttributeUtils.parseIntOrDefault(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "labelwidth", prefix), "8");
		}
		
		// Each margin uses the prefixed name first in grids and is parsed as a double with 0 as
		// the default.
		lMargin=Utils.parseDoubleOrDefault(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "lmargin", prefix), 0);
		tMargin=Utils.parseDoubleOrDefault(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "tmargin", prefix), 0);
		rMargin=Utils.parseDoubleOrDefault(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "rmargin", prefix), 0);
		bMargin=Utils.parseDoubleOrDefault(BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "bmargin", prefix), 0);
		
		lPadding= BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "lpadding", prefix);
		tPadding= BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "tpadding", prefix);
		rPadding= BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "rpadding", prefix);
		bPadding= BaseStyle.getObjectFieldWithPrefix(objectDefinition, css, "bpadding", prefix);
		
		// width and height stay as the raw strings returned by the lookup, with no default.
		width = AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "width");
		height = AttributeUtils.getObjectProperty(objectDefinition, css, prefix, "height");

	}

	/**
	 * Collection counterpart that reads only the definition's properties. Colors, label width,
	 * alignment, label wrap, border and size always try "grid-" first, whatever the mode. Font
	 * flags, shadow, margins and paddings read only the plain names. Only images and corner radii
	 * depend on mode.
	 */
	public ButtonStyle(IXoneCollection objectDefinition, String css, int mode) {
		super(objectDefinition, css, mode);
		// prefix is assigned only further down, just before the image and radius lookups that use
		// it.
		String prefix;
		forecolor = AttributeUtils.valueOrDefault(BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "forecolor", "grid-"), "#FF000000");
		// Unlike the object constructor, the disabled and pressed colors here default to opaque
		// black.
		forecolorDisabled = AttributeUtils.valueOrDefault(BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "forecolor-disabled", "grid-"), "#FF000000");
		forecolorPressed = AttributeUtils.valueOrDefault(BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "forecolor-pressed", "grid-"), "#FF000000");
		fontBold = StringUtils.toBoolean(objectDefinition.FieldPropertyValue(css, "labelfont-bold"), false);
		fontUnderline = StringUtils.toBoolean(objectDefinition.FieldPropertyValue(css, "labelfont-underline"), false);
		fontItalic = StringUtils.toBoolean(objectDefinition.FieldPropertyValue(css, "labelfont-italic"), false);
		labelShadow = StringUtils.toBoolean(objectDefinition.FieldPropertyValue(css, "labelshadow"), false);
		// Font size falls back to 8 when neither "labelfontsize" nor "fontsize" gives a value.
		fontSize =  AttributeUtils.parseIntOrDefault(AttributeUtils.getFirstCollectionProperty(objectDefinition, css, "labelfontsize", "fontsize"), "8");
		// The collection path defaults label width to 12 and has no grid-header check.
		labelWidth = AttributeUtils.parseIntOrDefault(BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "labelwidth", "grid-"), "12");
		align= AttributeUtils.valueOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, "grid-", "label-align", "align"), "center");
		labelWrap=StringUtils.toBoolean(BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "label-wrap", "grid-"), false);
		
		// forecolor is already set above, so it can serve as the border color fallback.
		borderColor = AttributeUtils.valueOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, "grid-", "border-color"), forecolor);
		borderWidth = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, "grid-", "border-width"), "1");
		
		lMargin = Utils.parseDoubleOrDefault(objectDefinition.FieldPropertyValue(css, "lmargin"), 0);
		tMargin = Utils.parseDoubleOrDefault(objectDefinition.FieldPropertyValue(css, "tmargin"), 0);
		rMargin = Utils.parseDoubleOrDefault(objectDefinition.FieldPropertyValue(css, "rmargin"), 0);
		bMargin = Utils.parseDoubleOrDefault(objectDefinition.FieldPropertyValue(css, "bmargin"), 0);

		lPadding = objectDefinition.FieldPropertyValue(css, "lpadding");
		tPadding = objectDefinition.FieldPropertyValue(css, "tpadding");
		rPadding = objectDefinition.FieldPropertyValue(css, "rpadding");
		bPadding = objectDefinition.FieldPropertyValue(css, "bpadding");
		
		width = AttributeUtils.getCollectionProperty(objectDefinition, css, "grid-", "width");
		height = AttributeUtils.getCollectionProperty(objectDefinition, css, "grid-", "height");
		
		// From here on, mode decides whether "grid-" is tried first.
		if (mode==2)
			prefix="grid-";		
		else 
			prefix="";
		
		image = BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "img", prefix);		
		imageDisabled = BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "img-disabled", prefix);
		imageSelected = BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "img-sel", prefix);
		// An empty "img-sel" falls back to "imgsel", as in the object paths.
		if (TextUtils.isEmpty(imageSelected))
			imageSelected = BaseStyle.getCollectionFieldWithPrefix(objectDefinition, css, "imgsel", prefix);
		// Radii use "-1" as their default here, matching the object constructor.
		cornerRadius = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "border-corner-radius"), "-1");

		cornerRadiusTopLeft = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "border-corner-radius-top-left"), "-1");
		cornerRadiusTopRight = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "border-corner-radius-top-right"), "-1");
		cornerRadiusBottomLeft = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "border-corner-radius-bottom-left"), "-1");
		cornerRadiusBottomRight = AttributeUtils.parseIntOrDefault(AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "border-corner-radius-bottom-right"), "-1");
		// elevation is read without a prefix in both constructors.
		elevation = objectDefinition.FieldPropertyValue(css, "elevation");
	}
}
