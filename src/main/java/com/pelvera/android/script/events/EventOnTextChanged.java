/*
 * Snapshot of a text change for scripts: old and new text with their lengths, and the single
 * character typed when the text grew. Null and empty input both become "" with length 0, and every
 * field is final.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnTextChanged extends EventParamObject {
    /**
     * Never null once the constructor has run.
     */
    @ScriptAllowed
    public final String oldText, newText, keyPressed;

    @ScriptAllowed
    public final int oldLength, newLength;

    public EventOnTextChanged(IXoneApp app,
                              IXoneObject obj,
                              String event,
                              CharSequence newText,
                              CharSequence oldText,
                              int start,
                              int lengthBefore,
                              int lengthAfter) {
        super(app, obj, event);

        // TextUtils.isEmpty is true for both null and empty input, so both become "" with length
        // 0.
        if (TextUtils.isEmpty(oldText)){
            this.oldText = "";
            this.oldLength = 0;
        }else {
            this.oldText = oldText.toString();
            this.oldLength = oldText.length();
        }

        if (TextUtils.isEmpty(newText)){
            this.newText = "";
            this.newLength = 0;
        }else {
            this.newText = newText.toString();
            this.newLength = newText.length();
        }

        // Set only when the text grew and both texts were non-empty. For example, start 4 and
        // lengthAfter 3 take the character at index 6 of the new text. Typing into an empty field leaves "".
        if (this.newLength > this.oldLength
                && !TextUtils.isEmpty(oldText)
                && !TextUtils.isEmpty(newText)
                && lengthAfter > 0){
            // Example: new text "hello!", start 5, lengthAfter 1 takes the range 5 to 6, giving
            // "!".
            this.keyPressed = newText.subSequence(start + lengthAfter - 1, start + lengthAfter).toString();
        }else
            this.keyPressed = "";
    }

    public boolean hasSameText(){
        // Compares the normalized strings, so old null and new "" count as the same text.
        return TextUtils.equals(newText, oldText);
    }

    @ScriptAllowed
    @Override public String toString() {
        // The lengths are not printed.
        StringBuilder sb = new StringBuilder();

        sb.append("Event onTextChanged.");
        sb.append("\nNew text: ").append(this.newText);
        sb.append("\nOld text: ").append(this.oldText);
        sb.append("\nKey pressed: ").append(this.keyPressed);
        sb.append(super.toString());

        return sb.toString();
    }
}
