/*
 * Holds the names of one script scope: formal parameters in params and other names in locals, both
 * keyed by lower-case name so lookups ignore case. findObject checks the host's name first in the
 * default context, then params, then locals, so a parameter hides a local with the same name.
 * addResult must run before any local is stored. Two stacks keep frames: setCurrentFrame saves and
 * restores the running handler and pushFrame the active block, each pushing when given a frame and
 * popping when given null.
 */
package vbs.runtime;


import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import activitysupport.AbstractRenderer;
import activitysupport.Constants;
import activitysupport.ExecutionContext;
import activitysupport.ExecutionFrame;
import activitysupport.ResourceLoader;
import activitysupport.SelectableSource;
import activitysupport.SourceLocatedException;

public class ScriptScope implements ExecutionContext {
    public boolean strict;
    public IRuntimeObject host;
    public Hashtable params;
    public EvaluationStatement owner;
    public Stack handlerStack;
    public AbstractRenderer activeHandler;
    public Stack blockStack;
    public AbstractRenderer activeBlock;
    public boolean paused;
    public Hashtable locals;
    public ResourceLoader messages;
    public boolean autoDeclare;
    public boolean exitRequested;

    public boolean isPaused()	{
        return autoDeclare;
    }

    public boolean isFinished()	{
        return strict;
    }

    /**
     * Lists the names whose value is a SelectableSource, locals before params, in their stored
     * lower-case form; the order within each table follows the Hashtable.
     */
    public List getTrace() {
        List res = new ArrayList();

        for (Enumeration i=locals.keys();i.hasMoreElements();)	{
            String key = (String)i.nextElement();
            Object val = locals.get(key);
            if (val instanceof SelectableSource)
                res.add(key);
        }

        if (params!=null)
            for (Enumeration i=params.keys();i.hasMoreElements();)	{
                String key = (String)i.nextElement();
                Object val = params.get(key);
                if (val instanceof SelectableSource)
                    res.add(key);
            }

        return res;
    }

    /**
     * Both constructors call abort, so a new scope starts with autoDeclare set to true.
     */
    public ScriptScope(IRuntimeObject host, ResourceLoader resources) {
        this.host = host;
        params = new Hashtable();
        locals = new Hashtable();
        blockStack = new Stack();
        handlerStack = new Stack();
        abort();
        messages = resources;
    }

    public ScriptScope(IRuntimeObject host, ResourceLoader resources, boolean strict) {
        this.host = host;
        this.strict = strict;
        params = new Hashtable();
        locals = new Hashtable();
        blockStack = new Stack();
        handlerStack = new Stack();
        abort();
        messages = resources;
    }

    public AbstractRenderer getRootFrame() {
        return activeBlock;
    }

    public boolean hasError()	{
        return exitRequested;
    }

    public ExecutionFrame currentFrame() {
        return owner;
    }

    public boolean isBusy() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void step() {
        autoDeclare = false;
    }

    public void abort() {
        autoDeclare = true;
    }

    public void finish() {
        exitRequested = false;
    }

    public void reset() {
        exitRequested = true;
    }

    /**
     * Casts, so frame must be an EvaluationStatement or null.
     */
    public void restoreFrame(ExecutionFrame frame) {
        owner = (EvaluationStatement)frame;
    }

    /**
     * A frame becomes the active block and the previous one is saved; null restores the last saved
     * block, or null when none is left. E.g. pushFrame(A), pushFrame(B), then two null calls leave
     * A active and then nothing.
     */
    public void pushFrame(ExecutionFrame frame) {
        if (frame != null) {
            //DE AQUI ME LLEVO LA FUNCIÓN A LA PILA DE ACTIVOS
            if (activeBlock != null)
                blockStack.push(activeBlock);
            activeBlock = (AbstractRenderer)frame;
        } else if (blockStack.size() > 0)
            activeBlock = (AbstractRenderer)blockStack.pop();
        else {
            activeBlock = null;
        }
    }

    //Apila el marco en ejecución; con null recupera el anterior
    public void setCurrentFrame(ExecutionFrame frame) {
        // Calls must pair: each non-null frame needs one later null call to bring back the handler
        // that was active before it.
        if (frame != null) {
            if (activeHandler != null)
                handlerStack.push(activeHandler);
            activeHandler = (AbstractRenderer)frame;
        } else if (handlerStack.size() > 0)
            activeHandler = (AbstractRenderer)handlerStack.pop();
        else {
            activeHandler = null;
        }
    }

    public ExecutionFrame popFrame() {
        return activeHandler;
    }

    /**
     * An empty name falls back to the object's name, a null object removes the entry, and with no
     * name at all nothing happens; e.g. ("Total", x) is stored under "total".
     */
    public void setVariable(String name, IRuntimeObject obj) {
        if (StringUtils.isEmpty(name) && obj!=null)
            name = obj.getName();
        if (!StringUtils.isEmpty(name))	{
            if (obj!=null)
                locals.put(name.toLowerCase(Locale.US),obj);
            else
                locals.remove(name.toLowerCase(Locale.US));
        }
    }

    public IRuntimeObject findObject(String name, int context) {
        // The host matches its name case-insensitively, and only in the default context.
        if (context==Constants.DEFAULT_VALUE&&(!(host==null))){
            if (name.compareToIgnoreCase(host.getName())==0)
                return host;
        }

        //Pasamos a minusculas para las búsquedas sin desperdiciar más el .toLowerCase()
        String lowerName = name.toLowerCase(java.util.Locale.US);
        // Params are checked before locals, and a name found in neither returns null.
        if (params.containsKey(lowerName))	{
            return (IRuntimeObject)params.get(lowerName);
        }
        if (!locals.containsKey(lowerName))
            return null;
        return (IRuntimeObject)locals.get(lowerName);
    }

    /**
     * The names the script context and the debugger use for the lookups above: findRuntimeObject and
     * lookup are findObject, put is setVariable, push is setResult, and the variable names are
     * those of getTrace. The statement is the function this scope runs (restoreFrame).
     */
    public IRuntimeObject findRuntimeObject(String name, int context) {
        return findObject(name, context);
    }

    public IRuntimeObject lookup(String name, int context) {
        return findObject(name, context);
    }

    public void put(String name, IRuntimeObject obj) {
        setVariable(name, obj);
    }

    public void push(IRuntimeObject obj) {
        setResult(obj);
    }

    public List getVariableNames() {
        return getTrace();
    }

    public EvaluationStatement getStatement() {
        return owner;
    }

    /**
     * A strict scope does not see its parent scope's names.
     */
    public boolean isIsolated() {
        return strict;
    }

    /**
     * Throws once any local exists, so parameters must be added before anything else is stored; a
     * repeated parameter name replaces the earlier entry.
     */
    public void addResult(IRuntimeObject obj) {
        if (locals.size()>0)
            throw new SourceLocatedException(messages.fetch("SYS_MSG_VBS_PARAMERROR", "VBS Runtime Error. "+
                    "Formal parameter addition needs to be done before any other operation. "+
                    "This scope has already been used to add local elements."),-1,0);

        String key = obj.getName().toLowerCase(java.util.Locale.US);
        params.put(key,obj);
    }

    /**
     * An object with an empty name is ignored; a local with the same name is replaced.
     */
    public void setResult(IRuntimeObject obj) {
        if (!StringUtils.isEmpty(obj.getName()))	{
            String key = obj.getName().toLowerCase(Locale.US);
            locals.put(key, obj);
        }
    }

}
