/*
 * Lets scripts get payment provider objects by name and set the static packageName field of
 * TPVVConfiguration, all through Java reflection. getProvider turns a name into a class through
 * getProviderClass. That method checks a static cache, then a fixed alias table, and otherwise
 * treats the name as a class name. getProvider then builds a fresh instance through that class's
 * Context constructor. Every VBScript-facing interface method throws, so the object can only be
 * used from JavaScript.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.PaymentProvider;

import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

@ScriptAllowed @Keep
public final class PaymentManager extends BaseFunction implements IRuntimeObject {

	/**
	 * Shared by every instance. It caches resolved provider classes by requested name, and failed
	 * lookups are not stored, so they are retried on each call.
	 */
	private static final Map<String, Class<PaymentProvider>> mapProviders = new HashMap<>();
	private final Context context;

	/**
	 * Returns null when nothing is found, and getProvider turns that into an error. Example:
	 * "LorlaVan" misses the cache, is lowercased to "lorlavan", and resolves to the fixed class
	 * name. It is then cached under "LorlaVan" exactly as given. A later call with "lorlavan"
	 * therefore makes its own cache entry, which points to the same class.
	 */
	private Class<PaymentProvider> getProviderClass(String provider) {

		Class<PaymentProvider> clazz;

		clazz = mapProviders.get(provider);
		if (clazz != null)
			return clazz;

		// Known aliases, matched in any case, map to fixed class names. Any other value is looked
		// up as a class name exactly as it arrives.
		switch (provider.toLowerCase(Locale.US)) {
			case "lorlavan":
				// The raw Class result is cast unchecked, so nothing here checks that the class
				// really implements PaymentProvider; a mismatch only shows up at the cast in
				// getProvider.
				clazz = (Class) ReflectionUtils.getClassOrNull("com.pelvera.android.script.runtimeobjects.LorlaVanProvider");
				break;

			case "googlepay":
				clazz = (Class) ReflectionUtils.getClassOrNull("com.pelvera.android.googlepay.GooglePayProvider");
				break;

			default:
				clazz = (Class) ReflectionUtils.getClassOrNull(provider);
				break;
		}

		if (clazz == null)
			return null;

		mapProviders.put(provider, clazz);

		return clazz;
	}

	/**
	 * This and each of the other VBScript-facing IRuntimeObject methods throws
	 * UnsupportedOperationException, so use from VBScript fails at the first call.
	 */
	@Override
	public String getName() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	public PaymentManager(Context context) {
		// The application context is stored instead of the caller's context, and getProvider
		// passes it to every provider it builds.
		this.context = context.getApplicationContext();
		XOneJavascript.addFunctions(this);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "PaymentManager";
	}

	@Override
	public String getDefaultMethod() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public NamedNode GetTypeInfo(String name) {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public Object Invoke(String name, int id, Object[] args) {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args) {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	/**
	 * The name must be the single argument and must not be empty. Each call builds a new provider
	 * instance, because only the class is cached. The class needs a constructor that takes a
	 * single Context. A null instance from the reflective call ends in IllegalArgumentException
	 * rather than a null return.
	 */
	@ScriptAllowed
	public PaymentProvider getProvider(Object... args) {

		String provider;
		Class<PaymentProvider> clazz;
		PaymentProvider providerInterface;

		String methodName = "GetProvider";

		Utils.checkArgCount(methodName, args, 1);
		provider = StringUtils.toStringValue(args[0]);

		if (TextUtils.isEmpty(provider))
			throw new IllegalArgumentException(methodName + "(): Empty provider argument");

		// Case is kept, so class names resolve as written while aliases still match in any case.

		clazz = getProviderClass(provider);
		if (clazz == null)
			throw new IllegalArgumentException("Provider implementation for " + provider + " not found on this framework build");

		final Constructor contructor = ReflectionUtils.getConstructor(clazz, Context.class);

		providerInterface = (PaymentProvider) ReflectionUtils.invokeConstructor(contructor, this.context);
		if (providerInterface == null)
			throw new IllegalArgumentException("Cannot create new provider instance");

		return providerInterface;
	}

	@Override
	public ExecutionContext getScope() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@ScriptAllowed
	public void setPackageName(Object... args)
	{
		String packageName;

		String methodName = "SetPackageName";

		Utils.checkArgCount(methodName, args, 1);
		// A null argument converts to null here and is then rejected by the same emptiness check
		// as an empty string.
		packageName = StringUtils.toStringOrDefault(args[0], null);

		if (TextUtils.isEmpty(packageName))
			throw new IllegalArgumentException(methodName + "(): Empty package name");

		// The field is looked up on the class itself, not on an instance.
		final Field fieldPackageName = ReflectionUtils.getField(TPVVConfiguration.class, "packageName");
		if (fieldPackageName == null)
			throw new IllegalStateException(methodName + "(): Method not found");

		try {
			// Passing null as the target is how reflection writes a static field, so the new value
			// is global rather than tied to any object.
			fieldPackageName.set(null, packageName);
		} catch (IllegalAccessException e) {
			// The checked reflection exception is rethrown through ExceptionWrapper, so this
			// method declares no checked exceptions.
			throw ExceptionWrapper.wrap(e);
		}
	}
}
