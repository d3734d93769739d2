/*
 * SAX Attributes extended with methods to set, remove and clear values, and made Parcelable.
 */
package activitysupport;

import android.os.Parcelable;

import org.xml.sax.Attributes;

public interface NodeAttributes extends Attributes, Parcelable {

    void clearAttributes();

    void removeAttribute(String name);

    void setAttributeValue(String name, String value);

}
