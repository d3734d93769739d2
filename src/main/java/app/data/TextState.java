/*
 * Holds the changeable display and run state of one named text item. That state covers the text,
 * formatting flags, visibility, max lines, priority and a batch flag, plus an attached
 * FooterHelper and StatementBlock. setText saves each earlier non-empty text on a stack, and
 * restorePreviousText pops them back newest first; once the stack is empty it resets the text to
 * empty. setState writes the same field as setPriority, apply only starts a batch, and
 * getScriptContext returns the same object as getSpan.
 */
package app.data;

import android.text.TextUtils;

import java.util.Stack;

import activitysupport.TextStateHolder;
import vbs.runtime.StatementBlock;

public class TextState implements TextStateHolder {
    public String name;
    public CharSequence text;
    public boolean centered;
    public boolean visible;
    public int maxLines;
    /**
     * Starts at 1; both setPriority and setState overwrite it.
     */
    public int priority = 1;
    public boolean underlined;
    public boolean pressed;
    public boolean bold;
    public boolean italic;
    public boolean strikethrough;
    public boolean selectable;
    public boolean batching;
    /**
     * Raw stack of CharSequence entries. Only setText pushes onto it and only restorePreviousText
     * pops from it.
     */
    public Stack history = new Stack();
    public FooterHelper span;
    public boolean trimmed;
    public int index;
    public StatementBlock layout;

    public TextState(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public StatementBlock getLayout() {
        return layout;
    }

    public void setLayout(StatementBlock layout) {
        this.layout = layout;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        // Throws NullPointerException until a text has been set, because the field starts null.
        return text.toString();
    }

    // Keeps the previous text so that restorePreviousText() can bring it back
    public void setText(CharSequence text) {
        // Example: setting "a", then "b", then "b" again pushes only "a". Nothing is pushed when
        // the current text is empty or equals the new one.
        if (!TextUtils.isEmpty(this.text) && !this.text.equals(text))
            this.history.push(this.text);
        this.text = text;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public String getName() {
        return name;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void startBatch() {
        batching = true;
    }

    public void endBatch() {
        batching = false;
    }

    public boolean isBatching() {
        return batching;
    }

    public boolean isMainThread() {
        // Compares against the exact name, case-sensitive; a null name throws here.
        return name.equals("MainThread");
    }

    public void restorePreviousText() {
        // Example: after texts "a", "b" and "c", calls return "b", then "a", then "". Only that
        // last, empty-stack path resets index to 0.
        if (history.size() > 0)
            text = (CharSequence) history.pop();
        else {
            text = "";
            this.index = 0;
        }
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setStrikethrough(boolean strikethrough) {
        this.strikethrough = strikethrough;
    }

    public FooterHelper getSpan() {
        return span;
    }

    public void setSpan(FooterHelper span) {
        this.span = span;
    }

    /** The state is the priority: 2 marks a JavaScript run, which the debugger reads from Rhino. */
    public void setState(int state) {
        this.priority = state;
    }

    /** Starts the batch of a run that registerDebugContext announced; endBatch ends it. */
    public void apply() {
        startBatch();
    }

    public boolean released;
    public boolean running;

    public void setReleased(boolean released) {
        this.released = released;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** The script context this debug context follows: its span. */
    public FooterHelper getScriptContext() {
        return span;
    }
}
