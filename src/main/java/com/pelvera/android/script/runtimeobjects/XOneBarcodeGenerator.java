/*
 * Script function object that writes a barcode image, registered with XOneJavascript at
 * construction. Scripts set the type, resolution, destination and margin, which persist across
 * calls, and then call generate. generate encodes the text with zxing's MultiFormatWriter into a
 * BitMatrix, paints it pixel by pixel into an ARGB bitmap and compresses that bitmap to the file.
 * The IRuntimeObject methods for VBScript throw UnsupportedOperationException.
 */
package com.pelvera.android.script.runtimeobjects;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.Keep;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeGenerator;
import com.pelvera.interfaces.IRuntimeObject;

import org.mozilla.javascript.BaseFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import errors.ExceptionWrapper;
import scanning.ScanResult;
import utils.NumberUtils;
import utils.StringUtils;

/**
 * The script object "BarcodeGenerator" (JavaScript only): draws a barcode of the given type, named
 * as the code scanner names them ("qrcode", "ean13", "code128", ...), black on white into an image
 * file of the given size (JPEG for a .jpg or .jpeg file, PNG otherwise). A relative path is taken
 * below the app's files. The margin is zxing's quiet zone, its own default until it is set.
 */
@ScriptAllowed
@Keep
public final class XOneBarcodeGenerator extends BaseFunction implements BarcodeGenerator, IRuntimeObject {
    private static final String TAG = "BarcodeGenerator";

    private final AppContext app;
    /**
     * Compared with ScanResult.formatName of each zxing format in format(), so it must be lower
     * case.
     */
    private String type = "qrcode";
    /**
     * Width and height stay 0 until setResolution is called, and they are passed to zxing as they
     * are.
     */
    private int width;
    private int height;
    /**
     * -1 means unset: generate adds the MARGIN hint only for 0 or more, so otherwise zxing keeps
     * its own quiet zone.
     */
    private int margin = -1;
    private File destination;

    public XOneBarcodeGenerator(AppContext app) {
        this.app = app;
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    @Override
    public void setType(Object type) {
        // Locale.US keeps lower-casing independent of the device language. Under a Turkish locale,
        // "ITF" would turn into a dotless "ıtf" and match no format name.
        this.type = StringUtils.asString(type).toLowerCase(Locale.US);
    }

    @ScriptAllowed
    @Override
    public void setResolution(Object width, Object height) {
        this.width = NumberUtils.toInt(width);
        this.height = NumberUtils.toInt(height);
    }

    @ScriptAllowed
    @Override
    public void setDestinationFile(Object path) {
        // A relative path is resolved below the app's files path. The File stays in use until the
        // next call to this method.
        destination = Utils.getFileFromPaths(app.getUserAgent(), app.getAppFilesPath(), StringUtils.asString(path), false, 1);
    }

    @ScriptAllowed
    @Override
    public void setMargin(Object margin) {
        this.margin = NumberUtils.toInt(margin);
    }

    @ScriptAllowed
    @Override
    public void generate(Object source) {
        // Checked before any encoding so that no work is done without somewhere to write it.
        if (destination == null)
            throw new IllegalStateException("Generate(): No destination file");
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Text is encoded as UTF-8 bytes, so non-ASCII characters survive.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (margin >= 0)
            hints.put(EncodeHintType.MARGIN, margin);
        try {
            // The matrix can come back larger than the requested size, so the code below uses the
            // matrix's own width and height.
            BitMatrix matrix = new MultiFormatWriter().encode(StringUtils.asString(source), format(), width, height, hints);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Row-major layout: in a matrix 200 wide, point (3, 2) goes to index 2 × 200 +
                    // 3 = 403.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap image = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            String name = destination.getName().toLowerCase(Locale.US);
            // The extension is matched after lower-casing, so "Code.JPG" gives JPEG, while ".png",
            // ".webp" or no extension give PNG.
            boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
            try (OutputStream out = new FileOutputStream(destination)) {
                // Quality 100 matters only for JPEG, because PNG compression is lossless and
                // ignores it.
                image.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            }
            image.recycle();
        } catch (WriterException | IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Scans every zxing format in declaration order and returns the first whose ScanResult name
     * equals the type. An empty or unknown type matches nothing and throws.
     */
    private BarcodeFormat format() {
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (!type.isEmpty() && ScanResult.formatName(format).equals(type))
                return format;
        }
        throw new IllegalArgumentException("Generate(): Unknown barcode type " + type);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] values) {
        // This object is reachable only from JavaScript, so each VBScript entry point throws.
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String command, int invokeType, Object[] values) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }
}
