/*
 * Collects the static helpers around a single hotswap server: it creates, starts, reuses and stops
 * one Tcp or WebSocket server held in a static field. Most other helpers reach Android Context,
 * resources and system services through that server, so createServer or ensureServerStarted must
 * run before them. Settings live in the private hotswap_preferences file, written with synchronous
 * commits that throw on failure, and the login response lives in a separate file. Status ids,
 * messages, errors and app-change events go to SetupActivity as explicit broadcasts, sent only
 * while that activity is open, and notifications use two channels created on demand. The remaining
 * helpers probe ports, find the device's IPv4 address, choose TLS protocols and cipher suites, and
 * cache a client with its allowed hosts.
 */
package com.pelvera.android.hotswap;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.hotswap.receivers.HotswapNotificationClickReceiver;
import com.pelvera.android.hotswap.receivers.SetupActivityMessagesReceiver;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;

import core.HotswapApplication;
import core.HotswapServer;
import core.HotswapServerImplementation;

import androidx.core.content.res.ResourcesCompat;

import enums.DownloadCollectionFiles;
import enums.NotificationChannelType;
import enums.ServerType;

import exceptions.NoCipherSuitesException;

import f4.a_2;
import f4.d_2;
import f4.e_2;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import util.JsonUtils;

import k4.b_2;

import org.json.JSONObject;

import p4.p_2;

import q4.k_2;
import q4.y0_2;

import res.R;

import servers.TcpHotswapServer;
import servers.WebSocketHotswapServer;

import utils.AppUtils;
import utils.ExceptionUtils;
import helpers.ReflectionUtils;

public final class HotswapUtils {

    /**
     * The single current server. Only createServer sets it and nothing clears it, so after
     * stopServer it still refers to the stopped instance, which ensureServerStarted may start
     * again. getContext2 and getServerImplementation dereference it, so they throw
     * NullPointerException until a server has been created.
     */
    public static HotswapServer server;
    /**
     * Type of the current server, assigned by createServer before the instance is built;
     * ensureServerStarted compares against it to decide whether the existing server can be reused.
     */
    public static ServerType serverType;
    /**
     * Cached result of getOrCreateClient; once set, later calls return it without registering any
     * further hosts.
     */
    public static b_2 client;

    public static final Uri tokenUri = Uri.parse("https://www.vendor.example/IDS/connect/token");
    public static final Uri authorizeUri = Uri.parse("https://www.vendor.example/IDS/connect/authorize");
    public static final Uri oauth2RedirectUri = Uri.parse("com.pelvera.oauth2:/oauth2redirect");

    /**
     * Parses the string and delegates, so after the first call the same cached client comes back
     * for any URL.
     */
    public static b_2 getOrCreateClientForUrl(String url) {
        return getOrCreateClient(Uri.parse(url));
    }

    /**
     * Divides and formats with the pattern #.00, which always prints two decimals but no leading
     * zero: 1500 / 1000 gives 1.50, while 500 / 1000 gives .50. DecimalFormat rounds half-even by
     * default.
     */
    public static String formatRatio(double bytes, double divisor) {
        return new DecimalFormat("#.00").format(bytes / divisor);
    }

    /**
     * Builds the transfer_progress string from the item name and two sizes. Each size is scaled on
     * its own in decimal units (powers of 1000, not 1024), so the two halves can show different
     * units.
     */
    public static String formatTransferProgress(Resources resources, String name, long transferredBytes, long totalBytes) {

        final String transferred;
        // The thresholds are strict: exactly 1000000 bytes shows as 1000.00 KBs, exactly 1000
        // shows as 1000 bytes, and 2500000 becomes 2.50 MBs. Each scaled value here exceeds 1, so
        // #.00 never drops the leading digit.
        if (transferredBytes > 1000000L)
            transferred = formatRatio(transferredBytes, 1E06) + " MBs";
        else if (transferredBytes > 1000L)
            transferred = formatRatio(transferredBytes, 1000.0) + " KBs";
        else
            transferred = transferredBytes + " bytes";

        final String total;
        // Same scaling as above, applied to the total; a total of 0 prints as 0 bytes.
        if (totalBytes > 1000000L)
            total = formatRatio(totalBytes, 1E06) + " MBs";
        else if (totalBytes > 1000L)
            total = formatRatio(totalBytes, 1000.0) + " KBs";
        else
            total = totalBytes + " bytes";

        return resources.getString(R.string.transfer_progress, name, transferred, total);
    }

    /**
     * Stops existing server if started. Creates a new server with the specified type, starts it and asigns it as the global server
     *
     * @param type Server type to start
     * @return The started server object
     */
    @Keep
    public static HotswapServer startServer(HotswapApplication app, String type) {

        // The string is mapped to a ServerType before delegating, so reuse or replacement follows
        // the rules in ensureServerStarted.
        ServerType serverType = ServerType.fromString(type);

        return ensureServerStarted(app, serverType);
    }

    /**
     * Reads the type before stopping, because stopServer keeps both static fields.
     * ensureServerStarted then finds the stopped instance with the same type and calls start on
     * that same object rather than building a new one. A server must already exist, since the type
     * is otherwise null.
     */
    public static void restartServer(HotswapApplication app) {
        final ServerType serverType = getServerType();
        stopServer();
        ensureServerStarted(app, serverType);
    }

    public static HotswapServer getServer() {
        return server;
    }

    public static ServerType getServerType() {
        return serverType;
    }

    /**
     * Builds a server for the type and publishes it as the global server without starting it and
     * without stopping any previous one; ensureServerStarted stops the old instance before calling
     * this.
     */
    public static HotswapServer createServer(HotswapApplication app, ServerType serverType) {

        HotswapServer h;

        // serverType is written before the switch, so it already holds the new value if the
        // default branch throws, while server still refers to the previous instance. A null type
        // makes the switch itself throw NullPointerException.
        HotswapUtils.serverType = serverType;

        switch (serverType) {

            case Tcp:
                h = new TcpHotswapServer(app);
                break;

            case WebSocket:
                h = new WebSocketHotswapServer(app);
                break;

            default:
                throw new IllegalArgumentException("Unknown hotswap server type " + serverType);
        }

        // From this point getContext2 and every helper that depends on it resolve through this
        // instance.
        server = h;

        return h;
    }


    /**
     * Reuses the current server when its type matches, and otherwise stops it and replaces it.
     * With a matching type the existing object is returned; for a new server the value returned by
     * its start call is passed back.
     */
    public static HotswapServer ensureServerStarted(HotswapApplication app, ServerType serverType) {

        HotswapServer h = getServer();
        if (null != h) {

            final ServerType existingServerType = getServerType();
            if (existingServerType == serverType) {
                // start is called whether or not this server is already active, and its return
                // value is ignored here.
                h.start();
                return h;
            }

            // The old server is stopped before its replacement is created, so on this path the two
            // are never active together.
            h.stop();
        }

        h = createServer(app, serverType);

        return h.start();
    }

    /**
     * Stops the server but leaves the static reference and type in place, so isServerActive keeps
     * asking the stopped instance and restartServer can start it again.
     */
    public static void stopServer() {
        final HotswapServer h = getServer();
        if (null != h)
            h.stop();
    }

    /**
     * A missing server counts as inactive; otherwise the server itself decides.
     */
    public static boolean isServerActive() {
        final HotswapServer h = getServer();
        if (null == h)
            return false;

        return h.isActive();
    }


    /**
     * Every setter here writes to the private hotswap_preferences file with commit, which blocks
     * until the write finishes and returns false on failure. That failure becomes a
     * RuntimeException, so a caller never carries on with an unsaved setting.
     */
    public static void setSimultaneousDownloads(Context context, int simultaneousDownloads) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("simultaneous_downloads", simultaneousDownloads);
        if (!editor.commit())
            throw new RuntimeException("Cannot set port number preference");
    }

    public static int getSimultaneousDownloads(Context context) {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);
        // Defaults to 10 when nothing has been stored.
        return sharedPreferences.getInt("simultaneous_downloads", 10);
    }


    public static void setProxyType(Context context, String proxyType) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("proxy_type", proxyType);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set proxy mode type preference");
    }

    public static String getProxyType(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        // Defaults to direct when no proxy type has been saved.
        return sharedPreferences.getString("proxy_type", "direct");
    }

    public static void setProxyOnlyForCloud(Context context, boolean onlyForCloud) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("proxy_only_for_cloud", onlyForCloud);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set only for cloud proxy preference");
    }

    public static boolean isProxyOnlyForCloud(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("proxy_only_for_cloud", false);
    }


    public static void setProxyHost(Context context, String proxyHost) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null host is stored as an empty string, matching the getter's default, so a null host
        // reads back as empty.
        editor.putString("proxy_host", null == proxyHost ? "" : proxyHost);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set proxy host address");
    }

    public static String getProxyHost(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        return sharedPreferences.getString("proxy_host", "");
    }


    public static void setProxyPort(Context context, int proxyPort) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("proxy_port", proxyPort);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set proxy port");

    }

    public static int getProxyPort(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        // Returns 0 when no proxy port has been saved.
        return sharedPreferences.getInt("proxy_port", 0);
    }


    public static void setNotifyWhenStatusChanged(Context context, boolean notifyWhenStatusChanged) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("notify_when_status_changed", notifyWhenStatusChanged);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set notify when status changed preference");
    }

    public static boolean isNotifyWhenStatusChanged(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);
        // Off by default, which keeps every notify* connection notification below silent until it
        // is enabled.
        return sharedPreferences.getBoolean("notify_when_status_changed", false);
    }


    public static void setUseSecureConnection(Context context, boolean useSecureConnection) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("use_secure_connection", useSecureConnection);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set secure connection preference");
    }

    public static boolean isUseSecureConnection(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        // Secure connections are on unless they have been explicitly turned off.
        return sharedPreferences.getBoolean("use_secure_connection", true);
    }


    public static void setPortNumber(Context context, int port) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("port_number", port);
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set port number preference");
    }

    public static int getPortPreference(Context context) {
        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        // -1 marks that no port was saved; getPortNumber treats it as a request to use the running
        // server's port.
        return sharedPreferences.getInt("port_number", -1);
    }


    /**
     * Returns the saved port, or, when none is saved, the port the current server reports. In that
     * case a server must already exist, or getServer returns null and the call throws
     * NullPointerException.
     */
    public static int getPortNumber(Context context) {

        final int portNumberPreference = getPortPreference(context.getApplicationContext());
        if (portNumberPreference == -1) {
            final HotswapServer hotswapServer = getServer();
            return hotswapServer.getPort();
        }

        return portNumberPreference;
    }

    /**
     * Probes a port by binding a ServerSocket to it: a bind that succeeds means free, and any
     * IOException means taken or not permitted. Out-of-range values return false without touching
     * the network.
     */
    public static boolean isPortAvailable(int port) {

        if (port <= 0 || port > 65535)
            return false; // checks for valid tcp port values

        ServerSocket s = null;
        try {
            // On Android O and later a thread stats tag is set before the socket is created, so
            // the socket is tagged for traffic accounting.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                TrafficStats.getAndSetThreadStatsTag(1000);

            s = new ServerSocket(port);

        } catch (IOException ex) {
            ex.printStackTrace();
            return false;

        } finally {
            // The probe socket is closed at once, so the port is free again on return; another
            // process can still take it before the caller binds.
            AppUtils.closeSafely(s);
        }

        return true;
    }

    /**
     * Scans upward from startPort and returns the first port that isPortAvailable accepts: if 8080
     * is taken and 8081 is free, 8081 comes back. Each busy port adds one recursive call, and
     * going past 65535 without success ends in the No TCP port available exception.
     */
    public static int findAvailablePort(int startPort) {

        if (startPort <= 0) // checks for valid tcp port values
            throw new IllegalArgumentException("Invalid TCP port specified");

        if (startPort > 65535)
            throw new IllegalArgumentException("No TCP port available"); // checks for valid tcp port values

        if (isPortAvailable(startPort))
            return startPort;

        return findAvailablePort(startPort + 1);
    }

    /**
     * Posts a notification whose text comes from a string resource, after passing the resource id
     * to SetupActivity and making sure the channels exist. The click broadcast uses request code 0
     * with FLAG_UPDATE_CURRENT, so all notifications from this method share one PendingIntent, and
     * its id extra is replaced by the latest call.
     */
    public static void showNotificationForResource(int notificationId, int msgResourceId, int ledColor, NotificationChannelType channelType) {

        broadcastStatus(msgResourceId);

        // On Android O and later a notification posted to a channel that does not exist is not
        // shown; creating the channels here is idempotent.
        createNotificationChannels();

        final NotificationManager notificationManager = getNotificationManager();

        final Intent intent = new Intent(getContext2(), HotswapNotificationClickReceiver.class);
        intent.putExtra("id", notificationId);

        final PendingIntent pendingClick = PendingIntent.getBroadcast(getContext2(), 0, intent, AppUtils.getPendingIntentFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext2(), channelType.toString());
        // setDefaults(0) together with setSound(null) below keeps the system's default sound,
        // vibration and lights off; the custom light pattern set below applies instead.
        builder.setDefaults(0);

        final CharSequence title = getText2(msgResourceId);
        // The message serves as ticker, content text and expanded big text, and the title is
        // always the notification_title string. The lights blink in ledColor for 1000 ms on and
        // 1000 ms off, and with auto-cancel off a tap leaves the notification in place.
        builder.setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(title)
                .setContentTitle(getText2(R.string.notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentText(title)
                .setPriority(2)
                .setLights(ledColor, 1000, 1000)
                .setContentIntent(pendingClick)
                .setSound(null);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Same layout as showNotificationForResource, but for a message that is already built; the
     * message goes to SetupActivity before the notification is posted.
     */
    public static void showNotification(int notificationId, CharSequence msg, int ledColor, NotificationChannelType channelType) {

        broadcastStatusMessage(msg);

        createNotificationChannels();

        final NotificationManager notificationManager = getNotificationManager();

        final Intent intent = new Intent(getContext2(), HotswapNotificationClickReceiver.class);
        intent.putExtra("id", notificationId);

        // A random request code gives each call its own PendingIntent, so earlier notifications
        // keep their own id extra instead of sharing one updated intent.
        final PendingIntent pendingClick = PendingIntent.getBroadcast(getContext2(), new Random().nextInt(), intent, AppUtils.getPendingIntentFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext2(), channelType.toString());
        builder.setDefaults(0);

        builder.setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(msg)
                .setContentTitle(getText2(R.string.notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setPriority(2)
                .setLights(ledColor, 1000, 1000)
                .setContentIntent(pendingClick)
                .setSound(null);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The server notification uses id 1001, apart from the 1000 used by the connection
     * notifications below, so cancelling one leaves the other.
     */
    public static void cancelServerNotification() {
        cancelNotification(1001);
    }

    public static void cancelNotification(int notificationId) {
        final NotificationManager notificationManager = getNotificationManager();

        notificationManager.cancel(notificationId);
    }

    /**
     * getContext2 requires a current server. A null system service is raised as
     * NullPointerException instead of being returned.
     */
    public static NotificationManager getNotificationManager() {
        final Object svc = getContext2().getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == svc)
            throw new NullPointerException("Cannot get notification manager service");

        return (NotificationManager) svc;
    }

    /**
     * Creates the low and high priority channels once each, looking them up by the channel id
     * taken from the enum's toString. Once a channel exists the system keeps the user's settings
     * for it, so later changes to the values here do not reach devices where the channel was
     * already created.
     */
    public static void createNotificationChannels() {

        final NotificationManager notificationManager = getNotificationManager();

        // Channels exist only from Android O. The manager lookup above still runs first, so a
        // missing service throws even on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannelType channelType = NotificationChannelType.CloudStudioLowPriority;

        if (notificationManager.getNotificationChannel(channelType.toString()) == null) {
            final NotificationChannel channel = new NotificationChannel(channelType.toString(),
                    getString2(R.string.low_priority_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        channelType = NotificationChannelType.CloudStudioHighPriority;

        if (notificationManager.getNotificationChannel(channelType.toString()) == null) {

            final NotificationChannel channel = new NotificationChannel(channelType.toString(),
                    getString2(R.string.high_priority_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);

            // Only the high priority channel gets lights, vibration and the default notification
            // sound; the low priority channel has no sound and hides its badge.
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.RED);

            final AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

            // These attributes mark the channel sound as an instant communication notification.
            audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);

            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributesBuilder.build());

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Wraps launchSetupActivity so failures are logged instead of thrown. moveTaskToFront needs
     * the REORDER_TASKS permission, so a failure whose text mentions it gets a specific log line,
     * and any other failure prints a stack trace.
     */
    public static void launchSetupActivitySafe2(Context context) {

        try {
            launchSetupActivity(context);

        } catch (Exception ex) {
            final String cannotLaunchAlertActivityErrorMessage = AppUtils.getExceptionText(ex);
            if (cannotLaunchAlertActivityErrorMessage.contains("android.permission.REORDER_TASKS"))
                logMessage("launchSetupActivitySafe() invoked, but android.permission.REORDER_TASKS is not granted. Cannot move SetupActivity to the foreground");
            else
                ex.printStackTrace();
        }
    }

    public static void launchSetupActivity(Context context) {

        // If no SetupActivity instance exists, the activity is started from the application
        // context in a new task; FLAG_ACTIVITY_NEW_TASK is required because that context is not an
        // activity. Otherwise the existing activity's task is brought to the front.
        final SetupActivity activity = SetupActivity.getInstance();
        if (null == activity) {
            final Context ctx = context.getApplicationContext();
            final Intent intent = new Intent(ctx, SetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(intent);

        } else {
            final int taskId = activity.getTaskId();
            final Object svc = activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (null != svc) {
                final ActivityManager manager = (ActivityManager) svc;
                // MOVE_TASK_NO_USER_ACTION tells the system the move is not the result of a user
                // action.
                manager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    /**
     * Starts this app's own launch intent with the app name and an unlock flag as extras. If an
     * overlay permission is still needed, it only shows a toast and returns; a missing launch
     * intent becomes NullPointerException.
     */
    public static void launchApplication2(String name)
    {
        final Context context = getContext2();
        if (HotswapUtils.isOverlayPermissionNeeded()) {
            showToast(R.string.overlay_permission_required);
            return;
        }

        final Intent intent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            throw new NullPointerException("launchApplication() error, cannot obtain framework launch intent");

        intent.putExtra("appname", name);
        intent.putExtra("unlockScreenAggressively", true);
        context.startActivity(intent);
    }

    /**
     * Every resource, notification and broadcast helper gets its Context here, so each one needs
     * createServer to have run already.
     */
    public static Context getContext2() {
        return getServer().getContext();
    }

    /**
     * Reads the peer IP text from the connection: if the j() result is an e_2, that object's own
     * j() result is used instead, and only a d_2 is asked for z(). A null at any step, any other
     * type or an empty host string falls back to the unknown_address text.
     */
    public static CharSequence getClientAddress(y0_2 connection) {

        if (null != connection) {
            k_2 socket = connection.j();
            if ( socket instanceof e_2 )
                socket = ( (e_2) socket ).j();

            if (socket instanceof d_2) {
                final InetSocketAddress inetAddress = ((d_2) socket).z();

                if (null != inetAddress) {
                    final InetAddress address = inetAddress.getAddress();
                    if (null != address) {
                        final String hostAddress = address.getHostAddress();
                        if (!TextUtils.isEmpty(hostAddress))
                            return hostAddress;

                    }
                }
            }
        }

        return getText2(R.string.unknown_address);
    }

    /**
     * Reports with no extra data; the behaviour is that of reportErrorWithData.
     */
    public static void reportThrowable(Throwable e) {
        reportErrorWithData(e, null);
    }

    /**
     * Unlike reportErrorWithData, nothing here is caught, so with no server the
     * getServerImplementation call throws before the broadcast is sent.
     */
    public static void logAndReportError(Throwable e) {
        e.printStackTrace();

        getServerImplementation().onError(e);

        broadcastThrowable(e);
    }


    /**
     * Posts a low priority green summary under id 1000 when status notifications are enabled. Only
     * a WebSocket server adds a client address, and the summary always follows a newline, so
     * without an address the text starts with an empty line.
     */
    public static void notifyConnectionStatus() {

        if (!HotswapUtils.isNotifyWhenStatusChanged(getContext2()))
            return;

        final HotswapServer server = getServer();
        CharSequence clientAddress = null;
        if (server instanceof WebSocketHotswapServer) {

            final y0_2 remoteEndPoint = ((WebSocketHotswapServer)server).getWebSocket();
            clientAddress = getClientAddress(remoteEndPoint);
        }

        final StringBuilder message = new StringBuilder();

        if (!TextUtils.isEmpty(clientAddress))
            message.append(getString2(R.string.client_status, clientAddress));
        message.append("\n").append(HotswapUtils.getString2(R.string.connection_status_summary));

        showNotification(1000,
                message,
                Color.GREEN,
                NotificationChannelType.CloudStudioLowPriority);
    }

    /**
     * A connect uses the client_status_warning text in red and a disconnect the client_status text
     * in green. Both post under id 1000, so the newer notification replaces the older.
     */
    public static void notifyClientConnected(y0_2 connection) {

        if (!isNotifyWhenStatusChanged(getContext2()))
            return;

        final CharSequence clientAddress = getClientAddress(connection);
        final CharSequence message = getString2(R.string.client_status_warning, clientAddress);

        showNotification(1000,
                message,
                Color.RED,
                NotificationChannelType.CloudStudioLowPriority);
    }

    public static void notifyClientDisconnected(y0_2 connection) {

        if (!isNotifyWhenStatusChanged(getContext2()))
            return;

        final CharSequence clientAddress = getClientAddress(connection);
        final CharSequence message = getString2(R.string.client_status, clientAddress);

        showNotification(1000,
                message,
                Color.GREEN,
                NotificationChannelType.CloudStudioLowPriority);
    }

    /**
     * Assumes the application context is a HotswapApplication; any other type throws
     * ClassCastException.
     */
    public static boolean isApplicationReady() {
        final HotswapApplication app = (HotswapApplication) getContext2().getApplicationContext();
        return app.isReady();
    }

    /**
     * FEATURE_CAMERA covers only a camera facing away from the screen; hasAnyCamera also counts
     * other cameras.
     */
    public static boolean hasCamera(Context context) {
        return packageHasCamera(context.getApplicationContext().getPackageManager());
    }

    @SuppressWarnings("deprecation")
    public static boolean hasAnyCamera(Context context) {
        return packageHasAnyCamera(context.getApplicationContext().getPackageManager());
    }

    public static boolean isGooglePlayServicesAvailable() {
        // Zero is ConnectionResult.SUCCESS; any other code, such as missing or outdated services,
        // counts as unavailable.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext2()) == 0;
    }


    /**
     * Id 0 means no status and is ignored. Otherwise the server implementation is told first, and
     * SetupActivity then receives the same id.
     */
    public static void updateStatus(int resourceId) {
        if (0 == resourceId)
            return;

        getServerImplementation().onStatusChanged(resourceId);

        broadcastStatus(resourceId);
    }

    /**
     * Forwards to SetupActivity only, without telling the server implementation.
     */
    public static void notifyStatus(int resourceId) {
        broadcastStatus(resourceId);
    }

    /**
     * The broadcast goes out only while a SetupActivity instance exists and is not closing; a
     * status sent at any other time is dropped, not queued. The explicit intent targets
     * SetupActivityMessagesReceiver and carries the id as an int status extra.
     */
    public static void broadcastStatus(int resourceId) {
        if (0 == resourceId)
            return;

        final SetupActivity activity = SetupActivity.getInstance();
        if (null != activity) {
            if (!activity.isClosing()) {
                final Context context = getContext2();
                final Intent intent = new Intent(context, SetupActivityMessagesReceiver.class);
                intent.setAction("com.pelvera.hotswap.intent.action.STATUS_CHANGE");
                intent.putExtra("status", resourceId);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Uses the same action and status key as broadcastStatus but with a CharSequence value, so the
     * receiver has to tell the two apart by type. Null or empty messages are skipped.
     */
    public static void broadcastStatusMessage(CharSequence msg) {
        if (TextUtils.isEmpty(msg))
            return;

        final SetupActivity activity = SetupActivity.getInstance();
        if (null != activity) {
            if (!activity.isClosing()) {

                final Context context = getContext2();
                final Intent intent = new Intent(context, SetupActivityMessagesReceiver.class);
                intent.setAction("com.pelvera.hotswap.intent.action.STATUS_CHANGE");
                intent.putExtra("status", msg);

                context.sendBroadcast(intent);
            }
        }
    }

    public static void broadcastThrowable(Throwable throwable) {
        broadcastStatusWithData(throwable, null);
    }

    /**
     * Reports a throwable to the server implementation and to SetupActivity, and catches any
     * Exception raised along the way so it does not reach the caller. A null throwable is ignored.
     */
    public static void reportErrorWithData(Throwable throwable, Object data) {
        if (null == throwable)
            return;

        try {
            throwable.printStackTrace();

            getServerImplementation().onError(throwable);

            broadcastStatusWithData(throwable, data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the throwable as the status extra, which resolves to the Serializable overload,
     * together with optional data.
     */
    public static void broadcastStatusWithData(Throwable throwable, Object data) {

        final SetupActivity activity = SetupActivity.getInstance();
        if (null != activity) {
            if (!activity.isClosing()) {

                final Context context = getContext2();
                final Intent intent = new Intent(context, SetupActivityMessagesReceiver.class);
                intent.setAction("com.pelvera.hotswap.intent.action.STATUS_CHANGE");
                intent.putExtra("status", throwable);

                // The order matters: a String is both a CharSequence and Serializable, so checking
                // CharSequence first keeps it as text, and Parcelable wins over Serializable. Data
                // of any other type, or null, is left out.
                if (data instanceof CharSequence)
                    intent.putExtra("data", (CharSequence)data);
                else if (data instanceof Parcelable)
                    intent.putExtra("data", (Parcelable)data);
                else if (data instanceof Serializable)
                    intent.putExtra("data", (Serializable)data);

                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Tells SetupActivity the app at root changed, with incomplete-download set to false.
     * notifyDownloadIncomplete sends the same action with true plus the unfinished file, so the
     * receiver branches on that flag.
     */
    public static void notifyAppChanged(File root) {
        final SetupActivity activity = SetupActivity.getInstance();
        if (null != activity) {
            if (!activity.isClosing()) {

                final Context context = getContext2();
                final Intent intent = new Intent(context, SetupActivityMessagesReceiver.class);
                intent.setAction("com.pelvera.hotswap.intent.action.APP_CHANGED");
                // File is Serializable, so the root travels through the Serializable extra
                // overload.
                intent.putExtra("app-root", root);
                intent.putExtra("incomplete-download", false);

                context.sendBroadcast(intent);
            }
        }
    }

    public static void notifyDownloadIncomplete(File incompleteDownloadApp, File incompleteDownloadFile) {
        final SetupActivity activity = SetupActivity.getInstance();
        if (null != activity) {
            if (!activity.isClosing()) {

                final Context context = getContext2();
                final Intent intent = new Intent(context, SetupActivityMessagesReceiver.class);
                intent.setAction("com.pelvera.hotswap.intent.action.APP_CHANGED");
                intent.putExtra("app-root", incompleteDownloadApp);
                intent.putExtra("file", incompleteDownloadFile);
                intent.putExtra("incomplete-download", true);

                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Throws NullPointerException when no server exists; reportErrorWithData catches that, while
     * logAndReportError and updateStatus do not.
     */
    public static HotswapServerImplementation getServerImplementation() {
        return getServer().getImplementation();
    }



    public static void logMessage(CharSequence msg) {
        AppUtils.log("AppHotswap", msg);
    }

    /**
     * The resource is formatted with the given parameters using the server's context, and the
     * toast is then shown.
     */
    public static void showToast(int msgResourceId, Object... parameters) {
        final String s = getContext2().getString(msgResourceId, parameters);

        AppUtils.showToast(HotswapUtils.getContext2(), s);
    }

    /**
     * Closes the connection; null is ignored, and a close failure is printed instead of rethrown.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void closeQuietly(DbConnection closeable) {

        if (null == closeable)
            return;

        try {
            closeable.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same quiet close as above, for a statement.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void closeQuietly(DbStatement closeable) {

        if (null == closeable)
            return;

        try {
            closeable.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns ClassName(): message, or just the simple class name when the message is null or
     * empty; an IOException with the message disk full gives IOException(): disk full. A null
     * throwable gives an empty string.
     */
    public static String describeThrowable(Throwable e) {

        if (null == e)
            return "";

        final String className = e.getClass().getSimpleName();
        final String msg = e.getMessage();

        if (!TextUtils.isEmpty(msg))
            return className + "(): " + msg;

        return className;
    }


    /**
     * Compares the app's target SDK, not the device release, against Android Q.
     */
    public static boolean isLegacyAndroid() {
        return AppUtils.getTargetSdkVersion(getContext2()) <= Build.VERSION_CODES.Q;
    }

    /**
     * Below Android Q the permission counts as held. From Q, canDrawOverlays decides first, and
     * when it says no, Android R and later get a second check through
     * AppUtils.hasOverlayPermissionCompat.
     */
    public static boolean hasOverlayPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

        final Context context = getContext2();

        if (Settings.canDrawOverlays(context))
            return true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        return AppUtils.hasOverlayPermissionCompat(context);
    }

    /**
     * Needed only from Android Q, and only once the application reports ready. Unlike
     * hasOverlayPermission this asks canDrawOverlays alone, so the two can disagree on Android R
     * and later when only the compat check grants access.
     */
    public static boolean isOverlayPermissionNeeded() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;

        if (!HotswapUtils.isApplicationReady())
            return false;

        final Context context = getContext2();

        return !Settings.canDrawOverlays(context);
    }

    /**
     * Formats through the current server's resources and returns plain text.
     */
    public static String getString2(int resourceId, Object... parameters) {
        return getResources2().getString(resourceId, parameters);
    }

    /**
     * getText keeps any styled spans from the resource, whereas getString2 returns a plain
     * formatted string.
     */
    public static CharSequence getText2(int resourceId) {
        return getResources2().getText(resourceId);
    }

    public static Resources getResources2() {
        return getContext2().getResources();
    }

    /**
     * Returns a Boolean rather than a boolean: null below Jelly Bean, where the branch is skipped,
     * and otherwise whether the stored value is non-zero, with 0 assumed when the setting is
     * absent.
     */
    public static Boolean isDevelopmentSettingsEnabled(Context context) {

        final ContentResolver resolver = context.getApplicationContext().getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {

            final int devSettingsEnabled = Settings.Secure.getInt(resolver,
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

            return devSettingsEnabled != 0;
        }

        return null;
    }

    /**
     * Below API 17 this returns false without asking the package manager.
     */
    @SuppressWarnings("deprecation")
    public static boolean packageHasAnyCamera(PackageManager packageManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false; // any camera hardware feature introduced on API17

        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean packageHasCamera(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns the first IPv4 literal found on an interface that is up, is not loopback, virtual or
     * point-to-point, and has a hardware address. An interface whose checks throw is skipped; if
     * listing fails or nothing qualifies, the result is an empty string.
     */
    public static String getLocalIpv4Address() {

        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();

        } catch (SocketException e) {
            return "";
        }

        while (interfaces.hasMoreElements()) {

            final NetworkInterface networkInterface = interfaces.nextElement();

            try {
                if (networkInterface.isLoopback())
                    continue;

                if (networkInterface.isVirtual())
                    continue;

                if (!networkInterface.isUp())
                    continue;

                if (networkInterface.isPointToPoint())
                    continue;

                if (networkInterface.getHardwareAddress() == null)
                    continue;

            } catch (SocketException e) {
                continue;
            }

            final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                final InetAddress address = addresses.nextElement();
                final byte[] addressAsBytes = address.getAddress();
                // A raw address of 4 bytes is IPv4; IPv6 addresses have 16.
                if (addressAsBytes.length != 4)
                    continue; // not an ip4 address

                final String hostAddress = address.getHostAddress();
                if (TextUtils.isEmpty(hostAddress))
                    continue;

                return hostAddress;
            }
        }

        return "";
    }

    /**
     * Looser than getLocalIpv4Address: any non-loopback Inet4Address on any interface qualifies,
     * whatever the interface's state. A listing failure is printed and gives an empty string.
     */
    public static String getAnyIpv4Address() {

        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                while (addresses.hasMoreElements()) {

                    final InetAddress address = addresses.nextElement();
                    if (!( address instanceof Inet4Address ))
                        continue;

                    if (address.isLoopbackAddress())
                        continue;

                    final String hostAddress = address.getHostAddress();
                    if (TextUtils.isEmpty(hostAddress))
                        continue;

                    return hostAddress;
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Calls isWifiApEnabled by name through ReflectionUtils; any result that is not a Boolean,
     * including null, counts as disabled.
     */
    public static boolean isHotspotEnabled(WifiManager wifiManager) {
        final Object obj = ReflectionUtils.invokeMethod(wifiManager, "isWifiApEnabled");

        return obj instanceof Boolean ? (Boolean)obj : false;
    }

    /**
     * A serverAddress of 0 means no DHCP server address is known and gives an empty string;
     * otherwise the int goes through the same conversion as WifiInfo addresses.
     */
    public static String getHotspotGatewayAddress(WifiManager wifiManager) {
        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        final int serverAddress = dhcpInfo.serverAddress;
        if (0 == serverAddress)
            return "";

        return intToIpAddress(serverAddress);
    }

    /**
     * WifiInfo and DhcpInfo hand out IPv4 addresses as ints with the first octet in the low byte.
     * The int is split into four big-endian bytes, so reversing them puts the octets back in
     * order. For example, 0x0100A8C0 becomes [01,00,A8,C0], which reversed is [C0,A8,00,01], or
     * 192.168.0.1.
     */
    public static String intToIpAddress(int address) {
        // The array is always 4 bytes long, which getByAddress accepts.
        final byte[] a = new byte[]{(byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address};

        reverseBytes(a);

        try {
            final InetAddress ip = InetAddress.getByAddress(a);

            final String hostAddress = ip.getHostAddress();
            if ( TextUtils.isEmpty(hostAddress) )
                return "";

            return hostAddress;

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses in place by swapping from both ends until the indices meet; null arrays and arrays
     * of length 0 or 1 are left as they are.
     */
    public static void reverseBytes(byte[] array) {
        if (null == array)
            return;

        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            final byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * Tries sources in order: the Wi-Fi client address; then, if a hotspot is on, the local
     * interface address, the DHCP server address and a fixed fallback; otherwise any non-loopback
     * IPv4 address, or an empty string. A Wi-Fi address of zero means the device has none as a
     * client.
     */
    public static String getDeviceIpAddress(Context context) {

        final Context applicationContext = context.getApplicationContext();

        final WifiManager wifiManager = (WifiManager) AppUtils.getSystemService(applicationContext, Context.WIFI_SERVICE);

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo)
            return "";

        final int wifiAddress = wifiInfo.getIpAddress();
        if (0 != wifiAddress) {
            return intToIpAddress(wifiAddress);
        }

        // A toast announces hotspot mode every time this branch runs.
        if ( isHotspotEnabled(wifiManager) ) {

            AppUtils.showResourceToast(applicationContext, R.string.hotspot_is_active);

            final String localAddress = getLocalIpv4Address();
            if ( !TextUtils.isEmpty(localAddress) )
                return localAddress;

            final String gatewayAddress = getHotspotGatewayAddress(wifiManager);
            if ( !TextUtils.isEmpty(gatewayAddress) )
                return gatewayAddress;

            return "192.168.43.1"; // default gateway address on Android
        }

        final String anyAddress = getAnyIpv4Address();
        if (!TextUtils.isEmpty(anyAddress))
            return anyAddress;

        return "";
    }

    /**
     * Loads the default font from resources; a null result becomes NullPointerException, so
     * callers always receive a typeface.
     */
    public static Typeface getDefaultTypeface(Context context) {

        final Context applicationContext = context.getApplicationContext();
        final Typeface typeface = ResourcesCompat.getFont(applicationContext, utils.R.font.default_font);
        if ( null == typeface )
            throw new NullPointerException("Cannot obtain default typeface");

        return typeface;
    }

    /**
     * Reads the logout-pending flag from the stored login response, giving false when the response
     * or the key is missing.
     */
    public static boolean isLogoutPending(Context context) {
        return JsonUtils.getBoolean(getLoginResponse(context.getApplicationContext()), "logout-pending", false);
    }

    /**
     * Requests a TLSv1.3 context and falls back to the generic TLS one when no provider offers it;
     * if neither exists, the checked exception is rethrown unchecked.
     */
    public static SSLContext createTlsContext() {

        try {
            return SSLContext.getInstance("TLSv1.3");
        } catch (NoSuchAlgorithmException ex) { // TLSv1.3 protocol not supported on this system. Try with TLS
            HotswapUtils.logMessage("TLSv1.3 provider not found. Retrying with TLS.");
            try {
                return SSLContext.getInstance("TLS");

            } catch (NoSuchAlgorithmException ex2) { // if we still get an exception, re-throw it
                throw ExceptionUtils.toRuntimeException(ex2);
            }
        }
    }

    public static char[] getKeyStorePassword() {
        return "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
    }

    /**
     * Picks the single newest protocol among those currently enabled on the engine, so TLSv1.2 and
     * TLSv1.3 enabled gives just TLSv1.3. Only when none of the four names is enabled is the
     * enabled array returned unchanged.
     */
    public static String[] getPreferredProtocols(SSLEngine sslEngine) {

        final String[] supportedProtocols = sslEngine.getEnabledProtocols();

        final List<String> supportedProtocolsList = Arrays.asList(supportedProtocols);
        if (supportedProtocolsList.contains("TLSv1.3")) // Tls 1.3 if supported
            return new String[]{"TLSv1.3"};

        if (supportedProtocolsList.contains("TLSv1.2")) // else, Tls 1.2 if supported
            return new String[]{"TLSv1.2"};

        if (supportedProtocolsList.contains("TLSv1.1")) // else, Tls 1.1 if supported
            return new String[]{"TLSv1.1"};

        if (supportedProtocolsList.contains("TLSv1")) // else, Tls 1 if supported
            return new String[]{"TLSv1"};

        return supportedProtocols;      // if all else fails, use default supported protocols
    }

    /**
     * Keeps the engine's enabled suites except empty names, any suite containing EXPORT, and the
     * two named DHE CBC suites. The HashSet removes duplicates but also loses the engine's order,
     * so the returned order is unspecified. An empty result throws NoCipherSuitesException.
     */
    @NonNull
    public static String[] getSafeCipherSuites(SSLEngine sslEngine) {

        final String[] supportedCipherSuites = sslEngine.getEnabledCipherSuites();

        final HashSet<String> filteredCiphers = new HashSet<>();

        for (String cipher : supportedCipherSuites) {
            if (TextUtils.isEmpty(cipher))
                continue;

            if (cipher.contains("EXPORT"))
                continue;

            if (cipher.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA"))
                continue;

            if (cipher.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA"))
                continue;

            filteredCiphers.add(cipher);
        }

        final int size = filteredCiphers.size();
        if (0 == size)
            throw new NoCipherSuitesException();

        return filteredCiphers.toArray(new String[size]);
    }

    /**
     * Builds the client through b_2.u() on first use and registers allowed hosts based on that
     * first URL only. Every later call returns the cached client unchanged, whatever URL it
     * passes.
     */
    public static b_2 getOrCreateClient(Uri url) {

        if ( null != client )
            return client;

        client = b_2.u();

        final p_2 allowedHosts = client.m();

        addAllowedHosts(url, allowedHosts);

        return client;
    }

    /**
     * A host qualifies if it ends with either of the first two names or equals the third exactly,
     * so a subdomain of the first name qualifies while a subdomain of the third does not. For a
     * qualifying host all three names are passed to allowedHosts.r, each with an a_2 built from
     * it; null URLs, empty hosts and other hosts add nothing.
     */
    public static void addAllowedHosts(Uri url, p_2 allowedHosts) {

        if ( null == url )
            return;

        final String host = url.getHost();
        if ( TextUtils.isEmpty(host) )
            return;

        if ( !host.endsWith("platform.example") ) {
            if (!host.endsWith("vendor.example")) {
                if (host.compareTo("staging.example") != 0)
                    return; // not a cloud host
            }
        }

        allowedHosts.r("platform.example", new a_2("platform.example"));
        allowedHosts.r("vendor.example", new a_2("vendor.example"));
        allowedHosts.r("staging.example", new a_2("staging.example"));
    }

    /**
     * Takes the part after the slash in InetAddress.toString, whose form is hostname/literal with
     * an empty hostname when unresolved; for /literal, split gives an empty first element and the
     * literal second. A null socket, a socket that is not a d_2, or a null address gives an empty
     * string.
     */
    public static String getRemoteHostAddress(k_2 socket) {
        if (null == socket)
            return "";

        if ( !( socket instanceof d_2 ) )
            return "";

        final InetSocketAddress inetSocketAddress = ((d_2) socket).z();
        if ( null == inetSocketAddress )
            return "";

        final InetAddress address = inetSocketAddress.getAddress();
        if ( null == address )
            return "";

        final String addrString = address.toString();
        if ( !addrString.contains("/") )
            return "";

        final String[] parts = addrString.split("/");
        if ( parts.length < 2 )
            return "";

        final String hostAddress = parts[1];
        if ( null == hostAddress )
            return "";

        return hostAddress;
    }

    /**
     * A model that already starts with the manufacturer is returned capitalized; otherwise the
     * capitalized manufacturer, a space and the model are joined, so acme and X1 give Acme X1. The
     * startsWith check is case-sensitive.
     */
    public static String getDeviceName() {
        final String deviceModel = Build.MODEL;
        final String manufacturer = Build.MANUFACTURER;

        if (deviceModel.startsWith(manufacturer))
            return capitalize(deviceModel);

        return capitalize(manufacturer) + " " + deviceModel;
    }


    /**
     * Null or empty gives an empty string, and an upper-case first character leaves the string as
     * it is. Otherwise only the first character is upper-cased, so acme becomes Acme.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";

        final char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Stores the enum's ordinal, so reordering or inserting constants changes the meaning of
     * values already saved.
     */
    public static void setDownloadCollectionFilesPreference(Context context, DownloadCollectionFiles downloadCollectionFilesPreference) {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("download_collection_files_preference", downloadCollectionFilesPreference.ordinal());
        if ( !editor.commit() )
            throw new RuntimeException("Cannot set download only xml files preference");
    }

    public static DownloadCollectionFiles getDownloadCollectionFilesPreference(Context context) {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);

        final int ordinal = sharedPreferences.getInt("download_collection_files_preference", DownloadCollectionFiles.All.ordinal());

        // The stored ordinal indexes values() directly, so a saved value outside the current range
        // throws ArrayIndexOutOfBoundsException. With nothing stored, the ordinal of All is used.
        return DownloadCollectionFiles.values()[ordinal];
    }

    /**
     * The login response is kept as a JSON string in its own login-preferences file. A missing,
     * empty or unparseable value each produce a new empty JSONObject rather than null.
     */
    public static JSONObject getLoginResponse(Context context) {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("login-preferences", Context.MODE_PRIVATE);
        final String responseAsJson = sharedPreferences.getString("response", "");
        if (TextUtils.isEmpty(responseAsJson))
            return new JSONObject();

        final JSONObject jsonObject = JsonUtils.parse(responseAsJson);
        return null == jsonObject ? new JSONObject() : jsonObject;
    }

    /**
     * Unlike the settings setters, this uses apply, which writes asynchronously and reports no
     * failure. A null response is stored as an empty JSON object.
     */
    public static void setLoginResponse(Context context, JSONObject loginResponse) {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("login-preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null == loginResponse)
            loginResponse = new JSONObject();

        editor.putString("response", loginResponse.toString());
        editor.apply();
    }

    /**
     * Reads the nickname claim from the id_token: the token is split on dots, and the second
     * segment is decoded as URL-safe Base64 and parsed as JSON. A missing token, fewer than two
     * segments or content that does not parse gives an empty string, while invalid Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    public static String getNickname(Context context) {

        final JSONObject loginResponse = getLoginResponse(context.getApplicationContext());
        if (null == loginResponse)
            return "";

        final String token = JsonUtils.getString(loginResponse, "id_token", "");
        if (TextUtils.isEmpty(token))
            return "";

        final String[] split = token.split("\\.");
        if (split.length <= 1)
            return "";

        final JSONObject tokenContent = JsonUtils.parse(new String(Base64.decode(split[1], Base64.URL_SAFE)));
        if ( null == tokenContent )
            return "";

        return JsonUtils.getString(tokenContent, "nickname", "");
    }
}
