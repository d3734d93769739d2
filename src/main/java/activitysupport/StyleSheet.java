/*
 * Parses CSS-like text into StyleRule objects, kept in a Bundle keyed by selector, and carries
 * them across a Parcel. load wraps the stream in a reader with a default charset, and parse walks
 * it one character at a time through a ParserState machine. Each ';' adds a key and value to the
 * pending rule, which is stored only when its closing '}' is reached. Comments push the state to
 * return to on a stack and pop it after the closing slash. The strict flag, fixed at construction,
 * only decides whether ':' or '}' inside a value throws or is kept as text.
 */
package activitysupport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import lombok.SneakyThrows;

public final class StyleSheet implements Parcelable
{
    /**
     * Maps each selector to its StyleRule; a later rule with the same selector replaces the
     * earlier one, as Bundle puts do.
     */
    public final Bundle rules;
    public final boolean strict;
    /**
     * Given to every CssParseException as the source name, and written to the parcel.
     */
    public final String name;;

    public StyleSheet(String name)
    {
        super();
        this.name=name;
        this.strict=false;
        rules=new Bundle();
    }

    /**
     * strict is assigned before load because parse reads it, and rules must exist first because
     * parse stores into it. Any parse error leaves this constructor as an exception.
     */
    public StyleSheet(String name, InputStream inputStream, String charSet, boolean strict)
    {
        super();
        this.name=name;
        this.strict=strict;
        rules=new Bundle();

        load(inputStream, charSet);
    }

    /**
     * Reads name, rules and strict in the order writeToParcel writes them; the class loader lets
     * the Bundle rebuild its StyleRule values.
     */
    public StyleSheet(Parcel in)
    {
        super();
        name=in.readString();
        rules=in.readBundle(StyleSheet.class.getClassLoader());
        strict = in.readByte() != 0;
    }

    /**
     * Stores or replaces the rule for selector without checking that the rule's own selector
     * matches.
     */
    public void putRule(String selector, StyleRule rule)
    {
        rules.putParcelable(selector, rule);
    }

    /**
     * Returns null when no rule is stored under the selector.
     */
    public StyleRule getRule(String selector)
    {
        return rules.getParcelable(selector);
    }

    /**
     * Line breaks are never fed to the state machine, so state carries over lines: "bo" and "dy"
     * on two lines while a selector is read give "body", and a value split over lines is joined
     * with no separator. Input that ends mid-rule throws nothing, and the pending rule is dropped.
     * SneakyThrows lets the IOException from readLine propagate without being declared.
     */
    @SneakyThrows
    public void parse(final BufferedReader input)
    {
        int intI;
        char chrChar;
        // Accumulators for the current selector, key and value. Key and value are cleared after
        // each ';', and all three when a rule block closes.
        String strLine, strSelector="", strRuleKey = "", strRuleValue = "";
        ParserState st = ParserState.ExpectingSelector;
        Stack<ParserState> stkStates = new Stack<>();
        // Counts every line read, including lines read ahead while looking for a key's colon, for
        // error messages.
        int intLine = 0;
        StyleRule rule = null;

        // Each line is scanned char by char; the key lookahead below may replace strLine, intMax
        // and intLine inside the loop.
        while ((strLine = input.readLine()) != null)
        {
            int intMax = strLine.length();
            intLine+=1;

            for (intI = 0; intI < intMax; intI++)
            {
                chrChar = strLine.charAt(intI);

                switch (st)
                {
                    case ExpectingSelector:
                        // Selectors and keys may only use letters, digits, '.', '-' and '_'.
                        if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_".indexOf(chrChar) != -1)
                        {
                            // This char is already the first one of the selector.
                            strSelector += chrChar;
                            st = ParserState.GettingSelector;
                        }
                        else if (chrChar == '\t' || chrChar == ' ')
                        {
                            // ignore those
                        }
                        else if (chrChar == '/')
                        {
                            // ExpectingSelector is resumed once the comment closes.
                            stkStates.push(st);
                            st = ParserState.ExpectingCommentOpenComplete;
                        }
                        else
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Expected selector, got \"" + chrChar + "\"");
                        }
                        break;

                    // A lone '/' not followed by '*' throws, so "//" line comments are rejected.
                    case ExpectingCommentOpenComplete:
                        if (chrChar == '*')
                        {
                            st = ParserState.GettingComment;
                        }
                        else
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Expected open comment asterisk, got \"" + chrChar + "\"");
                        }
                        break;

                    case GettingComment:
                        if (chrChar == '*')
                        {
                            st = ParserState.ExpectingCommentClose;
                        }
                        break;

                    case ExpectingCommentClose:
                        if (chrChar == '*')
                        {
                            // Still a possible comment end, keep waiting for the slash.
                        }
                        else if (chrChar != '/')
                        {
                            st = ParserState.GettingComment;
                        }
                        else
                        {
                            // Restore the old state.
                            st = stkStates.pop();
                        }
                        break;

                    case GettingSelector:
                        if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_".indexOf(chrChar) != -1)
                        {
                            strSelector += chrChar;
                        }
                        else if (chrChar == '\t' || chrChar == ' ' || chrChar == ':')
                        {
                            // A colon stays part of the selector, so "a:hover" is read whole;
                            // continue only skips the break, with the same effect.
                            if (chrChar==':')
                            {
                                strSelector += chrChar;
                                continue;
                            }
                            // A blank ends the selector; after it, anything but more blanks, a
                            // comment or '{' throws.
                            st = ParserState.ExpectingOpenBrace;
                        }
                        else if (chrChar == '/')
                        {
                            stkStates.push(ParserState.ExpectingOpenBrace);
                            st = ParserState.ExpectingCommentOpenComplete;
                        }
                        else if (chrChar == '{')
                        {
                            // '{' straight after the name, as in "body{", skips
                            // ExpectingOpenBrace.
                            st = ParserState.ExpectingRuleKey;
                        }
                        else
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Expected selector, got \"" + chrChar + "\"");
                        }
                        break;

                    case ExpectingOpenBrace:
                        if (chrChar == '{')
                        {
                            st = ParserState.ExpectingRuleKey;
                        }
                        else if (chrChar == '\t' || chrChar == ' ')
                        {
                        }
                        else if (chrChar == '/')
                        {
                            stkStates.push(ParserState.ExpectingOpenBrace);
                            st = ParserState.ExpectingCommentOpenComplete;
                        }
                        else
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Expected open brace character, got \"" + chrChar
                                    + "\"");
                        }
                        break;

                    case ExpectingRuleKey:
                        if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_".indexOf(chrChar) != -1)
                        {
                            strRuleKey += chrChar;
                            st = ParserState.GettingRuleKey;
                        }
                        else if (chrChar == '\t' || chrChar == ' ')
                        {
                        }
                        else if (chrChar == '/')
                        {
                            stkStates.push(st);
                            st = ParserState.ExpectingCommentOpenComplete;
                        }
                        else if (chrChar == '}')
                        {
                            // Publish rule.
                            if (rule!=null)
                            {
                                rules.putParcelable(strSelector, rule);
                                rule = null;
                            }

                            // reset and inspect next selector.
                            strSelector = "";
                            strRuleKey = "";
                            strRuleValue = "";

                            st = ParserState.ExpectingSelector;
                        }
                        else
                        {
                            throw new CssParseException(getName(), intLine, strLine,
                                    "Expected new rule key character, got \"" + chrChar + "\"");
                        }
                        break;

                    case GettingRuleKey:
                        // '.' may start a key in ExpectingRuleKey but may not follow it, so the
                        // key "a.b" throws when its '.' reaches the branch below.
                        if (("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_".indexOf(chrChar) != -1)
                                && (chrChar != '.'))
                        {
                            strRuleKey += chrChar;
                        }
                        else
                        {
                            // Skips blanks from the current character. Further lines may be
                            // read from input; parsing then carries on from the colon found.
                            char chrNext = '\0';
                            while (true)
                            {
                                while (intI < intMax && (strLine.charAt(intI) == '\t' || strLine.charAt(intI) == ' '))
                                    intI++;
                                if (intI < intMax)
                                {
                                    chrNext = strLine.charAt(intI);
                                    break;
                                }
                                final String strNextLine = input.readLine();
                                // At end of input chrNext stays '\0', which falls through to the
                                // error below.
                                if (strNextLine == null)
                                    break;
                                strLine = strNextLine;
                                intMax = strLine.length();
                                intLine += 1;
                                intI = 0;
                            }

                            // Only a colon after the key and any blanks is accepted, so "color
                            // red" throws at 'r'. The for loop's increment then steps past the
                            // colon.
                            if (chrNext == ':')
                            {
                                st = ParserState.ExpectingRuleValue;
                            }
                            else
                            {
                                throw new CssParseException(getName(), intLine, strLine,
                                        "Unexpected token while getting rule key, got\"" + chrNext + "\"");
                            }
                        }
                        break;

                    case ExpectingRuleValue:
                        // A ';' or '}' right after the colon throws even when not strict, but a
                        // blank does not: in "a: ;" the blank becomes the value, which putProperty
                        // trims to an empty string.
                        if (chrChar == ';')
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Unexpected blank value");
                        }
                        else if (chrChar == '}')
                        {
                            throw new CssParseException(getName(), intLine, strLine, "Unexpected end bracket value");
                        }

                        // The first char, often the blank after the colon, is kept: for "color:
                        // red;" the value is " red" until StyleRule trims it to "red".
                        strRuleValue += chrChar;
                        st = ParserState.GettingRuleValue;
                        break;

                    case GettingRuleValue:
                        if (chrChar == ';')
                        {
                            // Created at the first ';' of a block and reused for the rest of it; a
                            // repeated key in the same block overwrites the earlier value.
                            if (rule==null)
                                rule = new StyleRule(strSelector);

                            rule.putProperty(strRuleKey, strRuleValue);

                            // Reset for reading next rule.
                            strRuleKey = "";
                            strRuleValue = "";

                            st = ParserState.ExpectingRuleKey;
                        }
                        else if (chrChar == '\\') // Check for scaping of chars.
                        {
                            // Check for escaped colons.
                            final char chrNext = (intI + 1 < intMax) ? strLine.charAt(intI + 1) : '\0';
                            // For "\:" the colon is appended and intI moves onto it, so the loop's
                            // increment steps past it.
                            if (chrNext == ':')
                            {
                                strRuleValue += chrNext;
                                intI += 1;
                            }
                            else if (chrNext == 'u')
                            {
                                // Backslash, 'u' and four hex digits: the digits start two past
                                // the backslash, and adding 5 puts intI on the last digit so the
                                // increment leaves the escape. If the digits do not parse, the
                                // backslash itself is appended and the 'u' is read next as plain
                                // text.
                                final Character temp = parseUnicodeEscape(strLine, intI+2);

                                if (temp!=null)
                                {
                                    chrChar = temp;
                                    intI += 5;
                                }

                                strRuleValue += chrChar;
                            }
                            else
                            {
                                // Backslash and four hex digits without 'u': adding 4 lands on the
                                // last digit. Otherwise the backslash is kept as a literal char
                                // and the next char is read normally.
                                final Character temp = parseUnicodeEscape(strLine, intI+1);
                                if (temp!=null)
                                {
                                    chrChar = temp;
                                    intI += 4;
                                }

                                strRuleValue += chrChar;
                            }
                        }
                        else
                        {
                            // Enforce strict check for
                            // validation sake.
                            if (chrChar == ':')
                            {
                                // When not strict, the colon falls through and is appended, so "a:
                                // b: c;" gives the value " b: c".
                                if (this.strict)
                                {
                                    StringBuilder builder = new StringBuilder();

                                    builder.append("Missing semicolon value terminator.");
                                    if (!TextUtils.isEmpty(strSelector))
                                    {
                                        builder.append("\nIn selector: ").append(strSelector);
                                    }
                                    if(!TextUtils.isEmpty(strRuleKey))
                                    {
                                        builder.append("\nIn CSS rule: ").append(strRuleKey);
                                    }
                                    throw new CssParseException(getName(), intLine, strLine, builder);
                                }
                            }
                            else if (chrChar == '}')
                            {
                                // When not strict, '}' is appended as text and the parser stays in
                                // the value, so the block stays open until a later ';' and '}'.
                                if (this.strict)
                                {
                                    StringBuilder builder = new StringBuilder();

                                    builder.append("Unexpected end bracket found while getting rule value. Missing semicolon value terminator?");
                                    if (!TextUtils.isEmpty(strSelector))
                                    {
                                        builder.append("\nIn selector: ").append(strSelector);
                                    }
                                    if(!TextUtils.isEmpty(strRuleKey))
                                    {
                                        builder.append("\nIn CSS rule: ").append(strRuleKey);
                                    }
                                    throw new CssParseException(getName(), intLine, strLine, builder);
                                }
                            }

                            strRuleValue += chrChar; // Concat the string
                        }

                        break;

                    // Reached for any ParserState that the cases above do not name.
                    default:
                        throw new CssParseException(getName(), intLine, strLine, "Unexpected parse state: " + st);
                }
            }
        }
    }

    /**
     * Reads four hex digits starting at offset. Returns null for empty text, for text shorter than
     * offset + 4, or for non-hex digits.
     */
    public static Character parseUnicodeEscape(final String text, final int offset)
    {
        Character retValue = null;

        if (!TextUtils.isEmpty(text) && text.length() >= (offset + 4))
        {
            final String hex = text.substring(offset, offset+4);
            try
            {
                // With radix 16, parseInt also accepts a leading sign, so "-001" gives -1, which
                // the char cast turns into 0xFFFF.
                final int temp = Integer.parseInt(hex, 16);
                retValue = (char) temp;
            }
            //Ignore and moving on.
            catch (NumberFormatException e)
            {
                // Ignore it.
            }
        }

        return retValue;
    }

    /**
     * Returns the first char other than tab or space from position on, reading further lines from
     * input as needed, so every line read is consumed from the reader. Returns '\0' when input
     * ends first, and also when line is null.
     */
    public char nextSignificantChar(final String line, final BufferedReader input, int position) throws IOException
    {
        String strLine = line;

        /* Read chars
         * If there is still more line of data, continue.
         * If TAB or WHITESPACE are present, jump them.
         */

        while (strLine != null)
        {
            final int linMax = strLine.length();

            for (; position < linMax; position++)
            {
                char chr = strLine.charAt(position);
                if (chr != '\t' && chr != ' ')
                {
                    return chr;
                }
            }

            // Lines after the first are scanned from their start.
            strLine = input.readLine();
            position = 0;
        }

        return '\0';
    }

    public boolean isStrict()
    {
        return strict;
    }

    /**
     * Decodes the stream with charSet and parses it into rules, adding to any rules already held.
     */
    @SneakyThrows
    public void load(final InputStream inputStream, String charSet)
    {
        BufferedReader bufInput = null;
        InputStreamReader inpStream = null;

        // An empty or null charset falls back to ISO8859_1, which maps each byte to one char.
        if (TextUtils.isEmpty(charSet)) charSet="ISO8859_1";

        try
        {
            inpStream = new InputStreamReader(inputStream, charSet);
            bufInput = new BufferedReader(inpStream);
            parse(bufInput);
        }
        finally
        {
            // The caller's stream is handed to Utils.closeSafely along with the readers built on
            // it, whether parse returns or throws.
            Utils.closeSafely(bufInput, inpStream, inputStream);
        }
    }

    public String getName()
    {
        return name;
    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The order of writes must match the Parcel constructor; strict travels as one byte, 1 or
        // 0.
        parcel.writeString(this.name);
        parcel.writeBundle(this.rules);
        parcel.writeByte((byte) (this.strict ? 1 : 0));
    }

    /**
     * Lets Android rebuild a StyleSheet from a Parcel through the Parcel constructor.
     */
    public static final Creator<StyleSheet> CREATOR = new Creator<StyleSheet>()
    {
        @Override
        public StyleSheet createFromParcel(Parcel source)
        {
            return new StyleSheet(source);
        }

        @Override
        public StyleSheet[] newArray(int size)
        {
            return new StyleSheet[size];
        }
    };
}
