/*
 * Carries temporary credentials and a region endpoint name. It has no setters, so only
 * deserialization fills it.
 */
package com.brirolor.global.bean;

/**
 * Temporary AWS credentials for Kinesis Video signalling, and the region to use.
 */
public class KvsToken {

    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String regionEndpointName;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getRegionEndpointName() {
        return regionEndpointName;
    }

    /**
     * Shows only the region, leaving the three credential strings out of any printed form.
     */
    @Override
    public String toString() {
        return "KvsToken{regionEndpointName='" + regionEndpointName + '\'' + '}';
    }
}
