package com.pelvera.interfaces;

import java.io.File;
import java.util.List;

/**
 * Turns the Java class bytes that Rhino compiles from a script into Android DEX bytecode, and
 * merges DEX files. The implementations (R8, D8, Dx) are found by class name at run time.
 */
public interface DexCompiler {
    /**
     * The DEX bytes of one compiled class. optimizationLevel is the app's script optimization
     * level; className is the name the class has inside the class bytes.
     */
    byte[] compile(byte[] classBytes, int optimizationLevel, String className);

    /** Writes into output one DEX file holding the classes of all inputs. */
    void mergeDexFiles(File output, List<File> inputs, boolean overwrite) throws Exception;
}
