package com.brirolor.wirelesstalk.bean;

/**
 * A visitor QR code: the registered Visitor plus the ids the server gives it; times are UTC strings
 * from the server.
 */
public class QrCode extends Visitor {

    private String id;
    private String codeId;
    private String projectId;

    public String getId() {
        return id;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getProjectId() {
        return projectId;
    }

    @Override
    public String toString() {
        return "QrCode{id='" + id + '\''
                + ", codeId='" + codeId + '\''
                + ", projectId='" + projectId + '\''
                + ", " + super.toString() + '}';
    }
}
