/*
 * Opens a file as text in an editable view and can write the edited text back. onCreate reads the
 * file and an optional encoding from the intent. When no encoding is given, it picks one from the
 * extension: for xml and xne files it reads the XML declaration, and otherwise it uses UTF-8. The
 * chosen encoding is kept in a field so saveFile encodes with the same charset used for decoding.
 */
package com.pelvera.android.browser.activities;

import resources.IdResources;
import resources.LayoutResources;

import ui.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.filebrowser.entry.FileEntry;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class TextFileViewerActivity extends BaseActivity {
    public File file;
    public String encoding;

    public EditText editor;

    /**
     * Falls back to UTF-8 when the header is empty, lacks encoding=", has no closing quote, or
     * gives an empty value. For <?xml version="1.0" encoding="ISO-8859-1"?> it returns ISO-8859-1.
     */
    public static String parseXmlEncoding(String header) {
        if (TextUtils.isEmpty(header)) {
            return "UTF-8";
        }

        final String prefix = "encoding=\"";
        int index = header.indexOf("encoding=\"");
        if (index < 0) {
            return "UTF-8";
        }

        index += prefix.length();
        header = header.substring(index);
        index = header.indexOf("\"");
        if (index < 0) {
            return "UTF-8";
        }

        final String encoding = header.substring(0, index);
        if (TextUtils.isEmpty(encoding)) {
            return "UTF-8";
        }

        return encoding;
    }

    /**
     * Lower-cases the name and takes the text after the last dot, so Notes.XML gives xml and
     * a.tar.gz gives gz. A name without a dot, or one ending in a dot, gives an empty string.
     */
    public static String getExtension(final File f) {
        final String fileName = f.getName();
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        final String name = fileName.toLowerCase(Locale.US);

        final int index = name.lastIndexOf(".");
        if (index < 0) {
            return "";
        }

        return name.substring(index + 1);
    }

    private void onBackClick(final View ignored) {
        try {
            this.finish();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public static void start(final Activity activity, final FileEntry entry) {
        File f = entry.getFile();

        Intent intent = new Intent(activity, TextFileViewerActivity.class);
        intent.putExtra("file", f);
        // An empty encoding makes onCreate detect it from the file.
        intent.putExtra("encoding", "");
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_text_viewer);

        try {
            TextView titleView = ((TextView)this.findViewById(IdResources.text_viewer_title));

            ImageButton backButton = this.findViewById(IdResources.text_viewer_back);
            backButton.setOnClickListener( view -> TextFileViewerActivity.this.onBackClick(view));

            ImageButton saveButton = this.findViewById(IdResources.text_viewer_save);
            saveButton.setOnClickListener( view -> TextFileViewerActivity.this.saveFile(view));

            this.editor = ((EditText)this.findViewById(IdResources.text_viewer_editor));

            final Intent intent = this.getIntent();
            this.file = (File) IntentExtras.getSerializable(intent, "file", null);

            if (this.file == null) {
                throw new IOException("Text file viewer invoked without a file");
            }

            titleView.setText(this.file.getName());
            this.encoding = IntentExtras.getString(intent, "encoding", null);

            final byte[] data = Utils.readFileBytes(this.file);
            if (TextUtils.isEmpty(this.encoding)) {
                final String extension = getExtension(this.file);
                switch (extension) {
                    case "xml":
                    case "xne": {
                        final String header = this.extractXmlHeader(data);
                        this.encoding = TextFileViewerActivity.parseXmlEncoding(header);
                        break;
                    }

                    default: {
                        this.encoding = "UTF-8";
                        break;
                    }
                }
            }

            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it ends in handleFatalError like a missing file.
            final String text = this.decode(data, this.encoding);
            this.editor.setText(text);
        } catch (final IOException e) {
            this.handleFatalError(e, this::parentCollection);
        }
    }

    /**
     * Decodes the whole file as UTF-8 just to find the declaration. Content not starting with
     * <?xml version= gives an empty header. Without "?> the index is -1 + 3 = 2, giving just <?,
     * so both cases end in UTF-8.
     */
    public final String extractXmlHeader(final byte[] data) throws UnsupportedEncodingException {
        final String content = this.decode(data, "UTF-8");
        if (!content.startsWith("<?xml version=")) {
            return "";
        }

        final int index = content.indexOf("\"?>") + 3;
        return content.substring(0, index);
    }

    public final String decode(final byte[] data, final String encoding) throws UnsupportedEncodingException {
        return new String(data, encoding);
    }

    /**
     * Returns an empty string when the editor has no Editable, so saveFile never encodes null.
     */
    public final String getEditorText() {
        final Editable data = this.editor.getText();
        if (data == null) {
            return "";
        }

        return data.toString();
    }

    /**
     * Overwrites the whole file with the editor text in the stored encoding. The stream is closed
     * even if the write fails, and any error goes to handleError without the OK toast.
     */
    public final void saveFile(final View ignored) {
        try {
            final String text = this.getEditorText();
            final byte[] data = text.getBytes(this.encoding);

            final FileOutputStream fos = new FileOutputStream(this.file);
            try {
                fos.write(data);
            } finally {
                com.pelvera.android.utils.Utils.closeQuietly(fos);
            }

            Utils.showToastSimple(TextFileViewerActivity.this, "OK!");
        } catch (final Exception e) {
            this.handleError(e);
        }
    }
}
