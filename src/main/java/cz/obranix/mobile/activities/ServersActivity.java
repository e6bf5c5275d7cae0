package cz.obranix.mobile.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cz.obranix.mobile.fragments.ServerListFragment;

/**
 * Hosts the server list on its own. With PICK_MODE_EXTRA a tapped server goes back to the caller
 * under RESULT_ADDRESS_EXTRA and RESULT_PORT_EXTRA; otherwise a login returns RESULT_OK.
 */
public class ServersActivity extends AppCompatActivity {

    public static final String PICK_MODE_EXTRA = "PICK_MODE_EXTRA";
    public static final String RESULT_ADDRESS_EXTRA = "RESULT_ADDRESS_EXTRA";
    public static final String RESULT_PORT_EXTRA = "RESULT_PORT_EXTRA";

    public static final int PICK_SERVER_REQUEST_CODE = 29;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, ServerListFragment.newInstance())
                    .commit();
        }
    }
}
