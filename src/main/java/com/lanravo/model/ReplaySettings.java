/*
 * Carries the replay streaming configuration with getters only. Nothing here sets the fields, so
 * they hold only what deserialization writes, and otherwise the ints stay 0, the strings null and
 * betaEnabled false.
 */
package com.lanravo.model;

/**
 * Where and how replays are streamed, as the server sends it.
 */
public class ReplaySettings {

    private int frameRate;
    private int bitRate;
    private String login;
    private String password;
    private String host;
    /**
     * The port is a string here, so a caller that needs a number must parse it.
     */
    private String port;
    private String applicationName;
    private String networkProtocol;
    private boolean betaEnabled;

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public boolean getBetaEnabled() {
        return betaEnabled;
    }

    @Override
    public String toString() {
        // The text includes host, port and stream settings but leaves out login and password.
        return "ReplaySettings{host=" + host + ", port=" + port + ", app=" + applicationName
                + ", protocol=" + networkProtocol + ", frameRate=" + frameRate + ", bitRate=" + bitRate
                + ", betaEnabled=" + betaEnabled + "}";
    }
}
