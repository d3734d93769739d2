/*
 * An updateNode command that names a node by collection, type and name. Attribute names and values
 * travel as two parallel string arrays. The list constructor converts both lists to arrays and
 * delegates to the array constructor. Serialization starts from the JsonCommand output and appends
 * each field through putOptional.
 */
package app.response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.webcommand.JsonCommand;

public final class NodeUpdateResponse extends JsonCommand {
	public final String collectionName;
	public final String nodeType;
	public final String name;
	public final String[] attributeNames;
	public final String[] attributeValues;
	public NodeUpdateResponse(final String collectionName, final String nodeType, final String name, final List attributeNames, final List attributeValues) {
		// Both lists must be non-null and hold only strings; otherwise toArray throws.
		this(collectionName, nodeType, name,
				(String[])attributeNames.toArray(new String[0]),
				(String[])attributeValues.toArray(new String[0]));
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject ret = super.toJsonObject();
		putOptional(ret, "collectionName", this.collectionName);
		putOptional(ret, "nodeType", this.nodeType);
		putOptional(ret, "name", this.name);
		putOptional(ret, "attributeNames", this.attributeNames);
		putOptional(ret, "attributeValues", this.attributeValues);
		return ret;
	}
	public NodeUpdateResponse(final String collectionName, final String nodeType, final String name, final String[] attributeNames, final String[] attributeValues) {
		super();
		this.command="updateNode";
		this.collectionName=collectionName;
		this.nodeType=nodeType;
		this.name=name;
		this.attributeNames=attributeNames;
		this.attributeValues=attributeValues;
	}
}
