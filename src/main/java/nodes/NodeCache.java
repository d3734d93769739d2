package nodes;

import java.util.concurrent.ConcurrentHashMap;

import activitysupport.XmlNode;

/**
 * The nodes of a collection's definition that were looked up by a key (an XPath-like query),
 * kept so that the next lookup of the same key does not search the definition again.
 */
public class NodeCache extends ConcurrentHashMap<String, XmlNode> {
}
