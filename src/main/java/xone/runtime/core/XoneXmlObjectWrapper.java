/*
 * Lets scripts work on one XML node: read and set attributes, insert children, select a single
 * node or a node list by name and attribute, clone the node and step to its parent. Every node
 * handed back gets a new wrapper that shares this wrapper's scope: an XoneXmlObjectWrapper for
 * single nodes, an XoneXmlNodeListWrapper for selections. As a result, several wrappers may front
 * the same node. Invoke lowercases the name with Locale.US and forwards the argument array to the
 * matching varargs method. The static typeInfo map supplies the metadata that GetTypeInfo and
 * GetPropertyManager hand out. Child arguments may be wrappers or raw TreeNode objects.
 */
package xone.runtime.core;

import typeinfo.FunctionInfoBuilder;

import vbs.runtime.PropertyRuntimeObject;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.NumberUtils;
import utils.StringUtils;
import app.xml.TreeNode;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneXmlObjectWrapper implements IRuntimeObject {

	/**
	 * The constructor does not check this for null. getParent and toString handle a null node, but
	 * the other members dereference it.
	 */
	public final XmlNode node;
	public final ScriptRuntime2 scope;

	public static final Map<String, FunctionInfoBuilder> typeInfo = createTypeInfoMap();

	public XoneXmlObjectWrapper(ScriptRuntime2 scope, XmlNode node) {
		this.scope = scope;
		this.node = node;
	}

	private static Map<String, FunctionInfoBuilder> createTypeInfoMap() {
		Map<String, FunctionInfoBuilder> typeInfo = new Hashtable<>();

		// The child and before parameters match the one- and two-argument forms that
		// insertBeforeChild accepts for AppendChild.
		FunctionInfoBuilder appendChildInfo = new FunctionInfoBuilder("AppendChild", Modes.MODE_SINGLE);
		appendChildInfo.addParameter("child", 8, false);
		appendChildInfo.addParameter("before", 8, true);
		typeInfo.put("appendchild", appendChildInfo);
		FunctionInfoBuilder selectSingleNodeInfo = new FunctionInfoBuilder("SelectSingleNode", Modes.MODE_SINGLE);
		selectSingleNodeInfo.addParameter("node", 1, false);
		selectSingleNodeInfo.addParameter("attribute", 1, true);
		selectSingleNodeInfo.addParameter("value", 1, true);
		selectSingleNodeInfo.addParameter("exist", 6, true);
		typeInfo.put("selectsinglenode", selectSingleNodeInfo);
		FunctionInfoBuilder selectNodesInfo = new FunctionInfoBuilder("SelectNodes", Modes.MODE_SINGLE);
		selectNodesInfo.addParameter("node", 1, false);
		selectNodesInfo.addParameter("attribute", 1, true);
		selectNodesInfo.addParameter("value", 1, true);
		typeInfo.put("selectnodes", selectNodesInfo);
		typeInfo.put("clone", new FunctionInfoBuilder("Clone", Modes.MODE_SINGLE));
		FunctionInfoBuilder setAttributeInfo = new FunctionInfoBuilder("SetAttribute", Modes.MODE_SINGLE);
		setAttributeInfo.addParameter("AttrName", 1, false);
		setAttributeInfo.addParameter("AttrValue", 1, true);
		typeInfo.put("setattribute", setAttributeInfo);
		FunctionInfoBuilder getAttributeInfo = new FunctionInfoBuilder("GetAttribute", Modes.MODE_SINGLE);
		getAttributeInfo.addParameter("AttrName", 1, false);
		typeInfo.put("getattribute", getAttributeInfo);
		typeInfo.put("getparent", new FunctionInfoBuilder("GetParent", Modes.MODE_SINGLE));
		typeInfo.put("getxml", new FunctionInfoBuilder("GetXml", Modes.MODE_SINGLE));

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
		// Returns null for names that have no metadata, such as insertafterchild or removechild,
		// even though Invoke dispatches them.
		String normalizedName = name.toLowerCase();
		if (typeInfo.containsKey(normalizedName)) {
			return typeInfo.get(normalizedName);
		} else {
			return null;
		}
	}

	@Override
	public Object Invoke(String methodName, int mode, Object[] arguments) {
		// Unknown names throw IllegalArgumentException here, unlike the node list wrapper, which
		// returns null for them.
		methodName = methodName.toLowerCase(Locale.US);

		switch (methodName) {
			case "appendchild":
				return appendChild(arguments);
			case "clone":
				return clone(arguments);
			case "getattribute":
				return getAttribute(arguments);
			case "getparent":
				return getParent(arguments);
			case "insertafterchild":
				return insertAfterChild(arguments);
			case "insertbeforechild":
				return insertBeforeChild(arguments);
			case "removechild":
				return removeChild(arguments);
			case "selectnodes":
				return selectNodes(arguments);
			case "selectsinglenode":
				return selectSingleNode(arguments);
			case "setattribute":
				return setAttribute(arguments);
			case "getxml":
				break;
			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName + " not implemented.");
		}
		return null;
	}

	/**
	 * Delegates to insertBeforeChild, so AppendChild(child) and AppendChild(child, before) behave
	 * exactly like InsertBeforeChild.
	 */
	@ScriptAllowed
	public Object appendChild(Object... params) {
		return insertBeforeChild(params);
	}

	public XmlNode getNode() {
		return this.node;
	}

	/**
	 * The arguments are ignored. The copy produced by cloneNode gets a new wrapper with the same
	 * scope.
	 */
	@ScriptAllowed
	public XoneXmlObjectWrapper clone(Object... params) {
		return new XoneXmlObjectWrapper(this.scope, this.node.cloneNode());
	}

	@ScriptAllowed
	public String getAttribute(Object... params) {
		final String funcName = "GetAttribute";

		Utils.checkArgsNotNull(funcName, params);
		Utils.checkArgCount(funcName, params, 1);

		final String attName = StringUtils.safeToString(params[0]);

		return this.node.getAttribute(attName);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "XmlNode";
	}

	/**
	 * Returns null both for a wrapper without a node and for a node without a parent, so scripts
	 * can test the result instead of catching an error.
	 */
	@ScriptAllowed
	public XoneXmlObjectWrapper getParent(Object... params) {
		if (node == null) {
			return null;
		}

		XmlNode n = node.getParentNode();
		if (n == null) {
			return null;
		}

		return new XoneXmlObjectWrapper(this.scope, n);
	}

	@Override
	public ExecutionContext getScope() {
		return this.scope.getExecutionContext();
	}

	@ScriptAllowed
	public Object insertAfterChild(Object... params) {
		final String funcName = "InsertAfterChild";

		Utils.checkArgsNotNull(funcName, params);
		// Accepts one or two arguments: the child to place and an optional reference child.
		Utils.checkArgRange(funcName, params, 1, 2);

		XmlNode newChild;
		XmlNode refChild;
		Object item;

		item = params[0];
		// A child may be given as a script wrapper, which is unwrapped through getNode, or as a
		// raw TreeNode. The number in the mismatch message is the position of the offending
		// argument.
		if (item instanceof XoneXmlObjectWrapper) {
			newChild = ((XoneXmlObjectWrapper) params[0]).getNode();
		} else if (item instanceof TreeNode) {
			newChild = (TreeNode) item;
		} else {
			throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + funcName + "' (1)");
		}

		if (params.length == 2) {
			item = params[1];
			if (item instanceof XoneXmlObjectWrapper) {
				refChild = ((XoneXmlObjectWrapper) params[1]).getNode();
			} else if (item instanceof TreeNode) {
				refChild = (TreeNode) item;
			} else {
				throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + funcName + "' (2)");
			}
		} else {
			refChild = null;
		}

		if (refChild == null) {
			node.insertElementBefore(newChild, null, null, null);
		} else {
			node.replaceChild(newChild, refChild);
		}

		// Returns the caller's first argument itself rather than a new wrapper, so the script gets
		// back the same object it passed in.
		return params[0];
	}

	@ScriptAllowed
	public Object insertBeforeChild(Object... params) {
		final String funcName = "InsertBeforeChild";

		Utils.checkArgsNotNull(funcName, params);

		// Only the lower bound is checked here. With three or more arguments the two-argument
		// branch below is skipped, the reference stays null and the extra arguments are ignored.
		if (params.length < 1) {
			throw new IllegalArgumentException("Runtime Error. Invalid number of arguments for '" + funcName + "'");
		}

		XmlNode newChild;
		XmlNode refChild;
		Object item;

		item = params[0];
		if (item instanceof XoneXmlObjectWrapper) {
			newChild = ((XoneXmlObjectWrapper) params[0]).getNode();
		} else if (item instanceof TreeNode) {
			newChild = (TreeNode) item;
		} else {
			throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + funcName + "' (1)");
		}

		if (params.length == 2) {
			item = params[1];
			if (item instanceof XoneXmlObjectWrapper) {
				refChild = ((XoneXmlObjectWrapper) params[1]).getNode();
			} else if (item instanceof TreeNode) {
				refChild = (TreeNode) item;
			} else {
				throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + funcName + "' (2)");
			}
		} else {
			refChild = null;
		}

		// Without a reference child, the new node goes to insertElementBefore with every other
		// argument null. With a reference, moveChild places the node relative to it.
		if (refChild == null) {
			node.insertElementBefore(newChild, null, null, null);
		} else {
			node.moveChild(newChild, refChild);
		}

		return params[0];
	}

	@ScriptAllowed
	public Object removeChild(Object... params) {
		final String funcName = "RemoveChild";

		Utils.checkArgsNotNull(funcName, params);
		Utils.checkArgCount(funcName, params, 1);

		XmlNode child;
		Object item = params[0];

		if (item instanceof XoneXmlObjectWrapper) {
			child = ((XoneXmlObjectWrapper) params[0]).getNode();
		} else if (item instanceof TreeNode) {
			child = (TreeNode) item;
		} else {
			throw new IllegalArgumentException("Type mismatch for '" + funcName + "' (1)");
		}

		return this.node.hasChild(child);
	}

	@ScriptAllowed
	public XoneXmlNodeListWrapper selectNodes(Object... params) {
		final String funcName = "SelectNodes";

		Utils.checkArgsNotNull(funcName, params);
		Utils.checkArgRange(funcName, params, 1, 3);

		String fullyQualifiedName = StringUtils.safeToString(params[0]);
		XmlNodeList nl;

		// With only a name, the node list comes from getElementsByName on this node.
		if (params.length == 1) {
			nl = this.node.getElementsByName(fullyQualifiedName);
			return new XoneXmlNodeListWrapper(this.scope, nl);
		}

		// An attribute filter needs both the attribute name and its value, so exactly two
		// arguments is an error. For example, SelectNodes("field", "name", "ID") passes all three
		// strings to selectNodesNs.
		if (params.length < 3) {
			throw new IllegalArgumentException(funcName + "(): Incorrect parameter count");
		}

		String attName = StringUtils.safeToString(params[1]);
		String attVal = StringUtils.safeToString(params[2]);
		nl = this.node.selectNodesNs(fullyQualifiedName, attName, attVal);
		return new XoneXmlNodeListWrapper(this.scope, nl);
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper selectSingleNode(Object... params) {
		final String funcName = "SelectSingleNode";

		Utils.checkArgsNotNull(funcName, params);
		Utils.checkArgRange(funcName, params, 1, 4);

		String name = StringUtils.safeToString(params[0]);
		// Missing optional arguments become null, and exist defaults to true when there is no
		// fourth argument.
		String attName = params.length > 1 ? StringUtils.safeToString(params[1]) : null;
		String attValue = params.length > 2 ? StringUtils.safeToString(params[2]) : null;
		boolean exist = params.length > 3 ? NumberUtils.toBoolean(params[3]) : true;

		XmlNode n;

		// With a fourth argument and no value, createElement receives the name, attribute name and
		// exist flag. Otherwise createChildElement receives the name, attribute name and value.
		if (params.length > 3 && TextUtils.isEmpty(attValue)) {
			n = this.node.createElement(name, attName, exist);
		} else {
			n = this.node.createChildElement(name, attName, attValue);
		}

		// A null result from the node is returned as null rather than as a wrapper around null.
		if (n == null) return null;
		return new XoneXmlObjectWrapper(this.scope, n);
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper setAttribute(Object... params) {
		final String funcName = "SetAttribute";

		Utils.checkArgsNotNull(funcName, params);
		Utils.checkArgCount(funcName, params, 2);

		final String attName = StringUtils.safeToString(params[0]);
		final String attValue = StringUtils.safeToString(params[1]);

		// Returns this wrapper so that calls can be chained, as in SetAttribute("a",
		// "1").SetAttribute("b", "2").
		this.node.setAttribute(attName, attValue);

		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.node == null) {
			sb.append("Empty XML object");
		} else {
			sb.append("XML object.\nNode name: ");
			sb.append(this.node.getName());

			// The "name" attribute is reported when present. For example, a node named "prop" with
			// name="ID" yields "XML object.\nNode name: prop\nProperty name: ID".
			String propertyName = this.node.getAttribute("name");
			if (!TextUtils.isEmpty(propertyName)) {
				sb.append("\nProperty name: ");
				sb.append(propertyName);
			} else {
				sb.append("\nEmpty property name.");
			}
		}
		return sb.toString();
	}

}
