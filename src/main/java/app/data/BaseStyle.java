/*
 * Builds style descriptors for one named property of an IXoneObject or IXoneCollection definition
 * and exposes them through PropertyDescriptor. The constructors capture the property name, its
 * "type" property, its "frame" property and, when given a mode, the owner app's name and path. In
 * mode 2 a non-empty "grid-" prefixed frame wins over the plain one. The static helpers wrap
 * FieldPropertyValue, NodePropertyValue, PropertyTitle and raw reads. Most of them return a
 * fallback or "" when the source is null or the call throws, while the prefix helpers catch
 * nothing and the instance getters rethrow through ExceptionWrapper.wrap.
 */
package app.data;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import activitysupport.PropertyDescriptor;

import errors.ExceptionWrapper;

public abstract class BaseStyle implements PropertyDescriptor {
	public final String propName;//Property name / field name
	public final String type;//Type definition
	public final String frame;//Frame definition
	/**
	 * appName and appPath are set from the owner app only by the constructors that take a mode
	 * with an object or collection. They are null from the other constructors and copied by the
	 * copy constructor.
	 */
	public final String appName;
	public final String appPath;
	public final int mode;

	public BaseStyle(String propName, String frame, String type, int mode) {
		this.propName = propName;
		this.type = type;
		this.frame = frame;
		this.appName = null;
		this.appPath = null;
		this.mode = mode;
	}
	
	/**
	 * Copies all six final fields from an existing style, so a subclass can start from another
	 * style's name, type, frame and app data.
	 */
	public BaseStyle(BaseStyle style) {
		propName = style.propName;
		type = style.type;
		frame = style.frame;
		appName = style.appName;
		appPath = style.appPath;
		mode = style.mode;
	}

	/**
	 * With a null ado, the given name and frame are kept and type stays null. With a non-null ado,
	 * an empty name throws IllegalArgumentException, type is read from the ado, and frame is taken
	 * as passed in.
	 */
	public BaseStyle(IXoneObject ado, String propertyName, String propertyFrame) {
    	if(null==ado) {
	    	this.propName = propertyName;
	    	this.type = null;
	    	this.frame = propertyFrame;
			this.appName = null;
			this.appPath = null;
	    	this.mode = 0;
    	} else {
			if(TextUtils.isEmpty(propertyName)) {
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
			}

			// propName is assigned before getObjectType runs because that method reads propName.
			propName = propertyName;
			type = getObjectType(ado);
			frame = propertyFrame;
			appName = null;
			appPath = null;
			mode = 0;
    	}
    }

	/**
	 * With a null ado, every field is null or 0 and no name check is made. Otherwise the frame is
	 * looked up on the ado, so in mode 2 a non-empty "grid-frame" property is used instead of
	 * "frame".
	 */
	public BaseStyle(IXoneObject ado, String propertyName, int mode) {
		if(null==ado) {
			this.propName = null;
			this.type = null;
			this.frame = null;
			this.appName = null;
			this.appPath = null;
			this.mode = 0;
		} else {
			if(TextUtils.isEmpty(propertyName)) {
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
			}

			// In grids, "grid-" prefixed properties take precedence
			String prefix = mode == 2 ? "grid-" : "";
			// This order matters: getObjectType and getObjectFrame both read propName, so it must
			// already hold propertyName.
			propName = propertyName;
			type = getObjectType(ado);
			frame = getObjectFrame(ado, prefix);
			// Both owner-app values are read from the same ado, so its getOwnerApp() must be
			// non-null here.
			appName = ado.getOwnerApp().getApplicationName();
			appPath = ado.getOwnerApp().getAppPath();
			this.mode = 0;
		}
	}

	/**
	 * Collection counterpart of the constructor above, reading type and frame from coll under the
	 * same null and empty-name rules.
	 */
	public BaseStyle(IXoneCollection coll, String propertyName, int mode) {
		if(null==coll) {
			this.propName = null;
			this.type = null;
			this.frame = null;
			this.appName = null;
			this.appPath = null;
			this.mode = 0;
		} else {
			if(TextUtils.isEmpty(propertyName)) {
				throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
			}

			// In grids, "grid-" prefixed properties take precedence
			String prefix = mode == 2 ? "grid-" : "";
			// propName is set first for the same reason as in the object constructor:
			// getCollectionType and getCollectionFrame read it.
			propName = propertyName;
			type = getCollectionType(coll);
			frame = getCollectionFrame(coll, prefix);
			appName = coll.getOwnerApp().getApplicationName();
			appPath = coll.getOwnerApp().getAppPath();
			this.mode = 0;
		}
	}

	/**
	* Reads a field property from the object, falling back to the collection and then to the given value.
	*/
   public static String getFieldOrFallback(IXoneObject ado,
			IXoneCollection coll,
			String fn,
			String property,
			String fallback){

		// Example: if ado yields "" and coll yields "#FF0000FF", the collection's value is
		// returned; if both are empty, fallback is returned.
		if (ado==null && coll==null) {
			return fallback;
		}

		String temp;

		try	{
			// ado may be null here when only coll was given, so the lookup goes straight to the
			// collection.
			temp = ado != null ? ado.FieldPropertyValue(fn, property) : null;

			if (TextUtils.isEmpty(temp) && coll != null) {
				temp = coll.FieldPropertyValue(fn, property);
			}

			return TextUtils.isEmpty(temp)?fallback:temp;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fallback;
	}
	
	/**
	 * Returns fallback when coll is null, when the value is empty, or when the lookup throws.
	 */
	public static String getCollectionFieldOrFallback(IXoneCollection coll,
					String fieldName,
					String fieldProperty,
					String fallback){
		if (coll==null)
		{
			return fallback;
		}
		
		String temp;

		try	{
			temp=coll.FieldPropertyValue(fieldName,
					fieldProperty);
			temp = (TextUtils.isEmpty(temp))?fallback:temp;
			return temp;				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}
	
	/**
	 * Because the fallback is "", this never returns null: a null ado, an empty value or a failing
	 * lookup all give "".
	 */
	public static String getObjectFieldOrEmpty(IXoneObject ado,
			String fn,
			String property){
		return getObjectFieldOrFallback(ado, fn, property, "");
	}
	
	public static String getObjectFieldOrFallback(IXoneObject ado,
					String fn,
					String property,					
					String fallback){
		if (ado==null)
		{
			return fallback;
		}
		
		String temp;
		try	{
			temp=ado.FieldPropertyValue(fn,
					property);

			return TextUtils.isEmpty(temp)?fallback:temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}
	
	/**
	 * The multi flag is passed through to the three-argument FieldPropertyValue. Its result is
	 * returned unchanged, with no substitution for empty values; "" is returned only for a null
	 * ado or an exception.
	 */
	public static String getObjectFieldFlag(IXoneObject ado,
		  							   		String fn,
		  							   		String property,
		  							   		boolean multi){
		if (ado==null) {
			return "";
		}
		
		try	{
			return ado.FieldPropertyValue(fn, property, multi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * An empty value returns fallback without parsing. Any other text goes to
	 * StringUtils.toBoolean with the same fallback.
	 */
	public static boolean getObjectBoolean(IXoneObject ado,
				String fn,
				String property,					
				boolean fallback){
		if (ado==null) {
			return fallback;
		}
		
		String temp = null;
		try	{
			temp=ado.FieldPropertyValue(fn,
					property);

			return TextUtils.isEmpty(temp)?fallback:StringUtils.toBoolean(temp, fallback);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}
	
	/**
	 * Returns "" for a null ado or when GetRawStringField throws; otherwise its result is returned
	 * as is.
	 */
	public static String getRawStringField(IXoneObject ado, String field){
		if (ado==null)
		{
			return "";
		}
		
		try	{
			return ado.GetRawStringField(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns "" for a null coll or a failing PropertyTitle call.
	 */
	public static String getCollectionTitle(IXoneCollection coll, String fieldName) {
		if (coll==null)
		{
			return "";
		}
		
		try	{
			return coll.PropertyTitle(fieldName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
	}
	
	/**
	 * Object counterpart of getCollectionTitle, with the same "" results for null or failure.
	 */
	public static String getObjectTitle(IXoneObject ado, String propertyName) {
		if (ado==null)
		{
			return "";
		}

		try	{
			return ado.PropertyTitle(propertyName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Uses Color.BLACK as the fallback, so an empty or unparsable value draws black.
	 */
	public static int getColor(String hexValue){
		return parseColor(hexValue, Color.BLACK);	
	}

	/**
	 * Some exact strings are handled before Color.parseColor: "#00000000" gives Color.TRANSPARENT,
	 * and "#FF000000" and "#FF0000FF" give the matching constants.
	 */
	public static int parseColor(String hexValue, int fallback){
		if (TextUtils.isEmpty(hexValue)) {
			return fallback;
		}

		if (hexValue.equals("#00000000") ) {
			return Color.TRANSPARENT;
		}

		// "#000000" is rewritten to "#FF000000", so the next check returns Color.BLACK.
		if (hexValue.equals("#000000")) {
			hexValue = "#FF000000";
		}

		if (hexValue.equals("#FF000000") ) {
			return Color.BLACK;
		}

		if (hexValue.equals("#FF0000FF") ) {
			return Color.BLUE;
		}

		if (hexValue.startsWith("##FLD_")) {
			// Value starting with "##FLD_": return fallback, behaving the same way as if hexValue were null 
			return fallback;
		}

		// Color.parseColor throws IllegalArgumentException on text it cannot read, such as "abc".
		// That exception is printed and the fallback is returned.
		try {
			return Color.parseColor(hexValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fallback;
	}
	
	/**
	 * Reads the "frame" property of propName, preferring the prefixed name when prefix is
	 * non-empty. propName must already be set, and failures propagate wrapped instead of being
	 * swallowed.
	 */
	public final String getObjectFrame(IXoneObject ado, String prefix) {
		try	{
			return BaseStyle.getObjectFieldWithPrefix(ado, propName, "frame",prefix);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	public final String getCollectionFrame(IXoneCollection coll, String prefix) {
		try	{
			return BaseStyle.getCollectionFieldWithPrefix(coll, propName, "frame",prefix);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	/**
	 * There is no null check: the constructors call this only after confirming ado is non-null.
	 */
	public final String getObjectType(IXoneObject ado) {
		try	{
			return ado.FieldPropertyValue(propName, "type");
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	public final String getCollectionType(IXoneCollection coll) {
		try	{
			return coll.FieldPropertyValue(propName, "type");
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	/**
	 * Reads from the "frame" node rather than from field properties. Example: with prefix "grid-"
	 * and fieldName "width", "grid-width" is tried first, then "width" if that is empty. coll must
	 * be non-null, because nothing here checks or catches.
	 */
	public static String getFrameFieldFromCollection(IXoneCollection coll,
			String propertyName,
			String fieldName,
			String prefix){
		if (!TextUtils.isEmpty(prefix))
		{
			String value = coll.NodePropertyValue("frame", propertyName, prefix+fieldName);
			if (!TextUtils.isEmpty(value))
				return value;
		}	
		return coll.NodePropertyValue("frame", propertyName, fieldName);		
	}
	
	/**
	 * Object counterpart of getFrameFieldFromCollection, with the same prefix-then-plain order and
	 * no null check.
	 */
	public static String getFrameFieldFromObject(IXoneObject ado,
			String propertyName,
			String fieldName,
			String prefix){
		if (!TextUtils.isEmpty(prefix))
		{
			String value = ado.NodePropertyValue("frame", propertyName, prefix+fieldName);
			if (!TextUtils.isEmpty(value))
				return value;
		}		
		return ado.NodePropertyValue("frame", propertyName, fieldName);		
	}

	/**
	 * An empty prefix makes a single plain lookup. Otherwise, for fieldProperty "frame" with
	 * prefix "grid-", "grid-frame" wins if non-empty, else "frame" is read.
	 */
	public static String getCollectionFieldWithPrefix(IXoneCollection coll,
			String fieldName,
			String fieldProperty,
			String prefix){
		if (TextUtils.isEmpty(prefix))
			return coll.FieldPropertyValue(fieldName, fieldProperty);
		String value = coll.FieldPropertyValue(fieldName, prefix+fieldProperty);
		if (!TextUtils.isEmpty(value))
			return value;
		return coll.FieldPropertyValue(fieldName, fieldProperty);
	}

	/**
	 * Object counterpart of getCollectionFieldWithPrefix; ado must be non-null.
	 */
	public static String getObjectFieldWithPrefix(IXoneObject ado,
			String fieldName,
			String fieldProperty,
			String prefix){
		if (TextUtils.isEmpty(prefix))
			return ado.FieldPropertyValue(fieldName, fieldProperty);
		String value = ado.FieldPropertyValue(fieldName, prefix+fieldProperty);
		if (!TextUtils.isEmpty(value))
			return value;
		return ado.FieldPropertyValue(fieldName, fieldProperty);
	}

	@Override
	public String getPropName() {
		return propName;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * A style's label is its type definition (the list's cells tell "IMG" and "PH" by it).
	 */
	@Override
	public String getLabel() {
		return type;
	}

	/**
	 * A style's default value is its frame: the list's cells are laid out in it.
	 */
	@Override
	public String getDefaultValue() {
		return frame;
	}

	/**
	 * Returns the same value as getDefaultValue.
	 */
	public String getFrame() {
		return frame;
	}
}
