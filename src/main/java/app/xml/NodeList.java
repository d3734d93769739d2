/*
 * Holds an ordered, mutable list of XmlNode items behind the XmlNodeList interface and carries it
 * through Android Parcels; TreeNode builds these for child lists and search results.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

public final class NodeList implements XmlNodeList, Parcelable {
    public static final Creator<NodeList> CREATOR = new NodeListCreator();
    /**
     * Raw list; every element is expected to be an XmlNode, since get and containsMatch cast each
     * item.
     */
    public final List items;

    public NodeList() {
        this.items = new ArrayList();
    }

    @Override
    public void add(XmlNode node) {
        this.items.add(node);
    }

    @Override
    public void clear() {
        List list = this.items;
        if (list != null) {
            list.clear();
        }
    }

    @Override
    public XmlNode get(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        if (index >= 0 && index < this.items.size() && !this.items.isEmpty()) {
            return (XmlNode) this.items.get(index);
        }
        return null;
    }

    @Override
    public int count() {
        return this.items.size();
    }

    @Override
    public Iterator iterator() {
        return this.items.iterator();
    }

    @Override
    public boolean containsMatch(String elementName, String key, String value) {
        // Any exception while matching, such as a node with a null name, is printed and the scan
        // ends with false.
        try {
            for (XmlNode xmlNode : (List<XmlNode>) this.items) {
                if (xmlNode.getName().equals(elementName) && StringUtils.normalize(xmlNode.getAttribute(key)).equals(value)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the item list; the Parcel constructor reads it back with readArrayList, so
        // both sides must stay in step.
        dest.writeList(this.items);
    }

    public NodeList(Parcel in) {
        this.items = in.readArrayList(XmlNode.class.getClassLoader());
    }

    public NodeList(Collection coll) {
        // Copies the collection into a fresh ArrayList, so later changes to the source do not show
        // here.
        this.items = new ArrayList(coll);
    }

    public static class NodeListCreator implements Creator {
        @Override
        public NodeList[] newArray(int size) {
            return new NodeList[size];
        }

        @Override
        public NodeList createFromParcel(Parcel in) {
            return new NodeList(in);
        }
    }
}
