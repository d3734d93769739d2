/*
 * Replaces the platform's PDF renderer and its pages with Robolectric shadows. The constructor
 * reads the whole descriptor into memory, rejects data that lacks the PDF header, and counts page
 * objects once into pageCount. getPageCount returns that count, and openPage checks the index
 * against it. openPage then builds a real Page by reflection, and the nested shadow's empty
 * constructor takes over that call. Pages report a fixed size, while render and the close and
 * finalize methods do nothing, so a destination bitmap keeps whatever it held before.
 */
package com.pelvera.android.framework.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the platform's PDF renderer (native code that the host lacks): the page count is read from the
 * file's page objects, and pages render blank at letter size.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Matches "/Type" then "/Page" with optional whitespace between them; the lookahead rejects a
     * following letter, so "/Type /Pages" page-tree nodes are not counted but "/Type/Page>>" is.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    @RealObject
    private PdfRenderer realRenderer;
    /**
     * Set only by the constructor and zero when no page object matches, in which case openPage
     * rejects every index.
     */
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: the renderer's user closes it.
        InputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB chunks until read returns -1 at end of stream; a zero-length read also
        // ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary stream data decodes without
        // error and the regex sees every byte.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        for (Matcher m = PAGE.matcher(text); m.find(); ) {
            pageCount++;
        }
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The load parameters are ignored; both constructor forms count pages the same way.
        __constructor__(input);
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // With pageCount 3, indices 0 to 2 open and 3 or -1 throw.
        if (index < 0 || index >= pageCount) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Calls Page's (PdfRenderer, int) constructor reflectively with the real renderer;
        // ShadowPage intercepts that constructor, so no native page is opened.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        /**
         * A no-op: the destination bitmap is left unchanged whatever the clip, transform or mode.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
