/*
 * Exposes the Android accessibility service to scripts. Invoke lowercases the member name and
 * dispatches it to one of four methods: an enabled check, a touch-exploration check, text
 * announcement and interrupt. GetTypeInfo answers from a static table keyed by the same four
 * lowercased names. sendText posts an announcement event only while accessibility is enabled.
 * Calling the object as a script function builds a fresh instance from the stored application
 * context.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class XOneAccessibilityManager extends BaseFunction implements IRuntimeObject {
    /**
     * Built once at class load; keys are lowercased with Locale.US so lookups match any casing,
     * e.g. "SendText" is stored and found as "sendtext".
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private final Context context;
    private final AccessibilityManager manager;

    public XOneAccessibilityManager(Context context) {
        // Keeps the application context rather than the one passed in, so the stored context does
        // not depend on a single screen; call() reuses it to build new instances.
        this.context = context.getApplicationContext();
        manager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> mReturn = new Hashtable<>();
        FunctionInfoBuilder nodeTempMethod1 = new FunctionInfoBuilder("IsEnabled", Modes.MODE_SINGLE);
        mReturn.put(nodeTempMethod1.getName().toLowerCase(Locale.US), nodeTempMethod1);

        FunctionInfoBuilder nodeTempMethod2 = new FunctionInfoBuilder("IsTouchExplorationEnabled", Modes.MODE_SINGLE);
        mReturn.put(nodeTempMethod2.getName().toLowerCase(Locale.US), nodeTempMethod2);

        FunctionInfoBuilder nodeTempMethod3 = new FunctionInfoBuilder("SendText", Modes.MODE_SINGLE);
        // Declares the single "text" argument that sendText later reads from args[0].
        nodeTempMethod3.addParameter("text", 1, false);
        mReturn.put(nodeTempMethod3.getName().toLowerCase(Locale.US), nodeTempMethod3);

        FunctionInfoBuilder nodeTempMethod4 = new FunctionInfoBuilder("Interrupt", Modes.MODE_SINGLE);
        mReturn.put(nodeTempMethod4.getName().toLowerCase(Locale.US), nodeTempMethod4);

        return mReturn;
    }

    /**
     * From API 30 (R) the event comes from its constructor, which replaces the pooled obtain()
     * factory that older versions still use.
     */
    private static AccessibilityEvent newEvent() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ? new AccessibilityEvent()
                : AccessibilityEvent.obtain();
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        // Locale.US keeps matching stable under locales such as Turkish, where "I" lowercases
        // differently; unknown names throw IllegalArgumentException prefixed with
        // "AccessibilityManager".
        switch (memberName.toLowerCase(Locale.US)) {
            case ("isenabled"):
                return isEnabled();
            case ("istouchexplorationenabled"):
                return isTouchExplorationEnabled();
            case ("sendtext"):
                return sendText(args);
            case ("interrupt"):
                return interrupt();
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + memberName + " not implemented.");
        }
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        String lowerCase = memberName.toLowerCase(Locale.US);
        // Names not in the table yield null.
        if (mapTypeInfo.containsKey(lowerCase)) {
            return mapTypeInfo.get(lowerCase);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "AccessibilityManager";
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOneAccessibilityManager script runtime object";
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Invoking the function object from script returns a new instance bound to the same
        // application context.
        return new XOneAccessibilityManager(context);
    }

    @ScriptAllowed
    public Object interrupt() {
        manager.interrupt();
        return null;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        return manager.isEnabled();
    }

    @ScriptAllowed
    public boolean isTouchExplorationEnabled() {
        return manager.isTouchExplorationEnabled();
    }

    @ScriptAllowed
    public boolean sendText(Object... args) {

        // Argument checks run before args[0] is read, so a missing text fails here rather than
        // with an index error.
        Utils.checkArgsNotNull("SendText", args);
        Utils.checkArgCount("SendText", args, 1);

        // The argument goes through StringUtils.asString, so numbers and other non-string values
        // are sent as text.
        final String sText = StringUtils.asString(args[0]);

        // sendAccessibilityEvent throws IllegalStateException when accessibility is off, so that
        // case returns false instead; true only means the event was handed to the manager.
        if (!manager.isEnabled())
            return false;

        AccessibilityEvent event = newEvent();
        // TYPE_ANNOUNCEMENT asks the active accessibility service, such as a screen reader, to
        // announce the event text.
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(sText);
        manager.sendAccessibilityEvent(event);

        return true;
    }
}
