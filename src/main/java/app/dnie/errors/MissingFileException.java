package app.dnie.errors;

import java.util.Arrays;

import dniefiles.DnieFileRef;

/**
 * Thrown when an expected card file is missing.
 */
public final class MissingFileException extends DnieException {
    public MissingFileException(DnieFileRef f) {
        super("Fichero no encontrado: " + f.name());
    }

    /**
     * Arrays.toString prints signed decimal bytes, e.g. {0x3F, 0x00} gives "[63, 0]".
     */
    public MissingFileException(byte[] fid) {
        super("Fichero no encontrado: " + Arrays.toString(fid));
    }
}
