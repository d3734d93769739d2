/*
 * Resolves a font name to a file under the current app's path and loads it as a Typeface. Name
 * resolution and fallback loading are delegated to FontProviderUtil, with this provider passed in
 * so it can call back into the lookup.
 */
package app.task;

import fonts.FontProvider;
import fonts.FontProviderUtil;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;

import android.content.Context;
import android.graphics.Typeface;

import com.pelvera.interfaces.IXoneApp;

import java.io.File;

/**
 * Loads typefaces from the running app's "fonts" folder. Load errors are shown through the Context
 * when it is an ErrorReporter.
 */
public final class FontProviderImpl implements FontProvider {

    public final Context context;
    public final AppContext xoneContext;

    public FontProviderImpl(Context context) {
        this.context = context;
        // The application context must be an AppContext, otherwise this cast throws
        // ClassCastException.
        xoneContext = (AppContext) context.getApplicationContext();
    }

    public static File findFontInDir(final File dir, final String fontName, final String ext) {
        // Example: dir "fonts", name "Title" and ext "ttf" give fonts/Title.ttf, which is returned
        // only if it exists as a regular file.
        final File file = new File(dir, fontName + "." + ext);
        if (file.isFile()) {
            return file;
        }
        return null;
    }

    // Looks for the font in the app's "fonts" folder, first as .ttf, then as .otf
    public final File findFontFile(final String fontName) {
        final IXoneApp xoneApp = xoneContext.getXoneApp();
        // Without a running app there is no path to search, so null is returned.
        if (xoneApp == null)
            return null;
        final File dir = new File(xoneApp.getAppPath(), "fonts");
        File fontFile = findFontInDir(dir, fontName, "ttf");
        if (fontFile != null)
            return fontFile;
        return findFontInDir(dir, fontName, "otf");
    }

    @Override
    public Typeface loadTypeface(String fontName) {
        // A missing file yields null rather than a default. Errors from createFromFile are not
        // caught here.
        File fontFile = findFontFile(fontName);
        if (fontFile == null)
            return null;
        return Typeface.createFromFile(fontFile);
    }

    @Override
    public String resolveFontName(String defaultName, String fontStyle, String fontWeight) {
        return FontProviderUtil.resolveFontName(this, defaultName, fontStyle, fontWeight);
    }

    @Override
    public Typeface handleFontError(Throwable throwable) {
        if (context instanceof ErrorReporter)
            ((ErrorReporter) context).showError(throwable);
        else
            throwable.printStackTrace();
        // Whichever way the error was reported, the platform default typeface is returned, so the
        // caller still gets a font.
        return Typeface.DEFAULT;
    }

    @Override
    public Typeface loadTypefaceWithFallback(String fontName, String fontStyle, String fontWeight) {
        return FontProviderUtil.loadTypefaceWithFallback(this, fontName, fontStyle, fontWeight);
    }

    @Override
    public String getFontName(String defaultName) {
        return FontProviderUtil.getFontName(this, defaultName);
    }
}
