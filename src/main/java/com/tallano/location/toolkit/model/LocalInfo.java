package com.tallano.location.toolkit.model;

/**
 * What the client knows of the app and the device; filled once when location starts.
 */
public class LocalInfo {
    /**
     * Only the client fills these, and macMD5 is null when no MAC is available.
     */
    public String apiKey;
    public String deviceId;
    public String imeiMD5;
    public String macMD5;
    public String tenant;
    public String applicationId;
    public String product;
}
