/*
 * Unchecked exception for CSS parse failures whose message is built from the file name, line
 * number, offending line and detail text.
 */
package activitysupport;

import android.text.TextUtils;

public class CssParseException extends RuntimeException {
    public CssParseException(CharSequence fileName, int lineNumber, CharSequence line, CharSequence errorMessage) {
        super(buildErrorMessage(fileName, lineNumber, line, errorMessage));
    }

    /**
     * File name and line number always appear, a null name printing as "null"; line and details
     * are added only when non-empty, so ("a.css", 3, "", null) gives just the first three lines of
     * text.
     */
    public static String buildErrorMessage(CharSequence fileName, int lineNumber, CharSequence line, CharSequence errorMessage) {
        StringBuilder builder = new StringBuilder();
        builder.append("Error parsing CSS file.");
        builder.append("\nFile: ");
        builder.append(fileName);
        builder.append("\nLine number: ");
        builder.append(lineNumber);
        if (!TextUtils.isEmpty(line)) {
            builder.append("\nLine: ");
            builder.append(line);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            builder.append("\nError details: ");
            builder.append(errorMessage);
        }

        return builder.toString();
    }
}
