package io.socket;

/**
 * Stand-in for the Gottox socket.io-java-client 0.9 API (not served): a failed connection.
 */
public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
