package io.socket;

/**
 * Stand-in for the Gottox socket.io-java-client 0.9 API (not served): the answer to an event
 * sent with an acknowledgement.
 */
public interface IOAcknowledge {

    void ack(Object... args);
}
