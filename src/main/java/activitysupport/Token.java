/*
 * Classifies one piece of parsed text as exactly one of keyword, quoted string, number or plain,
 * and keeps its converted value. The CharSequence constructor tries keyword, quoted, long, double
 * and then plain; the Object constructor copies another Token, otherwise tries keyword, Number
 * instance and quoted before falling back to plain, so it never parses numeric text. Plain text in
 * square brackets also gets innerText, the content between them. Only value and innerText can
 * change after construction.
 */
package activitysupport;

import android.text.TextUtils;

import utils.StringChecks;

import java.util.Locale;

public final class Token {
    // Text between the brackets when the token is a list
    public String innerText;
    /**
     * Exactly one of these four flags is true for every token.
     */
    public final boolean keyword;
    public final boolean numeric;
    public final boolean plain;
    public final boolean quoted;
    /**
     * A lowercased String for keywords, the unquoted String for quoted text, a Long or Double for
     * numeric text, the given Number, or the original object for plain tokens.
     */
    public Object value;

    public Token(CharSequence value) {
        if(value == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }

        // Keywords win over every other kind and are lowercased with Locale.US, so the result does
        // not depend on the device locale.
        if(StringChecks.isKeyword(value.toString())) {
            this.value = value.toString().toLowerCase(Locale.US);
            this.keyword = true;
            this.plain = false;
            this.quoted = false;
            this.numeric = false;
            return;
        }

        // Quoted text is trimmed before the quotes come off, so "  'ab'  " becomes ab while spaces
        // inside the quotes stay.
        if(Token.isQuotedString(value)) {
            this.value = Token.unquote(value.toString().trim());
            this.quoted = true;
            this.keyword = false;
            this.plain = false;
            this.numeric = false;
            return;
        }

        // Long is tried first, so "42" is stored as Long 42; text outside the long range, such as
        // 9999999999999999999, falls through to Double as 1.0E19.
        if(Token.isLong(value)) {
            this.value = Long.parseLong(value.toString());
            this.quoted = false;
            this.keyword = false;
            this.plain = false;
            this.numeric = true;
            return;
        }

        // Double.parseDouble ignores surrounding spaces and accepts NaN, Infinity and a d or f
        // suffix, so " 42" ends up as Double 42.0 although Long parsing rejected it.
        if(Token.isDouble(value)) {
            this.value = Double.parseDouble(value.toString());
            this.quoted = false;
            this.keyword = false;
            this.plain = false;
            this.numeric = true;
            return;
        }

        // Plain tokens keep the original CharSequence as their value rather than a String made
        // from it.
        this.value = value;
        this.plain = true;
        this.numeric = false;
        this.quoted = false;
        this.keyword = false;
        // For example "[a,b]" gets innerText "a,b" and "[]" gets an empty string.
        if(this.isList()) {
            this.innerText = this.stripListBrackets();
        }
    }

    /**
     * Takes the number as it is, skipping the keyword check the other constructors make.
     */
    public Token(Number value) {
        this.value = value;
        this.numeric = true;
        this.quoted = false;
        this.plain = false;
        this.keyword = false;
    }

    public Token(Object value) {
        if(value == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }

        // A Token argument is copied field by field, and the copy refers to the same value object.
        if((value instanceof Token)) {
            this.value = ((Token)value).value;
            this.innerText = ((Token)value).innerText;
            this.keyword = ((Token)value).keyword;
            this.plain = ((Token)value).plain;
            this.quoted = ((Token)value).quoted;
            this.numeric = ((Token)value).numeric;
            return;
        }

        if(StringChecks.isKeyword(value.toString())) {
            this.value = value.toString().toLowerCase(Locale.US);
            this.keyword = true;
            this.quoted = false;
            this.plain = false;
            this.numeric = false;
            return;
        }

        // A Number keeps its own type (Integer, BigDecimal and so on); a String such as "42"
        // passed with static type Object is never parsed and ends up plain.
        if((value instanceof Number)) {
            this.value = value;
            this.numeric = true;
            this.quoted = false;
            this.plain = false;
            this.keyword = false;
            return;
        }

        if(Token.isQuotedString(value)) {
            this.value = Token.unquote(value.toString().trim());
            this.quoted = true;
            this.keyword = false;
            this.plain = false;
            this.numeric = false;
            return;
        }

        this.value = value;
        this.plain = true;
        this.numeric = false;
        this.quoted = false;
        this.keyword = false;
        if(this.isList()) {
            this.innerText = this.stripListBrackets();
        }
    }

    public String getInnerText() {
        return this.innerText;
    }

    /**
     * Null only when value is null; otherwise the value's toString.
     */
    public String getText() {
        Object currentValue = this.value;
        if(currentValue == null) {
            return null;
        }

        return currentValue.toString();
    }

    public Object getValue() {
        return this.value;
    }

    public static boolean isDouble(CharSequence string) {
        if(string == null) {
            return false;
        }
        try {
            Double.parseDouble(string.toString());
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    public boolean isKeyword() {
        return this.keyword;
    }

    /**
     * Reads the current value, so it follows setValue, while innerText is set only at construction
     * and is not refreshed.
     */
    public boolean isList() {
        boolean result = false;
        String text = this.getText();
        if(text == null) {
            return false;
        }

        if((text.startsWith("[")) && (text.endsWith("]"))) {
            result = true;
        }

        return result;
    }

    /**
     * Long.parseLong accepts a leading plus sign but rejects surrounding spaces and values beyond
     * the long range.
     */
    public static boolean isLong(CharSequence string) {
        if(string == null) {
            return false;
        }

        try {
            Long.parseLong(string.toString());
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    public boolean isNumber() {
        return this.numeric;
    }

    public boolean isPlain() {
        return this.plain;
    }

    public boolean isQuoted() {
        return this.quoted;
    }

    public static boolean isQuotedString(Object value) {
        boolean result = false;
        if(value == null) {
            return false;
        }

        String text = value.toString();
        if(TextUtils.isEmpty(text)) {
            return result;
        }

        String trimmed = text.trim();
        // Needs at least two characters after trimming, so a lone ' is not quoted while '' is and
        // unquotes to an empty string.
        if((trimmed.length() > 1) && (trimmed.startsWith("\'")) && (trimmed.endsWith("\'"))) {
            result = true;
        }

        return result;
    }

    /**
     * Changes only value; the kind flags keep what the constructor chose.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Needs a non-null value of at least two characters; the constructors call it only after
     * isList found both brackets.
     */
    public final String stripListBrackets() {
        String text = this.value.toString();
        return text.substring(1, text.length() - 1);
    }

    /**
     * Drops the first and last character, so the text must be at least two characters long.
     */
    public static String unquote(CharSequence quoted) {
        String text = quoted.toString();
        return text.substring(1, text.length() - 1);
    }
}
