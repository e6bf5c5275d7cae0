package cz.obranix.mobile.activities;

import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's main screens. intentFilters holds the filters a screen registers its
 * receivers with.
 */
public class BaseActivity extends AppCompatActivity {

    protected List<IntentFilter> intentFilters = new ArrayList<>();

}
