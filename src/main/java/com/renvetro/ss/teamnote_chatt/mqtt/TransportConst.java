/*
 * Holds shared keys and codes for the MQTT transport: the bundle keys setUp reads, the disconnect
 * reason codes, and local-broadcast actions for connect success and failure, prefixed with App's
 * package name.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

import com.renvetro.ss.teamnote_chatt.App;

public interface TransportConst {

    static final int DISCONNECT_UNKNOWN = 0;
    static final int DISCONNECT_SECURITY = -1;
    static final int DISCONNECT_IOERROR = -2;
    static final int DISCONNECT_REQUEST = -3;

    static final String SETUP_OPTIONS_PROVIDER = "provider";
    static final String SETUP_OPTIONS_USERNAME = "username";
    static final String SETUP_OPTIONS_PASSWORD = "password";

    static final String ACTION_MQTT_CONNECT_SUCCESS = App.class.getPackage().getName() + ".action.ACTION_MQTT_CONNECT_SUCCESS";
    static final String ACTION_MQTT_CONNECT_FAILURE = App.class.getPackage().getName() + ".action.ACTION_MQTT_CONNECT_FAILURE";
}
