package app.xml;

import android.content.Context;

import activitysupport.XmlNode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the node tree of a document from the parser's events. An element with a "name" attribute
 * is filed in its parent's index under that name (so "coll", "prop", "frame"... can be found by
 * name without a scan, and the props of a collection don't overwrite each other in its index). Text inside an element, CDATA included, becomes the
 * element's text, trimmed; text that is only white space is dropped.
 */
public class XmlTreeBuilder {
    private final XmlDocument document;
    private final String sourceName;
    private final boolean classify;
    private final Deque<TreeNode> open = new ArrayDeque<>();
    private final Deque<StringBuilder> texts = new ArrayDeque<>();
    private TreeNode root;

    public XmlTreeBuilder(XmlDocument document, String sourceName, boolean classify) {
        this.document = document;
        this.sourceName = sourceName;
        this.classify = classify;
    }

    public void startDocument() {
        open.clear();
        texts.clear();
        root = null;
    }

    public void startElement(Context context, String name, AttributeMap attributes) {
        TreeNode parent = open.peek();
        String nameValue = attributes == null ? null : attributes.getValue("name");
        TreeNode node;
        if (nameValue != null && !nameValue.isEmpty()) {
            node = new TreeNode(document, parent, name, "name", nameValue, null);
        } else {
            node = new TreeNode(document, parent, name);
        }
        node.setAttributes(attributes);
        if (root == null) {
            root = node;
        } else if (parent == null) {
            throw new IllegalStateException("More than one root element in " + sourceName);
        }
        open.push(node);
        texts.push(new StringBuilder());
    }

    public void endElement() {
        TreeNode node = open.pop();
        String text = texts.pop().toString().trim();
        if (!text.isEmpty()) {
            node.setText(text);
        }
    }

    public void characters(String text) {
        if (text != null && !texts.isEmpty()) {
            texts.peek().append(text);
        }
    }

    public TreeNode getRoot() {
        return root;
    }
}
