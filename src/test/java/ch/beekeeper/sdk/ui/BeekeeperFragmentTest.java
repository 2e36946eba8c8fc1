package ch.beekeeper.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class BeekeeperFragmentTest extends BeekeeperTestCase {

    @Test
    public void nobodyLoggedInShowsTheLandingScreen() {
        startScreens();

        waitForScreen(BeekeeperLandingScreen.class);
        assertEquals("Hive", ((TextView) find(R.id.beekeeper_landing_name)).getText().toString());
    }
}
