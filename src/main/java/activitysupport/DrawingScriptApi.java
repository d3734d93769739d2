/*
 * Drawing operations exposed to scripts, with every method marked ScriptAllowed. The setters, add
 * methods and tool switches take loose Object varargs and return a DrawingScriptApi, which lets
 * calls be chained. Undo, redo, clear and save report success as a boolean, and the getters read
 * back the brush size, eraser size and opacity.
 */
package activitysupport;

import com.pelvera.annotations.ScriptAllowed;

public interface DrawingScriptApi {
    @ScriptAllowed
    DrawingScriptApi setTool(Object... args);
    @ScriptAllowed
    DrawingScriptApi setOpacity(Object... args);
    @ScriptAllowed
    DrawingScriptApi addImage(Object... args);
    @ScriptAllowed
    DrawingScriptApi addText(Object... args);
    @ScriptAllowed
    DrawingScriptApi addLine(Object... args);
    @ScriptAllowed
    DrawingScriptApi setBrushColor(Object... args);
    @ScriptAllowed
    DrawingScriptApi setBrushSize(Object... args);
    @ScriptAllowed
    DrawingScriptApi setEraserSize(Object... args);
    @ScriptAllowed
    DrawingScriptApi enableBrush();
    @ScriptAllowed
    DrawingScriptApi enableEraser();
    @ScriptAllowed
    boolean undo();
    @ScriptAllowed
    boolean redo();
    @ScriptAllowed
    boolean clearDrawing();
    @ScriptAllowed
    float getBrushSize();
    @ScriptAllowed
    float getEraserSize();
    @ScriptAllowed
    boolean hasDrawing();
    @ScriptAllowed
    boolean saveDrawing(Object... args);
    @ScriptAllowed
    int getOpacity();
}
