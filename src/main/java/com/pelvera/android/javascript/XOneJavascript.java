/*
 * Hosts one process-wide JavaScript engine, either Rhino or a V8 engine loaded by reflection, and
 * routes every script call through getEngine, which creates the chosen engine on first use and
 * caches it in a static field. The engine type comes from a saved preference, the Android version
 * and whether the V8 class could be found. The class also keeps a code cache directory of dex
 * files: it writes compiled bytecode, merges dex files that have no loader into js_merged.dex,
 * runs dex2oat on Android N through P, and wipes the cache. The first call to
 * getCodeCacheDirectory needs a non-null context, because callers that pass null only reuse the
 * directory that call stored.
 */
package com.pelvera.android.javascript;

import app.script.DexFileFilter;
import app.script.DexLoaderCache;
import app.script.ScriptEngineType;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.DexCompiler;

import helpers.ReflectionUtils;
import errors.ExceptionWrapper;

import app.script.IncludeFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import activitysupport.ScriptDebugController;
import activitysupport.ScriptEngine;
import activitysupport.AppContext;

public class XOneJavascript {
	/**
	 * The preference file and key holding the engine's class name; saveEnginePreference writes it
	 * and getEngineType reads it.
	 */
	private static final String ENGINE_STATE_KEY = "engine_preferences_key";	
	private static final String ENGINE_STATE_FILE = "engine_preferences";
	
	/**
	 * Created lazily by runAsync; with a single thread, tasks run one at a time in submission
	 * order.
	 */
	public static ExecutorService executor;
	public static script.ScriptEngine rhinoEngine = null;
	public static ScriptEngine v8Engine = null;	
	public static DexCompiler dexCompiler = null;	
	public static File codeCacheDir = null;

	/**
	 * getEngineType and isV8Available test this against null to decide whether V8 may be used.
	 */
	public static final Class v8EngineClass =  ReflectionUtils.findClass("com.pelvera.android.javascript.v8.V8JavascriptEngine");

	
	public static synchronized void startEngine(AppContext context) {
		getEngine(context).reset();
	}	
	
	
	/**
	 * A null context sends getEngineType down its no-preference branch, which picks V8 on API 23+
	 * when the class exists and Rhino otherwise. It may therefore ignore a saved Rhino choice.
	 */
	public static synchronized ScriptDebugController getEngineState() {
		return getEngine(null).getDebugController();
	}
	
	/**
	 * The Rhino engine's debug session, or null while no Rhino engine exists or it debugs
	 * nothing. Unlike getEngineState, it never creates an engine.
	 */
	public static ScriptDebugController getDebugger() {
		return rhinoEngine == null ? null : rhinoEngine.getDebugController();
	}

	public static synchronized void releaseEngine() {
		getEngine(null).initialize();
	}
	
	
	/**
	 * Returns the number of input files deleted after a merge, 0 when there is nothing to merge,
	 * or -1 when the merge failed and the cache was wiped.
	 */
	public static int mergeDexFiles() {
		List<File> dexFiles = listDexFiles(XOneJavascript.getCodeCacheDirectory(null));
		List<File> toMerge = new ArrayList<File>();
		for(File f : dexFiles) {
			// Files for which DexLoaderCache reports a loader are left out of the merge and are
			// not deleted.
			if(DexLoaderCache.hasLoader(f)) continue;
			toMerge.add(f);
		}
		int size = toMerge.size();
		if(size == 0) return 0; // do not merge, nothing to merge
		// A lone js_merged.dex would only be merged into itself, so nothing happens.
		if(size == 1 && toMerge.get(0).getName().equals("js_merged.dex")) return 0;
		
		File output = getMergedDexFile();
		DexCompiler compiler = getDexCompiler();
		
		try {
			compiler.mergeDexFiles(output, toMerge, true);
		} catch (Exception ex) {
			logMessage("DEX file merging failed! Deleting code cache");
			// clearCodeCache resets the engine and deletes the whole cache directory, so no partly
			// merged output is left behind.
			toMerge.clear();
			clearCodeCache();
			return -1;
		} 
		logMessage("Merged dex files: " + size);
		// The old merged file can be one of the inputs; removing it keeps the new output from
		// being deleted. Example: a.dex, b.dex and js_merged.dex log 3, then 2 files are deleted
		// and 2 is returned.
		toMerge.remove(output);
		for(File f : toMerge) {
			Utils.deleteFile(f);
			// The .cur.prof file under oat/ that belongs to each deleted dex is removed as well.
			File optimized = new File(f.getParentFile(), "oat/" + f.getName() + ".cur.prof");
			Utils.deleteFile(optimized);
		}
		
		return toMerge.size();
	}

	/**
	 * The result is cached. On API 26+ R8 is tried first, then D8; otherwise, or if both fail, Dx
	 * is used. A NullPointerException is thrown if none can be instantiated.
	 */
	public static DexCompiler getDexCompiler() {
		if(dexCompiler != null) return dexCompiler;		
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
			dexCompiler = (DexCompiler) ReflectionUtils
					.createInstance("com.pelvera.android.dexcompiler.r8.R8DexCompiler");
			if (dexCompiler != null) return  dexCompiler;
			dexCompiler = (DexCompiler) ReflectionUtils
					.createInstance("com.pelvera.android.dexcompiler.r8.D8DexCompiler");
			if (dexCompiler != null) return dexCompiler;
		}
		dexCompiler =  (DexCompiler) ReflectionUtils.createInstance("com.pelvera.android.dexcompiler.dx.DxDexCompiler");
		if(dexCompiler == null) throw new NullPointerException("Dex compiler not found");
		return dexCompiler;
	}	
	
	public static File getMergedDexFile() {
		return new File(getCodeCacheDirectory(null), "js_merged.dex");
	}
	
	/**
	 * Returns a new mutable list, which is empty when the directory is missing or unreadable and
	 * listFiles returns null.
	 */
	public static List<File> listDexFiles(File target) {
		File[] ff = target.listFiles(new DexFileFilter(target));
		if(ff == null || ff.length == 0) return new ArrayList<File>();
		List<File> temp = new ArrayList<File>();
		for(File f : ff) {
			if(f == null) continue;
			temp.add(f);
		}
		return temp;
	}	
	
	public static void clearCodeCache() {
		// The engine is restarted before its dex files are deleted. This needs codeCacheDir to be
		// set already, because a null context is passed.
		resetEngine();

		Utils.deleteDirectoryQuietly(getCodeCacheDirectory(null));
			
	}
	
	public static void resetEngine() {
		getEngine(null).start();
	}	
	
	
	/**
	 * A failed deletion is only logged, and the existing directory is then kept. Only a missing
	 * directory is created again.
	 */
	public static void recreateCodeCacheDirectory(AppContext context) {
		File file = getCodeCacheDirectory(context);
		if (file.exists()) {
			try {
				Utils.deleteDirectory(file);
			} catch (Exception e) {
				e.printStackTrace();
				logMessage("clearDiskClassCache(): Directory deletion failed");
			}
		}

		if (!file.exists() && !file.mkdirs())
			logMessage("clearDiskClassCache(): Cannot recreate cache directory");
	}	

	
	public static void clearAllCaches(AppContext context) {
		resetEngine();		
		recreateCodeCacheDirectory(context);	
	}	
	
	
	/**
	 * apply writes in the background. The new type is used by the next getEngineType call that has
	 * a context, but an engine already cached under the other type stays alive.
	 */
	public static void saveEnginePreference(AppContext context, ScriptEngineType type) {
		SharedPreferences prefs = context.getSharedPreferences(ENGINE_STATE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ENGINE_STATE_KEY, type.getClassName());
		editor.apply();
	}	

	
	/**
	 * Only API 24 to 28 reach dex2oat; other versions, or a missing or non-executable binary, just
	 * log and return. Example: level 13 on API 28 with arm64 writes oat/arm64/<name>.odex and adds
	 * the deduplicate, compact-dex and class-loader-context flags.
	 */
	public static void compileDexToNative(File dexFile, String name, int level) {
		int apiVersion = Build.VERSION.SDK_INT;
		
		if(apiVersion < Build.VERSION_CODES.N) {
			logMessage("Script optimization level is >= 11, but Android version is lower than Nougat. Native code compilation is unavailable");
			return;
		}
		
		if(apiVersion >= Build.VERSION_CODES.Q) {
			logMessage("Script optimization level is >= 11, but Android version is greater than Oreo. Direct native code compilation is unavailable, compilation will be done in the background");
			return;
		}

		File compiler = new File("/system/bin/dex2oat");
		if(!compiler.exists()) {
			logMessage("Compiler executable /system/bin/dex2oat does not exist. Skipping compilation of javascript code");
			return;
		}		
		
		if(!compiler.canExecute()) {
			logMessage("Cannot execute compiler /system/bin/dex2oat, insufficient permissions. Skipping compilation of javascript code");
			return;
		}
		
		try {
			String architecture = getArchitecture();
			String odexPath;
			File oatFile;
			// From API 26 dex2oat output goes to oat/<arch>/<name>.odex; on API 24 and 25 it goes
			// to optimized/<name>.dex.
			if(apiVersion >= Build.VERSION_CODES.O) {
				odexPath = "oat/" + architecture + "/" + name + ".odex";
				oatFile = new File(dexFile.getParentFile(), odexPath);
			} else {
				odexPath = "optimized/" + name + ".dex";
				oatFile = new File(dexFile.getParentFile(), odexPath);
			}
			File parentDir = oatFile.getParentFile();
			if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
				throw new IOException("Cannot create directory "
						+ parentDir.getAbsolutePath());
			// dex2oat command line
			StringBuilder command = new StringBuilder();
			command.append(compiler.getAbsolutePath())
					.append(" --instruction-set=")
					.append(architecture)
					.append(" --dex-file=")
					.append(dexFile.getAbsolutePath())
					.append(" --oat-file=")
					.append(oatFile.getAbsolutePath())
					.append(" --compiler-filter=everything");
			// The deduplicate and compact-dex flags are added only on API 28, so a higher level on
			// API 27 changes nothing.
			if ((level >= 12)
					&& (apiVersion == Build.VERSION_CODES.P))
				command.append(" --deduplicate-code=true");
			if ((level >= 13)
					&& (apiVersion == Build.VERSION_CODES.P))
				command.append(" --compact-dex-level=none");
			if (apiVersion > Build.VERSION_CODES.O)
				command.append(" --class-loader-context=&");
			Utils.executeCommand(command);
		} catch(RuntimeException re) {
			throw re;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}	
	
	
	/**
	 * Maps os.arch to dex2oat instruction-set names; null or unknown values fall back to arm.
	 */
	public static String getArchitecture() {
		String arch = System.getProperty("os.arch");
		if (arch == null)
			return "arm";
		switch (arch) {
		case "aarch64":
			return "arm64";
		case "i686":
			return "x86";
		case "x86":
			return "x86";
		case "x86_64":
			return "x86_64";
		case "arm":
		default:
			return "arm";
		}
	}	
	
	
	public static boolean isV8Available() { return v8EngineClass != null; }

	/**
	 * The Future that submit returns is dropped, so the callable's result or exception stays
	 * inside it.
	 */
	public static void runAsync(Callable runnable) {
		if(executor == null) executor = Executors.newSingleThreadExecutor();
		executor.submit(runnable);
	}

	/**
	 * Clearing both fields makes the next getEngine call build a new engine.
	 */
	public static void closeEngines() {
		Utils.closeQuietly(rhinoEngine);
		Utils.closeQuietly(v8Engine);
		rhinoEngine = null;
		v8Engine = null;		
	}

	public static void logMessage(String msg) {
		if (TextUtils.isEmpty(msg)) return;
		Utils.log("XOneJavaScript", msg);
	}

	/**
	 * The first successful call fixes the directory for the process (getCodeCacheDir on API 21+,
	 * getCacheDir before that). Later contexts are ignored, but the directory is recreated if it
	 * was deleted.
	 */
	public static File getCodeCacheDirectory(AppContext context) {
		if (codeCacheDir != null) {
			ensureDirectory(codeCacheDir);
			return codeCacheDir;
		}
		if(context == null) throw new NullPointerException("Error, IXoneAndroidApp is null");
		File cacheDir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			cacheDir = context.getCodeCacheDir();
		else cacheDir = context.getCacheDir();

		codeCacheDir = cacheDir;
		ensureDirectory(codeCacheDir);
		return codeCacheDir;
	}

	public static Object callObject(Object obj, Object... args) {
		return getEngine(null).invoke(obj, args);
	}

	public static ScriptableObject getGlobalScope() {
		return (ScriptableObject) getEngine(null).getResult();
	}

	/**
	 * The Android context is cast to AppContext, so any other Context subclass throws
	 * ClassCastException.
	 */
	public static Object executeScript(android.content.Context context, Map reservedParams,
                                          IncludeFile includeFile) {
		return getEngine((AppContext) context).evaluateScript(reservedParams, includeFile);
	}

	public static Object invokeWithContext(android.content.Context context, Object object,
                                              Map reservedParams, Object... args) {
		return getEngine((AppContext) context).invokeWithArgs(object, reservedParams, args);
	}

	public static Object evaluateScript(android.content.Context context,
			String aCode, String aSource, Map aObjectsMap,
			Map reservedParams) {
		return getEngine((AppContext) context).callRemote(aCode, aSource,
				aObjectsMap, reservedParams);
	}

	/**
	 * Only the Rhino engine exposes methods here; under V8 this does nothing.
	 */
	@Keep
	public static void addFunctions(Scriptable scope) {
		Context context = Utils.getAppContext();
		ScriptEngine engine = getEngine((AppContext)context);
		if(engine instanceof script.ScriptEngine)
			((script.ScriptEngine)engine).exposeMethods(scope);
	}

	@Keep
	public static void addFunctions(Collection<Method> aCollection,
                                       Scriptable scope, Object instance) {
		// Each method is wrapped and bound to the instance, then stored under its plain name.
		// Overloads that share a name overwrite each other, and the last one wins.
		if (aCollection == null || aCollection.isEmpty()) return;
		for (Method m : aCollection) {
            String functionName = m.getName();
            BaseFunctionJavaMethodWrapper baseFunctionWrapper = new BaseFunctionJavaMethodWrapper(instance,m);
            ScriptableObject.putProperty(scope, functionName, baseFunctionWrapper);
		}
	}

	/**
	 * Exposes the methods of the instance in the global scope, each under its own name.
	 */
	@Keep
	public static void addFunctions(Collection<Method> aCollection, Object instance) {
		// getGlobalScope casts the engine result to ScriptableObject.
		Scriptable scope = getGlobalScope();
		if (scope != null)
			addFunctions(aCollection, scope, instance);
	}

	@Keep
	public static void addFunctions(Collection<Method> aCollection, Scriptable scope) {
		if(aCollection == null || aCollection.isEmpty()) return;
		
		for(Method m : aCollection) {
            String functionName = m.getName();
            // The wrapper takes the scope itself as its target object, not a separate instance.
            BaseFunctionJavaMethodWrapper baseFunctionWrapper = new BaseFunctionJavaMethodWrapper(scope, m);
			ScriptableObject.putProperty(scope, functionName, baseFunctionWrapper);
		}
	}

	@Keep
	public static void addFunctions(ArrayList<Method> aCollection, Scriptable scope, Object instance) {
		if(aCollection == null || aCollection.isEmpty()) return;
		
		for(Method m : aCollection) {
            String functionName = m.getName();
            BaseFunctionJavaMethodWrapper baseFunctionWrapper = new BaseFunctionJavaMethodWrapper(instance, m);
			ScriptableObject.putProperty(scope, functionName, baseFunctionWrapper);
		}
	}

	/**
	 * Java chooses this overload over the Collection one for an ArrayList argument, so such
	 * callers go through the Rhino engine's registerMethods and get nothing under V8.
	 */
	@Keep
	public static void addFunctions(ArrayList<Method> aCollection, Scriptable scope) {
		ScriptEngine engine = getEngine(null);
		if(engine instanceof script.ScriptEngine)
			((script.ScriptEngine) engine).registerMethods(aCollection, scope);
	}

	public static Object callFunction(Function f, Object... args) {
		return getEngine(null).invoke(f, args);
	}

	/**
	 * Example: no saved value means V8 by default, which becomes Rhino below API 23 or when the V8
	 * class is missing. A saved Rhino name is returned as it is.
	 */
	public static ScriptEngineType getEngineType(AppContext context) {
		if (context == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& v8EngineClass != null)
				return ScriptEngineType.V8;
			else
				return ScriptEngineType.Rhino;
		}
		SharedPreferences prefs = context.getSharedPreferences(ENGINE_STATE_FILE,
				Context.MODE_PRIVATE);
		String value = prefs.getString(ENGINE_STATE_KEY,
				ScriptEngineType.V8.getClassName());
		ScriptEngineType type = ScriptEngineType.fromClassName(value);
		if (type == ScriptEngineType.V8
				&& (v8EngineClass == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
			return ScriptEngineType.Rhino;

		return type;
	}

	public static ScriptEngine getEngine(AppContext context) {
		ScriptEngine engine = findEngine(context, true);
		if (engine == null)
			throw new IllegalStateException("engine == null");

		return engine;
	}

	public static ScriptEngine getRhinoEngine(AppContext context) {
		if (rhinoEngine == null)
			rhinoEngine = new script.ScriptEngine(context);

		return rhinoEngine;
	}

	/**
	 * The engine is built through a reflected constructor that takes one AppContext argument.
	 */
	public static ScriptEngine getV8Engine(AppContext context) {
		if(v8Engine == null) {
			Class[] constructorArgs = {AppContext.class};
			Constructor constructor = ReflectionUtils.getConstructor(v8EngineClass, constructorArgs);
			Object[] actualArgs = {  context };
			v8Engine = ((ScriptEngine) ReflectionUtils.invokeConstructor(constructor, actualArgs));
			if(v8Engine == null)
				throw new IllegalArgumentException("Cannot instantiate V8 engine");
		}
		return v8Engine;
	}

	/**
	 * The type is worked out again on every call, so a changed preference switches engines while
	 * the other one stays cached. With autocreate false, null is returned for an engine not yet
	 * built.
	 */
	public static ScriptEngine findEngine(AppContext context, boolean autocreate) {
		ScriptEngineType type = getEngineType(context);
		if (type == ScriptEngineType.V8) {
			if (!autocreate && v8Engine == null)
				return null;
			else
				return getV8Engine(context);
		} else {
			if (!autocreate && rhinoEngine == null)
				return null;
			else
				return getRhinoEngine(context);
		}
	}

	/**
	 * A null directory is accepted and nothing is done.
	 */
	public static void ensureDirectory(File dir) {
		if (dir == null || dir.exists() || dir.mkdirs())
			return;
		throw new RuntimeException("Cannot create code cache directory");
	}

	/**
	 * Any existing file of the same name is deleted and rewritten. IOException is wrapped, and the
	 * stream is closed in every case.
	 */
	public static File writeDexFile(AppContext context, byte[] data, String name) {
		if (data == null)
			throw new NullPointerException("Error, empty dex bytecode array");
		File dexFile = new File(getCodeCacheDirectory(context), name + ".dex");
		if (dexFile.exists()) dexFile.delete();
		FileOutputStream s = null;
		try {
			s = new FileOutputStream(dexFile);
			s.write(data);
		} catch (IOException ex) {
			throw ExceptionWrapper.wrap(ex);
		} finally {
			Utils.closeQuietly(s);
		}
		return dexFile;
	}
}
