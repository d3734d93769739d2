/*
 * Contract for objects reached by name at runtime: per-property type lookup, method invocation
 * with flags and optional arguments, and access to name, default method, scope and property
 * managers.
 */
package xone.interfaces;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import mp.Scope;
import mp.TypeInfo;
import mp.PropertyManagerException;

@Keep
public interface IRuntimeObject
{
    TypeInfo GetTypeInfo(@NonNull String property);
    Object Invoke(@NonNull String method, int flags, @Nullable Object[] arguments) throws Exception;
    String getName();
    String getDefaultMethod();
    Scope getScope();
    Object GetPropertyManager(String property, @Nullable Object[] aArgs) throws PropertyManagerException;
}
