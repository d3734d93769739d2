/*
 * Mutable XML element tree whose nodes keep an ordered child list plus name indexes that answer
 * lookups by element name and attribute. Adding a named "coll", "group", "prop", "frame" or
 * "contents" child records it in namedChildren under a "##name##key##value##" key. Some children,
 * chiefly named prop, frame and contents nodes, are also pushed up to the nearest "coll" ancestor,
 * whose propMap, frameMap and groupMap serve the query methods before they fall back to scanning
 * direct children. Nodes can be deep-copied through the source-copy constructor and sent through
 * Parcels in one fixed field order.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import utils.StringUtils;

import helpers.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import activitysupport.XmlNodeProvider;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.NodeAttributes;

public final class TreeNode implements XmlNode, Serializable, Parcelable {
    public static final Parcelable.Creator<TreeNode> CREATOR = new NodeCreator();
    /**
     * Direct children in list order; the insertion methods append or splice here, and it is the
     * fallback scan for lookups when no index applies.
     */
    public List children;
    public List extraNames;
    /**
     * Lazy cache built by getChildNodes from children; it is not refreshed when children change
     * later.
     */
    public XmlNodeList childNodeList;
    public XmlNodeProvider factory;
    public XmlNode parent;
    public NodeAttributes attributes;
    /**
     * propMap, frameMap and groupMap are filled through insertAfter and stay null until first use.
     * Prop nodes are keyed by makeKey, contents and frame nodes go in frameMap, and other elements
     * go in groupMap keyed by bare element name. None of the three is written to a Parcel.
     */
    public Map propMap;
    public Map frameMap;
    public Map groupMap;
    public String name;
    public String text;
    /**
     * Named children under makeKey keys, in insertion order; writeToParcel sends these keys so the
     * Parcel constructor can rebuild the index.
     */
    public final Map namedChildren;

    /**
     * Registers with the parent through insertElementBefore with no key, so the node is appended
     * to the parent's children but not put in its namedChildren; attributes stay null until
     * setAttributes is called.
     */
    public TreeNode(XmlNodeProvider factory, XmlNode parent, String name) {
        this.factory = factory;
        this.children = new ArrayList();
        this.namedChildren = new LinkedHashMap();
        if (parent != null) {
            parent.insertElementBefore(this, name, null, null);
        }
        this.name = name;
        this.parent = parent;
    }

    /**
     * Like the first constructor, but name and parent are set before registering, and a non-empty
     * key/value pair is indexed in the parent under makeKey(name, key, value).
     */
    public TreeNode(XmlNodeProvider factory, XmlNode parent, String name, String key, String value, List extraNames) {
        this.factory = factory;
        this.children = new ArrayList();
        this.namedChildren = new LinkedHashMap();
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.insertElementBefore(this, name, key, value);
        }
        this.extraNames = extraNames;
    }

    @Override
    public TreeNode cloneNode() {
        // Deep copy through the source-copy constructor with a null parent, so the copy is not
        // attached to any tree.
        return new TreeNode(getFactory(), (XmlNode) this, (XmlNode) null);
    }

    /** Builds the lookup key "##name##key##value##". */
    public static String makeKey(String name, String key, String value) {
        // For example, ("prop", "name", "size") yields "##prop##name##size##"; a null part becomes
        // the text "null".
        return "##" + name + "##" + key + "##" + value + "##";
    }

    /**
     * Recursively copies source: each child is copied with this node as its parent, then indexed
     * here under its name attribute when it is one of the five group kinds.
     */
    public TreeNode(XmlNodeProvider factory, XmlNode source, XmlNode parent) {
        this.factory = factory;
        // Parent and name are set before the child loop because indexing a copied child calls
        // propagateToCollection on this node, which reads its name and climbs through
        // getParentNode.
        this.parent = parent;
        this.name = source.getName();
        this.namedChildren = new LinkedHashMap();
        List children = source.getChildren();
        if (children != null) {
            this.children = new ArrayList();
            for (int i = 0; i < children.size(); i++) {
                XmlNode child = (XmlNode) children.get(i);
                // This constructor never calls parent.insertElementBefore, so the copy reaches
                // children only through the insertElementBefore calls below.
                TreeNode node = new TreeNode(factory, child, (XmlNode) this);
                String childName = child.getName();
                boolean hasName = child.hasAttribute("name");
                boolean isGroupType = "coll".equals(childName) || "group".equals(childName) || "prop".equals(childName) || "frame".equals(childName) || "contents".equals(childName);
                if (hasName && isGroupType) {
                    insertElementBefore(node, childName, "name", child.getAttribute("name"));
                } else {
                    insertElementBefore(node, childName, (String) null, (String) null);
                }
            }
        }
        // The source's attributes must be an AttributeMap, or the cast throws ClassCastException;
        // the copy gets its own AttributeMap built from them.
        AttributeMap attrs = (AttributeMap) source.getAttributesCopy();
        this.attributes = new AttributeMap(attrs);
        this.text = source.getText();
    }

    /**
     * Always appends child at the end of children; key and value only decide how it is indexed.
     */
    @Override
    public void insertElementBefore(XmlNode child, String elementName, String key, String value) {
        boolean isContainer = elementName.equals("prop") || elementName.equals("frame") || elementName.equals("contents");
        // Unnamed case: && binds tighter than ||, so propagation happens when this node is "coll",
        // or when it is "group" and the element is not prop, frame or contents.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            String localName = getName();
            if ("coll".equals(localName) || "group".equals(localName) && !isContainer) {
                propagateToCollection(this, child, elementName, key, value);
            }
        } else {
            // Named case, e.g. a prop with name "size" added to a group under a coll:
            // "##prop##name##size##" goes into this group's namedChildren and, since prop is a
            // container kind, into the coll's propMap.
            this.namedChildren.put(makeKey(elementName, key, value), child);
            if (isContainer) {
                propagateToCollection(this, child, elementName, key, value);
            }
        }
        this.children.add(child);
    }

    /** Walks up to the nearest "coll" ancestor and indexes the node there. */
    public final void propagateToCollection(XmlNode child, XmlNode valueNode, String elementName, String key, String value) {
        // The walk starts with the node passed in, so a "coll" node indexes into itself; with no
        // "coll" ancestor the node is not indexed at all.
        if (child != null) {
            if (child.getName().equals("coll")) {
                child.insertAfter(valueNode, elementName, key, value);
                return;
            }
            XmlNode parentNode = child.getParentNode();
            if (parentNode != null) {
                propagateToCollection(parentNode, valueNode, elementName, key, value);
            }
        }
    }

    /**
     * Records valueNode in one of this node's three indexes, creating the map on first use;
     * contents and frame nodes share frameMap.
     */
    @Override
    public void insertAfter(XmlNode valueNode, String elementName, String attributeName, String attributeValue) {
        switch (elementName) {
            case "contents":
            case "frame":
                if (this.frameMap == null) {
                    this.frameMap = new LinkedHashMap();
                }
                this.frameMap.put(makeKey(elementName, attributeName, attributeValue), valueNode);
                break;
            case "prop":
                if (this.propMap == null) {
                    this.propMap = new LinkedHashMap();
                }
                // Unnamed props propagated from a "coll" node arrive with null key and value, so
                // they all share "##prop##null##null##" and each replaces the last.
                this.propMap.put(makeKey(elementName, attributeName, attributeValue), valueNode);
                break;
            default:
                if (this.groupMap == null) {
                    this.groupMap = new LinkedHashMap();
                }
                // groupMap keys on element name alone, so a later node with the same name replaces
                // the earlier one.
                this.groupMap.put(elementName, valueNode);
                break;
        }
    }

    @Override
    public String getAttribute(String key) {
        return getAttributeOr(key, (String) null);
    }

    public String getAttributeOr(String key, String defValue) {
        // Returns defValue only when the lookup yields null; an empty value is returned as is.
        // Requires attributes to be set.
        String value = this.attributes.getValue("", key);
        return value == null ? defValue : value;
    }

    @Override
    public NodeAttributes getAttributes() {
        return this.attributes;
    }

    @Override
    public NodeAttributes getAttributesCopy() {
        return this.attributes;
    }

    @Override
    public List getChildren() {
        return this.children;
    }

    @Override
    public XmlNodeList getChildNodes() {
        XmlNodeList nodeList = this.childNodeList;
        if (nodeList != null) {
            return nodeList;
        }
        this.childNodeList = new NodeList();
        for (int i = 0; i < this.children.size(); i++) {
            this.childNodeList.add((XmlNode) this.children.get(i));
        }
        return this.childNodeList;
    }

    public XmlNodeProvider getFactory() {
        return this.factory;
    }

    @Override
    public List getAllChildren() {
        // Returns the extraNames list from the second constructor or from a Parcel, not the child
        // nodes; nodes built otherwise return null.
        return this.extraNames;
    }

    @Override
    public XmlNodeList getElementsByName(String localName) {
        // The index branches apply only once the matching map holds entries. For "prop", every
        // indexed prop is returned, including ones from deeper descendants, while frame lookups
        // are filtered by name.
        if (matchesKind(this.propMap, localName, "prop")) {
            return new NodeList(this.propMap.values());
        }
        if (matchesKind(this.frameMap, localName, "contents", "frame")) {
            return findByName(this.frameMap, localName);
        }
        NodeList eles = new NodeList();
        // Otherwise only direct children are searched, with names compared null-safely.
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (TextUtils.equals(item.getName(), localName)) {
                eles.add(item);
            }
        }
        return eles;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public XmlNode getParentNode() {
        return this.parent;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public boolean hasAttribute(String key) {
        return this.attributes.getIndex("", key) >= 0;
    }

    @Override
    public boolean hasChildNodes() {
        try {
            XmlNodeList nodeList = this.childNodeList;
            // A null children list still counts as having children when the cached list is
            // non-empty.
            if (this.children == null && nodeList != null && nodeList.count() > 0) {
                return true;
            }
            List list = this.children;
            return list != null && !list.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isStateSet(boolean sameCase) {
        return StringUtils.matchesText(this.text, sameCase);
    }

    /**
     * Finds the first element named elementName whose attribute is non-empty when present is true,
     * or missing or empty when false. It searches the prop or frame index first, then the direct
     * children, and returns null if nothing matches.
     */
    @Override
    public XmlNode createElement(String elementName, String attributeName, boolean present) {
        if (matchesKind(this.propMap, elementName, "prop")) {
            return findFirstByNameAndAttrPresence(this.propMap, elementName, attributeName, present);
        }
        if (matchesKind(this.frameMap, elementName, "contents", "frame")) {
            return findFirstByNameAndAttrPresence(this.frameMap, elementName, attributeName, present);
        }
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (item.getName().equals(elementName)) {
                String value = item.getAttribute(attributeName);
                if (present && !TextUtils.isEmpty(value)) {
                    return item;
                }
                if (!present && TextUtils.isEmpty(value)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public XmlNode createChildElement(String elementName, String attributeName, String value) {
        XmlNode node;
        // For the "name" attribute the lookup is an exact key hit: ("prop","name","size") checks
        // propMap for "##prop##name##size##", then frameMap, then namedChildren. Other attributes
        // scan the prop or frame index in insertion order.
        boolean isDefaultName = TextUtils.equals("name", attributeName);
        if (isDefaultName) {
            String key = makeKey(elementName, attributeName, value);
            if (matchesKind(this.propMap, elementName, "prop") && hasKeyInMap(this.propMap, key)) {
                return (XmlNode) this.propMap.get(key);
            }
            if (matchesKind(this.frameMap, elementName, "contents", "frame") && hasKeyInMap(this.frameMap, key)) {
                return (XmlNode) this.frameMap.get(makeKey(elementName, attributeName, value));
            }
            node = (XmlNode) this.namedChildren.get(makeKey(elementName, attributeName, value));
        } else if (matchesKind(this.propMap, elementName, "prop")) {
            node = findFirstByNameAndAttr(this.propMap, elementName, attributeName, value);
        } else if (matchesKind(this.frameMap, elementName, "contents", "frame")) {
            node = findFirstByNameAndAttr(this.frameMap, elementName, attributeName, value);
        } else {
            node = null;
        }
        if (node != null) {
            return node;
        }
        // Fallback scan of direct children with a null-safe comparison, so a null value matches
        // children lacking the attribute.
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (item.getName().equals(elementName) && TextUtils.equals(item.getAttribute(attributeName), value)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public XmlNode createTextNode(String elementName) {
        if (matchesKind(this.propMap, elementName, "prop")) {
            // matchesKind has already ensured the map is non-empty, so index 0 exists; it is the
            // earliest inserted entry, whatever its name.
            return (XmlNode) this.propMap.values().toArray()[0];
        }
        if (matchesKind(this.frameMap, elementName, "contents", "frame")) {
            return (XmlNode) this.frameMap.values().toArray()[0];
        }
        // groupMap holds one node per element name, the last one indexed.
        if (this.groupMap != null && !this.groupMap.isEmpty() && this.groupMap.containsKey(elementName)) {
            return (XmlNode) this.groupMap.get(elementName);
        }
        // Depth-first: a direct child with the name wins, and a "group" child is asked through
        // createTextNode before later siblings are checked.
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (TextUtils.equals(item.getName(), elementName)) {
                return item;
            }
            if ("group".equals(item.getName())) {
                XmlNode textNode = item.createTextNode(elementName);
                if (textNode != null) {
                    return textNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when child is not a direct child. Otherwise it removes child from children,
     * from every namedChildren entry that points to it, and from the prop and frame indexes of the
     * nearest "coll", then returns true. groupMap is not touched, and any exception is printed and
     * gives false.
     */
    @Override
    public boolean hasChild(XmlNode child) {
        try {
            int index = this.children.indexOf(child);
            if (index <= -1) {
                return false;
            }
            this.children.remove(index);
            // Iterator.remove deletes entries during iteration without
            // ConcurrentModificationException.
            Iterator iterator = this.namedChildren.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((XmlNode) entry.getValue()).equals(child)) {
                    iterator.remove();
                }
            }
            removeFromCollection(this, child);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Drops child from the prop/frame maps of the nearest "coll" at or above node. */
    private void removeFromCollection(XmlNode node, XmlNode child) {
        while (node != null && !"coll".equals(node.getName())) {
            node = node.getParentNode();
        }
        if (node instanceof TreeNode) {
            TreeNode coll = (TreeNode) node;
            if (coll.propMap != null) {
                // removeAll on the values view deletes every entry that maps to child from the
                // backing map, not just the first.
                coll.propMap.values().removeAll(Collections.singleton(child));
            }
            if (coll.frameMap != null) {
                coll.frameMap.values().removeAll(Collections.singleton(child));
            }
        }
    }

    /**
     * Indexes child, then inserts it just before refChild, or appends it when refChild is not a
     * direct child; the child's parent field is not changed here.
     */
    @Override
    public void moveChild(XmlNode child, XmlNode refChild) {
        registerChild(child);
        int index = this.children.indexOf(refChild);
        if (index == -1) {
            this.children.add(child);
        } else {
            this.children.add(index, child);
        }
    }

    /**
     * Sets this node's parent to the given node; the Parcel constructor calls it on each restored
     * child to link it to the node being rebuilt.
     */
    @Override
    public void removeChild(XmlNode node) {
        this.parent = node;
    }

    /**
     * Indexes newChild and places it right after oldChild, which stays in the list; appends when
     * oldChild is not found.
     */
    @Override
    public void replaceChild(XmlNode newChild, XmlNode oldChild) {
        registerChild(newChild);
        int index = this.children.indexOf(oldChild);
        if (index == -1) {
            this.children.add(newChild);
        } else {
            this.children.add(index + 1, newChild);
        }
    }

    /** Puts newChild in oldChild's place and drops the whole name index. */
    @Override
    public void swapChild(XmlNode oldChild, XmlNode newChild) {
        List list = this.children;
        if (list != null) {
            // newChild is inserted first, which pushes oldChild to index + 1; remove(Object) then
            // drops the first element equal to oldChild.
            int index = list.indexOf(oldChild);
            if (index >= 0) {
                this.children.add(index, newChild);
                this.children.remove(oldChild);
            }
        }
        Map map = this.namedChildren;
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Indexes child as insertElementBefore does, but only for the five group kinds carrying a name
     * attribute, and without adding it to children; moveChild and replaceChild add it themselves.
     */
    public void registerChild(XmlNode child) {
        String elementName = child.getName();
        String key = "name";
        if (child.hasAttribute(key)) {
            String value = child.getAttribute(key);
            if ("coll".equals(elementName) || "group".equals(elementName) || "prop".equals(elementName) || "frame".equals(elementName) || "contents".equals(elementName)) {
                boolean isContainer = elementName.equals("prop") || elementName.equals("frame") || elementName.equals("contents");
                // Because key is fixed to "name", only an empty name value takes the unnamed
                // branch.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    String localName = getName();
                    if ("coll".equals(localName) || "group".equals(localName) && !isContainer) {
                        propagateToCollection(this, child, elementName, key, value);
                    }
                } else {
                    this.namedChildren.put(makeKey(elementName, key, value), child);
                    if (isContainer) {
                        propagateToCollection(this, child, elementName, key, value);
                    }
                }
            }
        }
    }

    /** Several kinds are looked up with binarySearch, so they must be given in sorted order. */
    public final boolean matchesKind(Map map, String elementName, String... kinds) {
        // A null or empty map gives false, which sends callers to the children scan until
        // something has been indexed; e.g. "frame" against {"contents","frame"} is found by
        // binarySearch at index 1.
        if (map == null || map.isEmpty() || kinds.length < 1) {
            return false;
        }
        if (kinds.length == 1) {
            return elementName.equals(kinds[0]);
        }
        if (kinds.length <= 1 || Arrays.binarySearch(kinds, elementName) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null or empty map, so callers need not check the map first.
     */
    public final boolean hasKeyInMap(Map map, String key) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        return map.containsKey(key);
    }

    /**
     * Scans in the map's insertion order and returns the first node whose name and attribute both
     * match, compared null-safely.
     */
    public final XmlNode findFirstByNameAndAttr(Map source, String localName, String key, String value) {
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            XmlNode node = (XmlNode) entry.getValue();
            if (TextUtils.equals(node.getName(), localName) && TextUtils.equals(node.getAttribute(key), value)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Names are compared with equals here, so each indexed node must have a non-null name.
     */
    public final XmlNode findFirstByNameAndAttrPresence(Map source, String localName, String key, boolean present) {
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            XmlNode node = (XmlNode) entry.getValue();
            if (node.getName().equals(localName)) {
                String value = node.getAttribute(key);
                if (present && !TextUtils.isEmpty(value)) {
                    return node;
                }
                if (!present && TextUtils.isEmpty(value)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Collects every node in the map whose name matches, in the map's insertion order.
     */
    public final XmlNodeList findByName(Map map, String localName) {
        NodeList eles = new NodeList();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            XmlNode node = (XmlNode) entry.getValue();
            if (TextUtils.equals(node.getName(), localName)) {
                eles.add(node);
            }
        }
        return eles;
    }

    public final XmlNodeList findByNameAndAttr(Map source, String localName, String key, String value) {
        NodeList eles = new NodeList();
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            XmlNode node = (XmlNode) entry.getValue();
            if (node.getName().equals(localName) && TextUtils.equals(node.getAttribute(key), value)) {
                eles.add(node);
            }
        }
        return eles;
    }

    public final XmlNodeList findByNameAndAttrPresence(Map source, String localName, String key, boolean present) {
        NodeList eles = new NodeList();
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            XmlNode node = (XmlNode) entry.getValue();
            if (node.getName().equals(localName)) {
                String value = node.getAttribute(key);
                // present true keeps nodes with a non-empty attribute; false keeps those where it
                // is missing or empty.
                if ((present && !TextUtils.isEmpty(value)) || (!present && TextUtils.isEmpty(value))) {
                    eles.add(node);
                }
            }
        }
        return eles;
    }

    /**
     * Returns every node named localName whose key attribute equals value, compared null-safely.
     * Nodes come from the prop or frame index when it applies, otherwise from direct children, and
     * the list is empty when none match.
     */
    @Override
    public XmlNodeList selectNodesNs(String localName, String key, String value) {
        if (matchesKind(this.propMap, localName, "prop")) {
            return findByNameAndAttr(this.propMap, localName, key, value);
        }
        if (matchesKind(this.frameMap, localName, "contents", "frame")) {
            return findByNameAndAttr(this.frameMap, localName, key, value);
        }
        NodeList eles = new NodeList();
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (item.getName().equals(localName) && TextUtils.equals(item.getAttribute(key), value)) {
                eles.add(item);
            }
        }
        return eles;
    }

    @Override
    public XmlNodeList selectNodesWithFlag(String localName, String key, String needsTranslated, boolean ignoreEmpty) {
        // A non-empty needsTranslated turns this into an exact-value search. With an empty one,
        // ("prop","lang","") and ignoreEmpty true returns props with a non-empty lang, and false
        // returns those without one.
        if (!TextUtils.isEmpty(needsTranslated)) {
            return selectNodesNs(localName, key, needsTranslated);
        }
        if (matchesKind(this.propMap, localName, "prop")) {
            return findByNameAndAttrPresence(this.propMap, localName, key, ignoreEmpty);
        }
        if (matchesKind(this.frameMap, localName, "contents", "frame")) {
            return findByNameAndAttrPresence(this.frameMap, localName, key, ignoreEmpty);
        }
        NodeList eles = new NodeList();
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode item = (XmlNode) this.children.get(i);
            if (item.getName().equals(localName)) {
                String value = item.getAttribute(key);
                if ((ignoreEmpty && !TextUtils.isEmpty(value)) || (!ignoreEmpty && TextUtils.isEmpty(value))) {
                    eles.add(item);
                }
            }
        }
        return eles;
    }

    public void setAttributes(NodeAttributes attributes2) {
        this.attributes = attributes2;
    }

    public void setText(String text2) {
        this.text = text2;
    }

    /**
     * Both attribute setters delegate to attributes, which the first two constructors leave null
     * until setAttributes is called.
     */
    @Override
    public void setAttribute(String key, String value) {
        this.attributes.setAttributeValue(key, value);
    }

    @Override
    public void removeAttribute(String key) {
        this.attributes.removeAttribute(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Object clone() {
        return cloneNode();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, text, children, name
     * keys, attributes, extraNames. factory, parent and the prop, frame and group maps are not in
     * the Parcel, so they stay null here. parent is set later by the node that unparcels this one.
     */
    public TreeNode(Parcel in) {
        this.name = in.readString();
        this.text = in.readString();
        this.children = new ArrayList();
        in.readTypedList(this.children, (Parcelable.Creator) ReflectionUtils.getStaticValue(ReflectionUtils.getField(TreeNode.class, "CREATOR")));
        this.namedChildren = new LinkedHashMap();
        String[] namedKeys = in.createStringArray();
        // Left null so getChildNodes builds its cache from the restored children.
        this.childNodeList = null;
        int i = 0;
        for (XmlNode child : (List<XmlNode>) this.children) {
            child.removeChild(this);
            // Keys pair with children in order. Splitting "##prop##name##size##" on "##" gives
            // ["", "prop", "name", "size"], and the key is stored, with the key index advanced,
            // only when the child's name and attribute match. Otherwise the child is skipped and
            // the same key is tried on the next one.
            if (namedKeys != null && i < namedKeys.length && !TextUtils.isEmpty(namedKeys[i])) {
                String[] keyCheck = namedKeys[i].split("##");
                if (!child.getName().equals(keyCheck[1])) {
                    continue;
                } else if (!child.hasAttribute(keyCheck[2]) || !child.getAttribute(keyCheck[2]).equals(keyCheck[3])) {
                    continue;
                } else {
                    this.namedChildren.put(namedKeys[i], child);
                    i++;
                }
            }
        }
        this.attributes = (NodeAttributes) in.readParcelable(AttributeMap.class.getClassLoader());
        // writeToParcel always writes a list, so extraNames is non-null after unparcelling.
        this.extraNames = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.text);
        // Each child is written through its own writeToParcel, so every child must be Parcelable.
        dest.writeTypedList(this.children);
        // Keys go out in namedChildren's insertion order, which the Parcel constructor matches
        // against children in list order.
        dest.writeStringArray((String[]) this.namedChildren.keySet().toArray(new String[0]));
        dest.writeParcelable(this.attributes, flags);
        List list = this.extraNames;
        if (list != null) {
            dest.writeStringList(new ArrayList(list));
        } else {
            dest.writeStringList(new ArrayList());
        }
    }

    public static class NodeCreator implements Parcelable.Creator {
        @Override
        public TreeNode[] newArray(int size) {
            return new TreeNode[size];
        }

        @Override
        public TreeNode createFromParcel(Parcel in) {
            return new TreeNode(in);
        }
    }
}
