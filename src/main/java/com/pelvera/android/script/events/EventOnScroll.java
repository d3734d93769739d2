/*
 * Gives scroll events to scripts as scroll deltas, scroll position and size. A static block adds
 * each of the six names to the shared type map in EventParamObject. Invoke answers those same
 * names without regard to case and passes any other name to the base class. The constructor sets
 * none of the six ints, so the caller assigns them after creating the object.
 */
package com.pelvera.android.script.events;

import typeinfo.FunctionInfoBuilder;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import activitysupport.Modes;

@ScriptAllowed
public final class EventOnScroll extends EventParamObject {
    /**
     * All are 0 until the caller sets them.
     */
    @ScriptAllowed
    public int dx, dy, scrollX, scrollY, width, height;

    static{
        // Registration happens when the class is first initialized, so the six names are in the
        // shared map from then on.
        EventOnScroll.registerTypeInfo();
    }

    public EventOnScroll(IXoneApp app, IXoneObject obj, String name){
        super(app, obj, name);
    }

    /**
     * Keys are lowercased with Locale.US, so "scrollX" is stored as "scrollx", the same form
     * Invoke's switch compares against. The same name registered again replaces the earlier entry.
     */
    public static void registerTypeInfo(){
        FunctionInfoBuilder funcInfo = new FunctionInfoBuilder("dx", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);

        funcInfo = new FunctionInfoBuilder("dy", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);

        funcInfo = new FunctionInfoBuilder("scrollX", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);

        funcInfo = new FunctionInfoBuilder("scrollY", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);

        funcInfo = new FunctionInfoBuilder("width", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);

        funcInfo = new FunctionInfoBuilder("height", Modes.MODE_MULTI);
        EventParamObject.mapTypeInfo.put(funcInfo.getName().toLowerCase(Locale.US), funcInfo);
    }

    @Override
    public Object Invoke(String funcName, int mode, Object[] parameters){
        String lowerName = funcName.toLowerCase(Locale.US);

        switch(lowerName){
            case "dx":
                return this.dx;
            case "dy":
                return this.dy;
            case "scrollx":
                return this.scrollX;
            case "scrolly":
                return this.scrollY;
            case "width":
                return this.width;
            case "height":
                return this.height;
        }

        return super.Invoke(funcName, mode, parameters);
    }

    @Override @ScriptAllowed
    public String toString(){
        // Prints all six values and then the base description.
        StringBuilder sb = new StringBuilder();

        sb.append("onScroll event object.");
        sb.append("\nDX: ").append(this.dx);
        sb.append("\nDY: ").append(this.dy);
        sb.append("\nScroll X: ").append(this.scrollX);
        sb.append("\nScroll Y: ").append(this.scrollY);
        sb.append("\nWidth: ").append(this.width);
        sb.append("\nHeight: ").append(this.height);
        sb.append(super.toString());

        return sb.toString();
    }
}
