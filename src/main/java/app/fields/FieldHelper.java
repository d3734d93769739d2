/*
 * Works out where a data object's field value lives and writes typed values back into fields.
 * Reading starts from the raw field value or its "path" property; the app's image-value priority
 * decides which is tried first. Web and stream URLs pass through Uri parsing. Anything else is
 * resolved as a local file, either directly or under each placeholder directory in turn. Writing
 * waits until the owning app is not executing a script and keeps its busy flag set meanwhile; the
 * value is converted by the field's "type" property into a date Calendar, a 1/0 flag, a number or
 * a string.
 */
package app.fields;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import activitysupport.AppContext;

public abstract class FieldHelper {
    /**
     * Returns null when the object or field name is null. An empty cPath falls back to the field's
     * raw value. The result is either the normalised URL or whatever Utils.buildPathNoCreate gives
     * for the value, called with its final flag false.
     */
    public static String resolveUrlOrPath(String userAgent, String deviceId, IXoneObject XoneObject, String cField, String cPath) {
        if (XoneObject != null && cField != null) {
            if (StringUtils.isEmpty(cPath)) {
                cPath = XoneObject.GetRawStringField(cField);
            }

            if (!TextUtils.isEmpty(cPath)
                    && (cPath.startsWith("http://") || cPath.startsWith("https://") || cPath.startsWith("rtsp://"))) {
                Uri uri = Uri.parse(cPath);
                cPath = uri.toString();
            } else {
                cPath = Utils.buildPathNoCreate(userAgent, deviceId, cPath, false);
            }

            return cPath;
        } else {
            return null;
        }
    }

    /**
     * Yields "" for empty input, for text java.net.URI rejects, and for URIs without an authority,
     * so callers never get null.
     */
    public static String getUriAuthority(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            try {
                URI uri = new URI(url);
                String authority = uri.getAuthority();
                return TextUtils.isEmpty(authority) ? "" : authority;
            } catch (Exception exception) {
                return "";
            }
        }
    }

    /**
     * Returns null for an empty path. An absolute path that names an existing regular file is
     * returned as is. Otherwise cPath is treated as relative and appended with "/" to each entry
     * of Utils.placeholderPaths. Each candidate goes through Utils.buildPathNoCreate using the
     * user agent and the app files path, and the first that exists is returned. When none match,
     * the result is null.
     */
    public static File findExistingFile(AppContext context, String cPath) {
        File result;
        if (TextUtils.isEmpty(cPath)) {
            result = null;
        } else {
            File file = new File(cPath);
            // A relative path, or an absolute one that does not exist or is a directory, drops to
            // the placeholder search below.
            if (file.isAbsolute() && file.exists() && file.isFile()) {
                result = file;
            } else {
                String username = context.getUserAgent();
                String deviceId = context.getAppFilesPath();
                String[] paths = Utils.placeholderPaths;
                int numPaths = paths.length;

                file = null;
                // The candidate check uses exists() only, so here a directory also matches.
                for (int x = 0; x < numPaths; x += 1) {
                    String aux = Utils.buildPathNoCreate(username, deviceId, new StringBuilder(
                            paths[x]).append("/").append(cPath).toString(), false);
                    if (aux == null) {
                        throw new NullPointerException("sPath == null");
                    }

                    File resFile = new File(aux);
                    if (resFile.exists()) {
                        file = resFile;
                        break;
                    }
                }

                result = file;
            }

            return result;
        }

        return result;
    }

    /**
     * Never returns null: a missing object or field, an empty value, or a local file that cannot
     * be found all give "".
     */
    public static String getFieldFilePath(AppContext context, IXoneObject XoneObject, String cField) {
        if (XoneObject != null && cField != null) {
            String cPath;
            // With priority on, the raw value wins and "path" is only the fallback; with it off,
            // the order is reversed.
            if (isImageValuePrioritized(XoneObject)) {
                cPath = XoneObject.GetRawStringField(cField);
                if (TextUtils.isEmpty(cPath)) {
                    cPath = XoneObject.FieldPropertyValue(cField, "path");
                }
            } else {
                cPath = XoneObject.FieldPropertyValue(cField, "path");
                if (TextUtils.isEmpty(cPath)) {
                    cPath = XoneObject.GetRawStringField(cField);
                }
            }

            // Local values are replaced by the absolute path of the file findExistingFile finds,
            // or cleared if none is found.
            if (!TextUtils.isEmpty(cPath)) {
                if (!cPath.startsWith("http://") && !cPath.startsWith("https://") && !cPath.startsWith("rtsp://")) {
                    File file = findExistingFile(context, cPath);
                    if (file == null) {
                        cPath = null;
                    } else {
                        cPath = file.getAbsolutePath();
                    }
                } else {
                    Uri uri = Uri.parse(cPath);
                    cPath = uri.toString();
                }
            }

            if (cPath == null) {
                cPath = "";
            }

            return cPath;
        } else {
            return "";
        }
    }

    /**
     * Only absolute-style URLs with an authority become a Uri. For example, "images/a.png" parses
     * but has no authority, so it yields null, as do empty or malformed strings.
     */
    public static Uri parseUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            try {
                URI uri = new URI(url);
                String authority = uri.getAuthority();
                if (authority == null) {
                    return null;
                } else {
                    return Uri.parse(url);
                }
            } catch (Exception exception) {
                return null;
            }
        }
    }

    /**
     * The match is exact and case-sensitive against the three codes; null or "ph" give false.
     */
    public static boolean isMediaType(String fieldType) {
        String[] mediaTypes = new String[]{"PH", "AT", "IMG"};
        return Arrays.asList(mediaTypes).contains(fieldType);
    }

    /**
     * A missing owner app counts as no priority.
     */
    public static boolean isImageValuePrioritized(IXoneObject XoneObject) {
        IXoneApp app = XoneObject.getOwnerApp();
        if (app == null) {
            return false;
        } else {
            return app.isImageValuePriorized();
        }
    }

    /**
     * Wraps the single value in a one-element array, so the date, number and text rules of
     * setFieldValues apply unchanged.
     */
    public static boolean setFieldValue(Context context, IXoneObject XoneObject, String cField, String cValue) throws InterruptedException, ParseException {
        return setFieldValues(context, XoneObject, cField, new String[]{cValue});
    }

    /**
     * Returns true when it wrote a value, and false when there is no object or app, when it was
     * asked to clear an already-null value, or when the new text equals the current raw value.
     * Type codes starting with "Z" return true without writing anything.
     */
    public static boolean setFieldValues(Context context, IXoneObject XoneObject, String cField, Object[] result) throws InterruptedException, ParseException {
        //noinspection ConstantConditions
        if (XoneObject != null) {
            boolean bOk = false;
            IXoneApp app = XoneObject.getOwnerApp();
            if (app == null) {
                return false;
            } else {
                try {
                    // Polls every 50 ms until the app's script run ends. An interrupt surfaces as
                    // InterruptedException, and the finally block still clears the busy flag.
                    while(app.IsScriptExecute()) {
                        Thread.sleep(50L);
                    }

                    // The busy flag is set only after the wait. The finally block below clears it
                    // on every exit from the try, including exceptions.
                    app.setisbusy(true);
                    String cFieldType = XoneObject.FieldPropertyValue(cField, "type");
                    // Fields without a type are handled as text, which ends in the String.valueOf
                    // branch.
                    if (TextUtils.isEmpty(cFieldType)) {
                        cFieldType = "T";
                    }

                    bOk = true;
                    Object setResult = null;
                    // A null array or a null first element both mean clear the field, but only if
                    // it currently holds a value.
                    if (result == null) {
                        setResult = XoneObject.GetPropertyValue(cField);
                        if (setResult != null) {
                            XoneObject.SetPropertyValue(cField, null);
                        } else {
                            bOk = false;
                        }
                    } else if (result.length <= 0) {
                        // An empty array clears the field and still reports success.
                        XoneObject.SetPropertyValue(cField, null);
                    } else if ((setResult = result[0]) == null) {
                        setResult = XoneObject.GetPropertyValue(cField);
                        if (setResult != null) {
                            XoneObject.SetPropertyValue(cField, null);
                        } else {
                            bOk = false;
                        }
                    } else if (!cFieldType.startsWith("Z")) {
                        String currentValue = XoneObject.GetRawStringField(cField);
                        if (!TextUtils.equals(currentValue, setResult.toString())) {
                            Calendar ds;
                            // Every type starting with "D" except "DR" is stored as a Calendar.
                            // Text values get a time appended before Utils.parseCalendar reads
                            // them. A Date is copied into a Calendar, and any other object becomes
                            // the current time.
                            if (cFieldType.startsWith("D") && !cFieldType.equals("DR")) {
                                if (setResult instanceof CharSequence) {
                                    StringBuilder bld = new StringBuilder((CharSequence)setResult);
                                    bld.append(" ");
                                    // Only "DT" takes a second array element as the time; every
                                    // other date type is set to midnight.
                                    if (result.length > 1 && cFieldType.equals("DT")) {
                                        String timeText = String.valueOf(result[1]).trim();
                                        if (!TextUtils.isEmpty(timeText)) {
                                            // A short time gets seconds added. For example,
                                            // "10:30" has 5 characters, so it becomes "10:30", the
                                            // separator Utils.getSeparatorChar picks for it, and
                                            // "00".
                                            if (timeText.length() < 6) {
                                                bld.append(timeText).append(com.pelvera.android.utils.Utils.getSeparatorChar(timeText)).append("00");
                                            } else {
                                                bld.append(timeText);
                                            }
                                        } else {
                                            bld.append("00:00:00");
                                        }
                                    } else {
                                        bld.append("00:00:00");
                                    }

                                    ds = com.pelvera.android.utils.Utils.parseCalendar(context, bld.toString());
                                } else if (setResult instanceof Date) {
                                    // result[0] is the same object as setResult here, so the cast
                                    // matches the instanceof check above.
                                    Date date = (Date)result[0];
                                    ds = Calendar.getInstance();
                                    ds.setTime(date);
                                } else {
                                    ds = Calendar.getInstance();
                                }

                                XoneObject.SetPropertyValue(cField, ds);
                            } else if (cFieldType.equals("NC")) {
                                // Only text equal to "true", ignoring case, gives 1; anything
                                // else, including "1" or "yes", gives 0.
                                boolean ncv = Boolean.parseBoolean(String.valueOf(result[0]));
                                XoneObject.SetPropertyValue(cField, ncv ? 1 : 0);
                            } else if (cFieldType.startsWith("N")) {
                                // An empty value stores 0. Otherwise grouping marks are stripped
                                // and the decimal mark is converted to the device locale's before
                                // NumberFormat parses the text.
                                String time05 = String.valueOf(result[0]);
                                if (TextUtils.isEmpty(time05)) {
                                    XoneObject.SetPropertyValue(cField, 0);
                                } else {
                                    NumberFormat nf = NumberFormat.getInstance();
                                    String dSep;
                                    if (nf instanceof DecimalFormat) {
                                        dSep = String.valueOf(((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator());
                                    } else {
                                        dSep = ".";
                                    }

                                    // Whichever mark appears last is taken as the decimal one.
                                    // With a "," locale, "1.234,5" drops its dots to give
                                    // "1234,5", while "12.5" becomes "12,5". With a "." locale,
                                    // "1,234.5" becomes "1234.5", and "12,5" becomes "12.5".
                                    if (TextUtils.equals(dSep, ",")) {
                                        if (time05.indexOf(",") > time05.indexOf(".")) {
                                            time05 = time05.replace(".", "");
                                        } else {
                                            time05 = time05.replace(".", dSep);
                                        }
                                    } else if (time05.indexOf(".") > time05.indexOf(",")) {
                                        time05 = time05.replace(",", "");
                                    } else {
                                        time05 = time05.replace(",", dSep);
                                    }

                                    // A leading plus sign is removed before parsing.
                                    if (time05.startsWith("+")) {
                                        time05 = time05.substring(1);
                                    }

                                    if (TextUtils.isEmpty(time05)) {
                                        time05 = "0";
                                    }

                                    Number nValue = nf.parse(time05);
                                    if (nValue == null) {
                                        throw new NullPointerException("Cannot parse value " + time05 + " as a number");
                                    }

                                    // A one-letter type such as "N" is stored as an int,
                                    // truncating any fraction; longer "N" codes keep the double.
                                    if (cFieldType.length() == 1) {
                                        XoneObject.SetPropertyValue(cField, nValue.intValue());
                                    } else {
                                        XoneObject.SetPropertyValue(cField, nValue.doubleValue());
                                    }
                                }
                            } else {
                                String embed = XoneObject.FieldPropertyValue(cField, "embed");
                                // Embedded media fields ("PH", "AT", "IMG" with embed true) keep
                                // the original object; everything else is stored as its string
                                // form.
                                if (StringUtils.parseBoolean(embed, false) && isMediaType(cFieldType)) {
                                    XoneObject.SetPropertyValue(cField, result[0]);
                                } else {
                                    XoneObject.SetPropertyValue(cField, String.valueOf(result[0]));
                                }
                            }
                        } else {
                            bOk = false;
                        }
                    }
                } finally {
                    // Clears the flag set above, so the app is not left busy after a failure.
                    if (app.isbusy()) {
                        app.setisbusy(false);
                    }

                }

                return bOk;
            }
        } else {
            return false;
        }
    }
}
