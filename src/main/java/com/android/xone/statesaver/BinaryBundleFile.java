/*
 * Saves a bundle to a file as raw Parcel bytes headed by a format int, and reads it back. write
 * marshalls the whole parcel into the file. read unmarshalls the bytes, rejects any header other
 * than this instance's format, rebuilds the bundle through its CREATOR and decodes its values
 * before the parcel is recycled.
 */
package com.android.xone.statesaver;

import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A bundle saved to a file as its parcel bytes. Format 2 (the one in use) is the bytes that
 * writeToParcel gives; they are read back with the classes of this app.
 */
public final class BinaryBundleFile {
    private final File file;
    private final int format;

    public BinaryBundleFile(File file, int format) {
        this.file = file;
        this.format = format;
    }

    public void write(PersistableBundleCompat bundle) {
        final Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(file)) {
            parcel.writeInt(format);
            bundle.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            // I/O failures become unchecked, so callers of write need no throws clause.
            throw new IllegalStateException("Cannot write " + file.getAbsolutePath(), e);
        } finally {
            parcel.recycle();
        }
    }

    public PersistableBundleCompat read() throws IOException {
        final byte[] bytes = Files.readAllBytes(file.toPath());
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            final int fileFormat = parcel.readInt();
            // A file written with another format number fails here, before any bundle data is
            // parsed.
            if (fileFormat != format) {
                throw new IOException("Unknown bundle file format " + fileFormat + " in " + file.getAbsolutePath());
            }
            final PersistableBundleCompat bundle = PersistableBundleCompat.CREATOR.createFromParcel(parcel);
            if (bundle != null) {
                // Decodes inside the try, so a decoding error comes from read itself, before the
                // parcel is recycled.
                bundle.unparcel();
            }
            return bundle;
        } finally {
            parcel.recycle();
        }
    }
}
