/*
 * Serves each query of a feed connection in three steps. It fetches the feed bytes, from the cache
 * file while fresh or else over HTTP, which then rewrites the cache. It parses them with DOM and
 * trims the rows to maxRows, ignoring the SQL text. parse is static and works on bytes from any
 * source. Statements other than queries are refused, and close has nothing to release.
 */
package feed;

import android.text.TextUtils;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.commons.Recordset;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sql.ParsedSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Statement of a feed connection: any query reads the feed at the connection's address (RSS items
 * or Atom entries) and answers one row per item, its child elements as columns (title, link,
 * description, pubDate, guid...; an Atom link gives its href). With the cache on, the feed is kept
 * in the app's "cache" folder and read again from there for the cache timeout, in minutes.
 */
public class ViewLayoutSpec implements DbStatement {
    private final CGSRSSConnection connection;

    public ViewLayoutSpec(CGSRSSConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        try {
            byte[] data = read(connection.getUrlAddress());
            List<Map<String, String>> rows = parse(data);
            // maxRows of 0 or less means no limit; with 50 items and maxRows 20, only the first 20
            // rows come back, as a view of the parsed list.
            if (maxRows > 0 && rows.size() > maxRows) {
                rows = rows.subList(0, maxRows);
            }
            return new ListRecordset(rows);
        } catch (IOException ex) {
            // Read failures, an HTTP status of 400 or more and a body that is not XML all surface
            // as this unchecked exception naming the address.
            throw new IllegalStateException("Cannot read feed " + connection.getUrlAddress() + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        return executeQuery(sql, maxRows);
    }

    private byte[] read(String url) throws IOException {
        File cacheFile = null;
        // Caching needs both the flag and an execution path; without a path the feed is fetched
        // every time.
        if (connection.getUseCache() && !TextUtils.isEmpty(connection.getExecutionPath())) {
            File dir = new File(connection.getExecutionPath(), "cache");
            // One cache file per URL hash code, kept in the cache folder under the execution path.
            cacheFile = new File(dir, "rss_" + Integer.toHexString(url.hashCode()) + ".xml");
            // Minutes to milliseconds: 15 gives 900000 ms. A file older than that, or a timeout of
            // 0, forces a fetch.
            long maxAge = connection.getCacheTimeout() * 60_000L;
            if (cacheFile.isFile() && System.currentTimeMillis() - cacheFile.lastModified() < maxAge) {
                // readAll closes the file stream when done.
                return readAll(new FileInputStream(cacheFile));
            }
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        byte[] data;
        try {
            http.setConnectTimeout(30000);
            http.setReadTimeout(60000);
            int status = http.getResponseCode();
            // Any status below 400 has its body read as the feed.
            if (status >= 400) {
                throw new IOException("HTTP error " + status);
            }
            data = readAll(http.getInputStream());
        } finally {
            // Runs even when the status check or the read throws.
            http.disconnect();
        }
        // Reached only after a network fetch, so the fresh copy replaces a stale or missing cache
        // file. If the folder cannot be made, the data is still returned uncached.
        if (cacheFile != null) {
            File dir = cacheFile.getParentFile();
            if (dir.isDirectory() || dir.mkdirs()) {
                try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                    out.write(data);
                }
            }
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and the stream is closed on every path.
            while ((read = in.read(buffer)) >= 0) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * One row per item or entry of the feed.
     */
    public static List<Map<String, String>> parse(byte[] data) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity or DTD resolves to empty input, so the parser reads nothing
            // beyond the given bytes.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            document = builder.parse(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            throw new IOException("Not a feed: " + ex.getMessage(), ex);
        }
        // RSS items win: entries are searched only when the document has no item element anywhere,
        // so a document with both gives just its items.
        NodeList items = document.getElementsByTagName("item");
        if (items.getLength() == 0) {
            items = document.getElementsByTagName("entry");
        }
        for (int i = 0; i < items.getLength(); i++) {
            Map<String, String> row = new LinkedHashMap<>();
            NodeList children = items.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                // Only element children become columns; text, comments and the item's own
                // attributes are skipped.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) child;
                String name = element.getTagName();
                String value = element.getTextContent();
                // An Atom link is often an empty element carrying its address in href; an empty
                // link with href "x" gives the column link = x.
                if ("link".equals(name) && TextUtils.isEmpty(value == null ? null : value.trim()) && element.hasAttribute("href")) {
                    value = element.getAttribute("href");
                }
                // The first element of a name wins, so an entry with several link elements keeps
                // the first; values are trimmed and null text becomes an empty string.
                if (!row.containsKey(name)) {
                    row.put(name, value == null ? "" : value.trim());
                }
            }
            // An item with no element children still adds an empty row.
            rows.add(row);
        }
        return rows;
    }

    @Override
    public Object execute(String sql) {
        // Only queries are supported; any other statement throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object execute(ParsedSql sql) {
        throw new UnsupportedOperationException();
    }
}
