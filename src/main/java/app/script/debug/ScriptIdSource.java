/*
 * Source of every id an object exposes, returned as an array.
 */
package app.script.debug;

public interface ScriptIdSource {

    Object[] getAllIds();
}
