/*
 * Stand-in for the unserved AWS Kinesis Video Signaling client
 * (com.amazonaws.services.kinesisvideosignaling.AWSKinesisVideoSignalingClient). Only GetIceServerConfig,
 * sent like the served AWSKinesisVideoClient sends its calls: a JSON POST through the served
 * aws-android-sdk-core's http client, signed by the SDK's signer, the answer read by its
 * JsonResponseHandler and errors by its JsonErrorResponseHandler.
 */
package com.amazonaws.services.kinesisvideosignaling;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.JsonErrorResponseHandler;
import com.amazonaws.http.JsonResponseHandler;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;
import com.amazonaws.transform.JsonErrorUnmarshaller;
import com.amazonaws.transform.JsonUnmarshallerContext;
import com.amazonaws.transform.ListUnmarshaller;
import com.amazonaws.transform.SimpleTypeJsonUnmarshallers.IntegerJsonUnmarshaller;
import com.amazonaws.transform.SimpleTypeJsonUnmarshallers.StringJsonUnmarshaller;
import com.amazonaws.transform.Unmarshaller;
import com.amazonaws.util.StringUtils;
import com.amazonaws.util.json.AwsJsonReader;
import com.amazonaws.util.json.AwsJsonWriter;
import com.amazonaws.util.json.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

public class AWSKinesisVideoSignalingClient extends AmazonWebServiceClient {

    private final AWSCredentials awsCredentials;

    public AWSKinesisVideoSignalingClient(AWSCredentials awsCredentials) {
        super(new ClientConfiguration());
        this.awsCredentials = awsCredentials;
        this.endpointPrefix = "kinesisvideo";
    }

    public GetIceServerConfigResult getIceServerConfig(GetIceServerConfigRequest getIceServerConfigRequest) {
        ExecutionContext executionContext = createExecutionContext(getIceServerConfigRequest);
        Request<GetIceServerConfigRequest> request =
                new DefaultRequest<>(getIceServerConfigRequest, "AWSKinesisVideoSignaling");
        request.setHttpMethod(HttpMethodName.POST);
        request.setResourcePath("/v1/get-ice-server-config");
        try {
            StringWriter stringWriter = new StringWriter();
            AwsJsonWriter jsonWriter = JsonUtils.getJsonWriter(stringWriter);
            jsonWriter.beginObject();
            // Only ChannelARN and ClientId are written; the public request also has Service and
            // Username, which this stub can neither hold nor send.
            jsonWriter.name("ChannelARN").value(getIceServerConfigRequest.getChannelARN());
            jsonWriter.name("ClientId").value(getIceServerConfigRequest.getClientId());
            jsonWriter.endObject();
            jsonWriter.close();
            byte[] content = stringWriter.toString().getBytes(StringUtils.UTF8);
            request.setContent(new ByteArrayInputStream(content));
            request.addHeader("Content-Length", Integer.toString(content.length));
        } catch (IOException e) {
            throw new AmazonClientException("Unable to marshall request to JSON: " + e.getMessage(), e);
        }
        request.addHeader("Content-Type", "application/x-amz-json-1.0");
        request.setEndpoint(endpoint);
        request.setTimeOffset(timeOffset);
        executionContext.setCredentials(awsCredentials);
        // Every error here comes back as a plain AmazonServiceException from the generic
        // JsonErrorUnmarshaller, whereas the public client also registers its own exception types,
        // such as ResourceNotFoundException, and throws those.
        return client.execute(request,
                new JsonResponseHandler<GetIceServerConfigResult>(new ResultUnmarshaller()),
                new JsonErrorResponseHandler(Collections.singletonList(new JsonErrorUnmarshaller())),
                executionContext).getAwsResponse();
    }

    /** Reads {"IceServerList":[{"Uris":[..],"Username","Password","Ttl"}]}. */
    private static class ResultUnmarshaller implements Unmarshaller<GetIceServerConfigResult, JsonUnmarshallerContext> {
        @Override
        public GetIceServerConfigResult unmarshall(JsonUnmarshallerContext context) throws Exception {
            GetIceServerConfigResult result = new GetIceServerConfigResult();
            AwsJsonReader reader = context.getReader();
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("IceServerList")) {
                    result.setIceServerList(new ListUnmarshaller<>(new IceServerUnmarshaller()).unmarshall(context));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return result;
        }
    }

    private static class IceServerUnmarshaller implements Unmarshaller<IceServer, JsonUnmarshallerContext> {
        @Override
        public IceServer unmarshall(JsonUnmarshallerContext context) throws Exception {
            IceServer iceServer = new IceServer();
            AwsJsonReader reader = context.getReader();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("Uris")) {
                    iceServer.setUris(new ListUnmarshaller<>(StringJsonUnmarshaller.getInstance()).unmarshall(context));
                } else if (name.equals("Username")) {
                    iceServer.setUsername(StringJsonUnmarshaller.getInstance().unmarshall(context));
                } else if (name.equals("Password")) {
                    iceServer.setPassword(StringJsonUnmarshaller.getInstance().unmarshall(context));
                } else if (name.equals("Ttl")) {
                    iceServer.setTtl(IntegerJsonUnmarshaller.getInstance().unmarshall(context));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return iceServer;
        }
    }
}
