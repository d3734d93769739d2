package app.data;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import app.xml.NodeUtils;
import utils.NumberUtils;
import utils.StringUtils;

/**
 * Dialect settings read from an XML definition: quoting, escape characters, special column names,
 * capability flags, init strings and date format. A null definition keeps every default and takes
 * the name "JDB".
 */
public class SqlDialect {

	// Definicion XML en que se basa este SQLDialect
	public XmlNode definition;

	// Formato de fecha
	public String dateFormat;

	// Caracteres posibles de escapear
	public final Hashtable escapes;

	public boolean escapeCharsPresent;

	// Datos columnas
	public String rowidFieldName;
	public String timestampFieldName;
	public String sqlFieldName;
	public int rowidLength;

	// Flag para indicar si un SqlDialect en particular soporta SUBQUERIES
	public boolean subqueries;
	public boolean transactions;
	public boolean probe;

	// Caracteres para quote de archivos y columnas
	public String tableQuoteStart;
	public String tableQuoteEnd;

	public String fieldQuoteStart;
	public String fieldQuoteEnd;

	// String de inicializacion del proveedor
	public final Vector initStrings;

	// Nombre
	public final String name;

	public SqlDialect(XmlNode _definition) {

		// Valores por defecto
		this.rowidFieldName = "ROWID";
		this.timestampFieldName = "TIMESTAMP";
		this.sqlFieldName = "SQL";
		this.transactions = true;

		// Inicalizar estructuras
		this.initStrings = new Vector();
		this.escapes = new Hashtable();

		// Formato fecha
		this.dateFormat = this.defaultDateOrder();

		this.rowidLength = 35;
		this.definition = _definition;

		XmlNode n;
		String v;

		// The defaults above are set before this check so a dialect with no definition still has
		// them. The name is final, so each path must assign it exactly once.
		if (null == _definition) {
			name = "JDB";
			return;
		}

		// Capacidades, pero antes nombre...
		this.name = NodeUtils.getAttribute(_definition, "name");

		v = NodeUtils.getAttribute(_definition, "probe");
		if (!StringUtils.isEmpty(v))
			this.probe = StringUtils.parseBoolean(v, false);

		// buscar tablequote
		n = this.definition.createTextNode("tablequote");

		if (null != n) {
			v = NodeUtils.getAttribute(n, "value");

			if (!StringUtils.isEmpty(v)) {
				// A one-character value quotes both sides. A longer value splits after the first
				// character, so "[]" gives "[" and "]".
				if (v.length() == 1) {
					this.tableQuoteStart = v;
					this.tableQuoteEnd = v;
				} else {
					this.tableQuoteStart = v.substring(0, 1);
					this.tableQuoteEnd = v.substring(1);
				}
			}
		}

		// buscar fieldquote
		n = this.definition.createTextNode("fieldquote");

		if (null != n) {
			v = NodeUtils.getAttribute(n, "value");

			if (!StringUtils.isEmpty(v)) {
				if (v.length() == 1) {
					this.fieldQuoteStart = v;
					this.fieldQuoteEnd = v;
				} else {
					this.fieldQuoteStart = v.substring(0, 1);
					this.fieldQuoteEnd = v.substring(1);
				}
			}
		}

		// Buscar el campo rowid
		n = this.definition.createTextNode("rowid-field");
		if (null != n) {
			v = NodeUtils.getAttribute(n, "name");

			if (!StringUtils.isEmpty(v))
				this.rowidFieldName = v;

			// Atributo length
			String len = NodeUtils.getAttribute(n, "length");

			// Only a positive length replaces the default of 35.
			if (!StringUtils.isEmpty(len)) {
				int l = NumberUtils.parseInt(len);

				if (l > 0)
					this.rowidLength = l;
			}
		}

		// Buscar el timestamp
		n = this.definition.createTextNode("timestamp-field");
		if (null != n) {
			v = NodeUtils.getAttribute(n, "name");

			if (!StringUtils.isEmpty(v))
				this.timestampFieldName = v;
		}

		// Buscar el campo con el SQL
		n = this.definition.createTextNode("sql-field");
		if (null != n) {
			v = NodeUtils.getAttribute(n, "name");

			if (!StringUtils.isEmpty(v))
				this.sqlFieldName = v;
		}

		// Soporte de transacciones
		n = this.definition.createTextNode("transactions");
		if (null != n) {
			v = NodeUtils.getAttribute(n, "value");

			if (!StringUtils.isEmpty(v))
				this.transactions = StringUtils.parseBoolean(v, true);
		}

		// Buscar si permite o no subqueries
		n = this.definition.createTextNode("subqueries");
		if (null != n) {
			v = NodeUtils.getAttribute(n, "value");

			if (!StringUtils.isEmpty(v))
				this.subqueries = StringUtils.parseBoolean(v, false);
		}

		// Buscar los caracteres q se escapean
		n = this.definition.createTextNode("escape-chars");
		if (null != n) {
			XmlNodeList chars = n.getElementsByName("char");

			for (int i = 0; i < chars.count(); i++) {
				XmlNode c = chars.get(i);
				String oc = NodeUtils.getAttribute(c, "value");
				String ec = NodeUtils.getAttribute(c, "escape-to");

				// A char entry missing either its value or its escape-to is skipped.
				if (StringUtils.isEmpty(oc) ||
					StringUtils.isEmpty(ec))
					continue;

				this.escapes.put(oc, ec);
			}
		}
		
		// Si hay caracteres...
		this.escapeCharsPresent = this.escapes.size() > 0;
		// Cadenas de inicializacion
		XmlNodeList initstrings = this.definition.getElementsByName("initialize-string");
		// Para todos fijarme si hay
		for (int i = 0; i < initstrings.count(); i++) {
			XmlNode xinit = initstrings.get(i);
			String val = NodeUtils.getAttribute(xinit, "value");

			if (!StringUtils.isEmpty(val))
				this.initStrings.addElement(val);
		}

		//Nodos para el formato de fechas
		n = this.definition.createTextNode("date");
		if (null != n) {
			// Buscar formato de fecha
			String fd = NodeUtils.getAttribute(n, "format");
			String ord = NodeUtils.getAttribute(n, "order");
			boolean normalize = StringUtils.parseBoolean(NodeUtils.getAttribute(n, "normalize"), true);

			//Si Order es nullo lo defino por default como dmy
			if (StringUtils.isEmpty(ord)) ord = "dmy";

			//Si order sigue siendo nulo
			if (StringUtils.isEmpty(ord)) {
				ord = StringUtils.getDateOrder(this.dateFormat);
			}

			// Normalize defaults to true when the attribute is absent. In that case the format
			// attribute is required and only its first character is kept. Format "yyyy" with order
			// "ymd" gives "##yymd".
			if (normalize) {
				if (StringUtils.isEmpty(fd))
					throw new IllegalArgumentException("Empty format attribute");

				//Lo unico que importa es el primer caracter, coloco dos # a lo ancho.
				this.dateFormat = "##" + fd.charAt(0) + ord;
			} else {
				// Without normalizing, the order is substituted for the "__date__" placeholder
				// inside the format.
				this.dateFormat = StringUtils.replace(fd, "__date__", ord);
			}
		}
	}

	//Metodo que escapea un string determinado.
	public String escapeString(String _st) {
		// With no escapes the input is returned as is, including null.
		if (this.escapes.size() == 0) return _st;

		// Hashtable keys come in no fixed order, and each replacement runs on the already-escaped
		// text. An escape-to value containing another key can therefore be escaped again.
		Enumeration en = this.escapes.keys();

		while (en.hasMoreElements()) {
			String k = (String)en.nextElement();

			if (_st.contains(k)) {
				_st = StringUtils.replace(_st, k, (String)this.escapes.get(k));
			}
		}

		return _st;
	}

	//Orden de fecha por defecto
	public final String defaultDateOrder() {
		return "dmy";
	}

	public XmlNode getDefinition() {
		return definition;
	}

	// Ver si tiene caracteres a escapar
	public boolean hasEscapeChars() {
		return this.escapeCharsPresent;
	}
}
