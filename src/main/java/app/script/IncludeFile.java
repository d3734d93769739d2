package app.script;

import activitysupport.AppContext;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A javascript include file of an app: where it is, how it is read and whether it may be compiled.
 * Its text is read once, on first use, and kept until release.
 */
public class IncludeFile {
    public final AppContext app;
    public final String path;
    public final String name;
    /**
     * Handed on to AppContext.openAsset when the file is opened.
     */
    public final boolean cached;
    public final String encoding;
    public final boolean optimizable;
    public final boolean backgroundCompile;
    private StringBuilder source;

    public IncludeFile(AppContext app, String path, String name, boolean cached, String encoding,
                       boolean backgroundCompile, boolean optimizable) {
        this.app = app;
        this.path = path;
        this.name = name;
        this.cached = cached;
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.optimizable = optimizable;
        this.backgroundCompile = backgroundCompile;
    }

    public String getName() {
        return name;
    }

    public String getAssetPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    public boolean isExternal() {
        return cached;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isOptimizable() {
        return optimizable;
    }

    public boolean isBackgroundCompile() {
        return backgroundCompile;
    }

    public synchronized StringBuilder getSource() {
        if (source != null) {
            return source;
        }
        StringBuilder sb = new StringBuilder();
        InputStream stream = app.openAsset(path, cached);
        if (stream == null) {
            throw new NullPointerException("Cannot load file " + path);
        }
        try (Reader reader = new InputStreamReader(stream, encoding)) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
        source = sb;
        return source;
    }

    /**
     * The text of a line, counted from 1, or null when there is no such line or the file cannot be
     * read.
     */
    public String getLine(int lineNumber) {
        if (lineNumber <= 0) {
            return null;
        }
        try {
            String[] lines = getSource().toString().split("\r\n|\r|\n", -1);
            return lineNumber <= lines.length ? lines[lineNumber - 1] : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public synchronized void release() {
        source = null;
    }
}
