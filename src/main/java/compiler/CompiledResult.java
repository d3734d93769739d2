package compiler;

/**
 * Java class files that a script compiled to, the main class first.
 */
public final class CompiledResult {
    private final String[] classNames;
    private final byte[][] classBytes;

    public CompiledResult(String[] classNames, byte[][] classBytes) {
        this.classNames = classNames;
        this.classBytes = classBytes;
    }

    public String getClassName() {
        return classNames[0];
    }

    public byte[] getClassBytes() {
        return classBytes[0];
    }

    public String[] getClassNames() {
        return classNames;
    }

    public byte[][] getAllClassBytes() {
        return classBytes;
    }
}
