/*
 * Gson holder for a thirteen-field payload: version, type, command, username, password, protocol,
 * team, game and sport ids, MQTT host, port and topic, and an API URL. Every field is a string.
 * Getters and setters only read and replace the fields, with no parsing or checks.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class GetQRCodeResponse {
    @SerializedName("version")
    private String mVersion;
    @SerializedName("type")
    private String mType;
    @SerializedName("command")
    private String mCommand;
    /**
     * Username and password are kept as plain strings in memory and returned unchanged by their
     * getters.
     */
    @SerializedName("username")
    private String mUsername;
    @SerializedName("password")
    private String mPassword;
    @SerializedName("protocol")
    private String mProtocol;
    /**
     * The ids are strings here, unlike the int game ids in other responses, so callers converting
     * them must handle null or non-numeric text.
     */
    @SerializedName("team_id")
    private String mTeamId;
    @SerializedName("game_id")
    private String mGameId;
    @SerializedName("sport_id")
    private String mSportId;
    @SerializedName("mqtt_host")
    private String mMqttHost;
    /**
     * The port is a string as well; a numeric port must be parsed from it, and a missing key
     * leaves it null.
     */
    @SerializedName("mqtt_port")
    private String mMqttPort;
    @SerializedName("mqtt_topic")
    private String mMqttTopic;
    @SerializedName("api_url")
    private String mApiUrl;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }

    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public String getSportId() {
        return mSportId;
    }

    public void setSportId(String sportId) {
        mSportId = sportId;
    }

    public String getMqttHost() {
        return mMqttHost;
    }

    public void setMqttHost(String mqttHost) {
        mMqttHost = mqttHost;
    }

    public String getMqttPort() {
        return mMqttPort;
    }

    public void setMqttPort(String mqttPort) {
        mMqttPort = mqttPort;
    }

    public String getMqttTopic() {
        return mMqttTopic;
    }

    public void setMqttTopic(String mqttTopic) {
        mMqttTopic = mqttTopic;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }
}
