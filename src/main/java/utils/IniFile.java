package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An ini document: "key=value" lines, optionally under "[section]" headers, kept in their order.
 * Keys before any header belong to the unnamed section. Keys are matched without regard to case;
 * a key asked without section is looked up in the unnamed section first, then in the others.
 * Lines starting with ';' or '#' are comments and are not kept.
 */
public final class IniFile {

    private final LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();
    private File file;

    public IniFile() {
    }

    /** Reads the file, where it exists; save() writes back to it. */
    public IniFile(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            load(file);
        }
    }

    private static String norm(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private LinkedHashMap<String, String> section(String name, boolean create) {
        String key = norm(name);
        LinkedHashMap<String, String> values = sections.get(key);
        if (values == null && create) {
            values = new LinkedHashMap<>();
            sections.put(key, values);
        }
        return values;
    }

    private final Map<String, String> originalNames = new LinkedHashMap<>();

    // ---- reading ----

    public void load(Reader reader) throws IOException {
        BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        String current = "";
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith(";") || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[") && t.endsWith("]")) {
                current = t.substring(1, t.length() - 1).trim();
                originalNames.put(norm(current), current);
                section(current, true);
                continue;
            }
            int eq = t.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = t.substring(0, eq).trim();
            String value = t.substring(eq + 1).trim();
            originalNames.put(norm(current) + "\u0000" + norm(key), key);
            section(current, true).put(norm(key), value);
        }
    }

    public void load(InputStream in) throws IOException {
        load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Reads the file; false where it is missing or cannot be read. */
    public boolean load(File f) {
        this.file = f;
        if (f == null || !f.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(f)) {
            load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean loadFile(File f) {
        return load(f);
    }

    public boolean parse(File f) {
        return loadFile(f);
    }

    // ---- values ----

    public String getValue(String key) {
        String k = norm(key);
        LinkedHashMap<String, String> unnamed = sections.get("");
        if (unnamed != null && unnamed.containsKey(k)) {
            return unnamed.get(k);
        }
        for (LinkedHashMap<String, String> values : sections.values()) {
            if (values.containsKey(k)) {
                return values.get(k);
            }
        }
        return null;
    }

    public String get(String key) {
        return getValue(key);
    }

    public String getString(String key) {
        return getValue(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return StringUtils.parseBoolean(getValue(key), defaultValue);
    }

    public String getValueBySection(String sectionName, String key) {
        LinkedHashMap<String, String> values = section(sectionName, false);
        return values == null ? null : values.get(norm(key));
    }

    public boolean hasKey(String key) {
        return getValue(key) != null;
    }

    public boolean containsKey(String key) {
        return hasKey(key);
    }

    /** True when no key holds a value (keys set to "" count as cleared). */
    public boolean isEmpty() {
        for (LinkedHashMap<String, String> values : sections.values()) {
            for (String value : values.values()) {
                if (value != null && !value.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every key and value, as written in the file; a key of a named section as "section.key". */
    public Map<String, String> getValues() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet()) {
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                String name = originalName(s.getKey(), e.getKey());
                result.put(s.getKey().isEmpty() ? name : originalSection(s.getKey()) + "." + name, e.getValue());
            }
        }
        return result;
    }

    /** Sets the key where it already stands, else in the unnamed section. */
    public void setValue(String key, String value) {
        String k = norm(key);
        for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet()) {
            if (s.getValue().containsKey(k)) {
                s.getValue().put(k, value);
                return;
            }
        }
        originalNames.put("\u0000" + k, key.trim());
        section("", true).put(k, value);
    }

    public void put(String key, String value) {
        setValue(key, value);
    }

    public void setValueBySection(String sectionName, String key, String value) {
        originalNames.put(norm(sectionName), sectionName);
        originalNames.put(norm(sectionName) + "\u0000" + norm(key), key.trim());
        section(sectionName, true).put(norm(key), value);
    }

    private String originalName(String sectionKey, String key) {
        String name = originalNames.get(sectionKey + "\u0000" + key);
        return name == null ? key : name;
    }

    private String originalSection(String sectionKey) {
        String name = originalNames.get(sectionKey);
        return name == null ? sectionKey : name;
    }

    // ---- writing ----

    /** The document as ini text. */
    public String serialize() throws IOException {
        return toText();
    }

    private String toText() {
        StringBuilder sb = new StringBuilder();
        LinkedHashMap<String, String> unnamed = sections.get("");
        if (unnamed != null) {
            for (Map.Entry<String, String> e : unnamed.entrySet()) {
                sb.append(originalName("", e.getKey())).append('=').append(e.getValue()).append(StringUtils.CRLF);
            }
        }
        for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet()) {
            if (s.getKey().isEmpty()) {
                continue;
            }
            sb.append('[').append(originalSection(s.getKey())).append(']').append(StringUtils.CRLF);
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                sb.append(originalName(s.getKey(), e.getKey())).append('=').append(e.getValue()).append(StringUtils.CRLF);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toText();
    }

    public void save(File f) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            out.write(toText());
        }
    }

    /** Writes back to the file that was read. */
    public void save() throws IOException {
        if (file == null) {
            throw new IOException("No file to save the ini document to");
        }
        save(file);
    }

    /** Writes the file; false where it cannot be written. */
    public boolean saveFile(File f) {
        try {
            save(f);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
