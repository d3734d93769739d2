package com.pelvera.interfaces;

/**
 * The script object "BarcodeGenerator": draws a barcode of the given type (such as "qrcode") with
 * the given text into an image file.
 */
public interface BarcodeGenerator {
    void setType(String type);

    void setResolution(int width, int height);

    void setDestinationFile(String path);

    void setMargin(int margin);

    void generate(String source);
}
