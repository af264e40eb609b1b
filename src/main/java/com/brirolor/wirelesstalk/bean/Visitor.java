/*
 * Holds one visitor registration: its validity window, the location ids it applies to, and the
 * visitor's contact details and reason, all as plain fields with getters and setters. QrCode
 * extends this class, so these fields and this toString also appear inside every QrCode. Nothing
 * is validated here, and each field stays null until it is set.
 */
package com.brirolor.wirelesstalk.bean;

import java.util.List;

/**
 * A visitor registration sent to the server (and the visitor part of a QrCode); times are UTC strings.
 */
public class Visitor {

    /**
     * Start of the validity window, kept as the string the server sends or receives; nothing in
     * this class parses it.
     */
    private String effectiveTime;
    private String expirationTime;
    /**
     * Ids of ProjectStruct locations that the visitor may enter. The setter stores the caller's
     * list itself, so later changes the caller makes to that list show here too.
     */
    private List<String> projectStructIds;
    private String visitorName;
    private String visitorTelephoneNumber;
    private String visitorEmail;
    private String visitorReason;

    public String getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(String effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public List<String> getProjectStructIds() {
        return projectStructIds;
    }

    public void setProjectStructIds(List<String> projectStructIds) {
        this.projectStructIds = projectStructIds;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getVisitorTelephoneNumber() {
        return visitorTelephoneNumber;
    }

    public void setVisitorTelephoneNumber(String visitorTelephoneNumber) {
        this.visitorTelephoneNumber = visitorTelephoneNumber;
    }

    public String getVisitorEmail() {
        return visitorEmail;
    }

    public void setVisitorEmail(String visitorEmail) {
        this.visitorEmail = visitorEmail;
    }

    public String getVisitorReason() {
        return visitorReason;
    }

    public void setVisitorReason(String visitorReason) {
        this.visitorReason = visitorReason;
    }

    @Override
    public String toString() {
        // Lists every field; the id list is printed through its own toString.
        return "Visitor{effectiveTime='" + effectiveTime + '\''
                + ", expirationTime='" + expirationTime + '\''
                + ", projectStructIds=" + projectStructIds
                + ", visitorName='" + visitorName + '\''
                + ", visitorTelephoneNumber='" + visitorTelephoneNumber + '\''
                + ", visitorEmail='" + visitorEmail + '\''
                + ", visitorReason='" + visitorReason + '\'' + '}';
    }
}
