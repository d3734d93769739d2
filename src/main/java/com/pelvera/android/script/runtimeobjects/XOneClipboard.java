/*
 * Exposes the Android system clipboard to scripts as a runtime object that can hold plain text, a
 * file URI or an intent. Scripts reach it through Invoke, which lowercases the called name and
 * dispatches to the public methods, while GetTypeInfo answers signature queries from a static
 * table built once at class load. Every read and write goes through getClipboardManager, which
 * looks up the system service once via UiThreadRunner and caches it in a field. The setters return
 * the same object so calls can be chained, and each can tag the clip as sensitive on API 24 and
 * later.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import threading.UiThreadRunner;

import utils.StringUtils;
import helpers.UriFileCopier;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import exceptions.ScriptException2;

import typeinfo.FunctionInfoBuilder;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.ScriptRuntime2;

/**
 * Clipboard manager object
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Keep
@ScriptAllowed
public final class XOneClipboard extends BaseFunction implements IRuntimeObject {

    /**
     * Returned by getName and used as the prefix of the message thrown for unknown function names.
     */
    private static final String TAG = "Clipboard";
    /**
     * Built once when the class loads and shared by all instances; keys are lowercased method
     * names such as "settext", matching the key GetTypeInfo computes from its argument.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
    /**
     * Holds the application context taken in the constructor rather than whatever context the
     * caller passed in.
     */
    @NonNull
    private final Context appContext;
    @NonNull
    private final IXoneApp appData;
    /**
     * Lazily filled by getClipboardManager; it stays null until the first clipboard operation.
     */
    @Nullable
    private ClipboardManager clipboardManager;

    /**
     * Registers the new object with XOneJavascript.addFunctions as part of construction.
     */
    public XOneClipboard(@NonNull Context context, @NonNull IXoneApp appData) {
        appContext = context.getApplicationContext();
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Add sensitive flag to clip description if flag isn't null and SDK >= 24
     */
    @SuppressWarnings("WeakerAccess")
    private static void addSensitiveFlag(@NonNull ClipData data, @Nullable Boolean isSensitiveFlag) {
        // Both conditions must hold: below API 24 the sensitive extra is not used, and a null flag
        // leaves the description untouched. Calling setExtras replaces any extras the description
        // already had.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isSensitiveFlag != null) {
            ClipDescription description = data.getDescription();
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, isSensitiveFlag);
            description.setExtras(extras);
        }
    }

    /**
     * Clear clipboard
     */
    @SuppressWarnings("SameParameterValue")
    private void clearInternal() {
        ClipboardManager clipboard = getClipboardManager();
        // API 28 and newer clear the clip directly; older versions overwrite it with an empty
        // plain-text clip, so there a primary clip still exists after Clear and hasSomething
        // reports true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip();
        } else {
            ClipData clip = ClipData.newPlainText("", "");
            getClipboardManager().setPrimaryClip(clip);
        }
    }

    /**
     * Create map of type info data
     */
    @NonNull
    private static Map<String, NamedNode> createTypeInfoData() {
        // Hashtable rejects null keys and values; each key is the builder's name lowercased with
        // Locale.US, so lookups do not depend on the device locale.
        Map<String, NamedNode> mapResult = new Hashtable<>();

        // Methods
        FunctionInfoBuilder signSetText = new FunctionInfoBuilder("SetText", Modes.MODE_SINGLE);
        signSetText.addParameter("Text", 1, false);
        signSetText.addParameter("Sensitive", 6, true);
        mapResult.put(signSetText.getName().toLowerCase(Locale.US), signSetText);
        FunctionInfoBuilder signSetFile = new FunctionInfoBuilder("SetFile", Modes.MODE_SINGLE);
        signSetFile.addParameter("File", 1, false);
        signSetFile.addParameter("Sensitive", 6, true);
        mapResult.put(signSetFile.getName().toLowerCase(Locale.US), signSetFile);
        FunctionInfoBuilder signSetIntent = new FunctionInfoBuilder("SetIntent", Modes.MODE_SINGLE);
        signSetIntent.addParameter("Intent", 8, false);
        signSetIntent.addParameter("Sensitive", 6, true);
        mapResult.put(signSetIntent.getName().toLowerCase(Locale.US), signSetIntent);

        // The getters, Clear and HasSomething are registered without parameters, matching their
        // no-argument Java methods.
        FunctionInfoBuilder signGetText = new FunctionInfoBuilder("GetText", Modes.MODE_SINGLE);
        mapResult.put(signGetText.getName().toLowerCase(Locale.US), signGetText);
        FunctionInfoBuilder signGetFile = new FunctionInfoBuilder("GetFile", Modes.MODE_SINGLE);
        mapResult.put(signGetFile.getName().toLowerCase(Locale.US), signGetFile);
        FunctionInfoBuilder signGetIntent = new FunctionInfoBuilder("GetIntent", Modes.MODE_SINGLE);
        mapResult.put(signGetIntent.getName().toLowerCase(Locale.US), signGetIntent);
        FunctionInfoBuilder signClear = new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE);
        mapResult.put(signClear.getName().toLowerCase(Locale.US), signClear);
        FunctionInfoBuilder signHasSomething = new FunctionInfoBuilder("HasSomething", Modes.MODE_SINGLE);
        mapResult.put(signHasSomething.getName().toLowerCase(Locale.US), signHasSomething);

        return mapResult;
    }

    @NonNull
    private AppContext getApp() {
        // Casts the application context to AppContext, so the hosting application object must be
        // an AppContext or this throws ClassCastException.
        return (AppContext) getContext().getApplicationContext();
    }

    @Nullable
    private IXoneApp getAppData() {
        // This app data comes from the application, not from the constructor field; getFile uses
        // this one while getIntent and call use the field.
        return getApp().getXoneApp();
    }

    /**
     * @return Clipboard manager instance
     */
    @NonNull
    private ClipboardManager getClipboardManager() {
        // The first call performs the service lookup through UiThreadRunner.runAndWait with
        // getClipboardManagerInternal, which is marked @UiThread; later calls reuse the cached
        // instance. The second null check turns a missing result into IllegalStateException, so
        // callers never receive null.
        if (clipboardManager == null) {
            clipboardManager = UiThreadRunner.runAndWait(this::getClipboardManagerInternal);
        }
        if (clipboardManager == null) {
            throw new IllegalStateException("Cannot obtain clipboard manager instance");
        }
        return clipboardManager;
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @UiThread
    private ClipboardManager getClipboardManagerInternal() {
        // getSystemService can return null; that case is turned into a NullPointerException here.
        ClipboardManager cmgr = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmgr == null) {
            throw new NullPointerException("Cannot obtain ClipboardManager instance");
        }
        return cmgr;
    }

    /**
     * @return content resolver instance
     */
    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * Get current context
     */
    @NonNull
    private Context getContext() {
        return appContext;
    }

    /**
     * Resolve the given path against the application path
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    private File getFile(@NonNull String sFilePath) {
        IXoneApp appData = getAppData();
        if (appData == null) {
            throw new NullPointerException("appData == null");
        }
        // Utils.getPathFromExecutionPath combines the application name, the application path and
        // the script-supplied path; an empty result is rejected with IllegalArgumentException
        // instead of building a File from it.
        String sFullPath = Utils.getPathFromExecutionPath(appData.getApplicationName(),
                appData.getAppPath(),
                sFilePath);

        if (TextUtils.isEmpty(sFullPath)) {
            throw new IllegalArgumentException("sFullPath == null");
        }

        return new File(sFullPath);
    }

    @Override
    public NamedNode GetTypeInfo(String sFuncName) {
        // Lowercasing with Locale.US makes lookups case-insensitive, so "SetText" and "settext"
        // find the same entry; unknown names give null.
        String key = sFuncName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(key)) {
            return mapTypeInfo.get(key);
        } else {
            return null;
        }
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Object Invoke(String sFuncName, int invokeType, Object[] args) {
        // Uses the same case-insensitive matching as GetTypeInfo, and each case lines up with a
        // key in mapTypeInfo. Only the setters receive args. An unknown name such as "Foo" throws
        // IllegalArgumentException with "Clipboard: Function/method/property Foo not implemented".
        switch (sFuncName.toLowerCase(Locale.US)) {
            case "settext":
                return setText(args);
            case "setintent":
                return setIntent(args);
            case "gettext":
                return getText();
            case "getintent":
                return getIntent();
            case "setfile":
                return setFile(args);
            case "getfile":
                return getFile();
            case "clear":
                return clear();
            case "hassomething":
                return hasSomething();

            default:
                throw new IllegalArgumentException(getName() + ": " +
                        "Function/method/property " + sFuncName + " not implemented");
        }
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public XOneClipboard call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function from script creates a fresh instance over the same
        // context and app data; the arguments are ignored and the cached clipboard manager is not
        // carried over.
        return new XOneClipboard(getContext(), appData);
    }

    @ScriptAllowed
    public XOneClipboard clear() {
        clearInternal();
        return this;
    }

    /**
     * Get intent from clipboard
     *
     * @return null if the clipboard holds no intent
     */
    @Nullable
    @ScriptAllowed
    public AndroidIntent getIntent() {
        // Only the first item of the primary clip is examined; a missing clip, an empty clip or a
        // first item without an intent all yield null.
        ClipboardManager cmgr = getClipboardManager();
        ClipData clip = cmgr.getPrimaryClip();
        if (clip == null) {
            return null;
        }
        if (clip.getItemCount() <= 0) {
            return null;
        }
        ClipData.Item item = clip.getItemAt(0);
        Intent intent = item.getIntent();
        if (intent == null) {
            return null;
        }
        // Wraps the native intent for scripts, casting the constructor's appData field to
        // ScriptRuntime2.
        return new AndroidIntent(appContext, (ScriptRuntime2) appData, intent);
    }

    /**
     * Get stored text
     *
     * @return empty string if the clipboard is empty
     */
    @ScriptAllowed
    public CharSequence getText() {
        // As in getIntent, only the first item is read; an absent or empty clip gives "",
        // otherwise whatever getText returns for that item.
        ClipboardManager cmgr = getClipboardManager();
        ClipData clip = cmgr.getPrimaryClip();
        if (clip == null) {
            return "";
        }
        if (clip.getItemCount() <= 0) {
            return "";
        }
        ClipData.Item item = clip.getItemAt(0);
        return item.getText();
    }

    /**
     * Routes errors to the screen: when the application's fragment manager, cast to
     * ScreenController, is null the stack trace is printed; a ScriptException2 is shown as a
     * dialog with its error code and message, and anything else goes to showError.
     */
    public void handleError(Throwable t) {
        AppContext appContext = getApp();
        ScreenController screenController = (ScreenController) appContext.getFragmentManager();
        if (screenController == null) {
            t.printStackTrace();
        } else {
            if (t instanceof ScriptException2) {
                ScriptException2 ex = (ScriptException2) t;
                screenController.showDialog2(ex.getErrorCode(), "Error", ex.getMessage());
            } else {
                screenController.showError(t);
            }
        }
    }

    /**
     * @return true if clipboard has some data
     */
    @ScriptAllowed
    public boolean hasSomething() {
        // Reports whether any primary clip exists, whatever its content type.
        ClipboardManager cmgr = getClipboardManager();
        return cmgr.hasPrimaryClip();
    }

    /**
     * Set file to clipboard
     *
     * @param aArg 1st argument — relative or absolute file name
     *             2nd argument - sensitive flag
     * @return this
     */
    @NonNull
    @ScriptAllowed
    public XOneClipboard setFile(@Nullable Object... aArg) {
        // Accepts one or two arguments; the second is read as a Boolean that stays null when
        // absent, which leaves the sensitive flag unset.
        Utils.checkArgsNotNull("SetFile", aArg);
        Utils.checkArgRange("SetFile", aArg, 1, 2);

        String sRelativeFileName = StringUtils.getStringOrDefault(aArg[0], "");
        Boolean isSensitive = Utils.getBooleanObjArg(aArg, 1, null);
        // An empty file name clears the clipboard instead of failing, so SetFile("") behaves like
        // Clear.
        if (TextUtils.isEmpty(sRelativeFileName)) {
            // Clear clipboard if argument is empty string
            clearInternal();
            return this;
        } else {
            // A relative name is resolved against the application path before the existence check,
            // so the error message shows the resolved absolute path.
            File file = getFile(sRelativeFileName);
            if (!file.exists()) {
                throw new IllegalArgumentException("SetFile(): "
                        + "File " + file.getAbsolutePath() + " does not exist");
            }

            // The file is turned into a URI by Utils.getFileUri and wrapped with ClipData.newUri,
            // which uses the content resolver to fill in the clip's MIME types.
            Uri fileUri = Utils.getFileUri(getContext(), file);
            ClipData clipData = ClipData.newUri(getContentResolver(), "", fileUri);
            addSensitiveFlag(clipData, isSensitive);
            ClipboardManager clipboardManager = getClipboardManager();
            clipboardManager.setPrimaryClip(clipData);
            return this;
        }
    }

    /**
     * Put intent to clipboard.
     *
     * @param aArg 1st argument - instance of AndroidIntent or native android intent
     *             2nd (optional) argument — true if Sensitive
     * @return this
     */
    @NonNull
    @ScriptAllowed
    public XOneClipboard setIntent(@Nullable Object... aArg) {
        Utils.checkArgsNotNull("SetIntent", aArg);
        Utils.checkArgRange("SetIntent", aArg, 1, 2);

        Object oArg = aArg[0];
        Boolean isSensitive = Utils.getBooleanObjArg(aArg, 1, null);
        // A null first argument clears the clipboard. A non-null object that is neither Intent nor
        // AndroidIntent, or an AndroidIntent whose target intent is null, is rejected with
        // IllegalArgumentException.
        if (oArg == null) {
            clearInternal();
        } else {
            Intent activityIntent = null;
            if (oArg instanceof Intent) {
                activityIntent = (Intent) oArg;
            } else if (oArg instanceof AndroidIntent) {
                activityIntent = ((AndroidIntent) oArg).getTargetIntent();
            }
            if (activityIntent == null) {
                throw new IllegalArgumentException("SetIntent()" +
                        ": Intent argument must not be empty");
            }
            // Every clip this class creates carries an empty label.
            ClipData clipData = ClipData.newIntent("", activityIntent);
            addSensitiveFlag(clipData, isSensitive);
            ClipboardManager clipboardManager = getClipboardManager();
            clipboardManager.setPrimaryClip(clipData);
        }
        return this;
    }

    /**
     * Put string to clipboard.
     *
     * @param aArg 1st argument - text
     *             2nd (optional) argument — true if Sensitive
     * @return this
     */
    @NonNull
    @ScriptAllowed
    public XOneClipboard setText(@Nullable Object... aArg) {
        Utils.checkArgsNotNull("SetText", aArg);
        Utils.checkArgRange("SetText", aArg, 1, 2);

        // The text falls back to "" through StringUtils.getStringOrDefault; unlike SetFile, empty
        // text is stored as a clip rather than clearing the clipboard.
        String sText = StringUtils.getStringOrDefault(aArg[0], "");
        Boolean isSensitive = Utils.getBooleanObjArg(aArg, 1, null);
        ClipData clipData = ClipData.newPlainText("", sText);
        addSensitiveFlag(clipData, isSensitive);

        ClipboardManager clipboardManager = getClipboardManager();
        clipboardManager.setPrimaryClip(clipData);
        return this;
    }

    /**
     * Get stored resource and save it to the files directory
     *
     * @return absolute file name or empty string if there is no resource or it cannot be copied
     */
    @Nullable
    @ScriptAllowed
    public String getFile() {
        ClipboardManager cmgr = getClipboardManager();
        ClipData clip = cmgr.getPrimaryClip();
        if (clip == null) {
            return "";
        }
        if (clip.getItemCount() <= 0) {
            return "";
        }
        ClipData.Item item = clip.getItemAt(0);
        // Only the first item's URI is used as the copy source.
        Uri fileUri = item.getUri();

        // The destination starts as the app's files path; UriFileCopier.copyToFile receives it
        // with true and null and returns the file actually written, which replaces outFile.
        File outFile = new File(getApp().getFilesPath());
        outFile = UriFileCopier.copyToFile(
                getContext(),
                fileUri,
                outFile,
                true,
                null);

        // A null result, or a file that does not exist after copying, gives "", as do an absent or
        // empty clip.
        if (outFile != null && outFile.exists()) {
            return outFile.getAbsolutePath();
        }
        return "";
    }

}
