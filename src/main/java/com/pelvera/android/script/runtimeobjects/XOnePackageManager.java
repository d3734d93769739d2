/*
 * Exposes Android package queries, APK installation and running-app listings to the scripting
 * runtime through one object. Scripts reach it either by name through Invoke, which lower-cases
 * the name and switches to a worker method, or directly through the methods marked ScriptAllowed,
 * while GetTypeInfo answers from a static table of signatures. Installation runs from argument
 * parsing through file checks, version and signature comparison against the installed copy, and
 * then a PackageInstaller session, with a single-APK fallback through Utils.installApk. Every
 * method reads the application context and PackageManager captured at construction, and results go
 * back to scripts as Rhino arrays and objects.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import app.http.ConstantFunction;

import app.script.ScriptConverters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ModuleInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.receivers.FrameworkAppInstallerReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import errors.ExceptionWrapper;

import xone.exceptions.PluginException;

import typeinfo.FunctionInfoBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

@ScriptAllowed
public final class XOnePackageManager extends BaseFunction
		implements IRuntimeObject
{
	/**
	 * Built once when the class loads. It maps each lower-cased function name to its signature,
	 * which lets GetTypeInfo match names case-insensitively, as Invoke does.
	 */
	public static final Map typeInfoMap = createTypeInfoData();
	
	/**
	 * The application-wide context, not the one passed in. The PackageManager below and every
	 * system service lookup are taken from it.
	 */
	public final Context appContext;
	public final PackageManager packageManager;
	
	@Keep
	public XOnePackageManager(Context context, IXoneApp app)
	{
		// Calling getApplicationContext here means an activity passed as context is not the one
		// kept.
		this.appContext = context.getApplicationContext();
		this.packageManager = appContext.getPackageManager();
		
		XOneJavascript.addFunctions(this);
	}
	
	/**
	 * Every signature on legitApk must equal some signature on packageToCheck, and extra
	 * signatures on the checked package are allowed. For example, legit {A} against checked {A, B}
	 * passes, but legit {A, B} against checked {A} throws on B. An empty or null array on either
	 * side throws before any comparison.
	 */
	public static void checkSignatures(PackageInfo legitApk, PackageInfo packageToCheck) {
		Signature[] legitSignatures = legitApk.signatures;
		Signature[] checkedSignatures = packageToCheck.signatures;
		
		if (legitSignatures == null || legitSignatures.length == 0) {
			throw new PluginException("Error, no signatures found on legit APK");
		}
		
		if (checkedSignatures == null || checkedSignatures.length == 0) {
			throw new PluginException("Error, no signatures found on package to be checked");
		}
		
		for (Signature s1 : legitSignatures) {
			boolean match=false;
			for (Signature s2 : checkedSignatures) {
				if (s1.equals(s2)) {
					match=true;
					break;
				}
			}
			
			if (!match) {
				throw new PluginException("APK signature does not match, cannot continue installation");
			}
		}
	}
	
	/**
	 * The function name keeps its mixed case inside the builder, but the map key is lower-cased
	 * with Locale.US. This keeps the keys fixed whatever the device locale is, and it matches the
	 * lower-casing done in GetTypeInfo and Invoke.
	 */
	private static Map createTypeInfoData()
	{
		Map map = new Hashtable();
		
		FunctionInfoBuilder getPackageInfoSig =
				new FunctionInfoBuilder("GetPackageInfo", Modes.MODE_SINGLE);
		getPackageInfoSig.addParameter("PackageName", 1, false);
		map.put(getPackageInfoSig.getName().toLowerCase(Locale.US),
				getPackageInfoSig);
		
		FunctionInfoBuilder isInstalledSig =
				new FunctionInfoBuilder("IsInstalled", Modes.MODE_SINGLE);
		isInstalledSig.addParameter("PackageName", 1, false);
		isInstalledSig.addParameter("IncludeDisabled", 6, true);
		map.put(isInstalledSig.getName().toLowerCase(Locale.US),
				isInstalledSig);
		
		FunctionInfoBuilder installedPackagesSig =
				new FunctionInfoBuilder("GetInstalledPackages", Modes.MODE_SINGLE);
		map.put(installedPackagesSig.getName().toLowerCase(Locale.US),
				installedPackagesSig);
		
		FunctionInfoBuilder installedPackageNamesSig =
				new FunctionInfoBuilder("GetInstalledPackageNames", Modes.MODE_SINGLE);
		map.put(installedPackageNamesSig.getName().toLowerCase(Locale.US),
				installedPackageNamesSig);
		
		FunctionInfoBuilder installPackageSig =
				new FunctionInfoBuilder("InstallPackage", Modes.MODE_SINGLE);
		installPackageSig.addParameter("PackagePath", 1, false);

		map.put(installPackageSig.getName().toLowerCase(Locale.US),
				installPackageSig);
		
		FunctionInfoBuilder runningAppsSig =
				new FunctionInfoBuilder("GetRunningApps", Modes.MODE_SINGLE);
		map.put(runningAppsSig.getName().toLowerCase(Locale.US),
				runningAppsSig);
		
		FunctionInfoBuilder installPermissionSig =
				new FunctionInfoBuilder("IsPackageInstallPermissionGranted", Modes.MODE_SINGLE);
		map.put(installPermissionSig.getName().toLowerCase(Locale.US),
				installPermissionSig);
		
		FunctionInfoBuilder isAppSuspendedSig =
				new FunctionInfoBuilder("IsAppSuspended", Modes.MODE_SINGLE);
		isAppSuspendedSig.addParameter("PackageName", 1, true);
		map.put(isAppSuspendedSig.getName().toLowerCase(Locale.US),
				isAppSuspendedSig);
		
		FunctionInfoBuilder checksumSig =
				new FunctionInfoBuilder("GetChecksum", Modes.MODE_SINGLE);
		checksumSig.addParameter("PackageName", 1, false);
		map.put(checksumSig.getName().toLowerCase(Locale.US),
				checksumSig);
		
		FunctionInfoBuilder installedModulesSig =
				new FunctionInfoBuilder("GetInstalledModules", Modes.MODE_SINGLE);
		map.put(installedModulesSig.getName().toLowerCase(Locale.US),
				installedModulesSig);
		
		FunctionInfoBuilder permissionGroupsSig =
				new FunctionInfoBuilder("GetAllPermissionGroups", Modes.MODE_SINGLE);
		map.put(permissionGroupsSig.getName().toLowerCase(Locale.US),
				permissionGroupsSig);
		
		FunctionInfoBuilder permissionsByGroupSig =
				new FunctionInfoBuilder("GetPermissionsByGroup", Modes.MODE_SINGLE);
		permissionsByGroupSig.addParameter("PermissionGroupName", 1, false);
		map.put(permissionsByGroupSig.getName().toLowerCase(Locale.US),
				permissionsByGroupSig);
		
		return map;
	}
	
	/**
	 * Throws when the service lookup returns null or an object of another type, so callers never
	 * receive a null manager.
	 */
	private ActivityManager getActivityManager()
	{
		Object activityManager =
				getApp().getSystemService(Context.ACTIVITY_SERVICE);
		
		if (!(activityManager instanceof ActivityManager))
		{
			throw new IllegalStateException("Cannot obtain ActivityManager " +
					"service instance");
		}
		
		return (ActivityManager)activityManager;
	}
	
	private AppContext getApp()
	{
		// The cast throws ClassCastException when the application object is not an AppContext.
		// resolveApkFile and getActivityManager depend on this.
		return (AppContext)appContext.getApplicationContext();
	}
	
	/**
	 * IMPORTANCE_BACKGROUND is reported as "cached", not "background". An importance value with no
	 * case here comes back as its decimal digits.
	 */
	public static String importanceToString(
			ActivityManager.RunningAppProcessInfo appProcess)
	{
		switch(appProcess.importance)
		{
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				return "foreground";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
				return "foreground_service";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
				return "perceptible";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
				return "top_sleeping";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				return "visible";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
				return "service";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
				return "cant_save_state";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				return "cached";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
				return "gone";
			default:
				return String.valueOf(appProcess.importance);
		}
	}
	
	@Override
	public NamedNode GetTypeInfo(String name)
	{
		// A null name throws NullPointerException here. An unknown name returns null instead of
		// throwing, while Invoke throws for the same name.
		name = name.toLowerCase(Locale.US);
		
		return (typeInfoMap.containsKey(name) ?
				((NamedNode) typeInfoMap.get(name)) : null);
	}
	
	@Override
	public Object Invoke(String name, int mode, Object[] args)
	{
		name = name.toLowerCase(Locale.US);
		// The mode argument is ignored, so each function behaves the same in every mode. Each case
		// passes args through unchanged, and the worker method does its own argument checks.
		switch (name)
		{
			case "installpackage":
				return installPackage(args);
			case "getinstalledpackages":
				return getInstalledPackages();
			case "getinstalledpackagenames":
				return getInstalledPackageNames();
			case "getpackageinfo":
				return getPackageInfo(args);
			case "isinstalled":
				return isInstalled(args);
			case "getrunningapps":
				return getRunningApps();
			case "ispackageinstallpermissiongranted":
				return isPackageInstallPermissionGranted();
			case "isappsuspended":
				return isAppSuspended(args);
			case "getchecksum":
				return getChecksum(args);
			case "getinstalledmodules":
				return getInstalledModules();
			case "getallpermissiongroups":
				return getAllPermissionGroups();
			case "getpermissionsbygroup":
				return getPermissionsByGroup(args);
			default:
			{
				throw new IllegalArgumentException(getName() + ": Function/" +
						"method/property " + name + " not implemented.");
			}
		}
	}
	
	/**
	 * The path is resolved against the execution path using the app's user agent and files path.
	 * The checks run in order, from existence to being a regular file, then readability, then a
	 * positive length, so each failure names the first problem found. For example, a directory
	 * fails as "is not an APK file", and a zero-byte file fails as an invalid size of 0.
	 */
	public final File resolveApkFile(String sourceFunction, String packagePath)
	{
		final AppContext app = getApp();
		File apkFile = Utils.getFileFromExecutionPath(
				app.getUserAgent(),
				app.getAppFilesPath(),
				packagePath);
		
		if (!apkFile.exists())
		{
			throw ExceptionWrapper.argumentError(sourceFunction + "(): APK file " +
					apkFile.getAbsolutePath() + " does not exist");
		}
		if (!apkFile.isFile())
		{
			throw ExceptionWrapper.argumentError(sourceFunction + "(): Path " +
					apkFile.getAbsolutePath() + " is not an APK file");
		}
		if (!apkFile.canRead())
		{
			throw ExceptionWrapper.stateError(sourceFunction + "(): Insufficient " +
					"permissions, APK file " + apkFile.getAbsolutePath() + " " +
					"is not readable");
		}
		
		long size = apkFile.length();
		if (size <= 0)
		{
			throw ExceptionWrapper.stateError(sourceFunction + "(): Invalid file " +
					"size " + size + " for APK file " +
					apkFile.getAbsolutePath());
		}
		
		return apkFile;
	}
	
	public final PackageInfo getApkPackageInfo(File fApk)
	{
		return getApkPackageInfoWithFlags(fApk, 0);
	}
	
	/**
	 * The file must exist and be a regular file, and a null file throws NullPointerException. The
	 * PackageManager returns null when it cannot parse the archive, so callers must handle a null
	 * result.
	 */
	public final PackageInfo getApkPackageInfoWithFlags(File fApk, int flags)
	{
		if (fApk == null)
		{
			throw new NullPointerException("getApkPackageName(): Error, fApk == null");
		}
		
		if (!fApk.exists())
		{
			throw ExceptionWrapper.argumentError("getApkPackageName(): Error, APK file " +
					fApk.getAbsolutePath() + " does not exist");
		}
		
		if (!fApk.isFile())
		{
			throw ExceptionWrapper.stateError("getApkPackageName(): Error, path " +
					fApk.getAbsolutePath() + " is not an APK file");
		}
		
		return packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(), flags);
	}
	
	@Override
	public Object GetPropertyManager(String memberName, Object[] args)
	{
		return null;
	}
	
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
	  // Calling the object as a function from a script builds a fresh instance on the same
	  // application context. The constructor does not use the app argument, so passing null loses
	  // nothing.
	  return new XOnePackageManager(appContext, null);
	}
	
	@Override
	public String getDefaultMethod()
	{
		return null;
	}
	
	@Override
	public String getName()
	{
		return "PackageManager";
	}
	
	@Override
	public ExecutionContext getScope()
	{
		return null;
	}
	
	public final PackageInstaller getPackageInstaller2() {
		return appContext.getPackageManager().getPackageInstaller();
	}
	
	/**
	 * APK files whose package info cannot be read are skipped, and the first readable name sets
	 * the package name that the others must match. For example, base.apk and split.apk both named
	 * com.a give "com.a", while com.a with com.b throws. When every file is unreadable the name
	 * stays null and the empty check throws.
	 */
	public final String getSplitApksPackageName(List/*<File>*/ apkFiles) {
		if (apkFiles == null || apkFiles.isEmpty()) {
			throw new IllegalArgumentException("APK file array is empty");
		}
		
		String pkg=null;
		
		for (int i=0; i<apkFiles.size(); i++) {
			File f = (File) apkFiles.get(i);
			// A null entry throws with its index, not being skipped like an unparseable file.
			if (f == null) {
				throw new IllegalArgumentException("APK file at index "+i+" is empty");
			}
			
			PackageInfo pi = getApkPackageInfo(f);
			if (pi != null) {
				String apkPackageName = pi.packageName;
				if (pkg == null) {
					pkg = apkPackageName;
				} else if (!TextUtils.equals(pkg, apkPackageName)) {
					throw new IllegalArgumentException("Split APKs to install have a different package name");
				}
			}
		}
		
		if (TextUtils.isEmpty(pkg)) {
			throw new IllegalArgumentException("Cannot obtain APK package name");
		}
		
		return pkg;
	}
	
	public final NativeArray getRunningAppsLegacy()
	{
		List<ActivityManager.RunningAppProcessInfo> appProcesses = getActivityManager()
				.getRunningAppProcesses();
		
		// The array is sized from the process list, and each index is filled in order so the
		// script sees no gaps.
		NativeArray jsArray = new NativeArray(appProcesses.size());
		for (int i=0; i<appProcesses.size(); i++)
		{
			ActivityManager.RunningAppProcessInfo appProcess = appProcesses.get(i);
			
			NativeObject jsAppProcess = new NativeObject();
			// Each entry is exposed as a zero-argument function returning a fixed value, giving
			// scripts a getter-style interface. The "getPackageName" entry carries the process
			// name.
			ScriptableObject.putProperty(jsAppProcess, "getPackageName", new ConstantFunction(appProcess.processName));
			ScriptableObject.putProperty(jsAppProcess, "getImportance", new ConstantFunction(importanceToString(appProcess)));
			ScriptableObject.putProperty(jsAppProcess, "getUid", new ConstantFunction(appProcess.uid));
			ScriptableObject.putProperty(jsAppProcess, "getPid", new ConstantFunction(appProcess.pid));
			
			ScriptableObject.putProperty(jsArray, i, jsAppProcess);
		}
		return jsArray;
	}
	
	@ScriptAllowed
	public NativeArray getAllPermissionGroups() {
		// Group entries that are null or have an empty name are dropped, so the returned array
		// holds only names that can be used.
		List/*<PermissionGroupInfo>*/ permGroups = packageManager.getAllPermissionGroups(0);
		List/*<String>*/ permGroupNames = new ArrayList();
		
		for (Iterator it = permGroups.iterator(); it.hasNext();) {
			PermissionGroupInfo info = (PermissionGroupInfo) it.next();
			if (info == null) {
				continue;
			}
			String permUrl = info.name;
			if (TextUtils.isEmpty(permUrl)) {
				continue;
			}
			
			permGroupNames.add(permUrl);
		}
		
		return ScriptConverters.listToScriptArray(permGroupNames);
	}
	
	@ScriptAllowed // API level 31
	public boolean getChecksum(Object...objs) {
		Utils.checkArgCount("GetChecksum", objs, 1);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			throw new UnsupportedOperationException("GetChecksum".concat("(): Cannot get app checksums on API levels below 31 (Android 11)"));
		}
		
		throw new UnsupportedOperationException();
	}
	
	@ScriptAllowed // API level 29
	public NativeArray getInstalledModules() {
		// PackageManager.getInstalledModules exists only from API 29. Older devices get an
		// exception rather than an empty list.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			throw new UnsupportedOperationException("GetInstalledModules".concat("(): Cannot get installed modules on API levels below 29 (Android 10)"));
		}
		
		List/*<ModuleInfo>*/ modules = packageManager.getInstalledModules(PackageManager.MATCH_ALL);
		List/*<ScriptModuleInfo>*/ scriptModules = new ArrayList();
		
		for (Iterator it = modules.iterator(); it.hasNext();) {
			ModuleInfo module = (ModuleInfo) it.next();
			if (module == null) {
				continue;
			}
			
			// Each module is wrapped in ScriptModuleInfo so it can be exposed to scripts.
			scriptModules.add(new ScriptModuleInfo(module));
		}
		
		return ScriptConverters.listToScriptArray(scriptModules);
	}
	
	@ScriptAllowed
	public NativeArray getInstalledPackageNames() {
		// Flags of 0 ask for basic package data only. The names keep the order the PackageManager
		// returns.
		List/*<PackageInfo>*/ packs = packageManager.getInstalledPackages(0);
		Object[] packageNames = new Object[packs.size()];
		
		for (int i = 0; i < packs.size(); i++) {
			packageNames[i] = ((PackageInfo) packs.get(i)).packageName;
		}
		
		return new NativeArray(packageNames);
	}
	
	@ScriptAllowed
	public NativeArray getInstalledPackages() {
		try {
			List/*<PackageInfo>*/ packs = packageManager.getInstalledPackages(0);
			Object[] packages = new Object[packs.size()];
			
			for (int i = 0; i < packs.size(); i++) {
				PackageInfo pi = (PackageInfo) packs.get(i);
				// A separate ApplicationInfo lookup is made for each package. If any listed
				// package cannot be found at that moment, the whole call fails with the wrapped
				// exception instead of skipping it.
				ApplicationInfo ai = packageManager.getApplicationInfo(pi.packageName, 0);
				packages[i] = new ScriptPackageInfo(appContext, packageManager, ai, pi);
			}
			
			return new NativeArray(packages);
		} catch (PackageManager.NameNotFoundException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	@ScriptAllowed
	public ScriptPackageInfo getPackageInfo(Object... args) {
		// The argument array and its elements must be non-null, and exactly one argument is
		// accepted. The name is converted to a string before ScriptPackageInfo is built from it.
		Utils.checkArgsNotNull("GetPackageInfo", args);
		Utils.checkArgCount("GetPackageInfo", args, 1);
		
		String packageName = StringUtils.asString(args[0]);
          
		return new ScriptPackageInfo(appContext, packageManager, packageName);
	}
	
	@ScriptAllowed
	public NativeArray getPermissionsByGroup(Object...objs) {
		Utils.checkArgCount("GetPermissionsByGroup", objs, 1);
		// A null argument falls back to the empty string, so null and "" both hit the empty-name
		// error below.
		String permGroupName = StringUtils.asStringOrDefault(objs[0], "");
		
		if (TextUtils.isEmpty(permGroupName)) {
			throw new IllegalArgumentException("GetPermissionsByGroup".concat("(): Empty permission group name argument"));
		}
		
		try {
			// An unknown group name raises NameNotFoundException, which is rethrown wrapped. Null
			// entries and entries with empty names are filtered out, as in getAllPermissionGroups.
			List/*<PermissionInfo>*/ permInfos = packageManager.queryPermissionsByGroup(permGroupName, 0);
			List/*<String>*/ permUrls = new ArrayList();
			
			for (Iterator it = permInfos.iterator(); it.hasNext();) {
				PermissionInfo info = (PermissionInfo) it.next();
				if (info == null) {
					continue;
				}
				String permUrl = info.name;
				if (TextUtils.isEmpty(permUrl)) {
					continue;
				}
				
				permUrls.add(permUrl);
			}
			
			return ScriptConverters.listToScriptArray(permUrls);
		} catch (PackageManager.NameNotFoundException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	@ScriptAllowed
	public NativeArray getRunningApps()
	{
		// The comparison is strict, so API 21 itself still uses the process list and only API 22
		// and above use usage statistics. For example, a device on API 22 goes to
		// getUsageStatsApps.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
		{
			return getUsageStatsApps();
		}
		else
		{
			return getRunningAppsLegacy();
		}
	}
	
	@ScriptAllowed
	public boolean isAppSuspended(Object... args) {
		// Zero or one argument is accepted. With none the method checks this app, and with one it
		// checks the named package.
		Utils.checkArgRange("IsAppSuspended", args, 0, 1);
		final int sdkVersion = Build.VERSION.SDK_INT;
		
		// Below API 28 any package, this one included, is reported as not suspended, and no
		// further check is made.
		if (sdkVersion < Build.VERSION_CODES.P) {
			return false;
		}
		
		boolean suspended = false;
		if (args == null || args.length == 0) { // Queries whether this app package has been suspended
			suspended = packageManager.isPackageSuspended();
		} else {
			// Checking another package's state needs API 29, so on API 28 only the no-argument
			// form works.
			if (sdkVersion < Build.VERSION_CODES.Q) {
				throw new UnsupportedOperationException("IsAppSuspended".concat("(): Cannot check if an app is suspended on API levels below 29 (Android 10)"));
			}
			String pkg = StringUtils.asStringOrDefault(args[0], null);
			
			try {
				suspended = packageManager.isPackageSuspended(pkg);
			} catch (PackageManager.NameNotFoundException e) { // A package that cannot be found is reported as not suspended
			}
		}
		
		return suspended;
	}
	
	@ScriptAllowed
	public boolean isInstalled(Object... args)
	{
		// One or two arguments are accepted: the package name and an optional include-disabled
		// flag, which defaults to false.
		Utils.checkArgRange("IsInstalled", args, 1, 2);
		
		String packageName = StringUtils.asStringOrDefault(args[0], "");
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException("IsInstalled".concat("(): Empty package name"));
		}
		
		final boolean includeDisabled = Utils.getBooleanArgOrDefault(args, 1, false);
		
		int flags = 0;
		// The extra match flag is set only when the caller asks for it and the device runs API 24
		// or above. Otherwise the lookup uses the default flags of 0. For example,
		// IsInstalled("com.a", true) on API 24 sets MATCH_UNINSTALLED_PACKAGES.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && includeDisabled) {
			flags = PackageManager.MATCH_UNINSTALLED_PACKAGES;
		}
		
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName, flags);
			// Both a null result and a NameNotFoundException count as not installed, so this
			// method only throws for bad arguments.
			return (ai != null);
		} catch (PackageManager.NameNotFoundException notFound) {
			return false;
		}
	}
	
	@ScriptAllowed // API level 25
	public boolean isPackageInstallPermissionGranted() {
		final int sdkVersion = Build.VERSION.SDK_INT;
		
		// When both the device and the app's target SDK are at API 25 or above, an app whose
		// manifest does not declare REQUEST_INSTALL_PACKAGES is reported as not granted without
		// asking the system.
		if (sdkVersion >= Build.VERSION_CODES.N_MR1 && Utils.getTargetSdkVersion(appContext) >= Build.VERSION_CODES.N_MR1 &&
				!PermissionsManager.isManifestPermission(appContext, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
			return false;
		}
		
		if (sdkVersion < Build.VERSION_CODES.O) {
			return true; // The install permission cannot be queried before API level 26
		}
		
		// From API 26 the answer comes from the per-app setting the user controls.
		return packageManager.canRequestPackageInstalls();
	}
	
	@ScriptAllowed
	@SuppressLint("PackageManagerGetSignatures")
	public Object installPackage(Object... args) {
		Utils.checkArgsNotNull("InstallPackage", args);
		Utils.checkArgCount("InstallPackage", args, 1);
		
		// The single argument is either one path string or a script array of paths, and the first
		// path becomes the main APK. Any other argument type leaves the list empty, which is
		// rejected below.
		Object oArg0 = args[0];
		
		List/*<File>*/ apkFiles = new ArrayList();
		if (oArg0 instanceof CharSequence) { // package path
			String packagePath = StringUtils.asStringOrDefault(oArg0, null);
			if (TextUtils.isEmpty(packagePath)) {
				throw new IllegalArgumentException("InstallPackage".concat("(): Empty package path"));
			}
			
			apkFiles.add(resolveApkFile("InstallPackage", packagePath));
		} else if (oArg0 instanceof NativeArray) { // multiple APK paths
			// Each array element is checked for emptiness and resolved on its own, so one bad path
			// stops the whole install before any session is created.
			String[] jsStrings = (String[]) ScriptConverters.toTypedArray((NativeArray) oArg0, String[].class);
			for (String packagePath : jsStrings) {
				if (TextUtils.isEmpty(packagePath)) {
					throw new IllegalArgumentException("InstallPackage".concat("(): Empty package path"));
				}
				
				apkFiles.add(resolveApkFile("InstallPackage", packagePath));
			}
		}
		
		if (apkFiles.isEmpty()) {
			throw new IllegalArgumentException("InstallPackage".concat("(): Empty APK files argument"));
		}
		
		// Without this manifest permission the system installer cannot be used, so the install
		// stops before any work on the APKs.
		if (!PermissionsManager.isManifestPermission(appContext, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
			throw new IllegalArgumentException("InstallPackage".concat("(): REQUEST_INSTALL_PACKAGES permission is not present in this build. Installation cannot continue"));
		}
		
		final File fMainApk = (File) apkFiles.get(0);
		// Only the main APK is read with its signatures, and its package name, version and flags
		// stand for the whole set. On API 21 a failed read is retried with flags of 0, which gives
		// package info without signatures.
		PackageInfo apkPackageInfo = packageManager.getPackageArchiveInfo(fMainApk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (apkPackageInfo == null) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				apkPackageInfo = packageManager.getPackageArchiveInfo(fMainApk.getAbsolutePath(), 0);
			}
			if (apkPackageInfo == null) {
				throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + fMainApk.getAbsolutePath());
			}
		}
		
		// Test for testOnly flag in APK
		if (0 != ((apkPackageInfo.applicationInfo.flags &= ApplicationInfo.FLAG_TEST_ONLY))) {
			throw new IllegalArgumentException("InstallPackage".concat("(): APK has been built with testOnly flag, cannot continue installation"));
		}
		
		// Compare with the installed package version and signatures
		PackageInfo currentInstalledPackageInfo = null;
		try {
			// A missing package is not an error here. It leaves currentInstalledPackageInfo null,
			// and the version and signature checks are skipped as for a first install.
			currentInstalledPackageInfo = packageManager.getPackageInfo(apkPackageInfo.packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException notFound) {
			notFound.printStackTrace();
		}
		if (currentInstalledPackageInfo != null) {
			// Only a downgrade is refused, so reinstalling the same version code is allowed. For
			// example, installed 12 against APK 11 throws, while 12 against 12 continues.
			if (currentInstalledPackageInfo.versionCode > apkPackageInfo.versionCode) {
				throw new IllegalArgumentException("InstallPackage".concat("(): APK version code is lower than installed APK, cannot continue installation"));
			}
			// The installed package is treated as the reference, so every one of its signatures
			// must be present on the new APK. On API 21 the check is skipped when the fallback
			// read above gave no signatures.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP || apkPackageInfo.signatures != null) {
				checkSignatures(currentInstalledPackageInfo, apkPackageInfo);
			}
		}
		
		// A false result from the session path means it was not used, which happens below API 21
		// or with an empty list. The main APK alone is then handed to Utils.installApk.
		if (!installApksWithSession(apkFiles)) {
			Utils.installApk(appContext, fMainApk);
		}
		
		return null;
	}
	
	/**
	 * Returns true both when it commits a new session and when this app already owns a session for
	 * the package. In the second case no files are written, so a repeated call does not start a
	 * second install for the same package.
	 */
	public final boolean installApksWithSession(List/*<File>*/ apkFiles) {
		final int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		
		if (apkFiles == null || apkFiles.isEmpty()) {
			return false;
		}
		
		String packageName = getSplitApksPackageName(apkFiles);
		
		if (hasActiveInstallSession(packageName)) {
			Utils.logMessage("XOneAndroidFramework", "Install session active: " + packageName);
		} else {
			Utils.logMessage("XOneAndroidFramework", "New install session: " + packageName);
			
			PackageInstaller packageInstaller = getPackageInstaller2();
			// A full install session is tied to the package name resolved from all the APKs, so
			// every file written below must belong to that package.
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(packageName);
			
			if (sdkVersion >= Build.VERSION_CODES.S) {
				// From API 31 the session asks to proceed without a user prompt. Whether a prompt
				// is skipped is decided by the system.
				params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
			}
			
			int sessionId = -1;
			PackageInstaller.Session packageInstallerSession = null;
			try {
				sessionId = packageInstaller.createSession(params);
				packageInstallerSession = packageInstaller.openSession(sessionId);
				
				long size = 0;
				for (Iterator it = apkFiles.iterator(); it.hasNext();) {
					File f = (File) it.next();
					
					if (f.isFile()) {
						size = f.length();
					}
					FileInputStream in=null;
					OutputStream out=null;
					try {
						in = new FileInputStream(f);
						// Each APK is written under its own file name, which keeps split APKs
						// apart inside the session. The data is copied in 64 KiB chunks and then
						// synced before the streams close.
						out = packageInstallerSession.openWrite(f.getName(), 0, size);
						
						byte[] buffer = new byte[65536];
						int c;
						while ((c = in.read(buffer)) != -1) {
							out.write(buffer, 0, c);
						}
						packageInstallerSession.fsync(out);
					} finally {
						Utils.closeSafely(in, out);
					}
				}
				
				// The installer reports the session result to this receiver
				Intent intent = new Intent(appContext, FrameworkAppInstallerReceiver.class);
				// A random request code makes each commit's PendingIntent separate from earlier
				// ones instead of updating them. The receiver gets the install outcome once the
				// system finishes the session.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, new SecureRandom().nextInt(), intent, Utils.getNotificationFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));
				packageInstallerSession.commit(pendingIntent.getIntentSender());
				packageInstallerSession.close();
				
				Utils.logMessage("XOneAndroidFramework", "Install session commited: " + packageName);
			} catch (IOException e) {
				// On an I/O failure the open session is closed and then abandoned, so no partial
				// session is left for hasActiveInstallSession to find on a later call.
				if (packageInstallerSession != null) {
					packageInstallerSession.close();
				}
				if (sessionId != -1) {
					packageInstaller.abandonSession(sessionId);
				}
				throw ExceptionWrapper.wrap(e);
			}
		}
		
		return true;
	}
	
	public final boolean hasActiveInstallSession(String packageName) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		
		PackageInstaller packageInstaller = getPackageInstaller2();
		// getMySessions lists only the sessions created by this app. Sessions from other
		// installers never block a new install here.
		List/*<PackageInstaller.SessionInfo>*/ sessions = packageInstaller.getMySessions();
		for (int i=0; i<sessions.size(); i++) {
			PackageInstaller.SessionInfo si = (PackageInstaller.SessionInfo) sessions.get(i);
			String currentSessionPackageName = si.getAppPackageName();
			
			// The match is exact and case-sensitive. Sessions with no package name are ignored.
			if (!TextUtils.isEmpty(currentSessionPackageName) &&
					0 == currentSessionPackageName.compareTo(packageName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Usage access is an app-op rather than a runtime permission, so it is read through
	 * AppOpsManager for this app's own uid and package. Only MODE_ALLOWED counts as granted, and
	 * MODE_DEFAULT counts as not granted.
	 */
	public final boolean hasUsageStatsPermission() {
		ApplicationInfo info = appContext.getApplicationInfo();
		Object obj = appContext.getSystemService(Context.APP_OPS_SERVICE);
		if (!(obj instanceof AppOpsManager)) {
			throw new IllegalStateException("Cannot obtain AppOpsManager service instance");
		}
		AppOpsManager appOpsManager = (AppOpsManager) obj;
		int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats",
				info.uid, info.packageName);
		return (mode == AppOpsManager.MODE_ALLOWED);
	}
	
	public final void openUsageAccessSettings() {
		Intent usageStatsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
		usageStatsIntent.setData(Uri.parse("package:" + appContext.getPackageName()));
		
		// The activity is started from the application context, not an activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK in that case.
		usageStatsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(usageStatsIntent);
	}
	
	public final NativeArray getUsageStatsApps() {
		// Without usage access the settings screen is opened and an empty array is returned right
		// away. Scripts must call again after the user grants access to get any data.
		if (!hasUsageStatsPermission()) {
			openUsageAccessSettings();
			
			return new NativeArray(0);
		}
		
		UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usageStatsManager == null) {
			throw new IllegalArgumentException("Cannot obtain UsageStatsManager service instance");
		}
		
		final long timeStamp = System.currentTimeMillis();
		// The queried range is the last 5 * 1000 * 10 = 50,000 ms, or 50 seconds, up to now, using
		// daily buckets.
		List/*<UsageStats>*/ runningApps = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeStamp - (5 * 1000 * 10), timeStamp);
		NativeArray jsArray = new NativeArray(runningApps.size());
		for (int i=0; i<runningApps.size(); i++) {
			UsageStats ai = (UsageStats) runningApps.get(i);
			
			NativeObject jsApp = new NativeObject();
			ScriptableObject.putProperty(jsApp, "getPackageName", new ConstantFunction(ai.getPackageName()));
			// Usage statistics carry no importance, uid or pid, so these are fixed as empty or
			// zero. This keeps the same getter names as the legacy process list, so scripts can
			// read either shape.
			ScriptableObject.putProperty(jsApp, "getImportance", new ConstantFunction(""));
			ScriptableObject.putProperty(jsApp, "getUid", new ConstantFunction(0));
			ScriptableObject.putProperty(jsApp, "getPid", new ConstantFunction(0));
			
			ScriptableObject.putProperty(jsArray, i, jsApp);
		}
		
		return jsArray;
	}
}
