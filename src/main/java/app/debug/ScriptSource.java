/*
 * Holds one compiled script's source text and line information for the debugger. The constructor
 * reads the line numbers of every DebuggableScript frame, sizes per-line arrays to the highest
 * line, marks lines that hold code, creates one FunctionSource per frame and splits the text into
 * lines. The breakpoint flags live in one array that running DebugFrames share, and
 * clearBreakpoints and setBreakpoint lock on it. Line numbers index the flag arrays directly,
 * while getSourceLine is zero-based, so callers pass a line number minus one.
 */
package app.debug;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import org.mozilla.javascript.debug.DebuggableScript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScriptSource {
    public static final boolean[] EMPTY_FLAGS = new boolean[0];

    public final String sourceName;
    public final String text;
    public final boolean[] breakpoints;
    // Lines that hold executable code
    public final boolean[] unbreakable;
    public final FunctionSource[] lines;
    public final List lineList;

    public ScriptSource(String text, DebuggableScript[] frames, String sourceName) {
        this.text = text;
        this.sourceName = sourceName;
        int frameCount = frames.length;

        int[][] lineNumbers = new int[frameCount][];
        for (int i = 0; i != frameCount; ++i) {
            lineNumbers[i] = frames[i].getLineNumbers();
        }

        int[] firstLines = new int[frameCount];
        // lowestLine starts above highestLine to mark an empty range, so the first frame with line
        // numbers sets both bounds.
        int lowestLine = 0;
        int highestLine = -1;
        for (int frameIndex = 0; frameIndex != frameCount; ++frameIndex) {
            int[] numbers = lineNumbers[frameIndex];
            if (numbers == null || numbers.length == 0) {
                firstLines[frameIndex] = -1;
                continue;
            }

            // A frame's minimum becomes its first line; e.g. lines {8, 4, 9} give low 4 and high
            // 9.
            int frameLow = numbers[0];
            int frameHigh = frameLow;
            for (int i = 1; i != numbers.length; ++i) {
                int line = numbers[i];
                if (line < frameLow) {
                    frameLow = line;
                } else if (line > frameHigh) {
                    frameHigh = line;
                }
            }

            firstLines[frameIndex] = frameLow;
            if (lowestLine <= highestLine) {
                if (frameLow < lowestLine) {
                    lowestLine = frameLow;
                }
                if (frameHigh > highestLine) {
                    highestLine = frameHigh;
                }
            } else {
                lowestLine = frameLow;
                highestLine = frameHigh;
            }
        }

        // No frame had line numbers: both arrays are the shared zero-length EMPTY_FLAGS.
        if (lowestLine > highestLine) {
            breakpoints = unbreakable = EMPTY_FLAGS;
        } else {
            if (lowestLine < 0) {
                throw new IllegalStateException(String.valueOf(lowestLine));
            }

            unbreakable = new boolean[highestLine + 1];
            breakpoints = new boolean[highestLine + 1];
            for (int frameIndex = 0; frameIndex != frameCount; ++frameIndex) {
                int[] numbers = lineNumbers[frameIndex];
                if (numbers == null || numbers.length == 0) {
                    continue;
                }

                for (int i = 0; i != numbers.length; ++i) {
                    unbreakable[numbers[i]] = true;
                }
            }
        }

        // One entry per frame, not per source line; getFunction and getFunctionCount index frames. A frame
        // without line numbers gets first line -1.
        lines = new FunctionSource[frameCount];
        for (int i = 0; i != frameCount; ++i) {
            String functionName = frames[i].getFunctionName();
            if (functionName == null) { functionName = ""; }
            lines[i] = new FunctionSource(this, firstLines[i], functionName);
        }

        lineList = new ArrayList();
        loadLines();
    }

    public void copyBreakpointsFrom(ScriptSource scriptSource) {
        int count = scriptSource.breakpoints.length;
        if (count > breakpoints.length) {
            count = breakpoints.length;
        }

        for (int i = 0; i != count; ++i) {
            if (scriptSource.breakpoints[i]) {
                breakpoints[i] = true;
            }
        }
    }

    public FunctionSource getFunction(int line) {
        return lines[line];
    }

    public int getFunctionCount() {
        return lines.length;
    }

    public boolean[] getBreakpoints() {
        return breakpoints;
    }

    public String getSourceLine(int line) {
        // Lines past the end read as empty text.
        if (line < lineList.size()) {
            return (String) lineList.get(line);
        }

        return "";
    }

    public final void loadLines() {
        BufferedReader reader = null;
        StringReader textReader = null;
        try {
            textReader = new StringReader(text);
            reader = new BufferedReader(textReader);

            // readLine drops line terminators, so index 0 holds the text of the first line.
            String lineText = reader.readLine();
            while (lineText != null) {
                lineList.add(lineText);
                lineText = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure leaves no lines, so every getSourceLine returns empty text.
            lineList.clear();
        } finally {
            Utils.closeSafely(reader, textReader);
        }
    }

    public String getFileName() {
        return sourceName;
    }

    // Returns true when the line holds no executable code
    public boolean isBreakable(int line) {
        // Lines past the array count as well, so setBreakpoint refuses them.
        return line >= unbreakable.length || !unbreakable[line];
    }

    public void clearBreakpoints() {
        // Locks the flag array itself, the same object setBreakpoint locks.
        synchronized (breakpoints) {
            Arrays.fill(breakpoints, false);
        }
    }

    public void setBreakpoint(int line, boolean throwException, boolean enabled) {
        // A line without code is refused; the message names the line, its trimmed text and the
        // source name when these are available.
        if (isBreakable(line)) {
            StringBuilder message = new StringBuilder("Cannot set breakpoint, unbreakable line.\nLine number: ");
            message.append(line);

            // Minus one because the text list is zero-based.
            String sourceLine = getSourceLine(line - 1);
            if (!TextUtils.isEmpty(sourceLine)) {
                message.append("\nScript text: ");
                message.append(sourceLine.trim());
            }

            if (!TextUtils.isEmpty(sourceName)) {
                message.append("\nSource file: ");
                message.append(sourceName);
            }

            // Either throws or only logs, as the caller chooses; the flag stays unchanged in both
            // cases.
            if (throwException) {
                throw new IllegalArgumentException(message.toString());
            }

            Utils.logInfo("XOneJavaScript", message);
        } else {
            synchronized (breakpoints) {
                if (breakpoints[line] != enabled) {
                    breakpoints[line] = enabled;
                }
            }
        }
    }

    public String getSourceName() {
        return sourceName;
    }
}
