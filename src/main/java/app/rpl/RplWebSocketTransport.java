/*
 * Sends replica commands and file downloads as JSON text over a WebSocket and matches replies to
 * requests by transaction id. readBytes tries each address from settings through sendToUrl, which
 * reconnects when needed and calls sendCommand. That wraps the bytes in a ReplicaRequest, and
 * awaitResponse registers a ResponseCollector in pendingRequests, sends the packet and polls the
 * collector's one-slot list until a reply is stored. exists downloads a named file the same way
 * through downloadFile and writes it to disk. socket, connected, connecting and pendingRequests
 * are shared between callers and the listener callbacks, and a close or restart fails waiting
 * requests with an error response.
 */
package app.rpl;

import app.license.AppDescriptor;
import app.license.ReplicaLog;

import app.files.ServerSettings;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import util.Base642;
import util.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import request.FileRequest;
import request.ReplicaRequest;
import data.EncodedData;

import ws.rpc.EncryptedFileStore;
import ws.rpc.WsResponses;

import websocket.WebSocketClient;
import websocket.WsHandshake;

public final class RplWebSocketTransport implements EncryptedFileStore {

	/**
	 * Must be set through setListener before any call, since it supplies the addresses, the
	 * timeout and the routing options.
	 */
	public AppDescriptor settings;

	/**
	 * Set by the listener callbacks and read by connect to decide whether an old connection must
	 * be torn down first.
	 */
	public boolean connected;
	public boolean connecting;
	public WebSocketClient socket;
	/**
	 * Maps a transaction id to the ResponseCollector waiting for it; entries leave when a reply
	 * with that transacid arrives or when failPending runs, and the concurrent map lets callbacks
	 * remove entries while callers add them.
	 */
	public final Map pendingRequests = new ConcurrentHashMap();

	public static RplWebSocketTransport instance = null;

	/**
	 * Created lazily by getInstance on first use.
	 */
	public static RplWebSocketTransport getInstance() {
		if (instance == null) {
			instance = new RplWebSocketTransport();
		}
		return instance;
	}

	@Override
	public void setListener(AppDescriptor settings) {
		this.settings = settings;
	}

	@Override
	public EncodedData readBytes(byte[] arg) {
		try {
			EncodedData result = null;
			ReplicaLog.logDebug(" *** RPL: Initiating data transfer (WebSocket v2).");

			final String[] wsUrls = settings.getColumnNames();
			final int count = wsUrls.length;
			for (int i = 0; i < count; i++) {
				result = sendToUrl(wsUrls[i], arg);

				if (null != result) {
					break;
				}
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the socket after every call, so each readBytes starts with a fresh
			// connection.
			disconnect();
		}

		return null;
	}

	@Override
	public boolean exists(File filePath) {
		try {
			String wsUrl = settings.getFileDownloadUrl();
			if (TextUtils.isEmpty(wsUrl)) {
				ReplicaLog.logError(" *** RPLFILE ERROR: No file download url set");
				return false;
			}

			if (needsReconnect()) {
				socket = null;
				connect(URI.create(wsUrl));
			}

			String filename = filePath.getName();
			// Both branches encode as UTF-8; the second avoids StandardCharsets on API levels
			// below KITKAT.
			byte[] bytesToSend = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? filename.getBytes(StandardCharsets.UTF_8)
					: filename.getBytes(Charset.forName("UTF-8"));

			// getRowCount serves as the timeout passed to downloadFile.
			final JSONObject response = downloadFile(new FileRequest(settings, "downloadFile", bytesToSend, null, null), settings.getRowCount());

			final byte[] respBytes = JsonUtils.getBytes(response, "data");
			if (respBytes != null) {
				final FileOutputStream fos = new FileOutputStream(filePath);
				try {
					fos.write(respBytes);
				} finally {
					Utils.closeQuietly(fos);
				}
				return true;
			} else {
				// The broker's message may sit under error or err, and error takes priority.
				String errorMessage = JsonUtils.getString(response, "error", null);

				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = JsonUtils.getString(response, "err", null);
				}

				if (!TextUtils.isEmpty(errorMessage)) {
					ReplicaLog.logError(" *** RPLFILE ERROR: Remote broker responded: " + errorMessage);
				} else {
					ReplicaLog.logError(" *** RPLFILE ERROR: Unknown error returned by remote broker");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ReplicaLog.logError(" *** RPLFILE ERROR: Internal error : " + Utils.getExceptionSummary(ex));
		}
		return false;
	}

	/**
	 * Completes every waiting request with result false and the given error text, so its poll loop
	 * returns at once instead of timing out; each collector receives the same JSONObject instance.
	 */
	public void failPending(String message) {
		if (pendingRequests.isEmpty()) {
			return;
		}

		final JSONObject errorResponse = new JSONObject();
		JsonUtils.putBoolean(errorResponse, "result", false);
		JsonUtils.putString(errorResponse, "error", message);

		String requestId;
		for (Object object : pendingRequests.keySet()) {
			requestId = (String) object;
			try {
				// remove returns null if onMessage already took the entry, so each collector gets
				// at most one result from here.
				ResponseCollector collector = (ResponseCollector) pendingRequests.remove(requestId);
				if (collector != null) {
					collector.addResult(errorResponse);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final EncodedData sendToUrl(final String url, final byte[] arg) {
		try {
			if (needsReconnect()) {
				// The reference is cleared before connect, so if the flags still show a
				// connection, connect's disconnect only resets them and does not close the old
				// socket.
				socket = null;
				connect(URI.create(url));
			}

			return sendCommand(arg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Example: result false with error x gives code 251 and "WS:RplCommand. x"; result false
	 * without error gives 251 and "No Message"; a null reply gives 251; any other reply gives 220
	 * with the whole JSON text.
	 */
	private void reportResult(EncodedData result, JSONObject arg) throws JSONException {
		if (arg == null) {
			result.setResult(251, ("WS:RplCommand. Null result."));
		} else if (arg.has("result") && !arg.getBoolean("result")) {
			if (arg.has("error")) {
				result.setResult(251, ("WS:RplCommand. " + arg.getString("error")));
			} else {
				result.setResult(251, ("WS:RplCommand. " + "No Message"));
			}
		} else {
			result.setResult(220, ("WS:RplCommand. " + arg));
		}
	}

	/**
	 * Returned by the send methods to mean the text was handed to the socket, not that the server
	 * answered.
	 */
	private JSONObject successResponse() {
		final JSONObject resp = new JSONObject();
		JsonUtils.putBoolean(resp, "result", true);
		return resp;
	}

	public final JSONObject downloadFile(FileRequest fileRequest, int timeout) throws InterruptedException, JSONException {
		final List results = new ArrayList(1);
		results.add(0, null);

		// The collector is registered before sending, so a reply that arrives quickly still finds
		// it.
		pendingRequests.put(fileRequest.getTransactionId(), new ResponseCollector(results));

		// Each tick is 100 ms, so the wait is timeout times 0.5 s; e.g. timeout 15 gives 75 ticks,
		// 7.5 s, for the socket to open, and again 75 ticks for the reply.
		int ticks = timeout * 5;
		int times  = 0;
		while (socket == null || !socket.isOpen()) {
			if (times++ >= ticks) {
				break;
			}
			Thread.sleep(100);
		}

		// times reaches ticks only when the open wait ran its full length.
		if (times >= ticks) {
			return WsResponses.errorResponse("WS:Processor. Timeout connecting");
		}

		JSONObject result = sendFileRequest(fileRequest.toJson());

		// On a send failure the error is returned at once, and the collector stays registered
		// until a reply or failPending removes it.
		if (result.has("result") && !result.getBoolean("result")) {
			return result;
		}

		times  = 0;
		ticks = timeout * 5;
		while (times++ < ticks) {
			// Polls slot 0 of the list handed to the collector until a result appears there.
			JSONObject response = (JSONObject) results.get(0);
			if (response != null) {
				return response;
			}
			Thread.sleep(100);
		}

		return WsResponses.errorResponse("WS:Processor. Timeout downloading file");
	}

	/**
	 * Success needs result true and a data field, whose text is decoded by Base642.decode and
	 * loaded; anything else goes to reportResult, and a decode or load error becomes code 251 with
	 * an exception summary.
	 */
	private EncodedData sendCommand(final byte[] bytes) {
		JSONObject result;
		final EncodedData encodedData = new EncodedData();

		final ReplicaRequest replicaRequest = new ReplicaRequest(settings, "rplcommand", bytes);
		result = awaitResponse(replicaRequest);

		if (result == null) {
			encodedData.setResult(251, ("WS:RplCommand: Result null."));
			return encodedData;
		}

		try {
			if (result.has("result") && result.getBoolean("result") && result.has("data")) {
				final byte[] bytesToDecode = Base642.decode(result.getString("data"));
				encodedData.loadFromBytes(bytesToDecode, true, settings);
			} else {
				reportResult(encodedData, result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			encodedData.setResult(251, ("WS:RplCommand: " + Utils.getExceptionSummary(ex)));
		}

		return encodedData;
	}

	/**
	 * Uses the same tick count as downloadFile, and like it waits for the socket to be open.
	 */
	private JSONObject awaitResponse(ReplicaRequest pkt) {
		try {
			int timeout = settings.getRowCount();
			List results = new ArrayList(1);
			results.add(0, null);
			pendingRequests.put(pkt.getTransactionId(), new ResponseCollector(results));

			int ticks = timeout * 5;
			int times  = 0;
			// Unlike downloadFile this reads socket without a null check, relying on sendToUrl
			// having just created it.
			while (!socket.isOpen()) {
				if (times++ >= ticks) {
					break;
				}
				Thread.sleep(100);
			}

			// Also fails when the socket opened but is already closing or closed.
			if (times >= ticks || socket.isClosed() || socket.isClosing()) {
				return WsResponses.errorResponse("WS:Processor. Error conecting. Max retry connection.");
			}

			final JSONObject result = sendPacket(pkt);

			if (result.has("result") && !result.getBoolean("result")) {
				return result;
			}

			times  = 0;
			ticks = timeout * 5;
			while (times++ < ticks) {
				JSONObject response = (JSONObject) results.get(0);
				if (response != null) {
					return response;
				}
				Thread.sleep(100);
			}

			return WsResponses.errorResponse("WS:Processor. Error waiting result. Max retry await.");
		} catch (Throwable ex) {
			// Interrupts and other throwables escape unchecked; sendToUrl catches them and returns
			// null.
			throw sneakyThrow(ex);
		}
	}

	private JSONObject sendPacket(ReplicaRequest pkt) {
		if (pkt == null) {
			return WsResponses.errorResponse("Data to send is null.");
		}
		if (socket == null) {
			return WsResponses.errorResponse("Data to send is null.");
		}
		return sendJson(pkt.toJson());
	}

	private JSONObject sendJson(JSONObject pkt) {
		if (pkt == null) {
			return WsResponses.errorResponse("Data to send is null.");
		}
		if (settings.isLogRequestsEnabled()) {
			ReplicaLog.logInfo(" *** RPL: Request: " + pkt);
		}
		try {
			// Without remote options the packet is sent without routing fields; with them, mapped,
			// url, protocol replica and tkey are added.
			final ServerSettings endpoint = settings.getRemoteOptions();
			if (endpoint != null) {

				// Use the mapped url when there is one, else the endpoint's own url
				final String extUrl = endpoint.getMappedUrl();
				pkt.put("mapped", !TextUtils.isEmpty(extUrl));
				if (!TextUtils.isEmpty(extUrl)) {
					pkt.put("url", extUrl);
				} else {
					pkt.put("url", endpoint.getRemoteUrl());
				}

				pkt.put("protocol", "replica");
				pkt.put("tkey", endpoint.getTkey());
			}
			// An exception from sending becomes an exception response instead of propagating.
			sendText(pkt.toString());
			return successResponse();
		} catch (Exception ex) {
			ex.printStackTrace();
			return WsResponses.exceptionResponse(ex);
		}
	}

	/**
	 * Routes like sendJson but uses the mapped file URL and protocol rpldfile, and never logs the
	 * request.
	 */
	public final JSONObject sendFileRequest(JSONObject jsonObject) {
		if (jsonObject == null) {
			return WsResponses.errorResponse("Data to send is null.");
		}

		try {
			final ServerSettings remoteOptions = settings.getRemoteOptions();
			if (remoteOptions != null) {
				final String extUrl = remoteOptions.getMappedFileUrl();
				jsonObject.put("mapped", !TextUtils.isEmpty(extUrl));
				if (!TextUtils.isEmpty(extUrl)) {
					jsonObject.put("url", extUrl);
				} else {
					jsonObject.put("url", remoteOptions.getRemoteUrl());
				}
				jsonObject.put("protocol", "rpldfile");
				jsonObject.put("tkey", remoteOptions.getTkey());
			}
			sendText(jsonObject.toString());
			return successResponse();
		} catch (Exception ex) {
			ex.printStackTrace();
			return WsResponses.exceptionResponse(ex);
		}
	}

	public final void sendText(String payloadStr) {
		// Needs a non-null socket; callers check for one or rely on connect having just run.
		socket.send(payloadStr);
	}

	/**
	 * Tears down any live or pending connection first, failing its waiters, then starts a new
	 * connect; isOpen on the new socket tells callers when it is ready.
	 */
	public final void connect(URI uri) {
		if (isConnected() || isConnecting()) {
			failPending("WS: Restarting.");
			disconnect();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Entries cleared here get no result, so their waiters poll until their timeout ends.
		pendingRequests.clear();

		connected = false;
		connecting = true;

		socket = new WebSocketClient(uri, new WebSocketClient.WebSocketListener() {

			@Override
			public void onOpen(WsHandshake serverHandshake) {
				connected = true;
				connecting = false;
				ReplicaLog.logDebug(" *** RPL: Socket open");
			}

			@Override
			public void onMessage(String message) {
				try {
					// Replies without a transacid, or whose id is no longer pending, are dropped;
					// parse errors are only printed.
					JSONObject result = new JSONObject(message);
					if (settings != null && settings.isLogRequestsEnabled()) {
						ReplicaLog.logInfo(" *** RPL: Response: " + result);
					}
					ResponseCollector collector;
					String wsid;
					wsid = JsonUtils.getString(result, "transacid", (""));
					if (!TextUtils.isEmpty(wsid)) {
						collector = (ResponseCollector) pendingRequests.remove(wsid);
						if (collector != null) {
							collector.addResult(result);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onClose(int reason, String data, boolean remote) {
				// Leaves connected unchanged; needsReconnect checks socket.isOpen instead of the
				// flag.
				failPending("WS: Closed.");
				ReplicaLog.logDebug(" *** RPL: Socket closed");
			}

			@Override
			public void onError(Exception ex) {
				ReplicaLog.logThrowable(ex);
				// Clearing both flags means the next connect skips the teardown of the failed
				// socket.
				connected = false;
				connecting = false;
			}
		});

		socket.setConnectionLostTimeout(30L);
		socket.connect();
	}

	/**
	 * Closes the socket and waits up to 300 ticks of 100 ms, 30 s, for it to report closed, then
	 * clears the reference and both flags even if it never closed.
	 */
	public void disconnect() {
		try {
			if (null != socket) {
				if (socket.isOpen() || socket.isConnecting()) {
					socket.close();
				}

				int maxWaitTimes = 300;
				int times = 0;
				while (!socket.isClosed()) {
					if (times++ >= maxWaitTimes) {
						break;
					}
					Thread.sleep(100);
				}
			}

			socket = null;
			connected = false;
			connecting = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isConnecting() {
		return connecting;
	}

	/**
	 * True when there is no socket or it is not open, including while still connecting.
	 */
	public final boolean needsReconnect() {
		if (null == socket) {
			return true;
		} else {
			return !socket.isOpen();
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
