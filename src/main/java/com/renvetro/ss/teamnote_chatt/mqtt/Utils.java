/*
 * Builds and recognizes slash-separated MQTT topic strings and turns a login name into the
 * account's jid. isTopicMessage and isTopicIq check only the prefix of an incoming topic. parseJid
 * drops everything from the first "@" and appends a fixed domain.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

final class Utils {

    // is topic
    public static boolean isTopicMessage(String topic) {
        return topic != null && topic.startsWith("/message/");
    }
    public static boolean isTopicIq(String topic) {
        return topic != null && topic.startsWith("/iq/");
    }

    // build topic
    public static String topicMessageRecv(String to) {
        // The trailing "+" is a single-level wildcard, which makes this a subscription filter
        // rather than a topic to publish to.
        return String.format("/message/%s/recv/+", to);
    }
    public static String topicMessageSend(String to, String from) {
        return String.format("/message/%s/send/%s", to, from);
    }
    public static String topicNotification(String to) {
        return String.format("/notification/%s", to);
    }
    public static String topicIq(String to) {
        return String.format("/iq/%s", to);
    }

    // build text
    public static String parseJid(String username) {
        if (username == null) {
            return null;
        }

        String parsed;

        parsed = parseUsername(username);
        parsed += "@messaging.example";

        return parsed;
    }

    public static String parseUsername(String username) {
        if (username == null) {
            return null;
        }

        String parsed = username;

        // strip domain part
        if (parsed.matches(".*@.*")) {
            // For example, "a@b@c" becomes "a", because the leftmost "@" starts the removed part.
            parsed = parsed.replaceFirst("@.*$", "");
        }

        return parsed;
    }

}
