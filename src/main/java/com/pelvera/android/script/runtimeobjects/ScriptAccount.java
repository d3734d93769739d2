/*
 * Wraps an android.accounts.Account so scripts can read its name and type, either as JavaScript
 * methods or through the name-based Invoke dispatcher. GetTypeInfo answers from a static table
 * describing the same two functions, and getScope delegates to the optional ScriptRuntime2.
 * Scripts cannot construct instances themselves.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import typeinfo.FunctionInfoBuilder;

@Keep
public final class ScriptAccount extends BaseFunction implements IRuntimeObject {
    private final Account account;
    private final ScriptRuntime2 scriptRuntime;

    /**
     * Built once per class load; keys are lower-cased so lookups ignore case.
     */
    private final static Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private static Map<String, NamedNode> createTypeInfoData() {
        final Map<String, NamedNode> map = new Hashtable<>();
        final FunctionInfoBuilder sig2 = new FunctionInfoBuilder("GetAccountName", Modes.MODE_SINGLE);
        map.put(sig2.getName().toLowerCase(), sig2);

        final FunctionInfoBuilder sig3 = new FunctionInfoBuilder("GetAccountType", Modes.MODE_SINGLE);
        map.put(sig3.getName().toLowerCase(), sig3);
        return map;
    }

    public ScriptAccount(final Account account, final ScriptRuntime2 rt) {
        super();
        // Rejecting null here lets both getters read account fields without further checks.
        if (account == null) throw new IllegalArgumentException("Account object cannot be null");
        this.account = account;
        this.scriptRuntime = rt;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object Invoke(final String name, final int invokeType, final Object[] arguments) {
        // Lower-cased with Locale.US so "GetAccountName" and "getaccountname" both reach the same
        // case; unknown names throw.
        final String functionName = name.toLowerCase(Locale.US);
        switch (functionName) {
            case "getaccounttype": return getAccountType();
            case "getaccountname": return getAccountName();
            default: throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
        }
    }

    @ScriptAllowed
    public String getAccountName() {
        return account.name;
    }

    @ScriptAllowed
    public String getAccountType() {
        return account.type;
    }

    @Override
    public String getName() {
        return "Account";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public Object GetPropertyManager(String name, Object[] parameters) {
        return null;
    }

    @Override
    public NamedNode GetTypeInfo(final String functionName) {
        final String key = functionName.toLowerCase();
        final Map<String, NamedNode> map = mapTypeInfo;
        // Returns null for any name outside the two registered functions.
        return map.containsKey(key) ? map.get(key) : null;
    }

    @Override
    public ExecutionContext getScope() {
        // Null when the object was built without a runtime.
        return scriptRuntime == null ? null : scriptRuntime.getExecutionContext();
    }

    public Account getWrappedAccount() {
        return this.account;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "ScriptAccount";
    }

    @Override
    public ScriptAccount call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Scripts calling the object as a constructor always get an exception, so instances come
        // only from Java code.
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }
}
