package sources;

/**
 * Where a script of an app definition stands, for error messages. The script type names the node
 * that holds the script, as "collection/node" or "collection/onchange/field" (each part may be
 * missing).
 */
public final class ScriptLocation {
    private final String collectionName;
    private final String nodeName;
    private final String fieldName;
    private final String source;

    public ScriptLocation(String scriptType, String source) {
        this.source = source;
        String[] parts = scriptType == null ? new String[0] : scriptType.split("[/\\\\]", -1);
        if (parts.length >= 2) {
            collectionName = parts[0];
            nodeName = parts[1];
            fieldName = parts.length >= 3 ? parts[2] : null;
        } else {
            collectionName = null;
            nodeName = parts.length == 1 ? parts[0] : "";
            fieldName = null;
        }
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The text of a line of the script, counted from 1, or null.
     */
    public String getLine(int lineNumber) {
        if (source == null || lineNumber <= 0) {
            return null;
        }
        String[] lines = source.split("\r\n|\r|\n", -1);
        return lineNumber <= lines.length ? lines[lineNumber - 1] : null;
    }
}
