/*
 * Holds one region entry as three plain strings with getters, setters and a toString that prints
 * all three. No field is checked, so each stays null until it is set.
 */
package com.brirolor.wirelesstalk.bean;

/**
 * A Kinesis Video region: name, endpoint and a URL to time it with.
 */
public class Kvs {

    private String name;
    private String endpoint;
    private String pingUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getPingUrl() {
        return pingUrl;
    }

    public void setPingUrl(String pingUrl) {
        this.pingUrl = pingUrl;
    }

    /**
     * Each value is wrapped in single quotes, so a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "Kvs{name='" + name + '\''
                + ", endpoint='" + endpoint + '\''
                + ", pingUrl='" + pingUrl + '\'' + '}';
    }
}
