package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;

import app.permissions.AllFilesAccessPermission;
import app.permissions.AutoStartChecker;
import app.permissions.BooleanFuture;
import permissionhelpers.DeviceIntegrityChecker;
import app.permissions.ExactAlarmPermission;
import app.permissions.OverlayPermission;

import app.callbacks.AppUpdateStartCallback;
import app.callbacks.ClearAllAppsCacheCallback;

import xone.exceptions.UnknownPropertyException;

import receivers.TargetMessageReceiver;

import certificates.InstallCertificateCallback;

import vbs.runtime.PropertyRuntimeObject;

import typeinfo.FunctionInfoBuilder;

import activitysupport.AnalyticsTracker;
import activitysupport.AppContext;
import activitysupport.ActivityLauncher;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.ScriptRuntime2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Keep;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.NumberUtils;
import utils.StringUtils;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;
import helpers.IntegrityTokenProvider;
import helpers.LiveUpdateChecker;
import helpers.ReflectionUtils;
import resources.StringResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Extends Rhino's BaseFunction so a script can call the object like a function (see call) and read
 * or write its members. IRuntimeObject supplies the name-based entry points the script runtime
 * uses: Invoke, GetTypeInfo and GetPropertyManager.
 */
@ScriptAllowed
@Keep
public final class SystemSettings extends BaseFunction implements IRuntimeObject
{
	/**
	 * Returned by both getName and getClassName, and used as the prefix of the error messages
	 * thrown by GetProperty, SetProperty and Invoke.
	 */
	private final static String NAME = "SystemSettings";
	/**
	 * Filled lazily by getPowerManagerIntentList on its first call and then reused for the life of
	 * the process. Settings screens installed after that first call are therefore never added.
	 */
	private static List<Intent> lstPowerManagerIntents;

	/**
	 * Maps a settings constant's Java field name, such as AIRPLANE_MODE_ON, to its Field.
	 * GetProperty and SetProperty read the field's static String value to get the actual settings
	 * key, so scripts use the constant's name rather than its key.
	 */
	private static final Map<String, Field> publicFields = new HashMap<>();
	/**
	 * Member signatures keyed by settings field name or lower-case method name. It is filled once
	 * by the static initializer and only read afterwards, which is what GetTypeInfo's
	 * unsynchronized key scan relies on.
	 */
	private final static Map<String, NamedNode> mapTypeInfo = new Hashtable<String, NamedNode>();

	/**
	 * Time units are doubles so the date helpers below divide without integer truncation. For
	 * example, Day(t) floors t / msPerDay, and getGmtOffsetWithDaylightSaving divides by
	 * msPerMinute and then by 60.
	 */
	private final static double msPerDay = 1000 * 60 * 60 * 24;
	private final static double msPerSecond = 1000;
	private final static double msPerMinute = 60 * 1000;
	private final static double msPerHour = 60 * 60 * 1000;
	private final static double SecondsPerDay = 60 * 60 * 24;
	private final static double SecondsPerHour = 60 * 60;
	private final static double SecondsPerMinute = 60;
	private final static double MinutesPerDay = 60 * 24;
	private final static double MinutesPerHour = 60;
	private final static double HoursPerDay = 24;
	private final static long NanosPerMillisecond = 1000000L;
	private final static long NanosPerMinute = 60000000000L;
	private final static long NanosPerHour = 3600000000000L;
	private final static long NanosPerDay = 86400000000000L;

	/**
	 * These two property names are answered by GetProperty itself rather than by a settings
	 * lookup. Both are registered in initTypeInfoData so that GetTypeInfo finds them.
	 */
	private final static String PROPERTY_GMT_OFFSET = "GMT_OFFSET";
	private final static String PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME = "GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME";

	/**
	 * Passed to the PermissionRequest built in requestPermissions, so the activity can tell the
	 * result of this request apart from other permission requests.
	 */
	private final static int REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS = 8007;

	/**
	 * Resolved by name at run time in setComponentState. If a provider class is not in the build,
	 * the matching enable or disable method returns false instead of failing.
	 */
	private static final String CLASS_REPLICATOR_WIDGET_PROVIDER = "com.pelvera.replicator.ReplicatorWidgetProvider";
	private static final String CLASS_LIVE_WIDGET_PROVIDER = "com.pelvera.live.widgets.LiveWidgetProvider";


	/**
	 * Runs once when the class loads, so both lookup maps are complete before any instance can
	 * serve GetTypeInfo, GetProperty or SetProperty.
	 */
	static
	{
		initTypeInfoData();
	}

	/**
	 * This is the application context taken in the constructor. getApp casts it to AppContext, so
	 * the application class must implement that interface, or every method that calls getApp
	 * throws ClassCastException.
	 */
	private final Context context;
	private final ScriptRuntime2 scriptRuntime;

	/**
	 * Created lazily by getAnalytics. It stays null while the reflective lookup returns nothing,
	 * and callers treat null as analytics being absent from the build.
	 */
	private AnalyticsTracker analytics;
	/**
	 * bFinished and bResult are written through setFinished and setResult, which the receiver
	 * calls, while isPasswordSecured polls them from the script thread. Because they are volatile,
	 * each write becomes visible to the polling loop without locking.
	 */
	private volatile boolean bFinished;
	private volatile boolean bResult;
	/**
	 * The same action string is sent to the agent as the "target" extra in isPasswordSecured, so
	 * the agent's reply broadcast matches this filter and reaches receiver.
	 */
	private final IntentFilter intentFilter = new IntentFilter("target_message_result_action");
	/**
	 * The receiver is given this instance so that, when the reply arrives, it can report back
	 * through setResult and setFinished.
	 */
	private final TargetMessageReceiver receiver = new TargetMessageReceiver(this);

	/**
	 * Only the application context is kept, whatever context the caller passes. This means the
	 * object never holds on to an activity, and the AppContext cast in getApp sees the application
	 * object. Fields are assigned before XOneJavascript.addFunctions receives the instance.
	 */
	public SystemSettings(final Context context, final ScriptRuntime2 scriptRuntime)
	{
        this.context = context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Returns the 1-based day of the month for t, given in ms since 1970 UTC. It takes the 0-based
	 * day within the year and measures it from March 1, so that the remaining months fall into
	 * 30-day buckets whose mstart and mdays correct for 31-day months. Example: 15 March 1971 is
	 * day 73; d = 14 falls in bucket 0, so the result is 15.
	 */
	private static int DateFromTime(double t) {
		int year = YearFromTime(t);
		int day = (int)(Day(t) - DayFromYear(year));
		// Days are counted from March 1st so February is handled apart
		int d = day - 59;
		// The day is before March 1. If d < -28 then day < 31, which is January, and day 0 gives
		// 1. Otherwise it is February: day 31 gives 1 and day 58 gives 28.
		if (d < 0)  {
			return (d < -28) ? day + 1 : day - 30;
		}
		// In a leap year day 59 is February 29. Each later day is shifted down by one so that d
		// again counts from March 1.
		if (IsLeapYear(year)) {
			if (d == 0)
				return 29;
			d = day - 60;
		}
		// The defaults describe a 30-day month that starts 31 days after March 1 (April), and the
		// cases overwrite them. If d is below mstart, the day belongs to the previous month, so
		// adding mdays gives its date there. Example: d = 30 (March 31) hits case 1 with mdays 31
		// and mstart 31; 30 - 31 = -1, plus 31 is 30, and the result is 31.
		int mdays = 30;
		int mstart = 31;
		switch (d / 30) {
			case 0:  return d + 1;
			case 1:  mdays = 31; break;
			case 2:  mstart = 61; break;
			case 3:  mdays = 31; mstart = 92; break;
			case 4:  mstart = 122; break;
			case 5:  mdays = 31; mstart = 153; break;
			case 6:  mdays = 31; mstart = 184; break;
			case 7:  mstart = 214; break;
			case 8:  mdays = 31; mstart = 245; break;
			case 9:  mstart = 275; break;
			// Values of d from 300 to 305 lie in December, which starts at d = 275. For example, d
			// = 300 gives 26.
			case 10: return d - 274;
			// d / 30 can exceed 10 only if the day index is outside a single year. Kit.codeBug
			// turns that into an internal-error exception.
			default: throw Kit.codeBug();
		}
		d -= mstart;
		if (d < 0) {
			d += mdays;
		}
		return d + 1;
	}

	/**
	 * Gives whole days since the epoch. Using floor rather than a cast keeps negative times in the
	 * day before: t = -1 gives -1, not 0.
	 */
	private static double Day(double t)
	{
		return Math.floor(t/msPerDay);
	}

	/**
	 * Returns how many days of the year come before the 0-based month. The base of 30 days per
	 * month is corrected for 31st days and for February's shortfall, and one day is added from
	 * March on in leap years. Examples: month 1 (February) gives 31, month 2 gives 59, or 60 in a
	 * leap year, and month 7 (August) gives 212.
	 */
	private static double DayFromMonth(int month, int year) {
		int day = month * 30;
		if (month >= 7)
		{
			day += month/2 - 1;
		}
		else if (month >= 2)
		{
			day += (month - 1)/2 - 1;
		}
		else
		{
			day += month;
		}
		if (month >= 2 && IsLeapYear(year))
		{
			day += 1;
		}
		return day;
	}

	/**
	 * Counts the days from 1 January 1970 to 1 January of year y. It adds one day for each fourth
	 * year passed, removes century years and adds back each fourth century. Example: 1973 gives 3
	 * * 365 + floor(4 / 4) = 1096, where the extra day is 29 February 1972.
	 */
	private static double DayFromYear(double y)
	{
		return 365 * (y-1970) + Math.floor((y-1969)/4) - Math.floor((y-1901)/100) + Math.floor((y-1601)/400);
	}

	/**
	 * Returns the daylight-saving shift in ms at time t for the default time zone: msPerHour when
	 * inDaylightTime is true and 0 otherwise, never any other amount. Times before 1970 are first
	 * moved to the same month, date and time of day in the year chosen by EquivalentYear, so the
	 * zone is only asked about instants from 1970 on.
	 */
	private static double DaylightSavingTA(double t)
	{
		if (t < 0)
		{
			int year = YearFromTime(t);
			int equiv = EquivalentYear(year);
			int month = MonthFromTime(t);
			int day = DateFromTime(t);
			double equivtime = MakeDate(MakeDay(equiv, month, day), TimeWithinDay(t));
			t = equivtime;
		}

		// The cast to long drops any fraction of a millisecond before TimeZone is asked about the
		// instant.
		final Date date = new Date((long)t);
		final TimeZone tz = TimeZone.getDefault();
		final boolean daylight = tz.inDaylightTime(date);

		if (daylight)
		{
			return msPerHour;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Picks a year between 1971 and 1996 with the same leap status and the same weekday for 1
	 * January as year. Day 0 is 1 January 1970, a Thursday, so (day + 4) % 7 gives 0 for Sunday
	 * through 6 for Saturday. Years before 1970 have negative day counts, and their negative
	 * remainders are raised by 7.
	 */
	private static int EquivalentYear(int year)
	{
		int day = (int)DayFromYear(year);
		int weekday = (day+4) % 7;
		if (weekday < 0) weekday += 7;
		boolean isLeapYear = IsLeapYear(year);
		if (isLeapYear)
		{
			switch(weekday)
			{
				case 0: return 1984; // Sunday
				case 1: return 1996; // Monday
				case 2: return 1980; // Tuesday
				case 3: return 1992; // Wednesday
				case 4: return 1976; // Thursday
				case 5: return 1988; // Friday
				case 6: return 1972; // Saturday
			}
		}
		else
		{
			switch(weekday)
			{
				case 0: return 1978; // Sunday
				case 1: return 1973; // Monday
				case 2: return 1985; // Tuesday
				case 3: return 1986; // Wednesday
				case 4: return 1981; // Thursday
				case 5: return 1971; // Friday
				case 6: return 1977; // Saturday
			}
		}
		// This cannot be reached, because weekday is normalized to 0–6 and both switches cover
		// every such value.
		throw Kit.codeBug();
	}

	/**
	 * Resolves a script property read. A settings field name gives a key that is read from
	 * Settings.System before API 17 and from Settings.Global from then on, matching the class
	 * scanned by initTypeInfoData; the value comes back as a String, or null when unset. The two
	 * GMT names return hours as a double. Any other name throws UnknownPropertyException, which
	 * get() catches so it can fall back to ordinary properties.
	 */
	private Object GetProperty(final String property)
	{
		Field field = publicFields.get(property);

		if (field != null)
		{
			String propertyName;
			try
			{
				// The settings constants are static, so no instance is passed. The String cast
				// assumes that the field holds a key string.
				propertyName = (String)field.get(null);
			}
			catch(IllegalAccessException ex)
			{
				throw ExceptionWrapper.wrap(ex);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				return Settings.System.getString(getContentResolver(), propertyName);
			else
				return Settings.Global.getString(getContentResolver(), propertyName);
		}

		// compareTo == 0 is an exact, case-sensitive match, so "gmt_offset" is not recognized
		// here.
		if (property.compareTo(PROPERTY_GMT_OFFSET) == 0)
			return getGmtOffset();

		if (property.compareTo(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME) == 0)
			return getGmtOffsetWithDaylightSaving();
		
		throw new UnknownPropertyException(getName()+": Property " + property + " not implemented.");
	}
	/**
	 * Applies the Gregorian leap-year rule: 1900 is not a leap year, 2000 is, and 2024 is.
	 */
	private static boolean IsLeapYear(int year)
	{
		return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
	}

	/**
	 * Joins a day number and an offset within the day into ms since the epoch. Example: day 1 and
	 * time 0 give 86,400,000.
	 */
	private static double MakeDate(double day, double time)
	{
		return day * msPerDay + time;
	}

	/**
	 * Returns the day number since 1970 for a year, a 0-based month and a 1-based date. Months
	 * outside 0–11 roll into the year first: month 13 of 2000 becomes month 1 of 2001, and month
	 * -1 becomes month 11 of the year before, because % keeps the sign and 12 is then added back.
	 */
	private static double MakeDay(double year, double month, double date)
	{
		year += Math.floor(month / 12);
		month = month % 12;
		if (month < 0) {
			month += 12;
		}
		// Converting the year to ms and flooring back to days yields the same value as
		// DayFromYear(year).
		double t = TimeFromYear(year);
		double yearDay = Math.floor(t / (msPerDay));
		int mo = (int)month;
		int m = mo;
		double monthDay = DayFromMonth(m, (int)year);
		// The date is 1-based, so 1 is subtracted. Example: 1 January 1970 gives 0 + 0 + 1 - 1 =
		// 0.
		double day = yearDay + monthDay + date - 1;
		return day;
	}

	/**
	 * Returns the 0-based month for t, using the same March-based bucketing as DateFromTime.
	 * Inside each 30-day bucket, the month's start offset decides between two neighbouring months.
	 * Example: 15 March 1971 is day 73, and 73 - 59 = 14 lies in bucket 0, which returns 2
	 * (March).
	 */
	private static int MonthFromTime(double t) {
		int year = YearFromTime(t);
		int day = (int)(Day(t) - DayFromYear(year));
		day = day - 59;
		if (day < 0) {
			// A day before March 1 is in January (0) when it comes before day 31, and in February
			// (1) otherwise.
			return (day < -28) ? 0 : 1;
		}
		if (IsLeapYear(year)) {
			if (day == 0)
				return 1;
			day = day - 1;
		}
		int month = day/30;
		switch(month) {
			case 0:  return 2;
			// After the shift, day counts from March 1. Day 30 (March 31) falls in bucket 1 but is
			// below 31, so it is still March.
			case 1:  return (day >= 31) ? 3 : 2;
			case 2:  return (day >= 61) ? 4 : 3;
			case 3:  return (day >= 92) ? 5 : 4;
			case 4:  return (day >= 122) ? 6 : 5;
			case 5:  return (day >= 153) ? 7 : 6;
			case 6:  return (day >= 184) ? 8 : 7;
			case 7:  return (day >= 214) ? 9 : 8;
			case 8:  return (day >= 245) ? 10 : 9;
			case 9:  return (day >= 275) ? 11 : 10;
			case 10: return 11;
			default: throw Kit.codeBug();
		}
	}

	/**
	 * Writes one value to the settings key named by a field. The write method follows the runtime
	 * type of args[0]: Float, Integer, Long and String map directly, and a Double is narrowed to
	 * float, so 0.1 is stored at float precision. Any other type, null included, writes nothing
	 * and throws UnknownPropertyException, which put() uses to fall back to a plain property. An
	 * unknown field name throws before any write.
	 */
	private void SetProperty(final String property, final Object[] args)
	{
		// Exactly one value must be supplied; only args[0] is written.
		Utils.checkArgumentsCount(property, args, 1);
		Field field = publicFields.get(property);

		if (field == null)
			throw new UnknownPropertyException(getName()+": Property " + property + " not implemented.");

		String propertyName;
		try
		{
			propertyName = (String)field.get(null);
		}
		catch(IllegalAccessException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}

		// The same System/Global split as in GetProperty, decided by API 17. Exceptions raised by
		// the settings provider during a write propagate unchanged to the script.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (args[0] instanceof Float)
			{
				Settings.System.putFloat(getContentResolver(), propertyName, (Float)args[0]);
			}
			else if (args[0] instanceof Integer)
			{
				Settings.System.putInt(getContentResolver(), propertyName, (Integer)args[0]);
			}
			else if (args[0] instanceof Long)
			{
				Settings.System.putLong(getContentResolver(), propertyName, (Long)args[0]);
			}
			else if (args[0] instanceof Double)
			{
				Settings.System.putFloat(getContentResolver(), propertyName, (float)((double)(Double)args[0]));
			}
			else if (args[0] instanceof String)
			{
				Settings.System.putString(getContentResolver(), propertyName, (String)args[0]);
			}
		}
		else
		{
			if (args[0] instanceof Float)
			{
				Settings.Global.putFloat(getContentResolver(), propertyName, (Float)args[0]);
			}
			else if (args[0] instanceof Integer)
			{
				Settings.Global.putInt(getContentResolver(), propertyName, (Integer)args[0]);
			}
			else if (args[0] instanceof Long)
			{
				Settings.Global.putLong(getContentResolver(), propertyName, (Long)args[0]);
			}
			else if (args[0] instanceof Double)
			{
				Settings.Global.putFloat(getContentResolver(), propertyName, (float)((double)(Double)args[0]));
			}
			else if (args[0] instanceof String)
			{
				Settings.Global.putString(getContentResolver(), propertyName, (String)args[0]);
			}
		}
		// This type check runs after the branches above, so it only fires when none of them
		// matched and nothing was written.
		if (!(args[0] instanceof Float || args[0] instanceof Integer || args[0] instanceof Long || args[0] instanceof Double || args[0] instanceof String))
			throw new UnknownPropertyException(getName()+": Property " + property + " not implemented.");
	}
	/**
	 * Converts a year's first day into ms since the epoch. Example: 1971 gives 365 * 86,400,000.
	 */
	private static double TimeFromYear(double y)
	{
		return msPerDay * DayFromYear(y);
	}
	/**
	 * Returns ms since midnight UTC. A negative remainder for pre-1970 times is raised by one day:
	 * t = -1 gives 86,399,999.
	 */
	private static double TimeWithinDay(double t)
	{
		double result = t % msPerDay;
		if (result < 0)
			result += msPerDay;
		return result;
	}
	/**
	 * Finds the year that contains t by bisection, using t/366 and t/365 days as the bounds. A
	 * midpoint year that starts after t lowers the upper bound; otherwise, if the following year
	 * starts after t, the midpoint is the answer. Example: t at day 730 gives bounds 1971 and
	 * 1972; midpoint 1971 starts before t and 1972 does not start after it, so year1 becomes 1972
	 * and that is returned.
	 */
	private static int YearFromTime(double t)
	{
		/*
		* the initial  guess  takes  care  of values that would
		* cause  roundoff  problems.  when  the  guess  is off,
		* this can only be by somewhere between -4 and 3 years.
		* the loop below searches only where the value can be.
		*/
		double dayms = t / msPerDay;
		int year1 = (int)Math.floor( dayms / 366 ) + 1970;
		int year2 = (int)Math.floor( dayms / 365 ) + 1970;

		// For negative t, dividing by 365 gives the smaller guess, so the bounds are swapped to
		// keep year1 ≤ year2.
		if (year2 < year1)
		{
			int temp = year2;
			year2 = year1;
			year1 = temp;
		}

		while (year1 < year2)
		{
			int ym = (year2 + year1) / 2;
			double tv = TimeFromYear(ym);
			if (tv > t)
				year2 = ym - 1;
			else
			{
				year1 = ym + 1;
				tv = TimeFromYear(year1);
				if (tv > t)
					return ym;
			}
		}
		return year1;
	}

	/**
	 * Builds an explicit intent for packageName/activityName and keeps it only if the package
	 * manager resolves it. Screens that are not installed on this device are therefore left out of
	 * the list.
	 */
	private static void addActivityIntentIfExists(final PackageManager packageManager,
												  final List<Intent> lstIntents,
												  final String packageName,
												  final String activityName)
	{
		final Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, activityName));

		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
		{
			lstIntents.add(intent);
		}
	}

	/**
	 * Appends telephony device ids to lstDeviceIds. Before API 23 it reads the single getDeviceId
	 * value; from API 23 it reads one id per phone slot. A slot whose read throws
	 * SecurityException is skipped and the loop moves on, and null or empty ids are never added.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	private void addImeisWithApi(final List<String> lstDeviceIds)
	{
		final TelephonyManager tm = getTelephonyManager();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			final String deviceId = tm.getDeviceId();

			if (!TextUtils.isEmpty(deviceId))
			{
				lstDeviceIds.add(deviceId);
			}
		}
		else
		{
			// Identify id by slot
			final int slots = tm.getPhoneCount();

			for (int slot = 0; slot < slots; slot++)
			{
				try
				{
					final String deviceId = tm.getDeviceId(slot);

					if (!TextUtils.isEmpty(deviceId))
					{
						lstDeviceIds.add(deviceId);
					}
				}
				catch(final SecurityException ex)
				{
					continue;
				}
			}
		}
	}

	/**
	 * Adds permissionName to the request only if the app's manifest declares it. Undeclared
	 * permissions are logged and skipped, so they are never requested from the user.
	 */
	private void addPermissionIfDeclared(final Collection<String> manifestPerms, final Collection<String> lstRequestedPerms, final String permissionName)
	{
		if (!manifestPerms.contains(permissionName))
		{
			Utils.logDebug("AcmeAndroidFramework", "SystemSettings.requestPermissions(): Permission " + permissionName + " requested but it is not present on AndroidManifest.xml. Skipping");
		}
		else
		{
			lstRequestedPerms.add(permissionName);
		}
	}

	/**
	 * Before API 23 there is no runtime check, so it reports true. From API 23 on,
	 * Settings.System.canWrite decides for the app.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return Settings.System.canWrite((Context)getApp());
	}
	/**
	 * The return value is inverted: true means the permission is missing and the system screen for
	 * granting it has been opened. setBrightness and setBrightnessMode then return false without
	 * writing anything.
	 */
	private boolean doWriteSettingsPermissionCheck()
	{
		if(canWriteSettings())
			return false;

		launchEnableWriteSettings();
		return true;
	}

	/**
	 * Like the other service getters below, the instanceof test rejects both null and an
	 * unexpected type and throws, so callers never receive null from these getters.
	 */
	private AccessibilityManager getAccessibilityManager()
	{
		final Object manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE);

		if (manager instanceof AccessibilityManager)
			return (AccessibilityManager)manager;

		throw new NullPointerException("Cannot obtain AccessibilityManager instance");
	}
	/**
	 * Unlike its neighbours, this getter throws UnsupportedOperationException rather than
	 * NullPointerException, which callers of clearApplicationData and isBackgroundRestricted will
	 * see.
	 */
	private ActivityManager getActivityManager()
	{
		final Object manager = context.getSystemService(Context.ACTIVITY_SERVICE);

		if (manager instanceof ActivityManager)
			return (ActivityManager)manager;

		throw new UnsupportedOperationException("Cannot obtain ActivityManager instance");
	}
	/**
	 * Looks up a static getInstance(Context) by class name and calls it through reflection. The
	 * result is cached only when it is non-null, so while it is null each call repeats the lookup.
	 */
	private AnalyticsTracker getAnalytics()
	{
		if (analytics == null)
			analytics = (AnalyticsTracker)ReflectionUtils.invokeMethod(null,
					ReflectionUtils.findMethod("com.pelvera.android.googleanalytics.XOneGoogleAnalyticsManager", "getInstance", Context.class), context);

		return analytics;
	}
	/**
	 * The cast succeeds only because the stored context is the application object and that object
	 * implements AppContext.
	 */
	private AppContext getApp()
	{
		return (AppContext)context;
	}
	private Configuration getConfiguration()
	{
		return getResources().getConfiguration();
	}
	private ConnectivityManager getConnectivityManager()
	{
		final Object manager = context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager instanceof ConnectivityManager)
			return (ConnectivityManager)manager;

		throw new NullPointerException("Cannot obtain ConnectivityManager instance");
	}
	private ContentResolver getContentResolver()
	{
		return context.getContentResolver();
	}
	/**
	 * Unlike the other service getters, this one may return null; isPasswordSecured checks for
	 * that.
	 */
	private DevicePolicyManager getDpm()
	{
		return (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}
	private boolean getFinished()
	{
		return bFinished;
	}
	/**
	 * Returns the zone's standard offset in hours, with daylight saving ignored. Example: a raw
	 * offset of 3,600,000 ms gives 1.0, and -16,200,000 gives -4.5.
	 */
	private double getGmtOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		int rawOffset = tz.getRawOffset();
		// Return TimeZone offset in hours, without daylight saving time

		return (((double)rawOffset / 1000) / 60) / 60;
	}
	/**
	 * getLocalTime adds the raw offset plus any daylight shift, so now minus that local time
	 * equals minus the total offset; dividing and negating turns it into hours. Example: raw
	 * offset 3,600,000 during daylight saving gives -7,200,000 / 60,000 / 60 * -1 = 2.0.
	 */
	private double getGmtOffsetWithDaylightSaving()
	{
		double myTime = new java.util.Date().getTime();
		double tzoffset = getLocalTime(myTime);

		// Return TimeZone offset in hours, including daylight saving time

		return (((myTime - tzoffset) / msPerMinute) / 60) * -1;
	}
	/**
	 * Treats the app's current foreground object as a ScreenController. A null result stays null,
	 * and callers check with instanceof or null before using it as an activity.
	 */
	private ScreenController getLastEditView()
	{
		return (ScreenController)this.getApp().getFragmentManager();
	}
	/**
	 * Adds the zone's raw offset and DaylightSavingTA's one-hour-or-zero shift to a UTC time in
	 * ms.
	 */
	private static double getLocalTime(double t) {
		return t + TimeZone.getDefault().getRawOffset() + DaylightSavingTA(t);
	}

	private PackageManager getPackageManager()
	{
		return context.getPackageManager();
	}

	/**
	 * Builds the intent a shortcut launches: an explicit ACTION_VIEW to the app's
	 * MainEntryMessageAlias component, with executeOnMessage set to true and the caller's bundle,
	 * which holds the shortcut id, stored under intentBundle.
	 */
	private Intent getPinShortcutIntent(final Bundle bndData)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setClassName(context, "com.pelvera.android.framework.MainEntryMessageAlias");
		intent.putExtra("executeOnMessage", true);
		intent.putExtra("intentBundle", bndData);
		return intent;
	}

	private PowerManager getPowerManager()
	{
		final Object manager = context.getSystemService(Context.POWER_SERVICE);

		if (manager instanceof PowerManager)
			return (PowerManager)manager;

		throw new NullPointerException("Cannot obtain PowerManager instance");
	}

    /**
     * Returns the cached list of vendor autostart and battery-management screens present on this
     * device, building it on the first call from a fixed set of package and activity pairs. The
     * list can be empty. The same list object is handed back on every call, so callers must not
     * modify it.
     */
    private static List<Intent> getPowerManagerIntentList(final Context context)
    {
		if (lstPowerManagerIntents != null)
		{
			return lstPowerManagerIntents;
		}

		final PackageManager pm = context.getPackageManager();
		// The field is assigned before it is filled, so the check above sees a non-null list from
		// this point on.
		lstPowerManagerIntents = new ArrayList<>();
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
		addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");

		return lstPowerManagerIntents;
	}

	private Resources getResources()
	{
		return context.getResources();
	}

	private boolean getResult()
	{
		return bResult;
	}

	/**
	 * The generic return type lets the caller's declared type choose the cast, so the signature
	 * never names ShortcutManager. It throws below API 25, where the service constant does not
	 * exist.
	 */
	private <T> T getShortcutManager()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
		{
			throw new UnsupportedOperationException("ShortcutManager not implemented on Android < 7.1");
		}

		final Object manager = context.getSystemService(Context.SHORTCUT_SERVICE);
		// noinspection ConstantConditions
		if (manager instanceof ShortcutManager)
			return (T)manager;

		throw new NullPointerException("Cannot obtain ShortcutManager instance");
	}
	private TelephonyManager getTelephonyManager()
	{
		final Object manager = context.getSystemService(Context.TELEPHONY_SERVICE);

		if (manager instanceof TelephonyManager)
			return (TelephonyManager)manager;

		throw new NullPointerException("Cannot obtain TelephonyManager instance");
	}
	private WallpaperManager getWallpaperManager()
	{
		final Object manager = context.getSystemService(Context.WALLPAPER_SERVICE);

		if (manager instanceof WallpaperManager)
			return (WallpaperManager)manager;

		throw new NullPointerException("Cannot obtain WallpaperManager instance");
	}

	/**
	 * Registers type info for every public field of the settings class that GetProperty will use
	 * (Settings.System below API 17, Settings.Global from then on) as MODE_MULTI properties, then
	 * the two GMT properties, then the script methods as MODE_SINGLE entries. publicFields is
	 * filled in the same loop, so both maps agree on field names. Method keys are lower case and
	 * field names are upper case, so the two sets never overwrite each other.
	 */
	private static void initTypeInfoData()
	{
		final Class<?> clazz = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? Settings.System.class : Settings.Global.class;

		// getFields returns only public fields, including inherited ones, so any public constant
		// of the class becomes a property name.
		final Field[] fields = clazz.getFields();

		for(final Field field : fields)
		{
			String fieldName = field.getName();
			publicFields.put(fieldName, field);

			FunctionInfoBuilder sig = new FunctionInfoBuilder(fieldName, Modes.MODE_MULTI);
			mapTypeInfo.put(sig.getName(), sig);
		}

		FunctionInfoBuilder sig = new FunctionInfoBuilder(PROPERTY_GMT_OFFSET, Modes.MODE_MULTI);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME, Modes.MODE_MULTI);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("ispasswordsecured", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isdeviceintegrityok", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isrunninginworkprofile", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isrunningwithdeviceowner", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isrunninginmdm", Modes.MODE_SINGLE);
		sig.addParameter("brightness", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getbrightness", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("setbrightness", Modes.MODE_SINGLE);
		sig.addParameter("brightness", 2, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("setbrightnessmode", Modes.MODE_SINGLE);
		sig.addParameter("brightnessmode", 2, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("gethardwareids", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getdeviceid", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("setdeviceid", Modes.MODE_SINGLE);
		sig.addParameter("deviceid", 1, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("addpinshortcut", Modes.MODE_SINGLE);
		sig.addParameter("object", 8, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getnetworktime", Modes.MODE_SINGLE);
		sig.addParameter("object", 8, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("ispermissiongranted", Modes.MODE_SINGLE);
		sig.addParameter("object", 8, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("requestpermissions", Modes.MODE_SINGLE);
		sig.addParameter("object", 8, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("revokepermissions", Modes.MODE_SINGLE);
		sig.addParameter("permissions", 7, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("showappsettingswindow", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isignoringbatteryoptimizations", Modes.MODE_SINGLE);
		sig.addParameter("packageName", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("requestignorebatteryoptimizations", Modes.MODE_SINGLE);
		sig.addParameter("usePermission", 6, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("requestignorespecialbatteryoptimizations", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isbackgroundrestricted", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isbackgrounddatadisabled", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isairplanemode", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("mergejavascriptcache", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("clearjavascriptcache", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("clearbitmapcache", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("clearapplicationdata", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("checkmarketupdate", Modes.MODE_SINGLE);
		sig.addParameter("updatetype", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getmemorylevel", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getmaxmemory", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getfreememory", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("garbagecollect", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("clearallappscache", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isexternalstoragemanager", Modes.MODE_SINGLE);
		sig.addParameter("path", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("requestexternalstoragepermission", Modes.MODE_SINGLE);
		sig.addParameter("path", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("requestscheduleexactalarmpermission", Modes.MODE_SINGLE);
		sig.addParameter("path", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("iscleartexttrafficallowed", Modes.MODE_SINGLE);
		sig.addParameter("host", 1, true);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("setanalyticsenabled", Modes.MODE_SINGLE);
		sig.addParameter("enabled", 6, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("loganalyticsevent", Modes.MODE_SINGLE);
		sig.addParameter("tag", 1, false);
		sig.addParameter("data", 8, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isaccessibilityenabled", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("istouchexplorationenabled", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("isautostartenabled", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getintegritytoken", Modes.MODE_SINGLE);
		sig.addParameter("nonce", 1, false);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getapilevel", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getandroidversion", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getminsdkversion", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("gettargetsdkversion", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("getwallpaper", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);

		sig = new FunctionInfoBuilder("setwallpaper", Modes.MODE_SINGLE);
		mapTypeInfo.put(sig.getName(), sig);
	}

	/**
	 * Opens the per-app screen for granting write-settings access. It does nothing below API 23 or
	 * when no activity is in the foreground. NEW_TASK is added to the intent before it is started
	 * from the current activity.
	 */
	private void launchEnableWriteSettings()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		final Activity activity = (Activity) getApp().getFragmentManager();

		if(activity == null)
			return;

		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		activity.startActivity(intent);
	}

	/**
	 * From API 33 on, receivers registered at run time must state whether other apps may send to
	 * them; isPasswordSecured passes exported = true so that the agent's reply can arrive. Older
	 * versions have no flag, so the two-argument form is used.
	 */
	private static void registerReceiverCompat(final Context context, final BroadcastReceiver receiver,
											   final IntentFilter intentFilter, final boolean exported)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(receiver, intentFilter, exported
					? Context.RECEIVER_EXPORTED
					: Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Enables or disables one manifest component of this app by class name. It returns false when
	 * the class cannot be found in the build and true once the state has been requested.
	 * DONT_KILL_APP keeps the process running while the component state changes.
	 */
	private boolean setComponentState(final String className, final boolean bEnable)
	{
		PackageManager packageManager = getPackageManager();
		Class<?> clazz = ReflectionUtils.findClass(className);

		if(clazz == null)
			return false;

		ComponentName componentName = new ComponentName(context, clazz);

		int state = bEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
		return true;
	}

	/**
	 * Starts each intent independently: a null activity or intent is ignored, and a launch failure
	 * is printed without being thrown, so one failing vendor screen does not stop the loop in
	 * requestIgnoreSpecialBatteryOptimizations.
	 */
	private static void startActivitySafe(final Activity activity, final Intent intent)
	{
		if (activity == null || intent == null)
		{
			return;
		}

		try
		{
			activity.startActivity(intent);
		}
		catch(final Exception ex)
		{
			// Vendor specific settings screens may fail to start
			ex.printStackTrace();
		}
	}

    /**
     * Wraps a property access for the runtime. The type info may be null when GetTypeInfo finds no
     * match, and the arguments are stored on the wrapper rather than evaluated here.
     */
    @Override
    public Object GetPropertyManager(final String property, final Object[] args)
    {
        final NamedNode member = GetTypeInfo(property);
        // We create an instance of PropertyRuntimeObject
        final PropertyRuntimeObject ret = new PropertyRuntimeObject(property, this, scriptRuntime, member);
        // We set the input arguments
        ret.setArgs(args);
        return ret;
    }

    /**
     * Tries an exact key first and then scans every key ignoring case, so "ISAIRPLANEMODE" still
     * finds "isairplanemode". Empty keys are skipped, and null is returned when nothing matches.
     * The scan covers all the settings field names, so a miss costs a full pass.
     */
    @Override
	public NamedNode GetTypeInfo(String memberName)
	{
		if (mapTypeInfo.containsKey(memberName))
		{
			return mapTypeInfo.get(memberName);
		}

		for (final String name : mapTypeInfo.keySet())
		{
			// We skip invalid names
			if (TextUtils.isEmpty(name))
			{
				continue;
			}

			if (memberName.compareToIgnoreCase(name) == 0)
			{
				// Get method
				return mapTypeInfo.get(name);
			}
		}

		return null;
	}
	/**
	 * cbInvocation selects the kind of access: 0 calls a method by name, 1 writes a property
	 * through SetProperty and 2 reads one through GetProperty. Any other code throws
	 * IllegalArgumentException.
	 */
	@Override
	public Object Invoke(String method, int cbInvocation, Object[] args)
	{
		switch(cbInvocation)
		{
			case 0:
			{
				// Locale.US makes lower-casing ignore the device locale, whose casing rules could
				// otherwise turn a method name into something that no case label matches.
				final String strMethod = method.toLowerCase(Locale.US);
				switch (strMethod)
				{
					case "getpackagename":
						return getPackageName();
					case "gethardwareids":
						return getHardwareIds();
					case "getintegritytoken":
						return getIntegrityToken(args);
					case "ispasswordsecured":
						return isPasswordSecured();
					case "isrunningwithdeviceowner":
						return isRunningWithDeviceOwner(args);
					case "isrunninginworkprofile":
						return isRunningInWorkProfile(args);
					case "isrunninginmdm":
						return isRunningInMdm(args);
					case "setbrightnessmode":
						return setBrightnessMode(args);
					case "getbrightnessmode":
						return getBrightnessMode();
					case "getbrightness":
						return getBrightness();
					case "setbrightness":
						return setBrightness(args);
					case "getdeviceid":
						return getDeviceId();
					case "setdeviceid":
						return setDeviceId(args);
					case "addpinshortcut":
						return addPinShortcut(args);
					case "getnetworktime":
						return getNetworkTime(args);
					case "ispermissiongranted":
						return isPermissionGranted(args);
					case "requestpermissions":
						return requestPermissions(args);
					case "showappsettingswindow":
						return showAppSettingsWindow();
					case "isdeviceintegrityok":
						return isDeviceIntegrityOk();
					case "isbackgroundrestricted":
						return isBackgroundRestricted();
					case "isbackgrounddatadisabled":
						return isBackgroundDataDisabled();
					case "isignoringbatteryoptimizations":
						return isIgnoringBatteryOptimizations(args);
					case "requestignorebatteryoptimizations":
						return requestIgnoreBatteryOptimizations(args);
					case "requestignorespecialbatteryoptimizations":
						return requestIgnoreSpecialBatteryOptimizations(args);
					case "revokepermissions":
						return revokePermissions(args);
					case "isairplanemode":
						return isAirplaneMode();
					case "checkmarketupdate":
						return checkMarketUpdate(args);
					case "getmemorylevel":
						return getMemoryLevel();
					case "getmaxmemory":
						return getMaxMemory();
					case "getfreememory":
						return getFreeMemory();
					case "garbagecollect":
						return garbageCollect();
					case "clearallappscache":
						return clearAllAppsCache();
					case "isexternalstoragemanager":
						return isExternalStorageManager(args);
					case "requestexternalstoragepermission":
						return requestExternalStoragePermission(args);
					case "requestscheduleexactalarmpermission":
						return requestScheduleExactAlarmPermission();
					case "iscleartexttrafficallowed":
						return isClearTextTrafficAllowed(args);
					case "setanalyticsenabled":
						return setAnalyticsEnabled(args);
					case "loganalyticsevent":
						return logAnalyticsEvent(args);
					case "isaccessibilityenabled":
						return isAccessibilityEnabled();
					case "istouchexplorationenabled":
						return isTouchExplorationEnabled();
					case "isautostartenabled":
						return isAutoStartEnabled();
					case "mergejavascriptcache":
						return mergeJavascriptCache();
					case "clearjavascriptcache":
						return clearJavascriptCache();
					case "clearbitmapcache":
						return clearBitmapCache();
					case "clearapplicationdata":
						return clearApplicationData();
					case "getshareduserid":
						return getSharedUserId();
					case "getandroidversion":
						return getAndroidVersion();
					case "getapilevel":
						return getApiLevel();
					case "getminsdkversion":
						return getMinSdkVersion();
					case "gettargetsdkversion":
						return getTargetSdkVersion();
					case "getdeviceuptime":
						return getDeviceUptime();
					case "getwallpaper":
						return getWallpaper(args);
					case "setwallpaper":
						return setWallpaper(args);
				}

				// Names missing from this switch throw here, even when a matching public method
				// exists; methods such as enableLiveWidget can only be reached by calling them
				// directly.
				throw new IllegalArgumentException(getName()+": Function/method/property " + method + " not implemented");
			}
			case 1: 
			{
				SetProperty(method, args);
				return null;
			}
			case 2: 
			{
				return GetProperty(method);
			}
		}

		throw new IllegalArgumentException(getName()+": Invalid invoke type " + cbInvocation + " on function/method/property " + method);
	}

	/**
	 * Expects one object with non-empty id, label and icon, and an optional extras bundle. The
	 * icon is resolved among the app's files, must be an existing regular file and must decode as
	 * a bitmap. The shortcut is added through addDynamicShortcuts, and from API 26 the launcher
	 * must also report pin support. The method returns null, and every failure throws.
	 */
	@Keep
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.N_MR1)
	public Object addPinShortcut(final Object... args)
	{
		Utils.checkArgumentsNotNull("AddPinShortcut", args);
		Utils.checkArgumentsCount("AddPinShortcut", args, 1);

		if(!(args[0] instanceof NativeObject))
			throw new IllegalArgumentException("Invalid parameter type");

		final NativeObject objData = (NativeObject)args[0];

		final String strId = ScriptObjectUtils.getString(objData, "id", null);
		final String strLabel = ScriptObjectUtils.getString(objData, "label", null);
		final String strIcon = ScriptObjectUtils.getString(objData, "icon", null);
		final Bundle bndExtras = ScriptObjectUtils.getBundle(objData, "extras", null);

		if(TextUtils.isEmpty(strId))
			throw new IllegalArgumentException("AddPinShortcut" + "(): Empty id parameter");
		if(TextUtils.isEmpty(strLabel))
			throw new IllegalArgumentException("AddPinShortcut" + "(): Empty label parameter");
		if(TextUtils.isEmpty(strIcon))
			throw new IllegalArgumentException("AddPinShortcut" + "(): Empty icon parameter");

		final AppContext app = getApp();
		final File fIcon = Utils.getAppFile(app.getUserAgent(), app.getAppFilesPath(), strIcon, false, 2);

		if(!fIcon.exists())
			throw ExceptionWrapper.fileError("AddPinShortcut"+"(): File "+fIcon.getAbsolutePath()+" doesn't exists");

		if(!fIcon.isFile())
			throw ExceptionWrapper.fileError("AddPinShortcut"+"(): Path "+fIcon.getAbsolutePath()+" is not a file");


		final Bundle bndData = bndExtras != null ? bndExtras : new Bundle();
		// The id is written into the extras bundle that the launch intent carries. When the caller
		// supplied extras, that same bundle is changed in place.
		bndData.putSerializable("id", strId);

		final Bitmap bmIcon = BitmapFactory.decodeFile(fIcon.getAbsolutePath());

		if(bmIcon == null)
			throw new IllegalArgumentException("AddPinShortcut"+"(): Cannot decode icon "+fIcon.getAbsolutePath());

		// The icon is decoded before this check, so on old API levels a bad icon is reported ahead
		// of the missing API.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
			throw new UnsupportedOperationException("AddPinShortcut"+"(): Not available on API levels below 25");

		final ShortcutManager scm = getShortcutManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !scm.isRequestPinShortcutSupported())
		{
			throw new UnsupportedOperationException("AddPinShortcut"+"(): Pin shortcuts not available on this launcher app");
		}

		final ShortcutInfo.Builder siBuilder = new ShortcutInfo.Builder(context, strId);
		siBuilder.setShortLabel(strLabel);
		siBuilder.setLongLabel(strLabel);
		siBuilder.setIcon(Icon.createWithBitmap(bmIcon));
		siBuilder.setIntent(getPinShortcutIntent(bndData));

		final List<ShortcutInfo> lstShortcuts = new ArrayList<>();
		lstShortcuts.add(siBuilder.build());

		// addDynamicShortcuts returns false when the system rejects the addition, and that is
		// turned into an exception here.
		if (!scm.addDynamicShortcuts(lstShortcuts))
			throw new IllegalStateException("AddPinShortcut"+"(): Failed adding shortcut. Is the shortcut limit reached?");

		return null;
	}

	/**
	 * Calling the function object from a script creates a fresh instance that shares this
	 * instance's application context and runtime; the arguments, scope and this-object are
	 * ignored.
	 */
	@Override
	public Object call(final org.mozilla.javascript.Context ctx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {

		return new SystemSettings(context, scriptRuntime);

	}

	/**
	 * Accepts "immediate" (the default) or "flexible" and throws on anything else. Tasks.await
	 * blocks the calling thread until the update info arrives. Only UPDATE_AVAILABLE with a
	 * foreground ActivityLauncher starts the update flow and returns true; every other status, and
	 * a failed task, is logged and returns false. An interruption is rethrown wrapped.
	 */
	@Keep
	@ScriptAllowed
	public boolean checkMarketUpdate(final Object... arguments)
	{
		Utils.checkArgumentsRange("CheckMarketUpdate", arguments, 0, 1);

		final String strUpdateType = StringUtils.getArgumentString(arguments, 0, "immediate");
		final int updateType;

		switch(strUpdateType)
		{
			case "immediate":
				updateType = AppUpdateType.IMMEDIATE;
				break;
			case "flexible":
				updateType = AppUpdateType.FLEXIBLE;
				break;
			default:
				throw new IllegalArgumentException("CheckMarketUpdate(): Unknown update type "+strUpdateType);
		}

		final AppUpdateManager manager = AppUpdateManagerFactory.create(context);
		final Task<AppUpdateInfo> taskUpdateInfo = manager.getAppUpdateInfo();
		final AppUpdateInfo updateInfo;

		try
		{
			updateInfo = Tasks.await(taskUpdateInfo);
		}
		catch(final ExecutionException ex)
		{
			ExceptionWrapper.unwrap(ex).printStackTrace();
			return false;
		}
		catch(final InterruptedException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}

		final int iUpdateStatus = updateInfo.updateAvailability();

		switch (iUpdateStatus)
		{
			case UpdateAvailability.UNKNOWN:
			{
				Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): UNKNOWN");
				return false;
			}
			case UpdateAvailability.UPDATE_NOT_AVAILABLE:
			{
				Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): UPDATE_NOT_AVAILABLE");
				return false;
			}
			case UpdateAvailability.UPDATE_AVAILABLE:
			{
				Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): UPDATE_AVAILABLE");

				final Activity activity = (Activity)getApp().getFragmentManager();
				if(activity == null)
				{
					Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): No Acme activity found, cannot launch update. Returning false");
					return false;
				}

				if(!(activity instanceof ActivityLauncher))
				{
					Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): No suitable activity found, cannot launch update. Returning false");
					return false;
				}
				final AppUpdateStartCallback stCallback = new AppUpdateStartCallback();

				((ActivityLauncher)activity).addActivityResultListener(stCallback);
				try
				{
					manager.startUpdateFlowForResult(updateInfo, updateType, activity, stCallback.getRequestCode());
				}
				catch(final IntentSender.SendIntentException ex)
				{
					throw ExceptionWrapper.wrap(ex);
				}

				return true;
			}
			case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
			{
				Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS");
				return false;
			}
			default:
			{
				Utils.logDebug("AcmeAndroidFramework", "SystemSettings.checkMarketUpdate(): Unknown status code received. Code: "+iUpdateStatus);
				return false;
			}
		}
	}
	/**
	 * Available from API 30 only. It starts the system clear-cache activity for a result through a
	 * registered callback. true means the screen was launched, not that any cache was cleared.
	 */
	@Keep
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean clearAllAppsCache()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			Utils.logDebug("AcmeAndroidFramework", "SystemSettings.clearAllAppsCache(): Android version is lower than 11, cannot clear all apps cache");
			return false;
		}

		final Activity activity = (Activity)getApp().getFragmentManager();
		if(!(activity instanceof ActivityLauncher))
		{
			Utils.logDebug("AcmeAndroidFramework", "SystemSettings.clearAllAppsCache(): No suitable edit view found, cannot clear all apps cache");
			return false;
		}

		final Intent intent = new Intent(StorageManager.ACTION_CLEAR_APP_CACHE);
		final ClearAllAppsCacheCallback stCallback = new ClearAllAppsCacheCallback();

		((ActivityLauncher)activity).addActivityResultListener(stCallback);
		activity.startActivityForResult(intent, stCallback.getRequestCode());
		return true;
	}

	/**
	 * clearApplicationUserData returns false when the request is refused, which is reported here
	 * as an IllegalStateException instead of a false result.
	 */
	@Keep
	@ScriptAllowed
	public boolean clearApplicationData()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException("ClearApplicationData"+"(): Not available on API levels below 19 (Android 4.4 KitKat)");

		final ActivityManager mgr = getActivityManager();

		if(!mgr.clearApplicationUserData())
			throw new IllegalStateException("ClearApplicationData"+"(): Cannot delete application data");

		return true;
	}
	@Keep
	@ScriptAllowed
	public boolean clearBitmapCache()
	{
		BitmapLoader.clearCache(false);
		return true;
	}
	@Keep
	@ScriptAllowed
	public boolean clearJavascriptCache()
	{
		XOneJavascript.clearAllCaches(getApp());

		return true;
	}

	@Keep
	@ScriptAllowed
	public boolean disableLiveWidget()
	{
		return setComponentState(CLASS_LIVE_WIDGET_PROVIDER, false);
	}

	@Keep
	@ScriptAllowed
	public boolean disableReplicatorWidget()
	{
		return setComponentState(CLASS_REPLICATOR_WIDGET_PROVIDER, false);
	}

	@Keep
	@ScriptAllowed
	public boolean enableLiveWidget()
	{
		return setComponentState(CLASS_LIVE_WIDGET_PROVIDER, true);
	}

	@Keep
	@ScriptAllowed
	public boolean enableReplicatorWidget()
	{
		return setComponentState(CLASS_REPLICATOR_WIDGET_PROVIDER, true);
	}

	/**
	 * Requests garbage collection and then finalization. It returns this, so script calls can be
	 * chained.
	 */
	@Keep
	@ScriptAllowed
	public SystemSettings garbageCollect()
	{
		final Runtime rt = Runtime.getRuntime();
		rt.gc();
		rt.runFinalization();
		return this;
	}
	/**
	 * Property reads from Rhino go through GetProperty first. Names that it rejects fall back to
	 * the ordinary property table, which holds the methods and anything else a script has stored.
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		try {
			return GetProperty(name);
		} catch (UnknownPropertyException ex) {
			return super.get(name, start);
		}
	}

	/**
	 * Returns "active" below API 28, where standby buckets do not exist, and "unknown" when the
	 * service or the bucket value is not recognised.
	 */
	@ScriptAllowed
	@SuppressLint("SwitchIntDef")
	@Keep
	public String getAppRestrictionStatus()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return "active";

		final UsageStatsManager usmgr = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

		if(usmgr == null)
			return "unknown";

		// Buckets 5 (exempted) and 50 (never used) have no public constants
		switch(usmgr.getAppStandbyBucket())
		{
			case 5:
				return "exempted";
			case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
				return "active";
			case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
				return "working_set";
			case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
				return "frequent";
			case UsageStatsManager.STANDBY_BUCKET_RARE:
				return "rare";
			case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
				return "restricted";
			case 50:
				return "never_used";
			default:
				return "unknown";
		}
	}

	/**
	 * Converts the 0–255 system value to a percentage. Example: 128 gives 128 / 255 * 100 ≈ 50.2.
	 * A missing setting is rethrown wrapped.
	 */
	@ScriptAllowed
	@Keep
	public double getBrightness()
	{
		final ContentResolver resolver = getContentResolver();
		final int brightness;

		try
		{
			brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		}
		catch(final Settings.SettingNotFoundException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}

		// Convert the 0-255 system value to 0-100
		return ((double)brightness / 255) * 100;
	}

	/**
	 * Any mode other than manual or automatic throws; a missing setting is rethrown wrapped.
	 */
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Keep
	public String getBrightnessMode()
	{
		final ContentResolver resolver = getContentResolver();

		try
		{
			final int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);

			switch(mode)
			{
				case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
					return "manual";
				case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
					return "automatic";
				default:
					throw new IllegalArgumentException("GetBrightnessMode(): Unknown brightness mode "+mode);
			}
		}
		catch(final Settings.SettingNotFoundException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
	}

	@Override
	public String getClassName()
	{
		return NAME;
	}

	/**
	 * Lists every permission the manifest declares, whether or not it has been granted.
	 */
	@ScriptAllowed
	@Keep
	public NativeArray getDeclaredPermissions()
	{
		final Set<String> setManifestPermissions = PermissionsManager.getManifestPermissions(context);
		return new NativeArray(setManifestPermissions.toArray());
	}

	@Keep
	@ScriptAllowed
	public String getExternalStoragePath()
	{
		final File folder = Environment.getExternalStorageDirectory();
		return folder.getAbsolutePath();
	}

	/**
	 * getGrantedPermissions and getNotGrantedPermissions split the same manifest set by
	 * PermissionsManager.isGranted, so together they cover every declared permission once.
	 */
	@ScriptAllowed
	@Keep
	public NativeArray getGrantedPermissions()
	{
		final Set<String> setManifestPermissions = PermissionsManager.getManifestPermissions(context);
		final List<String> lstGranted = new ArrayList<>();

		for(final String strPermission : setManifestPermissions)
		{
			if(PermissionsManager.isGranted(context, strPermission))
				lstGranted.add(strPermission);
		}

		return new NativeArray(lstGranted.toArray());
	}

	@ScriptAllowed
	@Keep
	public NativeArray getNotGrantedPermissions()
	{
		final Set<String> setManifestPermissions = PermissionsManager.getManifestPermissions(context);
		final List<String> lstNotGranted = new ArrayList<>();

		for(final String strPermission : setManifestPermissions)
		{
			if(!PermissionsManager.isGranted(context, strPermission))
				lstNotGranted.add(strPermission);
		}

		return new NativeArray(lstNotGranted.toArray());
	}

	/**
	 * Builds an object with deviceIdCount, then deviceId0, deviceId1 and so on in insertion order:
	 * the hardware id, the telephony ids and, as a last resort, MDM ids. It also adds
	 * wifiMacAddress, which is "" when the address is unknown or the placeholder, and androidId.
	 */
	@ScriptAllowed
	@SuppressLint({"HardwareIds", "MissingPermission"})
	@Keep
	public NativeObject getHardwareIds()
	{
		final List<String> lstDeviceIds = new ArrayList<>();
		final String strHardwareId = Utils.getHardwareId(context);

		if(!TextUtils.isEmpty(strHardwareId))
			lstDeviceIds.add(strHardwareId);

		addImeisWithApi(lstDeviceIds);

		// MDM ids are only consulted on API 29+ when no id was found above and the MDM agent is
		// installed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lstDeviceIds.isEmpty() && LiveUpdateChecker.isMdmAgentInstalled(context))
			lstDeviceIds.addAll(Utils.getMdmDeviceIds(context));

		final NativeObject ret = new NativeObject();
		ScriptableObject.putProperty(ret, "deviceIdCount", lstDeviceIds.size());

		for(int idx = 0; idx < lstDeviceIds.size(); idx++)
		{
			ScriptableObject.putProperty(ret, "deviceId" + idx, lstDeviceIds.get(idx));
		}

		String strMacAddress = Utils.getWifiMacAddress(context);

		if(TextUtils.isEmpty(strMacAddress))
			strMacAddress = "";

		// Android reports this fixed address when the real one is hidden
		ScriptableObject.putProperty(ret, "wifiMacAddress", TextUtils.equals(strMacAddress, "02:00:00:00:00:00") ? "" : strMacAddress);
		ScriptableObject.putProperty(ret, "androidId", Utils.getAndroidId(context));

		return ret;
	}

	/**
	 * Takes exactly one argument; a nonce that is null or converts to an empty string throws
	 * before IntegrityTokenProvider is called.
	 */
	@ScriptAllowed
	@Keep
	public String getIntegrityToken(final Object... arguments)
	{
		Utils.checkArgumentsCount("GetIntegrityToken", arguments, 1);

		final String strNonce = StringUtils.toStringValue(arguments[0]);

		if(TextUtils.isEmpty(strNonce))
			throw new IllegalArgumentException("GetIntegrityToken"+"(): Empty nonce argument");

		return IntegrityTokenProvider.getToken(context, strNonce);
	}

	@ScriptAllowed
	@Keep
	public String getIntuneAgentOutdatedMessage()
	{
		return Utils.getIntuneAgentOutdatedMessage();
	}

	@ScriptAllowed
	@Keep
	public String getIntuneId()
	{
		return Utils.getIntuneId();
	}

	/**
	 * Reads the remote configuration through static LiveUtils methods found by reflection. When
	 * that class is absent, it returns the same keys with "" strings, false flags and slot 0. When
	 * it is present, each null result is replaced by the same defaults, so scripts always see
	 * every key.
	 */
	@ScriptAllowed
	@Keep
	public NativeObject getLiveConfig()
	{
		final Class<?> clsLiveUtils = ReflectionUtils.findClass("com.pelvera.live.tools.LiveUtils");

		if(clsLiveUtils == null)
		{
			final NativeObject ret = new NativeObject();
			ScriptableObject.putProperty(ret, "idsUrl", "");
			ScriptableObject.putProperty(ret, "idsTokenEndpoint", "");
			ScriptableObject.putProperty(ret, "idsClientId", "");
			ScriptableObject.putProperty(ret, "idsScope", "");
			ScriptableObject.putProperty(ret, "idsGrantType", "");
			ScriptableObject.putProperty(ret, "idsClientSc", "");
			ScriptableObject.putProperty(ret, "remoteMapped", "");
			ScriptableObject.putProperty(ret, "remoteDest", "");
			ScriptableObject.putProperty(ret, "remoteBroker", Boolean.FALSE);
			ScriptableObject.putProperty(ret, "useRest", Boolean.FALSE);
			ScriptableObject.putProperty(ret, "tkey", "");
			ScriptableObject.putProperty(ret, "remoteEndpoint", "");
			ScriptableObject.putProperty(ret, "remoteDatabase", "");
			ScriptableObject.putProperty(ret, "remotePackageRep", "");
			ScriptableObject.putProperty(ret, "logServer", "");
			ScriptableObject.putProperty(ret, "remoteAutoRegisterUrl", "");
			ScriptableObject.putProperty(ret, "remoteAutoRegisterModel", "");
			ScriptableObject.putProperty(ret, "slot", 0);
			return ret;
		}

		final String strIdsUrl = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsUrl", Context.class), context);
		final String strIdsTokenEndpoint = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsTokenEndpoint", Context.class), context);
		final String strIdsClientId = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsClientId", Context.class), context);
		final String strIdsScope = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsScope", Context.class), context);
		final String strIdsGrantType = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsGrantType", Context.class), context);
		final String strIdsClientSc = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getIdsClientSc", Context.class), context);
		final String strRemoteMapped = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteMapped", Context.class), context);
		final String strRemoteDest = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteDest", Context.class), context);
		final Boolean bRemoteBroker = (Boolean)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteBroker", Context.class), context);
		final Boolean bUseRest = (Boolean)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getUseRest", Context.class), context);
		final String strTKey = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getTKey", Context.class), context);
		final String strRemoteEndpoint = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteEndpoint", Context.class), context);
		final String strRemoteDatabase = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteDatabase", Context.class), context);
		final String strRemotePackageRep = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemotePackageRep", Context.class), context);
		final String strLogServer = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getLogServer", Context.class), context);
		final String strRemoteAutoRegisterUrl = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteAutoRegisterUrl", Context.class), context);
		final String strRemoteAutoRegisterModel = (String)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getRemoteAutoRegisterModel", Context.class), context);
		final Integer nSlot = (Integer)ReflectionUtils.invokeStatic(ReflectionUtils.findMethod(clsLiveUtils, "getSlot", Context.class), context);

		final NativeObject ret = new NativeObject();
		ScriptableObject.putProperty(ret, "idsUrl", strIdsUrl == null ? "" : strIdsUrl);
		ScriptableObject.putProperty(ret, "idsTokenEndpoint", strIdsTokenEndpoint == null ? "" : strIdsTokenEndpoint);
		ScriptableObject.putProperty(ret, "idsClientId", strIdsClientId == null ? "" : strIdsClientId);
		ScriptableObject.putProperty(ret, "idsScope", strIdsScope == null ? "" : strIdsScope);
		ScriptableObject.putProperty(ret, "idsGrantType", strIdsGrantType == null ? "" : strIdsGrantType);
		ScriptableObject.putProperty(ret, "idsClientSc", strIdsClientSc == null ? "" : strIdsClientSc);
		ScriptableObject.putProperty(ret, "remoteMapped", strRemoteMapped == null ? "" : strRemoteMapped);
		ScriptableObject.putProperty(ret, "remoteDest", strRemoteDest == null ? "" : strRemoteDest);
		// A null Boolean from reflection becomes false rather than throwing on unboxing.
		ScriptableObject.putProperty(ret, "remoteBroker", bRemoteBroker != null && bRemoteBroker);
		ScriptableObject.putProperty(ret, "useRest", bUseRest != null && bUseRest);
		ScriptableObject.putProperty(ret, "tkey", strTKey == null ? "" : strTKey);
		ScriptableObject.putProperty(ret, "remoteEndpoint", strRemoteEndpoint == null ? "" : strRemoteEndpoint);
		ScriptableObject.putProperty(ret, "remoteDatabase", strRemoteDatabase == null ? "" : strRemoteDatabase);
		ScriptableObject.putProperty(ret, "remotePackageRep", strRemotePackageRep == null ? "" : strRemotePackageRep);
		ScriptableObject.putProperty(ret, "logServer", strLogServer == null ? "" : strLogServer);
		ScriptableObject.putProperty(ret, "remoteAutoRegisterUrl", strRemoteAutoRegisterUrl == null ? "" : strRemoteAutoRegisterUrl);
		ScriptableObject.putProperty(ret, "remoteAutoRegisterModel", strRemoteAutoRegisterModel == null ? "" : strRemoteAutoRegisterModel);
		ScriptableObject.putProperty(ret, "slot", nSlot != null ? nSlot : 0);
		return ret;
	}

	/**
	 * A null number from Utils is returned as "", so scripts receive a string.
	 */
	@Keep
	@ScriptAllowed
	public String getPhoneNumber()
	{
		final String strNumber = Utils.getPhoneNumber(context);
		return strNumber == null ? "" : strNumber;
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	/**
	 * Returns null when the object was built without a runtime.
	 */
	@Override
	public ExecutionContext getScope()
	{
		return scriptRuntime == null ? null : scriptRuntime.getExecutionContext();
	}

	/**
	 * Each public-directory getter below returns "" instead of null when the folder cannot be
	 * resolved, so scripts always receive a string.
	 */
	@Keep
	@ScriptAllowed
	public String getRingtonesPath()
	{
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getMusicPath()
	{
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getAlarmsPath()
	{
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getGalleryPath()
	{
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getDownloadsPath()
	{
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	/**
	 * DIRECTORY_DOCUMENTS exists from API 19, so lower levels return "".
	 */
	@Keep
	@ScriptAllowed
	public String getDocumentsPath()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return "";

		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getScreenshotsPath()
	{
		// DIRECTORY_SCREENSHOTS exists from API 29, so lower levels return "".
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return "";

		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_SCREENSHOTS);
		return folder == null ? "" : folder.getAbsolutePath();
	}

	@Keep
	@ScriptAllowed
	public String getDeviceId()
	{
		return Utils.getDeviceId(context);
	}

	@Keep
	@ScriptAllowed
	public long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Returns how much more the heap can grow plus what is free inside it now. Example: max 256
	 * MB, total 100 MB and free 20 MB give 156 + 20 = 176 MB, in bytes.
	 */
	@Keep
	@ScriptAllowed
	public long getFreeMemory()
	{
		final Runtime rt = Runtime.getRuntime();
		final long maxMemory = rt.maxMemory();
		final long totalMemory = rt.totalMemory();
		final long freeMemory = rt.freeMemory();

		return ((maxMemory - totalMemory) + freeMemory);
	}

	/**
	 * The name comes from the app's retry count, which Utils.getMemoryLevelName maps to a level
	 * label.
	 */
	@Keep
	@ScriptAllowed
	public String getMemoryLevel()
	{
		final AppContext app = getApp();
		final int cyclesRetry = app.getRetryCount();

		return Utils.getMemoryLevelName(cyclesRetry);
	}

	/**
	 * ApplicationInfo.minSdkVersion exists from API 24, hence the exception below that level.
	 */
	@ScriptAllowed
	@Keep
	public int getMinSdkVersion()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			throw new UnsupportedOperationException("Not available on API levels lower than 24 (Android Nougat)");

		final PackageManager pm = getPackageManager();

		try
		{
			return pm.getApplicationInfo(context.getPackageName(), 0).minSdkVersion;
		}
		catch(final PackageManager.NameNotFoundException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
	}

	@ScriptAllowed
	@Keep
	public int getTargetSdkVersion()
	{
		final PackageManager pm = getPackageManager();

		try
		{
			return pm.getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
		}
		catch(final PackageManager.NameNotFoundException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
	}

	@ScriptAllowed
	@Keep
	public String getPackageName()
	{
		return context.getPackageName();
	}

	/**
	 * Returns "" when the package has no shared user id; a lookup failure for the app's own
	 * package is rethrown wrapped.
	 */
	@Keep
	@ScriptAllowed
	public String getSharedUserId()
	{
		PackageManager pm = getPackageManager();

		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

			if (packageInfo == null) {
				return "";
			}
			final String userId = packageInfo.sharedUserId;

			if(userId == null)
				return "";

			return userId;
		}
		catch(final PackageManager.NameNotFoundException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
	}

	@Keep
	@ScriptAllowed
	public String getAndroidVersion()
	{
		return Build.VERSION.RELEASE;
	}

	@ScriptAllowed
	@Keep
	public int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * With no argument, this reads the priority of the calling thread.
	 */
	@ScriptAllowed
	@Keep
	public int getThreadPriority(final Object... arguments)
	{
		Utils.checkArgumentsRange("GetThreadPriority", arguments, 0, 1);
		final int threadId = Utils.getIntArgument(arguments, 0, Process.myTid());

		return Process.getThreadPriority(threadId);
	}

	/**
	 * Takes an optional settings object whose ntpServer overrides the default server. An argument
	 * that is not a NativeObject fails the cast and throws. The query runs synchronously on the
	 * calling thread, and the result is converted to a script Date.
	 */
	@Keep
	@ScriptAllowed
	public Scriptable getNetworkTime(final Object... arguments)
	{
		Utils.checkArgumentsRange("GetNetworkTime", arguments, 0, 1);

		NativeObject objSettings = (NativeObject)Utils.getArgument(arguments, 0, null);
		String strNtpServer = ScriptObjectUtils.getString(objSettings, "ntpServer", "time.google.com");

		if(TextUtils.isEmpty(strNtpServer))
			throw new IllegalArgumentException("GetNetworkTime"+"(): Empty NTP server argument");

		return ScriptConverters.dateToScriptDate(requestNtpTime(strNtpServer));
	}

	/** Asks an NTP server for the time (SNTP over UDP port 123). */
	private static Date requestNtpTime(final String strServer)
	{
		// The socket is closed by try-with-resources on every path. The 10-second timeout turns a
		// silent server into an IOException, which is rethrown wrapped.
		try (java.net.DatagramSocket socket = new java.net.DatagramSocket())
		{
			socket.setSoTimeout(10000);
			final byte[] buffer = new byte[48];
			buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
			final java.net.InetAddress address = java.net.InetAddress.getByName(strServer);
			socket.send(new java.net.DatagramPacket(buffer, buffer.length, address, 123));
			// The same 48-byte buffer receives the reply, overwriting the request.
			final java.net.DatagramPacket response = new java.net.DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			// Bytes 40–43 hold the server's transmit seconds and bytes 44–47 the fraction of a
			// second, both big-endian. The & 0xFF keeps Java's signed bytes from spreading sign
			// bits into the accumulator.
			long seconds = 0, fraction = 0;
			for (int i = 40; i < 44; i++)
				seconds = (seconds << 8) | (buffer[i] & 0xFF);
			// The fraction is in units of 1/2^32 s, so multiplying by 1000 and shifting right by
			// 32 gives milliseconds. Example: 0x80000000 gives 500.
			for (int i = 44; i < 48; i++)
				fraction = (fraction << 8) | (buffer[i] & 0xFF);
			// NTP counts from 1900, Java from 1970
			return new Date((seconds - 2208988800L) * 1000L + (fraction * 1000L >>> 32));
		}
		catch(IOException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
	}

	/**
	 * Needs an ActivityLauncher in the foreground. The permission object is registered as a result
	 * listener before it launches its request, so the returned future can complete from the
	 * activity result.
	 */
	@Keep
	@ScriptAllowed
	public FutureScriptWrapper<Boolean> requestOverlayPermission()
	{
		final Object editView = getLastEditView();

		if(!(editView instanceof ActivityLauncher))
			throw new IllegalStateException("RequestOverlayPermission"+"(): No edit view is visible");

		final ActivityLauncher activity = (ActivityLauncher)editView;
		final OverlayPermission overlayPermission = new OverlayPermission(context);

		activity.addActivityResultListener(overlayPermission);
		overlayPermission.requestPermission((Activity)activity);

		return new FutureScriptWrapper<>(overlayPermission);
	}

	/**
	 * Follows the same listen-then-request pattern as requestOverlayPermission. The optional path
	 * is passed to AllFilesAccessPermission, and "" is used when it is absent.
	 */
	@Keep
	@ScriptAllowed
	public FutureScriptWrapper<Boolean> requestExternalStoragePermission(final Object... arguments)
	{
		Utils.checkArgumentsRange("RequestExternalStoragePermission", arguments, 0, 1);

        final String path = Utils.getStringArgument(arguments, 0, "");
		final Object editView = getLastEditView();
		if(!(editView instanceof ActivityLauncher))
			throw new IllegalStateException("RequestExternalStoragePermission"+"(): No edit view is visible");

		final ActivityLauncher activity = (ActivityLauncher)editView;
		final AllFilesAccessPermission overlayPermission = new AllFilesAccessPermission(context, path);

		activity.addActivityResultListener(overlayPermission);
		overlayPermission.requestPermission((Activity)activity);

		return new FutureScriptWrapper<>(overlayPermission);
	}

	/**
	 * Returns the device's system feature names, each replaced by the PackageManager constant name
	 * (such as FEATURE_LOCATION_GPS) when a FEATURE_ constant has that value; otherwise the raw
	 * name is kept. Null or unnamed entries are skipped, and an empty or null feature list gives
	 * an empty array.
	 */
	@Keep
	@ScriptAllowed
	public NativeArray getFeatures()
	{
		final FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
		final List<String> lstFeatures = new ArrayList<>();

		if(features==null || features.length==0)
			return ScriptConverters.listToScriptArray(lstFeatures);

		// fields and featureNames are read together by index below, so getFieldValues must return
		// the values in the same order as fields.
		final List<Field> fields = ReflectionUtils.getFieldsByPrefix(PackageManager.class, "FEATURE_", String.class, 25);
		final List<String> featureNames = ReflectionUtils.getFieldValues(fields);

		for (final FeatureInfo feature : features) 
		{
			if(feature == null)
				continue;

			final String name = feature.name;

			if (TextUtils.isEmpty(name))
				continue;

			String constant = name;
			final int idx = featureNames.indexOf(name);

			if(idx >= 0) 
				constant = fields.get(idx).getName();

			lstFeatures.add(constant);
		}

		return ScriptConverters.listToScriptArray(lstFeatures);
	}

	@Keep
	@ScriptAllowed
	public int getPid()
	{
		return Process.myPid();
	}

	@Keep
	@ScriptAllowed
	public int getTid()
	{
		return Process.myTid();
	}

	@Keep
	@ScriptAllowed
	public int getUid()
	{
		return Process.myUid();
	}

	/**
	 * Splits the time since boot, deep sleep included, into whole days, the hours left over and
	 * the minutes left over. Example: 90,061,000 ms gives days 1, hours 25 - 24 = 1 and minutes
	 * 1501 - 25 * 60 = 1.
	 */
	@Keep
	@ScriptAllowed
	public NativeObject getDeviceUptime()
	{
		long uptime = SystemClock.elapsedRealtime();
		long days = uptime / 86400000;
		long hours = (uptime / 3600000 - scale(days, 24, Long.MAX_VALUE / 24));
		long minutes = (uptime / 60000 - scale(uptime / 3600000, 60, Long.MAX_VALUE / 60));
		NativeObject ret = new NativeObject();
		ScriptObjectUtils.putLong(ret, "ms", uptime);
		ScriptObjectUtils.putLong(ret, "days", days);
		ScriptObjectUtils.putLong(ret, "hours", hours);
		ScriptObjectUtils.putLong(ret, "minutes", minutes);

		return ret;
	}

	/**
	 * Multiplies value by num, but clamps to Long.MAX_VALUE or Long.MIN_VALUE when value is beyond
	 * denom, which callers set to the largest value that cannot overflow.
	 */
	private static long scale(final long value, final long num, final long denom)
	{
		if (value > denom) return Long.MAX_VALUE;
		if (value < -denom) return Long.MIN_VALUE;
		return value * num;
	}

	/**
	 * Saves the current wallpaper to a file among the app's files and creates missing parent
	 * folders first. The compress format is chosen by BitmapLoader from the file, and quality is
	 * 100. The stream is closed in finally even when compressing fails. Returns null.
	 */
	@ScriptAllowed
	@Keep
	public Object getWallpaper(final Object... arguments)
	{
		Utils.checkArgumentsCount("GetWallpaper", arguments, 1);

		final String strDestFile = StringUtils.toStringOrDefault(arguments[0], null);

		if(TextUtils.isEmpty(strDestFile))
			throw new IllegalArgumentException("GetWallpaper"+"(): File name cannot be null");

		final String strFilePath = Utils.getAppFilePath(getApp().getUserAgent(), getApp().getAppFilesPath(), strDestFile);

		if(TextUtils.isEmpty(strFilePath))
			throw new IllegalArgumentException("Cannot obtain file path");

		final File fWallaper = new File(strFilePath);
		final File fParent = fWallaper.getParentFile();

		if(fParent != null && !fParent.exists() && !fParent.mkdirs())
			throw ExceptionWrapper.folderError("Cannot create parent folder "+fParent.getAbsolutePath());

		final WallpaperManager pm = getWallpaperManager();
		final Drawable drwWallpaper = pm.getDrawable();

		if(drwWallpaper == null)
			throw new NullPointerException("Cannot obtain wallpaper");

		final Bitmap bmWallpaper = BitmapLoader.drawableToBitmap(drwWallpaper);

		if(bmWallpaper == null)
			throw new NullPointerException("Cannot obtain wallpaper bitmap");

		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(fWallaper);
			bmWallpaper.compress(BitmapLoader.getCompressFormat(fWallaper), 100, fos);
		}
		catch(final IOException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
		finally
		{
			Utils.closeSafely(fos);
		}

		return null;
	}

	/**
	 * Loads a bitmap from the app's files and makes it the wallpaper. The file must decode before
	 * the SET_WALLPAPER check runs, so a bad file is reported ahead of a missing permission.
	 * Returns null.
	 */
	@Keep
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public Object setWallpaper(final  Object... arguments)
	{
		Utils.checkArgumentsCount("SetWallpaper", arguments, 1);

		final String strSrcFile = StringUtils.toStringOrDefault(arguments[0], null);

		if(TextUtils.isEmpty(strSrcFile))
			throw new IllegalArgumentException("SetWallpaper"+"(): File name cannot be null");

		final String strFilePath = Utils.getAppFilePath(getApp().getUserAgent(), getApp().getAppFilesPath(), strSrcFile);

		if(TextUtils.isEmpty(strFilePath))
			throw new IllegalArgumentException("SetWallpaper"+"(): Cannot obtain file path");

		final Bitmap bmWallpaper = BitmapFactory.decodeFile(strFilePath);

		if(bmWallpaper == null)
			throw new IllegalArgumentException("SetWallpaper"+"(): Cannot decode wallpaper bitmap");

		if (!PermissionsManager.isPermissionGranted(context, Manifest.permission.SET_WALLPAPER)) {
			throw new SecurityException("SetWallpaper"+"(): Permission "+ Manifest.permission.SET_WALLPAPER+" not granted, cannot set wallpaper");
		}

		final WallpaperManager pm = getWallpaperManager();
		try
		{
			pm.setBitmap(bmWallpaper);
		}
		catch (final IOException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}

		return null;
	}

	@Keep
	@ScriptAllowed
	public boolean hasOverlayPermission()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return Settings.canDrawOverlays(context);
	}

	@ScriptAllowed
	@Keep
    public boolean hasGpsLocationFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

	/**
	 * Any keyboard type other than KEYBOARD_NOKEYS counts as present, KEYBOARD_UNDEFINED included.
	 */
	@Keep
	@ScriptAllowed
    public boolean hasHardwareKeyboard() {
        int keyboard = getConfiguration().keyboard;
        return (keyboard != Configuration.KEYBOARD_NOKEYS);
    }

	@Keep
	@ScriptAllowed
	public boolean hasLocationFeature()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}

	@Keep
	@ScriptAllowed
	public boolean hasNetworkLocationFeature()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
	}

	@Keep
	@ScriptAllowed
	public boolean hasQwertyKeyboard()
	{
		return getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	}

	@Keep
	@ScriptAllowed
	public boolean hasTwelveKeysKeyboard()
	{
		return getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
	}

	@Keep
	@ScriptAllowed
	public boolean installCertificate(final Object... arguments) throws IOException
	{
		Utils.checkArgumentsNotNull("InstallCertificate", arguments);
		Utils.checkArgumentsCount("InstallCertificate", arguments, 1);

		final NativeObject objSettings = (NativeObject)arguments[0];
		final String strFile = ScriptObjectUtils.getString(objSettings, "file", "");
		final String strName = ScriptObjectUtils.getString(objSettings, "name", "");
		final String strHomeDir = getApp().getAppFilesPath();

		final File certFile = new File(strHomeDir, "files/"+strFile);

		if(!certFile.exists())
			throw new IllegalArgumentException("InstallCertificate"+"(): File "+certFile.getAbsolutePath()+" does not exist");

		if(!certFile.isFile())
			throw new IllegalArgumentException("InstallCertificate"+"(): Path "+certFile.getAbsolutePath()+" is not a file");

		final byte[] certBytes = Utils.readFileBytes(certFile);

		final Object activityView = getApp().getFragmentManager();

		if(!(activityView instanceof ActivityLauncher))
			throw new UnsupportedOperationException("InstallCertificate"+"(): Edit view is not an instance of IStartActivityForResult");

		final Activity activity = (Activity)activityView;
		final ActivityLauncher activityLauncher = (ActivityLauncher)activityView;
		final Intent intent = KeyChain.createInstallIntent();

		intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certBytes);
		intent.putExtra(KeyChain.EXTRA_NAME, strName);

		final InstallCertificateCallback stCallback = new InstallCertificateCallback();

		activityLauncher.addActivityResultListener(stCallback);
		activity.startActivityForResult(intent, stCallback.getRequestCode());

		return true;
	}

	/**
	 * Process.is64Bit exists from API 23, so lower levels report false.
	 */
	@ScriptAllowed
	@Keep
	public boolean is64Bit()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;

		return Process.is64Bit();
	}

	@Keep
	@ScriptAllowed
	public boolean isAccessibilityEnabled()
	{
		final AccessibilityManager am = getAccessibilityManager();

		return am.isEnabled();
	}

	/**
	 * Reads the flag from Settings.Global on API 17+ and from Settings.System before that; a
	 * missing value counts as off.
	 */
	@Keep
	@ScriptAllowed
	public boolean isAirplaneMode()
	{
		final ContentResolver resolver = getContentResolver();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

		return Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * The package defaults to this app. It returns false below API 23 or when the usage stats
	 * service is unavailable.
	 */
	@Keep
	@ScriptAllowed
	public boolean isAppInactive(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsAppInactive", arguments, 0, 1);

		String strPackage = Utils.getStringArgument(arguments, 0, "");

		if(TextUtils.isEmpty(strPackage))
			strPackage = context.getPackageName();

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;

		UsageStatsManager usmgr = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

		if(usmgr == null)
			return false;

		return usmgr.isAppInactive(strPackage);
	}

	/**
	 * When AutoStartChecker's ROM check is false, it reports true without checking; only on that
	 * ROM is the autostart state actually queried.
	 */
	@ScriptAllowed
	@Keep
	public boolean isAutoStartEnabled()
	{
		if (!AutoStartChecker.isMiuiRom())
		{
			// Not needed on this device
			return true;
		}

		return AutoStartChecker.isAutoStartEnabled(context, false);
	}

	/**
	 * Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as disabled; the whitelisted and disabled
	 * statuses both return false. Below API 24 the answer is false.
	 */
	@Keep
	@ScriptAllowed
	public boolean isBackgroundDataDisabled()
	{
		ConnectivityManager manager = getConnectivityManager();

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;

		return manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	/**
	 * ActivityManager.isBackgroundRestricted exists from API 28, so lower levels return false.
	 */
	@Keep
	@ScriptAllowed
	public boolean isBackgroundRestricted()
	{
		ActivityManager manager = getActivityManager();

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return false; 

		return manager.isBackgroundRestricted();
	}

	/**
	 * Returns true below API 23 or when no policy is available. A host is honoured only from API
	 * 24 on; otherwise the app-wide flag answers.
	 */
	@ScriptAllowed
	@Keep
	public boolean isClearTextTrafficAllowed(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsClearTextTrafficAllowed", arguments, 0, 1);

		final String strHost = Utils.getStringArgument(arguments, 0, "");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		final NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();

		if(policy == null)
			return true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(strHost))
			return policy.isCleartextTrafficPermitted(strHost);

		return policy.isCleartextTrafficPermitted();
	}

	@Keep
	@ScriptAllowed
	public boolean isDeviceIntegrityOk()
	{
		return !DeviceIntegrityChecker.isCompromised(context);
	}

	/**
	 * Below API 30 there is no all-files access, so it reports true. An empty path asks about the
	 * primary storage; otherwise the volume holding that path is checked.
	 */
	@Keep
	@ScriptAllowed
	public boolean isExternalStorageManager(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsExternalStorageManager", arguments, 0, 1);

		final String strPath = Utils.getStringArgument(arguments, 0, "");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return true;

		if(TextUtils.isEmpty(strPath))
			return Environment.isExternalStorageManager();

		return Environment.isExternalStorageManager(new File(strPath));
	}

	/**
	 * The package defaults to this app's. Below API 23 there are no battery optimizations, so it
	 * returns true.
	 */
	@Keep
	@ScriptAllowed
	public boolean isIgnoringBatteryOptimizations(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsIgnoringBatteryOptimizations", arguments, 0, 1);

		final String strPackage = arguments != null && arguments.length > 0 ? StringUtils.toStringValue(arguments[0]) : getPackageName();

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		PowerManager powerManager = getPowerManager();
		return powerManager.isIgnoringBatteryOptimizations(strPackage);
	}

	@Keep
	@ScriptAllowed
	public boolean isIntuneAgentOutdated()
	{
		return Utils.isIntuneAgentOutdated();
	}

	@Keep
	@ScriptAllowed
	public boolean isIntuneCompilation()
	{
		return Utils.isIntuneCompilation();
	}

	@Keep
	@ScriptAllowed
	public boolean isIntunePinRequired()
	{
		return Utils.isIntunePinRequired(context);
	}

	@Keep
	@ScriptAllowed
	public boolean isNetworkAutoTimeEnabled() 
	{
		final ContentResolver resolver = getContentResolver();
		final String autoTimeValue = Settings.System.getString(resolver, Settings.System.AUTO_TIME);

		return StringUtils.parseBoolean(autoTimeValue, false);
	}

	/**
	 * When this app is an active device admin, the device policy manager answers directly.
	 * Otherwise it asks the MDM agent by broadcast and waits for the reply, which receiver reports
	 * through the shared flags. The call blocks the calling thread for up to about 10 seconds and
	 * returns false when no agent is installed, no agent receiver resolves, or no reply arrives in
	 * time.
	 */
	@Keep
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean isPasswordSecured()
	{
		if(LiveUpdateChecker.isDeviceAdminActive(context))
		{
			final DevicePolicyManager policyManager = getDpm();

			if(policyManager == null)
				return false;

			return policyManager.isActivePasswordSufficient();
		}

		// The flags are reset before any broadcast, so a result left over from an earlier call
		// cannot be returned.
		setFinished(false);
		setResult(false);

		if(LiveUpdateChecker.isMdmAgentInstalled(context))
		{
			// The receiver is registered before the broadcast is sent, so a fast reply cannot
			// arrive unheard. It is exported because the reply comes from another app.
			registerReceiverCompat(context, receiver, intentFilter, true);

			final Intent messageIntent = new Intent();
			messageIntent.setClassName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver");
			messageIntent.putExtra("message", "isPasswordSecured");
			messageIntent.putExtra("target", "target_message_result_action");
			messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final PackageManager pm = getPackageManager();
			List<ResolveInfo> lstInfo = pm.queryBroadcastReceivers(messageIntent, 0);

			// With no matching receiver in the agent, the receiver is unregistered and the reset
			// value, false, is returned.
			if(lstInfo == null || lstInfo.isEmpty())
			{
				context.unregisterReceiver(receiver);
				return getResult();
			}

			context.sendBroadcast(messageIntent);

			// The agent's answer is awaited for up to 10 seconds (100 polls of 100 ms); without
			// one the receiver is unregistered and the result stays false.
			int nWaitCount = 0;
			while(true)
			{
				if(getFinished())
					break;
				if(nWaitCount++ >= 100)
				{
					context.unregisterReceiver(receiver);
					break;
				}

				try
				{
					Thread.sleep(100);
				}
				catch(final InterruptedException ex)
				{
					context.unregisterReceiver(receiver);
					throw ExceptionWrapper.wrap(ex);
				}
			}
		}

		return getResult();
	}

	/**
	 * Returns false below API 30. The result is the inverse of the auto-revoke whitelist state,
	 * for this app or for the named package.
	 */
	@Keep
	@ScriptAllowed
	public boolean isPermissionAutoRevokeEnabled(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsPermissionAutoRevokeEnabled", arguments, 0, 1);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return false;

		final String strPackage = Utils.getStringArgument(arguments, 0, null);
		final PackageManager manager = getPackageManager();

		if(TextUtils.isEmpty(strPackage))
			return !manager.isAutoRevokeWhitelisted();

		return !manager.isAutoRevokeWhitelisted(strPackage);
	}

	/**
	 * Accepts one permission or group name, or an array of them. Each name is first looked up as a
	 * single permission; a name the package manager does not know is expanded as a group. The
	 * combined set is then checked by PermissionsManager.isSetGranted. Null, empty or non-string
	 * entries throw.
	 */
	@Keep
	@ScriptAllowed
	public boolean isPermissionGranted(final Object... arguments)
	{
		Utils.checkArgumentsCount("IsPermissionGranted", arguments, 1);

		final Object objPermissions = arguments[0];
		final Set<String> setPermissions = new HashSet<>();
		final PackageManager packageManager = getPackageManager();

		if(objPermissions instanceof CharSequence)
		{
			final String strPermission = objPermissions.toString();
			if(TextUtils.isEmpty(strPermission))
				throw new IllegalArgumentException("IsPermissionGranted"+"(): Empty permission argument");

			try
			{
				if(packageManager.getPermissionInfo(strPermission, 0) != null)
				{
					setPermissions.add(strPermission);
				}
			}
			catch(final PackageManager.NameNotFoundException ex)
			{
				// Is it a permission group?
				setPermissions.addAll(PermissionsManager.getGroupPermissions(context, strPermission));
			}

			return PermissionsManager.isSetGranted(context, setPermissions);
		}
		
		if(!(objPermissions instanceof NativeArray))
			throw new IllegalArgumentException("IsPermissionGranted"+"(): Invalid argument of type "+objPermissions.getClass().getSimpleName());

		final NativeArray scrPermissions = (NativeArray) objPermissions;

		for (int idx = 0; idx < scrPermissions.size(); idx++)
		{
			final Object objValue = scrPermissions.get(idx);

			if(objValue == null)
				throw new IllegalArgumentException("IsPermissionGranted"+"(): Empty permission group value found in array position: "+idx);

			if(!(objValue instanceof CharSequence))
				throw new IllegalArgumentException("IsPermissionGranted"+"(): Invalid argument of type "+objValue.getClass().getSimpleName()+" found in array position: "+idx);

			final String strPermission = objValue.toString();

			try
			{
				if(packageManager.getPermissionInfo(strPermission, 0) != null)
				{
					setPermissions.add(strPermission);
				}
			}
			catch(final PackageManager.NameNotFoundException ex)
			{
				// Is it a permission group?
				setPermissions.addAll(PermissionsManager.getGroupPermissions(context, strPermission));
			}
		}

		return PermissionsManager.isSetGranted(context, setPermissions);
	}

	/**
	 * A non-empty package name limits the check to that MDM package. The String cast makes any
	 * other argument type throw.
	 */
	@Keep
	@ScriptAllowed
	public boolean isRunningInMdm(final Object... arguments)
	{
		Utils.checkArgumentsRange("IsRunningInMdm", arguments, 0, 1);

		String strPackage = (String)Utils.getArgument(arguments, 0, null);

		if(!TextUtils.isEmpty(strPackage))
			return LiveUpdateChecker.isRunningInMdmPackage(context, strPackage);

		return LiveUpdateChecker.isRunningInMdm(context);
	}

	/**
	 * Arguments are accepted but ignored; the same is true of isRunningWithDeviceOwner.
	 */
	@Keep
	@ScriptAllowed
	public boolean isRunningInWorkProfile(final Object... arguments)
	{
		return LiveUpdateChecker.isRunningInWorkProfile(context);
	}

	@Keep
	@ScriptAllowed
	public boolean isRunningWithDeviceOwner(final Object... arguments)
	{
		return LiveUpdateChecker.isRunningWithDeviceOwner(context);
	}

	@Keep
	@ScriptAllowed
	public boolean isTouchExplorationEnabled()
	{
		final AccessibilityManager am = getAccessibilityManager();

		return am.isTouchExplorationEnabled();
	}

	/**
	 * -1 serves both as the conversion fallback and as the rejection marker, so an argument that
	 * does not convert to an int throws instead of being passed on.
	 */
	@Keep
	@ScriptAllowed
	public void killProcess(final Object... arguments)
	{
		Utils.checkArgumentsNotNull("KillProcess", arguments);
		Utils.checkArgumentsCount("KillProcess", arguments, 1);

		final int processId = NumberUtils.toInt(arguments[0], -1);

		if(processId == -1)
			throw new IllegalArgumentException("KillProcess"+"(): Process ID argument cannot be empty");

		Process.killProcess(processId);
	}

	/**
	 * Expects one object whose eventTag names the event and whose other keys become the event's
	 * parameters. It returns false without logging when no analytics tracker is available.
	 */
	@Keep
	@ScriptAllowed
	public boolean logAnalyticsEvent(final Object... arguments)
	{
		Utils.checkArgumentsCount("LogAnalyticsEvent", arguments, 1);

		final NativeObject objEvent = (NativeObject)arguments[0];
		final Bundle bndEvent;

		if(objEvent == null)
			throw new IllegalArgumentException("LogAnalyticsEvent"+"(): Empty event argument");

		try
		{
			bndEvent = ScriptObjectUtils.toBundle(objEvent);
		}
		catch (final JSONException ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}

		// eventTag is removed after being read, so it is not sent again as one of the event's
		// parameters.
		final String strEventTag = bndEvent.getString("eventTag");
		bndEvent.remove("eventTag");

		if(TextUtils.isEmpty(strEventTag))
			throw new IllegalArgumentException("LogAnalyticsEvent"+"(): Empty eventTag argument");

		final AnalyticsTracker tracker = getAnalytics();

		if(tracker == null)
		{
			Utils.logDebug("AcmeAndroidFramework", "Google Analytics is not present on this build");
			return false;
		}

		tracker.logEvent(strEventTag, bndEvent);

		return true;
	}

	@Keep
	@ScriptAllowed
	public boolean mergeJavascriptCache()
	{
		XOneJavascript.mergeDexFiles();

		return true;
	}

	/**
	 * Rhino writes go to SetProperty unless the value is a wrapped Java method, which is stored
	 * directly. A name or value type that SetProperty rejects falls back to the ordinary property
	 * table.
	 */
	@Override
	public void put(String name, Scriptable start, Object value)
	{
		try {
			if (value instanceof  BaseFunctionJavaMethodWrapper)
			{
				super.put(name, start, value);
			}
			else
			{
				SetProperty(name, new Object[] { value });
			}
		} catch (UnknownPropertyException ex) {
			super.put(name, start, value);
		}
	}

	/**
	 * Opens the system screen where the user can stop auto-revoke for this app. It does nothing
	 * below API 30 or when no activity is in the foreground.
	 */
	@Keep
	@ScriptAllowed
	public void requestDisablePermissionAutoRevoke()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return;

		final Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		final Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);

		intent.setData(uri);

		final Activity activity = (Activity)getLastEditView();

		if(activity == null)
			return;

		activity.startActivity(intent);
	}

	/**
	 * With prompt true (the default) and REQUEST_IGNORE_BATTERY_OPTIMIZATIONS granted, it opens
	 * the per-app exemption dialog; otherwise it opens the general optimization settings list. It
	 * returns true below API 23 and whenever a screen was started, and false when no activity is
	 * available.
	 */
	@Keep
	@ScriptAllowed
	public boolean requestIgnoreBatteryOptimizations(final Object... arguments)
	{
		Utils.checkArgumentsRange("RequestIgnoreBatteryOptimizations", arguments, 0, 1);

		boolean bPrompt = arguments != null && arguments.length > 0 ? NumberUtils.toBoolean(arguments[0], true) : true;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		Utils.logDebug("AcmeAndroidFramework", "SystemSettings.requestIgnoreBatteryOptimizations() has been invoked");

		final Activity activity = (Activity)getApp().getFragmentManager();

		if(activity == null)
		{
			Utils.logDebug("AcmeAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
			return false;
		}

		final Intent intent;
		if (bPrompt && PermissionsManager.isPermissionGranted((Context)getApp(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
		{
			intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
		}
		else
		{
			intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		}

		activity.startActivity(intent);

		return true;
	}

	/**
	 * Starts, one after another, every vendor autostart or battery screen found on the device. It
	 * returns true even when the list is empty or a launch fails, and false only when no activity
	 * is available. Arguments are ignored.
	 */
	@ScriptAllowed
	@Keep
	public boolean requestIgnoreSpecialBatteryOptimizations(final Object... arguments)
	{
		Utils.logDebug("AcmeAndroidFramework", "SystemSettings.requestIgnoreSpecialBatteryOptimizations() has been invoked");

		final Activity activity = (Activity)getApp().getFragmentManager();

		if(activity == null)
		{
			Utils.logDebug("AcmeAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
			return false;
		}

		final List<Intent> lstIntents = getPowerManagerIntentList(context);

		if (!lstIntents.isEmpty())
		{
			for (final Intent intent : lstIntents)
			{
				startActivitySafe(activity, intent);
			}
		}

		return true;
	}

	/**
	 * Expects an object with a permissions array and optional requestMessage and mandatory
	 * settings. Each entry is expanded into the permissions it stands for, and only permissions
	 * declared in the manifest are kept. The request runs on the foreground screen and returns a
	 * future that one of the two callbacks completes. synchronized keeps concurrent calls from
	 * overlapping on this instance.
	 */
	@ScriptAllowed
	@Keep
	public synchronized FutureScriptWrapper<Boolean> requestPermissions(final Object... arguments)
	{
		Utils.checkArgumentsRange("RequestPermissions", arguments, 1, -1);

		final Set<String> setRequestedPermissions = new HashSet<>();
		final Object objRequest = arguments[0];
		PackageManager packageManager = getPackageManager();

		if(!(objRequest instanceof NativeObject))
			throw new IllegalArgumentException("RequestPermissions"+"(): Invalid argument type");

		final NativeObject objSettings = (NativeObject)objRequest;
		final String strMessage = ScriptObjectUtils.getString(objSettings, "requestMessage", null);
		// An empty or absent message falls back to the app's standard rationale string.
		final String strRequest = !TextUtils.isEmpty(strMessage) ? strMessage : context.getString(StringResources.permissions_request_message);
		final boolean bMandatory = ScriptObjectUtils.getBoolean(objSettings, "mandatory", false);
		final NativeArray scrPermissions = ScriptObjectUtils.getArray(objSettings, "permissions", null);

		if(scrPermissions == null || scrPermissions.getLength() <= 0)
			throw new IllegalArgumentException("RequestPermissions"+"(): Empty permissions array");

		final Set<String> setManifestPermissions = PermissionsManager.getManifestPermissions(context);

		// Each entry is treated as a group first. Only when it has no group members is it looked
		// up as a single permission, and names that are neither are logged and skipped.
		for(final Object permissionValue : scrPermissions)
		{
			final String strPermission = permissionValue.toString();
			if(TextUtils.isEmpty(strPermission))
				throw new IllegalArgumentException("RequestPermissions"+"(): Empty permission argument");

			// Is it a permission group?
			List<String> groupPermissions = PermissionsManager.getGroupPermissions(context, strPermission);

			for(String permissionName : groupPermissions)
				addPermissionIfDeclared(setManifestPermissions, setRequestedPermissions, permissionName);

			if(groupPermissions.isEmpty())
			{
				try
				{
					if (packageManager.getPermissionInfo(strPermission, 0) != null)
					{
						addPermissionIfDeclared(setManifestPermissions, setRequestedPermissions, strPermission);
					}
				}
				catch (final PackageManager.NameNotFoundException ex)
				{
					// If it not a group permission or simple permission its ignored
					Utils.logDebug("AcmeAndroidFramework", "SystemSettings.requestPermissions(): Unknown permission value "+strPermission+". Skipping");
				}
			}
		}

		// Requests need a visible screen, so a null foreground object throws instead of returning
		// a future that would never complete.
		final ScreenController host = (ScreenController)getApp().getFragmentManager();
		if(host == null)
			throw new NullPointerException("RequestPermissions"+"(): No activity is visible, cannot request permissions");

		final BooleanFuture future = new BooleanFuture();

		// mandatory becomes retryable. The future completes only through the denied or rationale
		// callback.
		final PermissionRequest objRequestPermission = new PermissionRequest.Builder()
				.setRetryable(bMandatory)
				.setRequestCode(REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS)
				.setRationaleMessage(strRequest)
				.setDeniedCallback(perms -> future.complete(true))
				.setRationaleCallback(perms -> future.complete(false))
				.setPermissions(setRequestedPermissions).build();

		try
		{
			objRequestPermission.execute(host);
		}
		catch(Exception e)
		{
			throw ExceptionWrapper.wrap(e);
		}
		return new FutureScriptWrapper<>(future);
	}

	/**
	 * From API 33 on, this schedules the named permissions, or every member of a named group, to
	 * be revoked when the process is next killed; null and non-string entries are skipped. Below
	 * API 33 it does nothing. It returns this for chaining.
	 */
	@Keep
	@ScriptAllowed
	public SystemSettings revokePermissions(final Object... arguments)
	{
		Utils.checkArgumentsNotNull("RevokePermissions", arguments);
		Utils.checkArgumentsRange("RevokePermissions", arguments, 1, -1);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return this;

		final Set<String> setPermissions = new HashSet<>();

		for(final Object objPermission : arguments)
		{
			if(objPermission == null)
				continue;

			if(objPermission instanceof CharSequence)
			{
				final String strPermission = objPermission.toString();
				setPermissions.addAll(PermissionsManager.getGroupPermissions(context, strPermission));
			}
			else if(objPermission instanceof NativeArray)
			{
				final NativeArray scrArray = (NativeArray)objPermission;

				for(final Object objItem : scrArray)
				{
					if(!(objItem instanceof CharSequence))
						continue;

					final String strPermission = objItem.toString();
					setPermissions.addAll(PermissionsManager.getGroupPermissions(context, strPermission));
				}
			}
		}

		context.revokeSelfPermissionsOnKill(setPermissions);
		return this;
	}

	/**
	 * Follows the same listen-then-request pattern as requestOverlayPermission, with
	 * ExactAlarmPermission as both the listener and the future.
	 */
	@Keep
	@ScriptAllowed
	public FutureScriptWrapper<Boolean> requestScheduleExactAlarmPermission()
	{
		final Object editView = getLastEditView();

		if(!(editView instanceof ActivityLauncher))
			throw new IllegalStateException("RequestScheduleExactAlarmPermission"+"(): No edit view is visible");

		final ActivityLauncher activity = (ActivityLauncher)editView;
		final ExactAlarmPermission exactAlarmPermission = new ExactAlarmPermission(context);

		activity.addActivityResultListener(exactAlarmPermission);
		exactAlarmPermission.requestPermission((Activity)activity);

		return new FutureScriptWrapper<>(exactAlarmPermission);
	}

	/**
	 * Returns false without changing anything when no analytics tracker is available.
	 */
	@Keep
	@ScriptAllowed
	public boolean setAnalyticsEnabled(final Object... arguments)
	{
		Utils.checkArgumentsCount("SetAnalyticsEnabled", arguments, 1);

		final boolean bEnabled = StringUtils.toBooleanValue(arguments[0]);
		final AnalyticsTracker tracker = getAnalytics();

		if(tracker == null)
		{
			Utils.logDebug("AcmeAndroidFramework", "Google Analytics is not present on this build");
			return false;
		}

		tracker.setEnabled(bEnabled);

		return true;
	}

	/**
	 * Clamps the percentage to 0–100 and scales it to 0–255. Example: 50 gives 127.5, which the
	 * int cast stores as 127. If write access is missing, it opens the grant screen and returns
	 * false without writing.
	 */
	@Keep
	@ScriptAllowed
	public boolean setBrightness(final Object... arguments)
	{
		Utils.checkArgumentsNotNull("SetBrightness", arguments);
		Utils.checkArgumentsCount("SetBrightness"+"", arguments, 1);

		double value = NumberUtils.toDouble(arguments[0]);

		if(value < 0)
			value = 0;
		else if(value > 100)
			value = 100;

		// Here we calc the equivalent value 0-255 from 0-100 to set it in System Settings
		double valueFrom1To255 = (value / 100) * 255;

		final ContentResolver resolver = getContentResolver();

		if(doWriteSettingsPermissionCheck())
			return false;

		return Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, (int) valueFrom1To255);
	}

	/**
	 * Only "manual" and "automatic" are accepted, and the comparison is case-sensitive. Missing
	 * write access is handled as in setBrightness.
	 */
	@Keep
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean setBrightnessMode(final Object... arguments)
	{
		Utils.checkArgumentsNotNull("SetBrightnessMode", arguments);
		Utils.checkArgumentsCount("SetBrightnessMode", arguments, 1);

		final String mode = StringUtils.toStringValue(arguments[0]);

		if(TextUtils.isEmpty(mode))
			throw new IllegalArgumentException("SetBrightnessMode"+"(): Empty brightness mode");

		int intMode;
		switch(mode)
		{
			case "manual":
				intMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
				break;
			case "automatic":
				intMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				break;
			default:
				throw new IllegalArgumentException("SetBrightnessMode"+"(): Unknown brightness mode "+mode);
		}

		if(doWriteSettingsPermissionCheck())
			return false;

		return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, intMode);
	}

	/**
	 * An empty or null id throws before Utils stores anything. Returns null.
	 */
	@Keep
	@ScriptAllowed
	public Object setDeviceId(final Object... arguments)
	{
		Utils.checkArgumentsCount("SetDeviceId", arguments, 1);

		final String strDeviceId = StringUtils.toStringOrDefault(arguments[0], "");

		if(TextUtils.isEmpty(strDeviceId))
			throw new IllegalArgumentException("SetDeviceId"+"(): Device ID argument must not be empty");

		Utils.setDeviceId(context, strDeviceId);

		return null;
	}

	/**
	 * Called by TargetMessageReceiver; see the flag fields and isPasswordSecured for how the flags
	 * are polled.
	 */
	public void setFinished(boolean bFinished)
	{
		this.bFinished = bFinished;
	}

	public void setResult(boolean bResult)
	{
		this.bResult = bResult;
	}

	/**
	 * Does nothing below API 23. The intent is started from the application context, which is why
	 * NEW_TASK is added to it.
	 */
	@Keep
	@ScriptAllowed
	public SystemSettings showAppSettingsWindow()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return this;

		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));

		context.startActivity(intent);
		return this;
	}

	@Override
	@ScriptAllowed
	@Keep
	public String toString()
	{
		return "SystemSettings object with access to several device properties";
	}
}
