package app.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import utils.StringUtils;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

// Clase para poder acceder a los params
public class QueryParams {
	public final Vector items;
	// Puede ser un objeto o una coleccion
	public XoneDataObject dataObject;
	public XoneDataCollection collection;
	public HashMap values;

	public QueryParams(XoneDataCollection _collection) {
		// Collection de las que salio
		this.collection = _collection;
		this.items = new Vector();
	}

	/**
	 * A KeyValue supplies its own name. Otherwise the name comes from the param node at the same
	 * position, or defaults to Param1, Param2 and so on. The counter counts every element,
	 * KeyValue ones included.
	 */
	public void bindParams(XmlNode _root, Object[] _arr) {

		XmlNodeList params = null;
		if (null != _root) {
			params = _root.getElementsByName("param");
		}

		int i = 0;
		String nombre = "";

		for (Object otro : _arr) {
			// Para el nombre
			if (otro instanceof KeyValue) {
				nombre = ((KeyValue) otro).key;
				otro = ((KeyValue) otro).value;
			} else {
				nombre = "";

				if (null != params &&
					i < params.count()) {
					XmlNode xn = params.get(i);
					nombre = xn.getAttribute("name");
				}

				if (StringUtils.isEmpty(nombre))
					nombre = String.format("Param%d", (1 + i));
			}

			// Grabar el valor...
			setValue(nombre, otro);

			i++;
		}
	}

	public void bindValues(Object[] _arr) {
		this.bindParams(null, _arr);
	}

	//Obtener de nuevo los valores seteados
	public Map getValues() {
		return this.values;
	}

	/**
	 * An empty name is ignored. A null value is kept, so that the script sees null and not a value
	 * of an earlier run. The table exists after the first call even if nothing is stored.
	 */
	public void setValue(String _name, Object _value) {
		if (null == this.values) {
			this.values = new HashMap();
		}

		// Nombre no puede ser nulo
		if (StringUtils.isEmpty(_name))
			return;

		this.values.put(_name, _value);
	}

	/**
	 * @return the collection
	 */
	public XoneDataCollection getCollection() {
		// Devolver la coleccion
		return collection;
	}

	public Vector getItems() {
		return items;
	}

	/**
	 * @return the dataObject
	 */
	public XoneDataObject getDataObject() {
		return dataObject;
	}
	
	//Utilizar para params de data objects
	public QueryParams(XoneDataObject _dataObject) {
		//DataObject del que salio
		this.dataObject = _dataObject;
		this.items = new Vector();
	}
}
