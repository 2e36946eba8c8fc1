/*
 * Configures the SDK when the activity is created and then hosts one BeekeeperFragment that fills
 * the content view. The base URL comes from a system property, with a local default. The
 * fragment's action bar callbacks are routed to this activity's title and action bar. Notification
 * intents go to the fragment, both the launching intent on a first start and later ones through
 * onNewIntent, and the back key is offered to the fragment first.
 */
package ch.beekeeper.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.config.ActionBarHelper;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

/**
 * The example host app: one activity that embeds the Beekeeper SDK's screens.
 */
public class ExampleActivity extends FragmentActivity {

    /**
     * Setting (system property) with the backend's base URL: the stand-in on this machine
     */
    public static final String BASE_URL_SETTING = "beekeeper.baseUrl";
    public static final String API_KEY = "example-key";
    public static final String SALT = "example-salt";

    BeekeeperFragment beekeeperFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every setter runs before initializeBeekeeper, so the SDK starts with all of them in
        // place; they run again on each recreation.
        BeekeeperConfigUI.setBaseUrl(System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:8080"));
        BeekeeperConfigUI.setApiKey(API_KEY);
        BeekeeperConfigUI.setSalt(SALT);
        BeekeeperConfigUI.setCommunityName("Example Community");
        BeekeeperConfigUI.setLoginWithDevice(true);
        BeekeeperConfigUI.initializeBeekeeper(this);

        // recreated (e.g. rotated), the activity gets its fragment back: only a first start adds one
        beekeeperFragment = (BeekeeperFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (beekeeperFragment == null)
            beekeeperFragment = new BeekeeperFragment(this);
        // The anonymous callbacks hold this activity, so they are set on every creation, also on a
        // fragment found again after recreation.
        beekeeperFragment.setActionBarCallbacks(new ActionBarHelper.ActionBarCallbacks() {

            @Override
            public void setTitle(String title) {
                ExampleActivity.this.setTitle(title);
            }

            @Override
            public void setDisplayHomeAsUpEnabled(boolean up) {
                // getActionBar can be null when the theme has no action bar, so each call is
                // guarded.
                if (getActionBar() != null)
                    getActionBar().setDisplayHomeAsUpEnabled(up);
            }

            @Override
            public void setHomeButtonEnabled(boolean enabled) {
                if (getActionBar() != null)
                    getActionBar().setHomeButtonEnabled(enabled);
            }
        });
        // On recreation the fragment manager has restored the fragment and the launch intent was
        // already handled, so neither is repeated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, beekeeperFragment).commit();

            // The launching intent takes the same path as later ones, so an activity started from
            // a notification opens it.
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents with any other action are ignored.
        if (Beekeeper.ACTION_NOTIFICATION.equals(intent.getAction()))
            beekeeperFragment.handleNotification(intent);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the fragment returns false and so does not
        // consume the key.
        if (!beekeeperFragment.onBackPressedUB())
            super.onBackPressed();
    }
}
