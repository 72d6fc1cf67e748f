package io.socket;

import java.net.URISyntaxException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the Gottox socket.io-java-client 0.9 API (not served): one connection to the
 * namespace that the URL's path names, handed on to the served Socket.IO client
 * (io.socket:socket.io-client). Every event from the server reaches IOCallback.on.
 */
public class SocketIO {

    private static SSLContext sDefaultSslContext;

    private final String mUrl;
    private Socket mSocket;

    /**
     * Takes the URL as is: Gottox's constructor parses it and throws MalformedURLException, while
     * here a bad URL reaches onError during connect.
     */
    public SocketIO(String url) {
        mUrl = url;
    }

    /** The TLS context of https connections made after this call. */
    public static void setDefaultSSLSocketFactory(SSLContext sslContext) {
        sDefaultSslContext = sslContext;
    }

    /**
     * Each call opens a new socket, whereas Gottox allows one connect per instance and throws a
     * RuntimeException on a second.
     */
    public void connect(final IOCallback callback) {
        final IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        if (sDefaultSslContext != null && mUrl.startsWith("https")) {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sDefaultSslContext.getSocketFactory()).build();
            options.callFactory = client;
            options.webSocketFactory = client;
        }
        try {
            mSocket = IO.socket(mUrl, options);
        } catch (URISyntaxException e) {
            callback.onError(new SocketIOException(mUrl, e));
            return;
        }
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final Object cause = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException(String.valueOf(cause),
                        cause instanceof Throwable ? (Throwable) cause : null));
            }
        });
        mSocket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args: the event name, its arguments and, when the server asks for one, an Ack.
                int end = args.length;
                IOAcknowledge acknowledge = null;
                if (end > 1 && args[end - 1] instanceof Ack) {
                    final Ack ack = (Ack) args[--end];
                    acknowledge = new IOAcknowledge() {
                        @Override
                        public void ack(Object... answer) {
                            ack.call(answer);
                        }
                    };
                }
                callback.on((String) args[0], acknowledge, Arrays.copyOfRange(args, 1, end));
            }
        });
        mSocket.connect();
    }

    public void emit(String event, final IOAcknowledge ack, Object... args) {
        if (ack == null) {
            mSocket.emit(event, args);
            return;
        }
        mSocket.emit(event, args, new Ack() {
            @Override
            public void call(Object... answer) {
                ack.ack(answer);
            }
        });
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    public void disconnect() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }
}
