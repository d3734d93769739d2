/*
 * Stores the SMS rule setup that SmsDecoder reads: the ';'-separated app-name list, each app's
 * database path under its connection-string key and its numbered rule commands, all in one private
 * SharedPreferences file. importSmsData ties the other methods together: it parses an ini file,
 * wipes every stored setting, then saves the app name, the export file's path and each rule value
 * as commands 0, 1, 2 onward. Every write uses apply(), which updates the in-memory preferences at
 * once and commits to disk in the background.
 */
package app.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import utils.IniFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import activitysupport.AppContext;

import lombok.SneakyThrows;

public abstract class SmsSettings {

    /**
     * Must stay equal to SmsDecoder's keys of the same names, or the decoder finds no rules.
     */
    private static final String PREF_KEY_APP_NAME = "appname";
    private static final String PREF_KEY_CONN_STRING = "connstring";
    private static final String PREF_KEY_COMMAND = "command";

    private static final String PREFS_NAME = "com.pelvera.sms.apps";

    /**
     * Adds appName to the stored list unless an entry equal to it ignoring case is already there;
     * an empty list becomes just appName. Example: with Alpha;Beta stored, beta leaves the list
     * unchanged and Gamma makes it Alpha;Beta;Gamma.
     */
    public static void saveAppName(AppContext context, String appName) {
        final String appnames = SmsHelper.getPrefString(context, PREF_KEY_APP_NAME);
        if (!TextUtils.isEmpty(appnames)) {
            if (!appnames.equals(appName)) {
                final Pattern pattern_rule = Pattern.compile(";");
                final String[] parsedNames = pattern_rule.split(appnames);

                boolean foundDuplicate = false;
                String appnamesLowercase = appName.toLowerCase();

                StringBuilder newAppNames = new StringBuilder();

                for (String parsedName : parsedNames) {
                    if (parsedName.toLowerCase().equals(appnamesLowercase)) {
                        foundDuplicate = true;
                    }

                    if (newAppNames.length() > 0) {
                        newAppNames.append(";");
                    }
                    newAppNames.append(parsedName);
                }

                if (!foundDuplicate) {
                    if (newAppNames.length() > 0) {
                        newAppNames.append(";");
                    }

                    newAppNames.append(appName);
                }

                appName = newAppNames.toString();
            } else {
                appName = appnames;
            }
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_KEY_APP_NAME, appName);
        ed.apply();
    }

    public static void saveConnString(AppContext mCtx, String appName, File exportFile) {
        // Index -1 gives the per-app connection-string key that SmsDecoder.applyRules reads and
        // insert actions open as a file.
        final String key = SmsHelper.buildKey(appName, PREF_KEY_CONN_STRING, -1);

        SharedPreferences sp = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, exportFile.getAbsolutePath());
        ed.apply();
    }

    public static void saveCommand(AppContext cont, String appName, String cmd, int ruleNumber) {
        final String key = SmsHelper.buildKey(appName, PREF_KEY_COMMAND, ruleNumber);

        SharedPreferences sp = cont.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, cmd);
        ed.apply();
    }

    /**
     * Clears the whole file, so every app's names, paths and rules are removed, not just one
     * app's.
     */
    public static void clearSettings(AppContext cont) {
        SharedPreferences sp = cont.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        ed.apply();
    }

    @SneakyThrows
    public static void importSmsData(AppContext cont, File ini_file, String appName, File exportFile) {
        IniFile data = new IniFile();

        if (!data.parse(ini_file)) {
            throw new IOException("createSmsData(): Cannot parse ini file " + ini_file.getAbsolutePath());
        }

        // Settings are cleared before the empty check, so an ini file with no values leaves
        // nothing stored at all.
        clearSettings(cont);

        Map<String, String> sn = data.getValues();
        if (sn.isEmpty()) {
            return;
        }

        saveAppName(cont, appName);
        saveConnString(cont, appName, exportFile);

        int ruleCounter = 0;

        Set<String> keys = sn.keySet();

        for (String key : keys) {
            // Keys starting with rule in any case become commands numbered in the key set's
            // iteration order, which is the order SmsDecoder tries them; numbers stay contiguous
            // from 0, as its scan needs.
            if (key.toLowerCase().startsWith("rule")) {
                saveCommand(cont, appName, sn.get(key), ruleCounter);
                ruleCounter++;
            }
        }
    }
}
