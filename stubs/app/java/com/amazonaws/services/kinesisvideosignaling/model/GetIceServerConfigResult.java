/*
 * Stand-in for the unserved AWS Kinesis Video Signaling client: the GetIceServerConfig answer
 * (com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult).
 */
package com.amazonaws.services.kinesisvideosignaling.model;

import java.util.ArrayList;
import java.util.List;

public class GetIceServerConfigResult {

    private List<IceServer> iceServerList = new ArrayList<>();

    public List<IceServer> getIceServerList() {
        return iceServerList;
    }

    public void setIceServerList(List<IceServer> iceServerList) {
        this.iceServerList = iceServerList;
    }
}
