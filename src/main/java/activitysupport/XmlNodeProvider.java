/*
 * Exposes the XmlNode behind an object through a single getter.
 */
package activitysupport;

public interface XmlNodeProvider {
    XmlNode getXmlNode();
}
