package app.data;

import model.Column;

public class QueryColumn extends Column {
	// Nombre alternativo para la columna
	public String alias = null;

	public QueryColumn(int _code, String _text, String _alias) {
		super(_code, _text);

		// Almacenar los atributos
		this.setAlias(_alias);
	}

	// Setear el alias
	public final void setAlias(String _alias) {
		// A null alias is stored as an empty string.
		this.alias = (null == _alias ? "" : _alias);
	}
}
