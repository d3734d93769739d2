package sql;

/** One column of a select list: its expression and the alias that names it, if any. */
public class FieldMapping {
    private final String expression;
    private final String alias;

    public FieldMapping(String expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public String getExpression() {
        return expression;
    }

    /** The alias, or an empty string when the column has none. */
    public String getAlias() {
        return alias == null ? "" : alias;
    }
}
