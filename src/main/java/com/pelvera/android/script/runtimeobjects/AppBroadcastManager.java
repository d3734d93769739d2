package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import broadcast.BroadcastReceiverWrapper;

/**
 * Enables easy registering & sending of app-wide broadcasts.
 * <p>
 * <strong>Simple REGISTERING app-wide broadcasts</strong>
 *  <p>
 * Simple callback implementation, where custom intent data is used for extra purpose
 *  <code>
 *      AppBroadcastManager.register({
 *          action: "com.vendor.customactionname",
 *          local: true,
 *          onReceive: function(customIntentValues) {
 *              application.alert("Received this:" + customIntentValues.hello);
 *          }
 *      });
 *  </code>
 * </p>
 * </p>
 * <strong> Simple SENDING app-wide broadcasts. </strong>
 * <p>
 *     Given parameters for custom parameter data
 *     <code>
 *         AppBroadcastManager.send({
 *              action: "com.vendor.customactionname",
 *              data: { hello: "world" },
 *              local: true
 *         });
 *     </code>
 * </p>
 * </p>
 */
@ScriptAllowed
@Keep
public final class AppBroadcastManager extends BaseFunction implements IRuntimeObject {
  private final ScriptRuntime2 scriptRuntime;
  private final Context context;
  private final androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
  /**
   * At most one receiver per action string for this instance.
   */
  private final Map<String, BroadcastReceiverWrapper> mapRegisteredReceivers;

  public AppBroadcastManager(
      final Context context,
      final ScriptRuntime2 scriptRuntime) {
    this.context = context.getApplicationContext();
    this.scriptRuntime = scriptRuntime;
    this.localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context);
    this.mapRegisteredReceivers = new HashMap<String, BroadcastReceiverWrapper>();
    XOneJavascript.addFunctions(this);
  }

  /**
   * Empty or unknown actions are no-ops. The entry is removed first, then unregistered through the
   * same registry it was registered with, chosen by its stored isLocal flag.
   */
  private void unregisterInternal(final String sAction) {
    BroadcastReceiverWrapper brw;

    if (TextUtils.isEmpty(sAction))
      return;

    brw = mapRegisteredReceivers.remove(sAction);
    if (brw == null)
      return;

    if (brw.isLocal())
      localBroadcastManager.unregisterReceiver(brw);
    else
      context.unregisterReceiver(brw);
  }

  @Override
  public NamedNode GetTypeInfo(String memberName) {
    // No VBScript type info, matching Invoke, which rejects every VBScript call.
    return null;
  }

  @Override
  public Object Invoke(String memberName, int invokeType, Object[] args) {
    // Not available for VB script api
    throw new UnsupportedOperationException("Not available on VBScript");
  }

  @Override
  public Object GetPropertyManager(String memberName, Object[] args) {
    return null;
  }

  @Override
  public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // A script constructor call gets a fresh instance with an empty receiver map. Receivers
    // registered on other instances stay with those instances.
    return new AppBroadcastManager(context, scriptRuntime);
  }

  @Override
  public String getDefaultMethod() {
    return "";
  }

  @Override
  public String getName() {
    return "AppBroadcastManager";
  }

  @Override
  public ExecutionContext getScope() {
    return scriptRuntime.getExecutionContext();
  }

  /**
   * Registers action specified by builder object
   * <p>
   * Given {androidBuilderRegisterInfo} with the following structure:
   * <code>
   * {
   *      action: vendor.package.custom.packagename,
   *      local: bool,
   *      onReceive: callback
   * }
   * </code>
   * </p>
   *
   * @param args Given register intent info. See {@link AppBroadcastManager} for sample usage.
   * @return This instance.
   */
  @ScriptAllowed
  public AppBroadcastManager register(final Object... args) {
    NativeObject objRegisterInfo;
    String sAction;
    boolean bLocal;
    Object callback;

    Utils.checkArgsNotNull("Register", args);
    Utils.checkArgCount("Register", args, 1);

    if (!NativeObject.class.isInstance(args[0]))
      throw new IllegalArgumentException("Register" + "(): Argument must be a builder object");

    objRegisterInfo = NativeObject.class.cast(args[0]);
    sAction = ScriptObjectUtils.getString(objRegisterInfo, "action", null);
    callback = ScriptObjectUtils.getValue(objRegisterInfo, "onReceive", null);
    // local defaults to true, so leaving it out registers with the local manager rather than the
    // context.
    bLocal = ScriptObjectUtils.getBoolean(objRegisterInfo, "local", true);

    if (TextUtils.isEmpty(sAction))
      throw new IllegalArgumentException("Register" + "(): Error, empty action parameter");

    if (callback == null)
      throw new IllegalArgumentException("Register" + "(): Error, empty callback parameter");

    // Drops any receiver already bound to this action, so re-registering replaces the callback
    // instead of leaving two receivers.
    unregisterInternal(sAction);
    final IntentFilter filter = new IntentFilter(sAction);
    final BroadcastReceiverWrapper brw = new BroadcastReceiverWrapper(callback, bLocal);

    // Local and context receivers live in different registries. The flag kept in the wrapper lets
    // unregisterInternal pick the matching one.
    if (bLocal)
      localBroadcastManager.registerReceiver(brw, filter);
    else
      context.registerReceiver(brw, filter);

    // Stored only after registration returned, so a registration that throws leaves no map entry
    // behind.
    mapRegisteredReceivers.put(sAction, brw);

    return this;
  }

  /**
   * Sends a broadcast for the specified builder object
   * <p>
   * Given {androidBuilderSendinfo} with the following structure:
   * <code>
   * {
   *      action: vendor.package.custom.packagename,
   *      local: bool,
   *      data: object || null
   * }
   * </code>
   * </p>
   *
   * @param args Given send action info. See {@link AppBroadcastManager} for sample usage.
   * @return This instance.
   * @throws JSONException
   */
  @ScriptAllowed
  public AppBroadcastManager send(final Object... args) throws JSONException {
    NativeObject objRegisterInfo;
    String sAction;
    NativeObject objData;
    boolean bLocal;
    Intent data;

    Utils.checkArgsNotNull("Send", args);
    Utils.checkArgCount("Send", args, 1);

    if (!NativeObject.class.isInstance(args[0]))
      throw new IllegalArgumentException("Send" + "(): Argument must be a builder object");

    objRegisterInfo = NativeObject.class.cast(args[0]);
    sAction = ScriptObjectUtils.getString(objRegisterInfo, "action", null);
    objData = ScriptObjectUtils.getObjectOrDefault(objRegisterInfo, "data", null);
    // Same default as register, so a sender and a receiver that both omit local meet on the local
    // manager.
    bLocal = ScriptObjectUtils.getBoolean(objRegisterInfo, "local", true);

    if (TextUtils.isEmpty(sAction))
      throw new IllegalArgumentException("Send" + "(): Error, empty action parameter");

    data = ScriptObjectUtils.toIntent(objData);
    // Set after the data is converted, so the builder's action field is what gets broadcast.
    data.setAction(sAction);

    if (bLocal)
      localBroadcastManager.sendBroadcast(data);
    else
      context.sendBroadcast(data);

    return this;
  }

  @Override
  @ScriptAllowed
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("App broadcast manager script object to send messages app-wide.");

    // Listing order follows HashMap iteration and is not stable between calls.
    if (mapRegisteredReceivers.isEmpty())
      return sb.append("\nNo receivers registered yet").toString();

    sb.append("\nRegistered receivers:");

    for (Map.Entry<String, BroadcastReceiverWrapper> entry : mapRegisteredReceivers.entrySet()) {
      final String sAction = entry.getKey();
      final BroadcastReceiverWrapper callback = entry.getValue();

      sb.append('\n');
      sb.append(sAction);
      sb.append(" -> ");
      sb.append(callback.toString());
    }

    return sb.toString();
  }

  @ScriptAllowed
  public AppBroadcastManager unregister(final Object... args) {
    String sAction;

    Utils.checkArgsNotNull("Unregister", args);
    Utils.checkArgCount("Unregister", args, 1);

    // With a null default, a missing value counts as empty and is rejected below. A non-empty
    // action with no receiver is ignored silently.
    sAction = StringUtils.getStringOrDefault(args[0], null);

    if (TextUtils.isEmpty(sAction))
      throw new IllegalArgumentException("Unregister" + "(): Error, empty action parameter");

    unregisterInternal(sAction);

    return this;
  }
}
