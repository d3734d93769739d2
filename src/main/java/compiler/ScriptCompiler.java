/*
 * Compiles script text into Java class files with Rhino's ClassCompiler and packs each class's
 * name and bytes, in the order Rhino returns them, into a CompiledResult; a StringBuilder source
 * is turned into a string and compiled the same way.
 */
package compiler;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.optimizer.ClassCompiler;

/**
 * Compiles script text to Java class files with Rhino's class compiler, the main class named as
 * asked.
 */
public final class ScriptCompiler {
    private final ClassCompiler compiler;

    public ScriptCompiler(CompilerEnvirons environment) {
        compiler = new ClassCompiler(environment);
    }

    public CompiledResult compileString(String source, String sourceName, int lineNumber, String className) {
        Object[] result = compiler.compileToClassFiles(source, sourceName, lineNumber, className);
        // Rhino returns names and bytes alternately, two entries per class: 4 entries give 2
        // classes, names at 0 and 2, bytes at 1 and 3.
        int count = result.length / 2;
        String[] names = new String[count];
        byte[][] bytes = new byte[count][];
        for (int i = 0; i < count; i++) {
            names[i] = (String) result[2 * i];
            bytes[i] = (byte[]) result[2 * i + 1];
        }
        return new CompiledResult(names, bytes);
    }

    public CompiledResult compileStringBuilder(StringBuilder source, String sourceName, int lineNumber, String className) {
        return compileString(source.toString(), sourceName, lineNumber, className);
    }
}
