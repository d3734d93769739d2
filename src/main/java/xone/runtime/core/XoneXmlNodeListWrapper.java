/*
 * Exposes an XmlNodeList to scripts as a read-only collection with a count and access by index.
 * Each element fetched is wrapped in a new XoneXmlObjectWrapper that shares this wrapper's scope.
 * Invoke lowercases the name and dispatches count, getcount and get, returning null for anything
 * else. The typeInfo map supplies the metadata for GetTypeInfo and GetPropertyManager. The node
 * list is rejected if null, while the scope is stored unchecked and is dereferenced by getScope.
 */
package xone.runtime.core;

import typeinfo.FunctionInfoBuilder;

import vbs.runtime.PropertyRuntimeObject;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.NumberUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneXmlNodeListWrapper implements IRuntimeObject {

	public final XmlNodeList nodeList;
	public final ScriptRuntime2 scope;
	public static final Map<String, FunctionInfoBuilder> typeInfo = createTypeInfoMap();

	public XoneXmlNodeListWrapper(ScriptRuntime2 scope, XmlNodeList nodeList) {
		if (nodeList == null) {
			throw new NullPointerException("Node list parameter cannot be null");
		}

		this.scope = scope;
		this.nodeList = nodeList;
	}

	private static Map<String, FunctionInfoBuilder> createTypeInfoMap() {
		Map<String, FunctionInfoBuilder> typeInfo = new Hashtable<>();
		// One builder instance serves both the "count" and the "getcount" key, so both names
		// report the same metadata.
		FunctionInfoBuilder functionInfoBuilder = new FunctionInfoBuilder("Count", Modes.MODE_SINGLE);
		typeInfo.put("count", functionInfoBuilder);
		typeInfo.put("getcount", functionInfoBuilder);
		FunctionInfoBuilder getInfo = new FunctionInfoBuilder("Get", Modes.MODE_SINGLE);
		getInfo.addParameter("index", 6, false);
		typeInfo.put("get", getInfo);
		return typeInfo;
	}

	@Override
	public Object GetPropertyManager(String methodName, Object[] param) {
		PropertyRuntimeObject pro = new PropertyRuntimeObject(methodName, this, this.scope, GetTypeInfo(methodName));
		pro.setArgs(param);
		return pro;
	}

	@Override
	public NamedNode GetTypeInfo(String name) {
		// Returns null for names not in the map, and GetPropertyManager passes that null on
		// unchanged.
		String normalizedName = name.toLowerCase();
		if (typeInfo.containsKey(normalizedName)) {
			return typeInfo.get(normalizedName);
		} else {
			return null;
		}
	}

	@Override
	public Object Invoke(String methodName, int mode, Object[] arguments) {
		methodName = methodName.toLowerCase(Locale.US);

		switch (methodName) {
			case "count":
			case "getcount":
				return getCount();
			case "get":
				return get(arguments);
		}

		return null;
	}

	@ScriptAllowed
	public int count() {
		return this.getCount();
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper get(Object... params) {
		try {
			final String funcName = "Get";

			// The argument array must be non-null and must hold exactly one value, the index.
			Utils.checkArgsNotNull(funcName, params);
			Utils.checkArgCount(funcName, params, 1);

			// An argument that yields the -1 default is rejected with "Get(): Invalid index".
			// Every other value goes straight to nodeList.get.
			int idx = NumberUtils.toIntOrDefault(params[0], -1);

			if (idx == -1) {
				throw new Exception(funcName + "(): Invalid index");
			}

			return new XoneXmlObjectWrapper(scope, nodeList.get(idx));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@ScriptAllowed
	public int getCount() {
		return this.nodeList.count();
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "XmlNodeList";
	}

	@Override
	public ExecutionContext getScope() {
		return this.scope.getExecutionContext();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (this.nodeList == null) {
			sb.append("Empty XML node list object");
		} else {
			sb.append("XML node list object.\nNode count: ");
			sb.append(this.nodeList.count());
		}

		return sb.toString();
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so this throws the original object unchanged.
		// The RuntimeException return type only exists so callers can write "throw rethrow(e)" and
		// the compiler treats that branch as ending.
		throw (T) thrown;
	}

}
