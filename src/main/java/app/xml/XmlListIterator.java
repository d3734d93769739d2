/*
 * Walks an XML list for a Rhino with-scope, exposing one element at a time as the scope's
 * prototype and collecting elements into a new XMLList. reset must run first; each updateDotQuery
 * call then passes the current element to the result list when isFor is true and moves to the next
 * one.
 */
package app.xml;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.XMLList;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.mozilla.javascript.NativeWith;

public final class XmlListIterator extends NativeWith
{
    public int index;
    public xmlmodel.XmlNode source;
    public XMLList xmlList;
    public XMLLibImpl xmlLib;
    
    public XmlListIterator(XMLLibImpl xmlLib, Scriptable scope, xmlmodel.XmlNode source)
    {
        super(scope, source);
        this.xmlLib = xmlLib;
    }

    @Override
    public Object updateDotQuery(boolean isFor)
    {
        // Returns null while elements remain and returns the built list once done; if source.v1()
        // is 3, the third call returns it.
        xmlmodel.XmlNode x = source;
        XMLList list = xmlList;
        if (x instanceof XMLList) {
            XMLList source = (XMLList)x;
            int i = index;
            if (isFor) list.O1(source.get(i, null));
            ++i;
            // The index is stored only when another element exists, so the prototype always holds
            // the element just reached.
            if (i < source.v1()) {
                index = i;
                setPrototype((Scriptable)source.get(i, null));
                return null;
            }
        }
        else if (isFor) {
            list.O1(x);
        }
        return list;
    }
    
    /**
     * Must run before updateDotQuery, which relies on source and xmlList. It starts at index 0 with the first
     * element as prototype when the list is non-empty.
     */
    public void reset()
    {
        // The prototype is read as the source, so this must run before anything replaces it.
        xmlmodel.XmlNode source = (xmlmodel.XmlNode)getPrototype();
        this.index = 0;
        this.source = source;
        if (source instanceof XMLList) {
            XMLList source2 = (XMLList)source;
            if (source2.v1() > 0) setPrototype((Scriptable)source2.get(0, null));
        }
        xmlList = xmlLib.newXMLList();
    }
}
