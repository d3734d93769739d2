/*
 * Extends FieldStyle with four check-mark colors: checked and unchecked, each with a disabled
 * variant. The collection constructor reads all four up front, preferring "grid-" names in mode 2.
 * For object definitions they change as dispatchAction receives each matching property.
 */
package app.data;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import actions.ActionDefinition;

import config.ConfigSource;

/**
 * Field style that also holds the colors of the check mark in its different states.
 */
public class CheckStyle extends FieldStyle{
	public String checkColorUnchecked;
	public String checkColorChecked;
	public String checkColorUncheckedDisabled;
	public String checkColorCheckedDisabled;

	/**
	 * The check colors are left null here and are filled only through dispatchAction.
	 */
	public CheckStyle(IXoneObject objectDefinition, ConfigSource root, int mode) {
		super(objectDefinition, root, mode);
	}
	
	@Override
	public void dispatchAction(ActionDefinition ad, IXoneObject ado, String fieldName, String fieldProperty) {
		// The parent handles its own properties first. The switch then adds the four exact
		// check-color names, each looked up with "grid-" first and copied into ad under its plain
		// name.
		super.dispatchAction(ad, ado, fieldName, fieldProperty);
		
		switch (fieldProperty) {
			case "check-color-checked":
				checkColorChecked = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "check-color-checked", "grid-");
				ad.setProperty(fieldName, "check-color-checked", checkColorChecked);
				break;
			case "check-color-unchecked":
				checkColorUnchecked = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "check-color-unchecked", "grid-");
				ad.setProperty(fieldName, "check-color-unchecked", checkColorUnchecked);
				break;
			case "check-color-checked-disabled":
				checkColorCheckedDisabled = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "check-color-checked-disabled", "grid-");
				ad.setProperty(fieldName, "check-color-checked-disabled", checkColorCheckedDisabled);
				break;
			case "check-color-unchecked-disabled":
				checkColorUncheckedDisabled = BaseStyle.getObjectFieldWithPrefix(ado, fieldName, "check-color-unchecked-disabled", "grid-");
				ad.setProperty(fieldName, "check-color-unchecked-disabled", checkColorUncheckedDisabled);
				break;
		}
	}
	
	public CheckStyle(IXoneCollection objectDefinition, String css, int mode, boolean isGroup) {
		super(objectDefinition, css, mode,isGroup);
		// An empty prefix makes each lookup below use only the plain property name.
		String prefix = "";
		if (mode==2)
			prefix="grid-";
		// No default is applied, so an unset color keeps whatever getCollectionProperty returns.
		checkColorChecked = AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "check-color-checked");
		checkColorUnchecked = AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "check-color-unchecked");
		
		checkColorCheckedDisabled = AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "check-color-checked-disabled");
		checkColorUncheckedDisabled = AttributeUtils.getCollectionProperty(objectDefinition, css, prefix, "check-color-unchecked-disabled");
		
	}

}
