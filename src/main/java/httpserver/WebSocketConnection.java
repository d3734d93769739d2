package httpserver;

import websocket.WebSocketClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The hotswap server's side of a client's WebSocket (an accepted websocket.WebSocketClient):
 * commands go out as text messages, the client's messages and errors go to the handlers.
 * The accepted client answers pings itself and hands neither pings nor pongs on, so the ping and
 * pong handlers are kept for it; pings and pongs that this side sends are control frames.
 */
public final class WebSocketConnection extends RemoteConnection implements WebSocketChannel {
    public interface ErrorHandler {
        void onError(Exception error);
    }

    public interface MessageHandler {
        void onMessage(String message);
    }

    public final WebSocketClient client;
    public volatile ErrorHandler errorHandler;
    public volatile MessageHandler pingHandler;
    public volatile MessageHandler pongHandler;

    public WebSocketConnection(Socket socket, WebSocketClient client) {
        super(socket);
        this.client = client;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public void setMessageHandler(MessageHandler handler) {
        client.setStringHandler(handler::onMessage);
    }

    public void setPingHandler(MessageHandler handler) {
        this.pingHandler = handler;
    }

    public void setPongHandler(MessageHandler handler) {
        this.pongHandler = handler;
    }

    @Override
    public boolean isOpen() {
        return client.isOpen();
    }

    public void sendCommand(String json) {
        client.send(json);
    }

    @Override
    public void sendPing(String message) {
        sendControl(0x9, message);
    }

    public void sendPong(String message) {
        sendControl(0xA, message);
    }

    @Override
    public void close() {
        client.close();
    }

    /** Writes an unmasked control frame, as a server's side does; its text is at most 125 bytes. */
    private void sendControl(int opcode, String message) {
        final byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        synchronized (client) {
            try {
                final OutputStream output = socket.getOutputStream();
                output.write(0x80 | opcode);
                output.write(Math.min(payload.length, 125));
                output.write(payload, 0, Math.min(payload.length, 125));
                output.flush();
            } catch (IOException e) {
                final ErrorHandler handler = errorHandler;
                if (handler != null) {
                    handler.onError(e);
                }
            }
        }
    }
}
