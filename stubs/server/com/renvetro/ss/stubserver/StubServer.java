// Stand-in for the app's backend, which cannot be had here: a small working replacement of its
// HTTP APIs and its MQTT chat broker, in memory, on loopback ports. See stubs/server/README.md.
package com.renvetro.ss.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

/**
 * Starts the stand-in backend: the HTTP server on a loopback port and the MQTT broker on another,
 * and points the app at them by setting the system properties teamnote.server and teamnote.mqtt,
 * which Api.toServer reads, and twitter4j's own twitter4j.* properties (TwitterPart).
 */
public final class StubServer {

    /** One part of the server: it registers its endpoints, in its own class. */
    interface Part {
        void register(Http http);
    }

    /** The parts; a new part appends its class here. */
    private static Part[] parts() {
        return new Part[]{
                new AccountPart(),
                new FilePart(),
                new SeedPart(),
                new StampPart(),
                new ChatPart(),
                new DrawPart(),
                new PhonePart(),
                new VideoPart(),
                new CoopPart(),
                new MessagingPart(),
                new GroupPart(),
                new FindPart(),
                new PlazaPart(),
                new TeamPart(),
                new SchedulePart(),
                new PremiumPart(),
                new GamePart(),
                new TwitterPart(),
        };
    }

    private static StubServer sRunning;

    final Store store = new Store();
    private final Broker mBroker;
    private final HttpServer mHttp;

    private StubServer(int httpPort, int mqttPort) throws IOException {
        mBroker = new Broker(store, mqttPort);
        Http http = new Http(store, mBroker);
        for (Part part : parts()) {
            part.register(http);
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        mHttp.createContext("/", http);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
        System.setProperty("teamnote.server", "http://127.0.0.1:" + httpPort());
        System.setProperty("teamnote.mqtt", "tcp://127.0.0.1:" + mqttPort());
        twitterAt(System.getProperty("teamnote.server"));
    }

    /** Points twitter4j at the Twitter stand-in (TwitterPart) of the server at base, through its own configuration properties. */
    public static void twitterAt(String base) {
        String twitter = base + TwitterPart.PATH;
        System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", twitter + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", twitter + "/1.1/");
    }

    /**
     * Starts the server, HTTP on port (0: any free one) and MQTT on port + 1 (any free one), or
     * returns the one already running in this JVM.
     */
    public static synchronized StubServer start(int port) throws IOException {
        if (sRunning == null) {
            sRunning = new StubServer(port, port == 0 ? freePort() : port + 1);
        }
        return sRunning;
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    public int mqttPort() {
        return mBroker.port();
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mHttp.stop(0);
            sRunning.mBroker.stop();
            sRunning = null;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Runs the server alone: java ... com.renvetro.ss.stubserver.StubServer [http port, default 8080]. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("teamnote.server=" + System.getProperty("teamnote.server")
                + " teamnote.mqtt=" + System.getProperty("teamnote.mqtt"));
    }
}
