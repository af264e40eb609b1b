/*
 * Stand-in for the unserved AWS Kinesis Video Signaling client: the GetIceServerConfig request
 * (com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest), with the two
 * fields the app sets.
 */
package com.amazonaws.services.kinesisvideosignaling.model;

import com.amazonaws.AmazonWebServiceRequest;

public class GetIceServerConfigRequest extends AmazonWebServiceRequest {

    private String channelARN;
    private String clientId;

    public String getChannelARN() {
        return channelARN;
    }

    public GetIceServerConfigRequest withChannelARN(String channelARN) {
        this.channelARN = channelARN;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public GetIceServerConfigRequest withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
