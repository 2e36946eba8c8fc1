/*
 * Checks two start-up paths of the screens: with no one logged in, the landing screen shows the
 * community name set in BeekeeperTestCase, and the example host activity, recreated as after a
 * rotation, ends up holding exactly one BeekeeperFragment.
 */
package ch.beekeeper.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import ch.beekeeper.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BeekeeperFragmentTest extends BeekeeperTestCase {

    @Test
    public void nobodyLoggedInShowsTheLandingScreen() {
        startScreens();

        waitForScreen(BeekeeperLandingScreen.class);
        assertEquals("Hive", ((TextView) find(R.id.beekeeper_landing_name)).getText().toString());
    }

    @Test
    public void theExampleHostRecreatedKeepsOneBeekeeperFragment() {
        // Points ExampleActivity at the backend this test started.
        System.setProperty(ExampleActivity.BASE_URL_SETTING, backend.getBaseUrl());
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        host.recreate(); // e.g. rotated
        // Runs the work the recreation posted to the main thread before the fragments are counted.
        idle();
        int count = 0;
        for (Fragment fragment : host.get().getSupportFragmentManager().getFragments())
            if (fragment instanceof BeekeeperFragment)
                count++;
        assertEquals(1, count);
    }
}
