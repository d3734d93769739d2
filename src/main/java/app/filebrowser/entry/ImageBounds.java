/*
 * Reads an image file's width and height without decoding its pixels, and records whether that
 * worked; failure leaves both at 0 and valid false.
 */
package app.filebrowser.entry;

import android.graphics.BitmapFactory;

import java.io.File;

public final class ImageBounds {
    
    public final int width;
    public final int height;
    public final boolean valid;
    
    /**
     * The bounds are read once here and are fixed after that.
     */
    public ImageBounds(File file) {
        BitmapFactory.Options factory = readBounds(file);
        
        if (factory != null) {
            width = factory.outWidth;
            height = factory.outHeight;
            
            valid = true;
        } else {
            width = 0;
            height = 0;
            valid = false;
        }
    }
    
    // Decodes only the image dimensions; returns null when the file is not a readable image
    public static BitmapFactory.Options readBounds(File file) {
        if ((file == null) || !file.exists() || !file.isFile()) {
            return null;
        }
        
        BitmapFactory.Options options = null;

        try {
            options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // A failed decode leaves both sizes at -1, so a result is rejected only when neither
            // dimension is positive.
            if ((options.outWidth <= 0) && (options.outHeight <= 0)) {
                options = null;
            }
        } catch (Exception er) {
            options = null;
        }
        
        return options;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getWidth() {
        return width;
    }
    
    public boolean isValid() {
        return valid;
    }
}
