package sorting;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import com.pelvera.interfaces.IXoneObject;

/**
 * Orders the objects of a collection by a sort expression ("NAME, DATE DESC") and keeps search
 * indexes over their fields: an index is a file of the app's files folder with one line per
 * object, its position and the text of the indexed fields; a search gives the positions whose
 * text holds the words searched for.
 */
public final class CollectionSorter {
    private CollectionSorter() {
    }

    /** The objects in the order of the expression; numbers compare as numbers, the rest as text. */
    public static Vector sort(Vector items, String sortExpression) {
        Vector sorted = new Vector(items);
        if (sortExpression == null || sortExpression.trim().length() == 0) {
            return sorted;
        }
        final List<String> fields = new ArrayList<>();
        final List<Boolean> descending = new ArrayList<>();
        for (String part : sortExpression.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words.length == 0 || words[0].length() == 0) {
                continue;
            }
            fields.add(words[0]);
            descending.add(words.length > 1 && words[1].equalsIgnoreCase("desc"));
        }
        Collections.sort(sorted, (Comparator<Object>) (a, b) -> {
            for (int i = 0; i < fields.size(); i++) {
                int c = compare(((IXoneObject) a).get(fields.get(i)), ((IXoneObject) b).get(fields.get(i)));
                if (c != 0) {
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return sorted;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static File indexFile(Context context, String appName, String indexName) {
        return new File(context.getFilesDir(), "index_" + appName + "_" + indexName + ".idx");
    }

    /** Writes the index of the objects over the fields (mode 0 keeps the data, mode 1 is for searching). */
    public static void storeIndex(Context context, String appName, String indexName, Object collection,
                                  String[] fields, List items, int mode) {
        File file = indexFile(context, appName, indexName);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (int i = 0; i < items.size(); i++) {
                IXoneObject item = (IXoneObject) items.get(i);
                StringBuilder line = new StringBuilder().append(i).append('\t');
                for (String field : fields) {
                    Object value = item.get(field);
                    if (value != null) {
                        String text = value.toString().replace('\n', ' ').replace('\t', ' ');
                        line.append(mode == 1 ? text.toLowerCase(Locale.ROOT) : text).append(' ');
                    }
                }
                out.write(line.append('\n').toString());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write index " + file, e);
        }
    }

    /** The positions of the indexed objects whose text holds every word of the search text. */
    public static List<Integer> search(Context context, String appName, String indexName, String text) {
        List<Integer> result = new ArrayList<>();
        File file = indexFile(context, appName, indexName);
        if (!file.isFile()) {
            return result;
        }
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab < 0) {
                    continue;
                }
                String indexed = line.substring(tab + 1).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    if (word.length() > 0 && !indexed.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    result.add(Integer.parseInt(line.substring(0, tab)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read index " + file, e);
        }
        return result;
    }
}
