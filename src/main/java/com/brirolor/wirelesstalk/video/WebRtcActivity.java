// The call's media (camera, microphone, WebRTC) is a device: not rebuilt; this screen only shows the call.
package com.brirolor.wirelesstalk.video;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.service.MyService;

import java.util.List;

/**
 * The call screen MyService opens: the called machine's name and the signaling channel the call
 * joins, from MyService's extras. Hanging up closes it.
 */
public class WebRtcActivity extends ProjectBaseActivity {

    @Override
    protected Object setLayout() {
        return R.layout.activity_webrtc;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        TextView tvName = findView(R.id.tvName);
        TextView tvChannel = findView(R.id.tvChannel);
        tvName.setText(getIntent().getStringExtra("userName"));
        // One line per ICE server, each with its uris.
        StringBuilder iceServers = new StringBuilder();
        Object uris = getIntent().getSerializableExtra(MyService.KEY_ICE_SERVER_URI);
        if (uris instanceof List) {
            for (Object server : (List<?>) uris) {
                iceServers.append('\n').append(server);
            }
        }
        tvChannel.setText(getString(R.string.call_channel,
                getIntent().getStringExtra(MyService.KEY_CHANNEL_ARN),
                getIntent().getStringExtra(MyService.KEY_REGION),
                getIntent().getStringExtra(MyService.KEY_WSS_ENDPOINT),
                iceServers));
        findView(R.id.btnHangUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
