package typeinfo;

import java.util.LinkedHashMap;
import java.util.Map;

import activitysupport.NamedNode;

/**
 * The script signature of one member of a runtime object, as GetTypeInfo returns it: its name,
 * its mode (Modes.MODE_SINGLE for a method, Modes.MODE_MULTI for a property) and its parameters
 * in the order added, each with a numeric type code and a flag that marks it optional.
 */
public class FunctionInfoBuilder implements NamedNode {
    private final String name;
    private final int mode;
    private final Map<String, Object[]> parameters = new LinkedHashMap<>();
    private int requiredCount;

    public FunctionInfoBuilder(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public FunctionInfoBuilder addParameter(String parameterName, int typeCode, boolean optional) {
        parameters.put(parameterName, new Object[]{typeCode, optional});
        if (!optional) {
            requiredCount = parameters.size();
        }
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The mode: Modes.MODE_SINGLE or Modes.MODE_MULTI. */
    @Override
    public int getIndex() {
        return mode;
    }

    /** The number of parameters. */
    @Override
    public int getCount() {
        return parameters.size();
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    /** Parameter name to {type code, optional}. */
    @Override
    public Map getAttributes() {
        return parameters;
    }

    /**
     * True when the member takes this many subscripts as its arguments (SymbolExpression then
     * calls it with them).
     */
    @Override
    public boolean hasFlag(int subscripts) {
        return subscripts > 0 && subscripts >= requiredCount && subscripts <= parameters.size();
    }
}
