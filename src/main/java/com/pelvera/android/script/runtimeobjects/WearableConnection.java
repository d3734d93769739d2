/*
 * Lets scripts exchange messages with paired wearable devices through the Google Play services
 * Wearable APIs. setCallbacks stores the data callback, registers this object as a message
 * listener and asks the capability client for nodes on the message channel. Each node found, or a
 * discovery failure, goes to a script callback queued on one background executor. Incoming
 * messages on the channel path are parsed as JSON when possible and otherwise passed as text,
 * along with the sender's node id and request id. send serializes a script object or string to one
 * node on the same path, and removeCallbacks unregisters the listener.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks.ScriptCallTask;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import threading.NamedThreadFactory;

import util.JsonUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class WearableConnection extends BaseFunction implements IRuntimeObject,
        MessageClient.OnMessageReceivedListener {

    /**
     * Serves as the message path for sending and receiving, and the same text is the capability
     * name queried in setCallbacks.
     */
    private static final String WEARABLE_MESSAGE_CHANNEL = "wearable_message_channel";
    /**
     * Describes SetCallbacks, RemoveCallbacks and Send for GetTypeInfo; Invoke itself throws, so
     * the table only describes members.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    @NonNull
    private final Context context;

    @Nullable
    private final AppContext app;

    @NonNull
    private final IXoneApp appData;

    /**
     * Set by setCallbacks; while it is null, onMessageReceived drops every message.
     */
    @Nullable
    private Object jsOnDataReceived;

    /**
     * Created lazily by getExecutor and reused for every script callback from this object.
     */
    @Nullable
    private ExecutorService executor;

    /**
     * Captured from the global "self" in setCallbacks and passed to every callback task, including
     * data callbacks.
     */
    @Nullable
    private IXoneObject selfObject;

    @Nullable
    private CapabilityClient client;

    @Nullable
    private MessageClient messageClient;

    public WearableConnection(@NonNull Context context, @NonNull IXoneApp appData) {
        this.context = context.getApplicationContext();
        // The passed context must itself be an AppContext or this cast throws. app keeps that
        // original object, while context holds its application context.
        this.app = (AppContext) context;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    /**
     * Turns a failed capability lookup into a script object holding the exception's simple class
     * name and a summary, then queues the failure callback on the shared executor.
     */
    public static class NodeDiscoveryErrorListener implements OnFailureListener {

        public final AppContext app;
        public final ExecutorService executor;
        public final IXoneObject selfObject;
        public final Object callback;

        public NodeDiscoveryErrorListener(@Nullable AppContext app,
                                          @NonNull ExecutorService executor,
                                          @Nullable IXoneObject selfObject,
                                          @NonNull Object callback) {
            this.app = app;
            this.executor = executor;
            this.selfObject = selfObject;
            this.callback = callback;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            NativeObject data = new NativeObject();
            ScriptableObject.putProperty(data, "name", e.getClass().getSimpleName());
            ScriptableObject.putProperty(data, "error", Utils.getExceptionSummary(e));
            new ScriptCallTask(app, selfObject, false, callback, data).runExecutor(executor);
        }
    }

    /**
     * Handles a successful capability lookup; the result is cast to CapabilityInfo, so this
     * listener fits only getCapability tasks.
     */
    public static class NodeListListener implements OnSuccessListener {

        public final AppContext app;
        public final ExecutorService executor;
        public final IXoneObject selfObject;
        public final Object callback;

        public NodeListListener(@Nullable AppContext app,
                                @NonNull ExecutorService executor,
                                @Nullable IXoneObject selfObject,
                                @NonNull Object callback) {
            this.app = app;
            this.executor = executor;
            this.selfObject = selfObject;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object o) {
            deliverNodes((CapabilityInfo) o);
        }

        public void deliverNodes(final CapabilityInfo capabilityInfo) {
            // Calls the script callback once per node, each time with a fresh object, so an empty
            // node set means the callback never runs.
            for (final Node node : capabilityInfo.getNodes()) {
                // Get info about the node
                final String id = node.getId();
                final String displayName = node.getDisplayName();
                final boolean isNearby = node.isNearby();

                NativeObject data = new NativeObject();
                ScriptableObject.putProperty(data, "nodeId", id);
                ScriptableObject.putProperty(data, "displayName", displayName);
                ScriptableObject.putProperty(data, "nearby", isNearby);
                new ScriptCallTask(app, selfObject, false, callback, data).runExecutor(executor);
            }
        }
    }

    /**
     * Builds three entries keyed by lower-cased name; RemoveCallbacks declares no parameters.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();

        FunctionInfoBuilder setcallbacks = new FunctionInfoBuilder("SetCallbacks", Modes.MODE_SINGLE);
        setcallbacks.addParameter("NodeChangedCallback", 8, false);
        setcallbacks.addParameter("DataCallback", 8, false);
        map.put(setcallbacks.getName().toLowerCase(), setcallbacks);

        FunctionInfoBuilder removecallbacks = new FunctionInfoBuilder("RemoveCallbacks", Modes.MODE_SINGLE);
        map.put(removecallbacks.getName().toLowerCase(), removecallbacks);

        FunctionInfoBuilder send = new FunctionInfoBuilder("Send", Modes.MODE_SINGLE);
        send.addParameter("Data", 8, false);
        map.put(send.getName().toLowerCase(), send);

        return map;
    }

    private ExecutorService getExecutor() {
        // A single thread, so callbacks from this object run one at a time in the order they are
        // queued; the executor is created on first use and then kept.
        return executor != null ? executor : (executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(com.pelvera.android.script.runtimeobjects.WearableConnection.class.getSimpleName())));
    }

    private IXoneObject getSelfObject() {
        // Yields null when there is no global scope or when its "self" is not an IXoneObject.
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null)
            return null;

        Object obj = scope.get("self");
        return obj instanceof IXoneObject ? (IXoneObject) obj : null;
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        String name = memberName.toLowerCase(Locale.US);
        return mapTypeInfo.containsKey(name)? mapTypeInfo.get(name) : null;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("Not available in VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new com.pelvera.android.script.runtimeobjects.WearableConnection(context, appData);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return com.pelvera.android.script.runtimeobjects.WearableConnection.class.getSimpleName();
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages that arrive before setCallbacks, or on any other path, are ignored.
        if (jsOnDataReceived == null)
            return;
        if (!TextUtils.equals(messageEvent.getPath(), WEARABLE_MESSAGE_CHANNEL))
            return;

        final String sourceNodeId = messageEvent.getSourceNodeId();
        final int requestId = messageEvent.getRequestId();

        byte[] rawData = messageEvent.getData();
        // If parseObject returns null, the bytes are decoded again and passed as a plain string.
        // For example, {"a":1} arrives as a script object, while hello arrives as the string
        // "hello".
        final JSONObject jsonData = JsonUtils.parseObject(StringUtils.fromBytes(rawData));
        Object data = jsonData != null ? ScriptConverters.jsonToScriptObject(jsonData) : StringUtils.fromBytes(rawData);

        NativeObject message = new NativeObject();
        ScriptableObject.putProperty(message, "nodeId", sourceNodeId);
        ScriptableObject.putProperty(message, "requestId", requestId);
        ScriptableObject.putProperty(message, "data", data);
        // Uses the executor shared with the node callbacks, so data callbacks queue behind any
        // pending node reports.
        new ScriptCallTask(app, selfObject, false, jsOnDataReceived, message).runExecutor(getExecutor());
    }

    @ScriptAllowed
    public void removeCallbacks(Object... args) {
        // Nothing to remove if neither setCallbacks nor send has created the client; the stored
        // data callback is left as it is.
        if (messageClient == null)
            return;
        messageClient.removeListener(this);
    }

    @ScriptAllowed
    public void send(Object... args) {
        // Needs exactly two arguments: the node id, then the data.
        Utils.checkArgCount("Send", args, 2);

        // A node id that asString cannot turn into text falls back to an empty string instead of
        // throwing here.
        String strNodeId = StringUtils.asString(args[0], "");
        Object data = args[1];

        try {
            byte[] payload;
            // Accepts only script objects and strings. Objects are sent as JSON text, which
            // onMessageReceived on the other side parses back into an object.
            if (data instanceof NativeObject) {
                final JSONObject json = ScriptObjectUtils.toJsonObject(data);
                payload = StringUtils.toBytes(json.toString());
            }
            else if (data instanceof CharSequence) {
                payload = StringUtils.toBytes(data.toString());
            }
            else if (data == null) {
                throw new IllegalArgumentException("Send(): Empty data argument");
            }
            else {
                throw new IllegalArgumentException("Send(): Unknown data argument type");
            }
            // Created here on first use if setCallbacks never ran. sendMessage is asynchronous and
            // its task is not kept, so send returns without waiting for delivery.
            if (messageClient == null)
                messageClient = Wearable.getMessageClient(context);
            messageClient.sendMessage(strNodeId, WEARABLE_MESSAGE_CHANNEL, payload);
        }
        catch (JSONException e) {
            // Only JSON conversion errors are wrapped; the IllegalArgumentExceptions above
            // propagate unchanged.
            throw ExceptionWrapper.wrap(e);
        }
    }

    @ScriptAllowed
    public void setCallbacks(Object... args) {
        Utils.checkArgCount("SetCallbacks", args, 1);

        // The single argument must be a NativeObject options object, or this cast throws.
        NativeObject options = (NativeObject) args[0];
        final Object jsOnNodeFound = ScriptObjectUtils.getValue(options, "onNodeFound", null);
        final Object jsOnNodeDiscoveryFailed = ScriptObjectUtils.getValue(options, "onNodeDiscoveryFailed", null);
        final Object jsOnData = ScriptObjectUtils.getValue(options, "onDataReceived", null);

        // All three callbacks are required and are checked before any field changes, so a rejected
        // call leaves the earlier data callback in place.
        if (jsOnNodeFound == null)
            throw new IllegalArgumentException("SetCallbacks(): Empty onNodeFound callback");
        if (jsOnNodeDiscoveryFailed == null)
            throw new IllegalArgumentException("SetCallbacks(): Empty onNodeDiscoveryFailed callback");
        if (jsOnData == null)
            throw new IllegalArgumentException("SetCallbacks(): Empty onDataReceived callback");
        jsOnDataReceived = jsOnData;

        if (client == null)
            client = Wearable.getCapabilityClient(context);

        if (messageClient == null)
            messageClient = Wearable.getMessageClient(context);

        selfObject = getSelfObject();
        // Removing before adding keeps repeated setCallbacks calls from registering this listener
        // twice.
        messageClient.removeListener(this);
        messageClient.addListener(this);

        ExecutorService executor = getExecutor();

        // Request the nodes
        client.getCapability("wearable_message_channel", 1)
                .addOnSuccessListener(new NodeListListener(app, executor, selfObject, jsOnNodeFound))
                .addOnFailureListener(new NodeDiscoveryErrorListener(app, executor, selfObject, jsOnNodeDiscoveryFailed));
    }
}
