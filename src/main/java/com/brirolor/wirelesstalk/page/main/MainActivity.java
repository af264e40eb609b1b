/*
 * Hosts two fragments in one container and switches between them with show/hide transactions from
 * two buttons; a third button opens UserInfoActivity. It also receives EventBus events on the main
 * thread. A toLogin event replaces this screen with LoginActivity. A call event starts MyService
 * with the target id and name taken from the event's map. The fragment fields are set in
 * onBindView, which must run before any click.
 */
package com.brirolor.wirelesstalk.page.main;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.home.HomeFragment;
import com.brirolor.wirelesstalk.page.login.LoginActivity;
import com.brirolor.wirelesstalk.page.userinfo.UserInfoActivity;
import com.brirolor.wirelesstalk.page.visitor.VisitorListFragment;
import com.brirolor.wirelesstalk.service.MyService;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: the device list and the visitor list, one shown at a time. Both fragments stay
 * added (the hidden one only hidden), so each keeps receiving its EventBus events.
 */
public class MainActivity extends ProjectBaseActivity implements View.OnClickListener {

    private HomeFragment homeFragment;
    private VisitorListFragment visitorListFragment;

    @Override
    protected Object setLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        // The tags "home" and "visitor" are how the fragments are found again, so they must match
        // the tags used in the add calls below.
        FragmentManager fm = getFragmentManager();
        // After a recreation the framework has already restored both fragments.
        homeFragment = (HomeFragment) fm.findFragmentByTag("home");
        visitorListFragment = (VisitorListFragment) fm.findFragmentByTag("visitor");
        // If either tag is missing, both fragments are created and added, with the visitor list
        // hidden so the device list shows first.
        if (homeFragment == null || visitorListFragment == null) {
            homeFragment = new HomeFragment();
            visitorListFragment = new VisitorListFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, homeFragment, "home")
                    .add(R.id.fragmentContainer, visitorListFragment, "visitor")
                    .hide(visitorListFragment)
                    .commit();
        }
        findView(R.id.btnHome).setOnClickListener(this);
        findView(R.id.btnVisitor).setOnClickListener(this);
        findView(R.id.btnUser).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnHome) {
            // Each switch shows one fragment and hides the other in a single transaction, so only
            // one of them is visible once it commits.
            getFragmentManager().beginTransaction().show(homeFragment).hide(visitorListFragment).commit();
        } else if (id == R.id.btnVisitor) {
            getFragmentManager().beginTransaction().show(visitorListFragment).hide(homeFragment).commit();
        } else if (id == R.id.btnUser) {
            startActivity(UserInfoActivity.class);
        }
    }

    /**
     * toLogin comes from the logout in UserInfoActivity; call carries FCMService's data map
     * (id, name, projectName, messageType) and starts the call to that machine.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData eventData) {
        if (eventData.getEventAction() == EventAction.toLogin) {
            startActivity(LoginActivity.class);
            // finish closes the main screen, so Back from the sign-in page does not return to it.
            finish();
        } else if (eventData.getEventAction() == EventAction.call) {
            // The raw Map is read by key; a key missing from the map puts a null extra on the
            // intent.
            Map data = (Map) eventData.getData();
            Log.d(TAG, "call: " + data);
            Intent intent = new Intent(getContext(), MyService.class);
            intent.putExtra("targetId", (String) data.get("id"));
            intent.putExtra("name", (String) data.get("name"));
            startService(intent);
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
