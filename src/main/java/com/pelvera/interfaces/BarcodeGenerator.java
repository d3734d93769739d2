package com.pelvera.interfaces;

/**
 * The script object "BarcodeGenerator": draws a barcode of the given type (such as "qrcode") with
 * the given text into an image file. Its arguments are a script's values (text and numbers).
 */
public interface BarcodeGenerator {
    void setType(Object type);

    void setResolution(Object width, Object height);

    void setDestinationFile(Object path);

    void setMargin(Object margin);

    void generate(Object source);
}
