/*
 * Shows the add-server fragment as the root screen of the task and, once a server is entered,
 * opens login for it with a fade transition. start clears the existing task so that this activity
 * becomes its only screen.
 */
package cz.obranix.mobile.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.BaseActivity;
import cz.obranix.mobile.fragments.AddServerFragment;
import cz.obranix.mobile.model.Server;

public class DashboardActivity extends BaseActivity
        implements AddServerFragment.ServerAddListener {

    private Toolbar toolbar;
    private Server server;

    public static void start(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // commitNow adds the fragment synchronously. It runs on every creation, including
        // recreation, and replaces any restored fragment with a new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.dashboard_container, AddServerFragment.newInstance())
                .commitNow();
    }

    @Override
    public void onServerReady(Server server) {
        this.server = server;
        LoginActivity.start(this, server);
        // Called right after login is started, so the switch uses fades instead of the default
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
