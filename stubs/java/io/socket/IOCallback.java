package io.socket;

import org.json.JSONObject;

/**
 * Stand-in for the Gottox socket.io-java-client 0.9 API (not served): what a SocketIO connection
 * tells its user.
 */
public interface IOCallback {

    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    /** An event from the server; ack is null unless the server asked for an answer. */
    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
