/*
 * Hosts the add/edit server fragment and returns the saved server to its caller. Callers start it
 * directly or from a fragment, optionally with a server id. A non-zero id switches the title to
 * edit mode and is passed to the fragment. When the fragment reports a server, it is saved, and
 * the result carries its id and active flag; both Back and Up return RESULT_CANCELED instead.
 */
package cz.obranix.mobile.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.AddServerFragment;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;

public class AddServerActivity extends AppCompatActivity
        implements AddServerFragment.ServerAddListener {

    /**
     * A null requestCode starts the screen without waiting for a result. Otherwise the result
     * comes back to the calling activity under that code.
     */
    public static void startWithId(Activity activity, final Integer serverId, final Integer requestCode) {
        Intent intent = new Intent(activity, AddServerActivity.class);
        intent.putExtra("SERVER_DATABASE_ID_EXTRA", serverId);

        if (requestCode == null) activity.startActivity(intent);
        else activity.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragment(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), AddServerActivity.class);
        // Fragment callers receive the result under ADD_SERVER_REQUEST.
        fragment.startActivityForResult(intent, AppConstants.ADD_SERVER_REQUEST);
    }

    /**
     * Passes the server's id so the screen opens in edit mode for that server.
     */
    public static void startEditFromFragment(Fragment fromFragment, Server server) {
        Intent intent = new Intent(fromFragment.getActivity(), AddServerActivity.class);
        intent.putExtra("SERVER_DATABASE_ID_EXTRA", server.getId());
        fromFragment.startActivityForResult(intent, AppConstants.ADD_SERVER_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);

        // 0 is the value when no id extra was sent, and it means a new server is being added.
        final int serverId = getIntent().getIntExtra("SERVER_DATABASE_ID_EXTRA", 0);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(serverId != 0) {
            setTitle(R.string.edit_server);
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            AddServerFragment fragment = AddServerFragment.newInstance(true, serverId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, "com.add.server.fragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onServerReady(Server server) {
        // The id is set from the current account's username before saving, and the id sent back is
        // read after the save.
        server.createAndSetId(AccountManager.getAccountUsername());
        server.save();

        Intent intent = new Intent();
        intent.putExtra("SERVER_DATABASE_ID_EXTRA", server.getId());
        intent.putExtra("IS_ACTIVE_SERVER_EXTRA", server.isActive());
        setResult(RESULT_OK, intent);
        finish();
    }
}
