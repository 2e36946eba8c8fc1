package ch.beekeeper.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.stub.BeekeeperBackendStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the backend stand-in for each test, configures the SDK for it, and puts the screens into a host activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BeekeeperTestCase {

    protected static final String KEY = "test-key";
    protected static final String SALT = "test-salt";

    protected BeekeeperBackendStub backend;
    protected FragmentActivity activity;
    protected BeekeeperFragment beekeeper;

    @Before
    public void startBackend() {
        // A fresh backend for each test; the SDK below is given the same key and salt.
        backend = BeekeeperBackendStub.start(KEY, SALT);
        BeekeeperConfigUI.setBaseUrl(backend.getBaseUrl());
        BeekeeperConfigUI.setApiKey(KEY);
        BeekeeperConfigUI.setSalt(SALT);
        // Off by default, so with nobody logged in the start shows the landing screen; tests that
        // want the device login turn it on.
        BeekeeperConfigUI.setLoginWithDevice(false);
        // The landing screen and the home title show this name, and the tests expect "Hive".
        BeekeeperConfigUI.setCommunityName("Hive");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** the host app's part: configure, then add a BeekeeperFragment to a FragmentActivity */
    protected void startScreens() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The SDK is initialized with the activity before the fragment is made from it.
        BeekeeperConfigUI.initializeBeekeeper(activity);
        beekeeper = new BeekeeperFragment(activity);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, beekeeper).commit();
        idle();
    }

    /** runs what is posted to the main thread until the condition holds (the loads run on background threads) */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with 20 ms sleeps, about 10 s plus the idle time, then the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Queued main-thread work runs first, so results posted by background loads reach the
            // screens before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** BeekeeperFragment ignores a push right after another one (a double tap) */
    protected static void afterPushGuard() {
        // 250 ms is taken to be longer than the guard; waitFor keeps the main looper running
        // meanwhile.
        long end = System.currentTimeMillis() + 250;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RefreshableFragment top() {
        return beekeeper.fragmentStack.peek();
    }

    /** waits until the top screen is of that class and has its view */
    protected <F extends RefreshableFragment> F waitForScreen(final Class<F> screen) {
        // A screen can be on the stack before its view exists, so both must hold.
        waitFor(() -> screen.isInstance(top()) && top().getView() != null);
        return screen.cast(top());
    }

    protected View find(int id) {
        return top().getView().findViewById(id);
    }

    /** what the pull gesture ends in */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener field is private and is reached by reflection, so this depends on that
        // field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is turned on first, as the gesture does, so the tests can check that the
        // screen turns it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
