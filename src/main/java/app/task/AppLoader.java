/*
 * Runs the app's startup loading steps and keeps a shared background executor for them. submitTask
 * queues work on one lazily created single-thread executor, waitFor blocks on a queued task, and
 * shutdownExecutor swaps the executor for a fresh one. loadAppWizard turns appwizard.xml into
 * login menu trees through buildMenu. loadMappings picks the mappings file variant, passes it with
 * the optional app.xml to the app data loader, and then copies attributes of the <app> node into
 * app settings, global macros and services. loadDatabase initializes the main connection and then
 * imports SMS settings; each loader wraps unexpected failures in its own exception type.
 */
package app.task;

import app.model.CollectionPanel;
import app.model.CollectionProperties;
import appconfig.GpsVersion;

import android.Manifest;
import android.graphics.Color;
import android.text.TextUtils;

import async.AsyncTask2;

import app.dbcipher.KeystoreCipher;
import app.permissions.PermissionsManager;
import app.sms.SmsSettings;
import app.xml.NodeUtils;
import app.xml.XmlDocument;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.XmlNodeProvider;

import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;

import device.DeviceException;

import exceptions.AppDataException;
import exceptions.AppWizardException;
import exceptions.MappingsException;

import common.FilePaths;
import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import support.LogSettings;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers apart from getApp, which returns the same global app instance that the
 * static methods fetch for themselves.
 */
public abstract class AppLoader implements AsyncTask2 {
  public final xoneApp getApp() { return xoneApp.getInstance(); }

  /**
   * Created on first submitTask and replaced by shutdownExecutor; with a single thread, queued
   * tasks run one at a time in submission order.
   */
  public static ExecutorService executor;

  /**
   * Synchronized on the class, so two first calls cannot create two executors, and a submission
   * cannot interleave with shutdownExecutor replacing the executor.
   */
  public static synchronized Future submitTask(Runnable task) {
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }
    return executor.submit(task);
  }

  /**
   * A failure inside the task (ExecutionException) and an interrupt while waiting are both
   * rethrown unchecked through ExceptionWrapper.
   */
  public static void waitFor(Future<?> future) {
    try {
      // Bloquea hasta que la tarea termine
      future.get();
    } catch (ExecutionException | InterruptedException ex) {
      throw ExceptionWrapper.wrap(ex);
    }
  }

  /**
   * Recursive: each node becomes a CollectionPanel built from its own properties, and each element
   * named "item" becomes a child in list order. Example: a menus node with two items, the first
   * holding one item, gives a root with two children, the first having one child.
   */
  public static CollectionPanel buildMenu(XmlNode node) {
    xoneApp app = xoneApp.getInstance();
    CollectionPanel root;
    CollectionPanel menu;

    CollectionProperties collectionProperties;
    collectionProperties = new CollectionProperties(app, node);

    XmlNodeList listItem = node.getElementsByName("item");

    int count = listItem.count();

    root = new CollectionPanel(collectionProperties, node);
    for (int i = 0; i < count; i++) {
      menu = buildMenu(listItem.get(i));
      // A null child abandons the whole tree, and loadAppWizard then skips that menu.
      if (menu == null) {
        return null;
      }
      root.addChild(menu);
    }
    return root;
  }

  /**
   * Which entries are visited is decided by KeystoreCipher.listEncryptableFiles; subdirectories
   * recurse, and each file is encrypted in place with the app's random key.
   */
  public static void importFiles(File directory) {
    xoneApp app = xoneApp.getInstance();

    for (File file : KeystoreCipher.listEncryptableFiles(directory)) {
      if (file.isDirectory()) {
        importFiles(file);
      } else {
        KeystoreCipher.encryptFileInPlace(app, file, app.getRandomKey());
      }
    }
  }

  /**
   * Fails with AppDataException until app data exists; the stored database path is run through
   * resolveResourcePath before becoming a File.
   */
  public static File getDatabaseFile() {
    xoneApp app = xoneApp.getInstance();
    IXoneApp appData = xoneApp.getAppData();

    if (appData == null) {
      throw new AppDataException("getDatabaseFile(): AppData is not loaded yet");
    }

    String databasePath = app.resolveResourcePath(appData.getDataBasePath());
    return new File(databasePath);
  }

  public static File getFile(String fileName) {
    xoneApp app = xoneApp.getInstance();

    boolean encrypt = app.isPathModeEnabled();
    // The name is resolved as a resource path first, then FilePaths.resolvePath applies the app's
    // path mode flag.
    String filePath = FilePaths.resolvePath(app, app.resolveResourcePath(fileName), encrypt);
    return new File(filePath);
  }

  public static File getSmsIniFile() {
    xoneApp app = xoneApp.getInstance();
    // The .sec variant wins when it exists; otherwise the plain sms.ini path is returned whether
    // or not it exists, so callers must check.
    File smsIniFile = new File(FilePaths.resolvePath(app, app.resolveResourcePath("sms.ini.sec"), app.isPathModeEnabled()));

    if (smsIniFile.exists()) {
      return smsIniFile;
    }
    return new File(FilePaths.resolvePath(app, app.resolveResourcePath("sms.ini"), app.isPathModeEnabled()));
  }

  public static String getString(int strId, Object... params) {
    // Formats an Android string resource, filling its placeholders from params.
    return xoneApp.getContext().getString(strId, params);
  }

  public static void loadAppWizard() {
    Thread.currentThread().setName("LoadAppWizard");
    InputStream inAppWizard = null;
    try {
      LoadAppActivity.updateMessages(ResStrings.loading_appwizard);

      xoneApp app = xoneApp.getInstance();
      IXoneApp appData = xoneApp.getAppData();
      if (appData == null) {
        throw new AppWizardException("Error in loadAppWizard(), appData is not loaded yet");
      }
      // The app-data encryption flag chooses the file name variant checked on disk and is also
      // passed to openAppFile.
      boolean encrypt = appData.isEncryptFiles();

      File file = app.getFileInAppDir(FilePaths.getFileName("appwizard.xml", encrypt));
      if (!file.exists()) {
        throw new AppWizardException(app.getString(ResStrings.appwizard_not_found));
      }
      // An empty file is rejected before parsing is attempted.
      if (file.length() == 0) {
        throw new AppWizardException("Error, appwizard.xml size is 0");
      }

      XmlNode rootNodeAppWizard;
      try {
        inAppWizard = app.openAppFile("appwizard.xml", encrypt);

        XmlDocument xmlDoc = XmlDocument.create();
        xmlDoc.load(app, app.getAppFilesPath(), inAppWizard, app.isPathModeEnabled());
        rootNodeAppWizard = xmlDoc.getXmlNode();
      } finally {
        // The stream is closed even when load throws, before any of the null checks below.
        Utils.closeQuietly(inAppWizard);
      }

      if (rootNodeAppWizard == null) {
        throw new AppWizardException(app.getString(ResStrings.error_loading_file)
            + " appwizard.xml\n" + "rootNodeAppWizard == null");
      }

      XmlNodeList menusNodeList = rootNodeAppWizard.getElementsByName("menus");
      if (menusNodeList == null) {
        throw new AppWizardException(app.getString(ResStrings.error_loading_file)
            + " appwizard.xml\n" + "menusNodeList == null");
      }

      // At least one menus node is required; a file with none counts as a load error.
      if (menusNodeList.count() == 0) {
        throw new AppWizardException(app.getString(ResStrings.error_loading_file) + " appwizard.xml\n"
            + "No menu nodes defined");
      }

      CollectionPanel menu;
      for (int i = 0; i < menusNodeList.count(); i++) {
        menu = AppLoader.buildMenu(menusNodeList.get(i));
        // Trees that buildMenu abandoned are skipped; every other menu is registered as a login
        // configuration.
        if (menu != null) {
          app.addLoginConfig(menu);
        }
      }
    } catch (AppWizardException e) {
      throw e;
    } catch (Exception e) {
      throw new AppWizardException(e);
    }
  }

  public static void loadDatabase() {
    Thread.currentThread().setName("LoadDatabase");
    try {
      IXoneApp appData = xoneApp.getAppData();
      // Returns silently without app data, unlike loadAppWizard, which throws.
      if (appData == null) {
        return;
      }

      LoadAppActivity.updateMessages(ResStrings.loading_database);
      appData.setObjectPrefix("gen");

      String sqlConnectionString = appData.getMainConnectionString();
      // A null or empty connection string stops loading before Initialize is called.
      if (TextUtils.isEmpty(sqlConnectionString)) {
        String errorMsg = xoneApp.getInstance().getString(ResStrings.connection_string_empty);
        throw new AppDataException(errorMsg);
      }

      appData.Initialize(sqlConnectionString);
      // The loaded flag is set only after Initialize returns. A failure in the SMS import that
      // follows still surfaces as AppDataException, with the flag already set.
      xoneApp.getInstance().setAppLoaded(true);

      // Import SMS data from sms.ini, if present
      importSmsData();
    } catch (AppDataException e) {
      throw e;
    } catch (Exception e) {
      throw new AppDataException(e);
    }
  }

  public static void loadMappings() {
    Thread.currentThread().setName("LoadMappings");
    InputStream inAppXml = null;
    InputStream inMappings = null;
    try {
      xoneApp app = xoneApp.getInstance();
      IXoneApp appData = xoneApp.getAppData();
      // Returns silently without app data; nothing is loaded or configured.
      if (appData == null) {
        return;
      }
      XOneJavascript.getEngine(app);
      LoadAppActivity.updateMessages(ResStrings.loading_mappings);
      String filesDirAppData = app.getAppFilesPath();
      boolean encrypt = app.isAppEncrypted();
      // In encrypted mode, every file that listEncryptableFiles returns under the app files
      // directory is encrypted in place before the mapping files are checked.
      if (encrypt) {
        importFiles(new File(filesDirAppData));
      }

      File mappingsXneFile = getFile("mappings.xne");
      File mappingsXneSecFile = getFile("mappings.xne.sec");
      File mappingsXmlFile = getFile("mappings.xml");
      File mappingsXmlSecFile = getFile("mappings.xml.sec");

      // 2 when .xne mappings are present, 1 for plain .xml mappings
      int mappingsExtensionsIndex =
          (mappingsXneFile.isFile() || mappingsXneSecFile.isFile()) ? 2
              : 1;

      File mappingsFile;
      if (encrypt) {
        mappingsFile = mappingsExtensionsIndex == 2
            ? mappingsXneSecFile : mappingsXmlSecFile;
      } else {
        mappingsFile = mappingsExtensionsIndex == 2
            ? mappingsXneFile
            : mappingsXmlFile;
      }


      if (!mappingsFile.isFile()) {
        throw new MappingsException(xoneApp.getInstance().getString(ResStrings.mappings_not_found));
      }
      // The encryption flag is stored on app data before the size check, so it is set even when an
      // empty mappings file aborts loading.
      appData.setIsEncrypt(encrypt);
      if (mappingsFile.length() == 0) {
        throw new MappingsException(
            "File mappings.xml is malformed, file size is 0 bytes");
      }
      // app.xml is optional; when the matching plain or .sec file is missing, null is passed to
      // LoadConfigFile.
      inAppXml = null;
      if (encrypt) {
        if (getFile("app.xml.sec").exists()) {
          inAppXml = app.openAppFile("app.xml", encrypt);
        }
      } else {
        if (getFile("app.xml").exists()) {
          inAppXml = app.openAppFile("app.xml", encrypt);
        }
      }
      // Only the base name is given; the encrypt flag goes along to openAppFile, and the index
      // decides between .xne and .xml.
      inMappings =
          app.openAppFile(mappingsExtensionsIndex == 2 ? "mappings.xne" : "mappings.xml", encrypt);

      XmlNodeProvider nodeInfo =
          appData.LoadConfigFile(
              filesDirAppData, inAppXml, inMappings, app.isPathModeEnabled(), mappingsExtensionsIndex);

      XmlNode nodeApp = appData.getAppNode();
      // When LoadConfigFile returns null, every setting below is skipped without an error.
      if (nodeInfo != null) {
        if (nodeInfo.getXmlNode() == null) {
          throw new NullPointerException("Cannot find mappings root node");
        }
        if (nodeApp == null) {
          throw new NullPointerException("Cannot find <app> root node");
        }
        // Attribute lookups fall back to the given defaults when missing or unparsable, e.g. log
        // level 6 and font factor 7.
        LogSettings.logLevel = NumberUtils.toInt(NodeUtils.getAttribute(nodeApp, "loglevel"), 6);
        app.setThemeName(NodeUtils.getAttributeOrDefault(nodeApp, "theme", ""));
        app.setSecureWindow(StringUtils.toBoolean(NodeUtils.getAttribute(nodeApp, "secure-window"), false));
        // Unlike most flags here, debug-socket defaults to true.
        app.setDebugSocket(StringUtils.toBoolean(NodeUtils.getAttribute(nodeApp, "debug-socket"), true));
        app.setCompanyColor(NodeUtils.getAttributeOrDefault(nodeApp, "companycolor", "#FFB22C1B"));
        app.setForeColor(StringUtils.toColor(NodeUtils.getAttribute(nodeApp, "forecolor"), Color.BLACK));
        app.setCompanyExtraColor(NodeUtils.getAttributeOrDefault(nodeApp, "companyextracolor", ""));
        app.setCompatibilityMode(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "compatibility-mode", "false"), false));
        app.setLabelWidthCompatibilityMode(StringUtils.toBoolean(
            NodeUtils.getAttributeOrDefault(nodeApp, "labelwidth-fieldsize-compatibility-mode", "false"),
            false));
        app.setScaleFontSize(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "scale-fontsize", "false"), false));
        app.setFontFactor(NumberUtils.toFloat(NodeUtils.getAttributeOrDefault(nodeApp, "android-font-factor", "7"), 7));

        // The entry point may come from a child element or from an attribute; both are handed to
        // app data.
        XmlNode entryPoints = nodeApp.getChild("entry-point");
        appData.addEntryPointCollection(
            entryPoints, NodeUtils.getAttributeOrDefault(nodeApp, "entry-point", null));

        app.setEntryPointMode(NodeUtils.getAttributeOrDefault(nodeApp, "entry-point-mode", "edit"));

        XmlNode loginColl = nodeApp.getChild("login-coll");

        appData.addLoginCollection(
            loginColl, NodeUtils.getAttributeOrDefault(nodeApp, "login-coll", null));

        app.setDeleteCacheMediaOnExit(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "delete-cache-media-onexit", "false"), false));
        app.setAutoLogon(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "autologon", "false"), false));
        app.setAppVersion(NodeUtils.getAttributeOrDefault(nodeApp, "version", "1.0"));
        app.setRefreshMode(NodeUtils.getAttributeOrDefault(nodeApp, "refresh-mode", "manual"));

        appData.setGlobalMacro("##VERSION##", app.getVersionName());
        // ICCID and device id macros are set only when the phone-state permission check passes;
        // the Android id macro is always set.
        if (PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.READ_PHONE_STATE)) {
          appData.setGlobalMacro("##ICCID##", StringUtils.valueOrDefault(Utils.getIccid(app), ""));
          appData.setGlobalMacro("##DEVICEID##", Utils.getDeviceId(app));
        }
        appData.setGlobalMacro("##ANDROIDID##", Utils.getAndroidId(app));
        appData.setReplicaDebugMode(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "replica-debug", "false"), false));
				appData.setCharWidthCompatibility(StringUtils.toBoolean(
						NodeUtils.getAttributeOrDefault(nodeApp, "charwidth-compatibility", "false"), false));
				appData.setImageValuePriorized(StringUtils.toBoolean(
						NodeUtils.getAttributeOrDefault(nodeApp, "image-value-priorized", "false"), false));
        appData.setTabsMode(NumberUtils.toInt(NodeUtils.getAttributeOrDefault(nodeApp, "tabs-mode", "0"), 0));
        app.setScreenOrientation(NodeUtils.getAttributeOrDefault(nodeApp, "screen-orientation", "sensor"));
        LoadAppActivity loadAppActivity = LoadAppActivity.getInstance();
        // The startup URL is applied to the loading activity when one exists, and again to the
        // current activity.
        if (loadAppActivity != null) {
          ViewUtils.applyStartupUrl(loadAppActivity, xoneApp.getInstance().getStartupUrl());
        }
        ViewUtils.applyStartupUrl(xoneApp.getInstance().getCurrentActivity(), xoneApp.getInstance().getStartupUrl());
        // A missing or unparsable width or height becomes -1.
        app.setResolution(NumberUtils.toInt(NodeUtils.getAttributeOrDefault(nodeApp, "resolution-width", null), -1),
            NumberUtils.toInt(NodeUtils.getAttributeOrDefault(nodeApp, "resolution-height", null), -1));
        app.setLoadImageBackground(NodeUtils.getAttributeOrDefault(nodeApp, "load-imgbk", null));
        app.setLoadWait(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "load-wait", "true"), true));

        String gpsVersion = StringUtils.valueOrDefault(NodeUtils.getAttribute(nodeApp, "gps-service-version"), "v2");
        app.setGpsServiceVersion(gpsVersion);
        boolean activeGPSService =
                                Boolean.parseBoolean(NodeUtils.getAttribute(nodeApp, "gps-service-max-priority"));
        // When the version matches neither constant, no GPS service priority or notification is
        // set.
        if (app.getGpsServiceVersion() == GpsVersion.VERSION_2) {
          XoneGPSServiceV2.setMaxPriority(activeGPSService);
          if (activeGPSService) {
            XoneGPSServiceV2.setNotificationTitle(NodeUtils.getAttribute(nodeApp, "gps-service-notification-title"));
            XoneGPSServiceV2.setNotificationText(NodeUtils.getAttribute(nodeApp, "gps-service-notification-text"));
          }
        } else if (app.getGpsServiceVersion() == GpsVersion.VERSION_1) {
          XoneGPSService.setMaxPriority(activeGPSService);
          if (activeGPSService) {
            XoneGPSService.setNotificationTitle(NodeUtils.getAttribute(nodeApp, "gps-service-notification-title"));
            XoneGPSService.setNotificationText(NodeUtils.getAttribute(nodeApp, "gps-service-notification-text"));
          }
        }

        app.setUseHoneywellScanner(StringUtils.toBoolean(NodeUtils.getAttributeOrDefault(nodeApp, "use-honeywell-scanner-integration", "true"), true));
        // The foreground service is always stopped first, then restarted only when the flag is
        // set, so a reload follows the current configuration; the watchdog below works the same
        // way.
        AppForegroundService.stop(app);
        boolean activeAppService = Boolean.parseBoolean(NodeUtils.getAttribute(nodeApp, "application-max-priority"));
        if (activeAppService) {
          String title = NodeUtils.getAttribute(nodeApp, "application-notification-title");
          String description = NodeUtils.getAttribute(nodeApp, "application-notification-text");
          AppForegroundService.startWithNotification(app, title, description);
        }
        WatchDogService.stop();
        if (Boolean.parseBoolean(NodeUtils.getAttribute(nodeApp, "enable-watchdog"))) {
          WatchDogService.start();
        }
        LoadAppActivity.updateMessages(ResStrings.mappings_loaded);
      }
    } catch (MappingsException | AppWizardException | DeviceException e) {
      throw e;
    } catch (Throwable e) {
      throw new MappingsException(e);
    } finally {
      // Both streams are closed on every exit path, including the early return and each throw.
      Utils.closeAllQuietly(inMappings, inAppXml);
    }
  }

  /**
   * No-op when no SMS ini file exists. Otherwise app data must be loaded, or getDatabaseFile
   * throws.
   */
  public static void importSmsData() {
    xoneApp app = xoneApp.getInstance();
    File smsIni = getSmsIniFile();
    if (!smsIni.exists() || !smsIni.isFile()) {
      return;
    }
    File databaseFile = getDatabaseFile();
    // The SMS file is imported into the database file using the app's database key.
    SmsSettings.importSmsData(app, smsIni, app.getDatabaseKey(), databaseFile);
  }

  /**
   * Interrupts running tasks and waits in 5-second rounds until the old executor has terminated.
   * It then installs a single-thread executor, so later submitTask calls get a live executor. An
   * interruption while waiting is rethrown unchecked.
   */
  public static synchronized void shutdownExecutor() {
    if (executor == null)
      return;
    try {
      // shutdownNow is skipped when the executor is already shut down, but the wait still runs.
      if (!executor.isShutdown())
        executor.shutdownNow();
      boolean shutdownSuccess = executor.awaitTermination(5, TimeUnit.SECONDS);
      // There is no limit on the retries; a task that ignores interrupts keeps this waiting while
      // it holds the class lock, so submitTask callers wait too.
      while (!shutdownSuccess)
        shutdownSuccess = executor.awaitTermination(5, TimeUnit.SECONDS);
      executor = Executors.newSingleThreadExecutor();
    } catch (InterruptedException e) {
      throw ExceptionWrapper.wrap(e);
    }
  }
}
