/*
 * Iterable, Parcelable list of XmlNode with indexed access, a count, and a match test on names and
 * uri.
 */
package activitysupport;

import android.os.Parcelable;

public interface XmlNodeList extends Iterable<XmlNode>, Parcelable {
    void add(XmlNode childNode);

    void clear();

    int count();

    XmlNode get(int i);

    boolean containsMatch(String localName, String rawName, String uri);
}
