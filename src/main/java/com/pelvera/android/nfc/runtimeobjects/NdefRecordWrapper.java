/*
 * Wraps a single NdefRecord for scripts. Static helpers pull a URI out of a record: resolveUri
 * dispatches on the TNF, reading absolute-URI types directly and mapping external types to
 * vnd.android.nfc ext URIs. Well-known URI records go through uriFromPayload's prefix table, and
 * smart posters are resolved by searching one nested level. getUri flattens the resulting URI into
 * a NativeObject, using queryParameterNames for the query. The text accessors decode the NDEF text
 * record status byte.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.script.ScriptObjectUtils;
import app.script.ScriptConverters;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.annotations.ScriptAllowed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ndef.NdefUriUtils;

import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class NdefRecordWrapper {

    public final NdefRecord record;

    /**
     * Although the field is assigned first, the constructor then throws on null, so no wrapper
     * with a null record is ever returned.
     */
    public NdefRecordWrapper(final NdefRecord record) {
        this.record = record;
        if (record == null) {
            throw new IllegalArgumentException("NDEF record cannot be null");
        }
    }

    /**
     * Needs the code byte plus at least one byte of URI. A negative code or one beyond the prefix
     * table gives null; otherwise the result is uriPrefixes[code] followed by the remaining bytes
     * decoded as UTF-8.
     */
    public static Uri uriFromPayload(NdefRecord record) {
        final byte[] payload = record.getPayload();
        /*
         * payload[0] is the URI identifier code that selects a prefix,
         * the remaining bytes hold the rest of the URI.
         */
        if (payload.length < 2) {
            return null;
        }

        final byte uriCode = payload[0];
        if (uriCode < 0 || uriCode >= NdefUriUtils.uriPrefixes.length) {
            return null;
        }

        final String prefix = NdefUriUtils.uriPrefixes[uriCode];
        final String suffix = NdefUriUtils.toUtf8String(Arrays.copyOfRange(payload, 1, payload.length));
        return Uri.parse(prefix + suffix);
    }

    /**
     * Returns the URI carried by this record, or {@code null} if it has none.
     */
    public static Uri extractUri(NdefRecord record) {
        return resolveUri(record, false);
    }

    /**
     * nested is true while resolving records inside a smart poster. In that case external types
     * give null and smart posters are not entered again, so recursion goes only one level deep.
     */
    public static Uri resolveUri(final NdefRecord record, boolean nested) {
        short tnf = record.getTnf();
        byte[] type = record.getType();
        byte[] payload = record.getPayload();
        Uri uriRecord;

        switch (tnf) {
            case NdefRecord.TNF_ABSOLUTE_URI:
                return NdefUriUtils.normalizeUri(Uri.parse(NdefUriUtils.toUtf8String(type)));
            case NdefRecord.TNF_EXTERNAL_TYPE:
                return nested ? null : Uri.parse("vnd.android.nfc://ext/" + NdefUriUtils.externalTypeName(type));
            case NdefRecord.TNF_WELL_KNOWN:
                if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                    final Uri wAsDataUri = uriFromPayload(record);
                    return wAsDataUri == null ? null : NdefUriUtils.normalizeUri(wAsDataUri);
                }

                if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
                    if (nested) {
                        return null;
                    }

                    NdefMessage nestedMessage;
                    try {
                        // A payload that does not parse as an NDEF message gives null rather than
                        // an exception.
                        nestedMessage = new NdefMessage(payload);
                    } catch (FormatException e) {
                        return null;
                    }

                    NdefRecord[] nestedRecords = nestedMessage.getRecords();
                    // The first nested record that yields a URI wins, and later records are not
                    // examined.
                    for (NdefRecord ndefRecord : nestedRecords) {
                        uriRecord = resolveUri(ndefRecord, true);
                        if (uriRecord != null) {
                            return uriRecord;
                        }
                    }

                    return null;
                }

                return null;

            case NdefRecord.TNF_EMPTY:
            case NdefRecord.TNF_MIME_MEDIA:
            case NdefRecord.TNF_UNCHANGED:
            case NdefRecord.TNF_UNKNOWN:
            default:
                return null;
        }
    }

    /**
     * Splits the encoded query on '&' and takes the text before the first '=' as the name, or the
     * whole segment if there is none. Names are decoded, and the LinkedHashSet keeps first-seen
     * order and drops duplicates; "a=1&b&a=2" gives {a, b}.
     */
    public static Set queryParameterNames(final Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set names = new LinkedHashSet();
        int start = 0;
        int next = 0;

        do {
            next = query.indexOf('&', start);
            int end = next == -1 ? query.length() : next;
            int separator = query.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public NativeInt8Array getId() {
        return ScriptConverters.bytesToInt8Array(record.getId());
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public String getLanguageCode() {
        final byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return "";
        }
        // 0077 is 0x3F, the low six bits of the status byte, which hold the language code length;
        // the code itself starts at index 1.
        return NdefUriUtils.languageCode(payload, 1, payload[0] & 0077);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public String getMimeType() {
        return record.toMimeType();
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public NativeInt8Array getPayload() {
        return ScriptConverters.bytesToInt8Array(record.getPayload());
    }

    @ScriptAllowed
    public String getText() {
        final byte[] payload = record.getPayload();

        if (payload == null || payload.length == 0) {
            return "";
        }

        final byte statusByte = payload[0];
        // Bit 7 (0200, which is 0x80) selects UTF-16 when set. The text starts after the status
        // byte and language code; with status 0x02 and "en", it starts at index 3.
        final int languageCodeLength = statusByte & 0077;
        final boolean isUTF8 = (statusByte & 0200) == 0;

        return isUTF8
                ? NdefUriUtils.decodeText(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1)
                : NdefUriUtils.decodeUtf16Text(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1);
    }

    @ScriptAllowed
    public int getTnf() {
        return record.getTnf();
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public NativeInt8Array getType() {
        return ScriptConverters.bytesToInt8Array(record.getType());
    }

    @ScriptAllowed
    public NativeObject getUri() {
        final String fName = "GetUri";

        // A record that carries no URI makes this throw rather than return an empty object.
        final Uri uri = extractUri(record);

        if (uri == null) {
            throw new IllegalArgumentException(fName + "(): No URI found");
        }

        NativeObject result = new NativeObject();

        ScriptObjectUtils.putStringWithDefault(result, "uri", uri.toString(), "");
        ScriptObjectUtils.putStringWithDefault(result, "scheme", uri.getScheme(), "");
        ScriptObjectUtils.putStringWithDefault(result, "authority", uri.getAuthority(), "");
        ScriptObjectUtils.putStringWithDefault(result, "host", uri.getHost(), "");
        ScriptObjectUtils.putStringWithDefault(result, "fragment", uri.getFragment(), "");
        // Unlike the fields above, the path has no empty-string default.
        ScriptObjectUtils.putString(result, "path", uri.getPath());
        ScriptObjectUtils.putObject(result, "paths", ScriptConverters.listToScriptArray(uri.getPathSegments()));
        ScriptObjectUtils.putStringWithDefault(result, "userInfo", uri.getUserInfo(), "");
        // Uri.getPort gives -1 when the URI has no port.
        ScriptObjectUtils.putInt(result, "port", uri.getPort());

        NativeObject queryParameters = new NativeObject();
        // Opaque URIs skip query parsing, because queryParameterNames throws for them. For a
        // repeated name, getQueryParameter supplies only the first value.
        for (String queryParameterName : uri.isOpaque() ? Collections.<String>emptySet() : (Set<String>) queryParameterNames(uri)) {
            ScriptObjectUtils.putString(queryParameters, queryParameterName, uri.getQueryParameter(queryParameterName));
        }

        ScriptObjectUtils.putObject(result, "query", queryParameters);

        return result;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return record.toString();
    }

}
