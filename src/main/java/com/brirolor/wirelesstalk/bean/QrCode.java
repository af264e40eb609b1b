package com.brirolor.wirelesstalk.bean;

import java.util.List;

/**
 * A visitor QR code; times are UTC strings from the server.
 */
public class QrCode {

    private String id;
    private String codeId;
    private String projectId;
    private String visitorName;
    private String visitorTelephoneNumber;
    private String visitorEmail;
    private String visitorReason;
    private String effectiveTime;
    private String expirationTime;
    private List<String> projectStructIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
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

    @Override
    public String toString() {
        return "QrCode{id='" + id + '\''
                + ", codeId='" + codeId + '\''
                + ", projectId='" + projectId + '\''
                + ", visitorName='" + visitorName + '\''
                + ", visitorTelephoneNumber='" + visitorTelephoneNumber + '\''
                + ", visitorEmail='" + visitorEmail + '\''
                + ", visitorReason='" + visitorReason + '\''
                + ", effectiveTime='" + effectiveTime + '\''
                + ", expirationTime='" + expirationTime + '\''
                + ", projectStructIds=" + projectStructIds + '}';
    }
}
