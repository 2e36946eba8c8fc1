/*
 * Drives the SDK's login screens under Robolectric. Each test builds a FragmentActivity and adds a
 * BeekeeperFragment to it. Whatever the fragment sends to the action bar is recorded in title and
 * up, and the test then steps through the screens with clicks, waits and assertions. The tests
 * cover which screen start shows for a device login, a stored login, a refused stored login and an
 * SSO setup; login by mail and password with its failure overlay; verification of a new mail by
 * code; logout; pushing and popping the stack with the matching titles and menus; and notification
 * intents that build the stack, both at start and while the activity runs. Login flags set on
 * BeekeeperConfigUI are reset after every test.
 */
package ch.beekeeper.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.ui.config.ActionBarHelper;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.ubique.libs.net.exception.StatusCodeException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 and 9: which screen the start shows, login (mail/password, SSO), mail verification, the account screen,
 * logout, the stack navigation with the titles and the menu handed to the host, and push intents.
 */
public class LoginScreensTest extends BeekeeperTestCase {

    /**
     * Kept so a test can pause and resume the hosting activity around a handed-over notification.
     */
    private ActivityController<FragmentActivity> host;
    /**
     * Last title the fragment set through the recording callbacks installed in start.
     */
    private String title;
    /**
     * Boxed so it stays null until the fragment first sets it; the assertions compare with
     * Boolean.TRUE or Boolean.FALSE, so a value that was never set fails them.
     */
    private Boolean up;

    /**
     * Runs after every test so login flags don't carry into the next one; the device flag is
     * cleared after the SSO call because clearing SSO turns device login back on.
     */
    @After
    public void noSSO() {
        BeekeeperConfigUI.setLoginWithSSO(false); // (this also turns the device login on)
        BeekeeperConfigUI.setLoginWithDevice(false);
    }

    /**
     * With device login, start goes straight to home with no landing screen. The account item
     * shows and the logout item is hidden; registering a mail there leads to the verification
     * screen.
     */
    @Test
    public void deviceLoginShowsHomeAndTheAccountScreenRegistersAMail() {
        BeekeeperConfigUI.setLoginWithDevice(true);
        // Null means no notification, so the fragment builds its default stack.
        start(null);

        waitForScreen(BeekeeperHome.class);
        assertEquals("Post 12", waitForPosts().get(0));
        Spinner streams = (Spinner) find(R.id.beekeeper_home_streams);
        // Joins the first two spinner items so both stream names are checked in one assertion.
        assertEquals("General Announcements", streams.getItemAtPosition(0) + " " + streams.getItemAtPosition(1));
        assertEquals("Hive", title);
        assertEquals(Boolean.FALSE, up);
        assertTrue(menu().findItem(R.id.menubtn_account).isVisible());
        assertFalse(menu().findItem(R.id.menubtn_logout).isVisible());

        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menubtn_account));
        waitForScreen(BeekeeperRegister.class);
        assertEquals("Account", title);
        assertEquals(Boolean.TRUE, up);
        ((EditText) find(R.id.beekeeper_register_mail)).setText("guest@demo.example");
        ((EditText) find(R.id.beekeeper_register_password)).setText("guest");
        find(R.id.beekeeper_register_button).performClick();

        // stored, back to home, whose load now needs the new mail confirmed
        waitForScreen(BeekeeperMailVerification.class);
        // The mail is stored even though home's next load asks for confirmation.
        assertTrue(Beekeeper.isRegistered());
        assertEquals("guest@demo.example", Beekeeper.getLoginMail(activity));
        // A stack of one shows the verification screen replaced the whole stack rather than being
        // pushed onto the register screen.
        assertEquals(1, beekeeper.fragmentStack.size());
        // The backend issued a code for the new mail, so the verification screen has something to
        // check against.
        assertNotNull(backend.getConfirmationCode("guest@demo.example"));
    }

    @Test
    public void signUpNeedsTheMailConfirmedByCode() {
        // Signs up a user directly through the SDK, before any activity exists, then checks how
        // start reacts to the unconfirmed login.
        Application app = RuntimeEnvironment.getApplication();
        BeekeeperConfigUI.initializeBeekeeper(app);
        // One-slot array so the callback lambda can hand back the loaded fields; waitFor polls it
        // until the asynchronous load ends.
        Field[][] fields = new Field[1][];
        Beekeeper.getCustomFieldsSignUp((data, loader) -> fields[0] = data, null);
        waitFor(() -> fields[0] != null);
        // The first custom sign-up field gets a value before it is sent with createUser.
        fields[0][0].setValue("Quality");
        Exception[] error = new Exception[1];
        Beekeeper.createUser(app, null, e -> error[0] = e, "new@demo.example", "secret", "Newbie", fields[0]);
        waitFor(() -> error[0] != null);
        assertEquals(402, StatusCodeException.getStatusCode(error[0]));
        assertEquals("new@demo.example", Beekeeper.getLoginMail(app));

        // the stored login is not confirmed: home's load gets 402
        start(null);
        waitForScreen(BeekeeperMailVerification.class);
        // The verification screen's view checks only hold after its delayed focus has run.
        focusCodeField();
        assertTrue(((TextView) find(R.id.verification_code_text)).getText().toString().contains("new@demo.example"));

        // Logout from verification drops the stored login, so the landing screen follows and
        // isRegistered turns false.
        find(R.id.verification_logout_btn).performClick();
        waitForScreen(BeekeeperLandingScreen.class);
        assertFalse(Beekeeper.isRegistered());

        // logging in as the unconfirmed user gets 402 at the login screen
        logIn("new@demo.example", "secret");
        waitForScreen(BeekeeperMailVerification.class);
        focusCodeField();
        assertTrue(Beekeeper.isMailVerificationNeeded(activity));

        // The code is read before resending so the two can be compared afterwards.
        String code = backend.getConfirmationCode("new@demo.example");
        find(R.id.verification_newcode_btn).performClick();
        // Waits until the latest toast is the code-sent string, i.e. the request came back.
        waitFor(() -> activity.getString(R.string.verification_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(code, backend.getConfirmationCode("new@demo.example"));

        ((EditText) find(R.id.verification_code)).setText("wrong");
        find(R.id.verification_code_btn).performClick();
        waitFor(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof BeekeeperMailVerification);

        ((EditText) find(R.id.verification_code)).setText(backend.getConfirmationCode("new@demo.example"));
        find(R.id.verification_code_btn).performClick();
        waitForScreen(BeekeeperHome.class);
        assertEquals("Post 12", waitForPosts().get(0));
        assertFalse(Beekeeper.isMailVerificationNeeded(activity));
        assertTrue(backend.isConfirmed("new@demo.example"));
    }

    /**
     * A wrong password shows the failure overlay with the loading overlay hidden; dismissing it
     * and retrying with the right password logs in and stores both mail and password. Logout then
     * returns to the landing screen.
     */
    @Test
    public void loginWithMailAndPasswordThenLogout() {
        start(null);
        logIn("monkey@demo.example", "banana");
        // The failure shows asynchronously, so the test waits for the overlay instead of checking
        // at once.
        waitFor(() -> find(R.id.login_failed_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Wrong login", ((TextView) find(R.id.login_failed_text)).getText().toString());
        assertEquals(View.GONE, find(R.id.loading_overlay).getVisibility());
        assertFalse(Beekeeper.isRegistered());
        find(R.id.login_failed_btn).performClick();
        assertEquals(View.GONE, find(R.id.login_failed_overlay).getVisibility());

        ((EditText) find(R.id.beekeeper_login_password)).setText("monkey");
        find(R.id.beekeeper_login_button).performClick();
        waitForScreen(BeekeeperHome.class);
        assertEquals("Post 12", waitForPosts().get(0));
        assertTrue(Beekeeper.isRegistered());
        assertEquals("monkey@demo.example", Beekeeper.getLoginMail(activity));
        assertEquals("monkey", Beekeeper.getLoginPassword(activity));
        // After a successful login, home is the only screen; nothing stays below it.
        assertEquals(1, beekeeper.fragmentStack.size());

        assertFalse(menu().findItem(R.id.menubtn_account).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menubtn_logout));
        waitForScreen(BeekeeperLandingScreen.class);
        assertFalse(Beekeeper.isRegistered());
        // After a logout the reason label stays hidden, unlike after a refused stored login.
        assertEquals(View.GONE, find(R.id.beekeeper_landing_reason).getVisibility());
    }

    @Test
    public void ssoLoginTakesTheSessionCookieOfTheWebView() {
        BeekeeperConfigUI.setLoginWithSSO(true);
        start(null);
        waitForScreen(BeekeeperLandingScreen.class);
        find(R.id.beekeeper_landing_login).performClick();
        waitForScreen(BeekeeperLogin.class);
        WebView web = (WebView) find(R.id.webViewSSO);
        // The page the WebView must load is the community URL with an https prefix; the cookies
        // below are set for the same URL.
        String page = "https://" + BeekeeperConfigUI.getCommunityUrl();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // a session the backend does not know
        CookieManager.getInstance().setCookie(page, "login=expired");
        // The client's onPageStarted is called by hand so the login code reads the cookies as it
        // would when a page starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        waitFor(() -> find(R.id.login_failed_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Wrong login", ((TextView) find(R.id.login_failed_text)).getText().toString());
        assertFalse(Beekeeper.isRegistered());

        CookieManager.getInstance().setCookie(page, "login=" + backend.createSession("bea@demo.example"));
        // An unrelated second cookie sits beside the session, so the login cookie has to be picked
        // out of the cookie string.
        CookieManager.getInstance().setCookie(page, "last_login=yesterday");
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        waitForScreen(BeekeeperHome.class);
        assertEquals("Post 12", waitForPosts().get(0)); // the streams load with the stored cookie
        assertTrue(Beekeeper.isRegistered());
        // After a successful SSO login no cookie is left for the page.
        assertNull(CookieManager.getInstance().getCookie(page));
    }

    @Test
    public void aRefusedStoredLoginShowsTheLandingScreenWithTheReason() {
        // a login stored earlier whose password was changed since (where Beekeeper.setLogin keeps it)
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the SDK finds the values
        // when start runs.
        app.getSharedPreferences("beekeeper_preferences", 0).edit()
                .putString("mail", "monkey@demo.example").putString("password", "changed elsewhere").commit();
        start(null);

        waitForScreen(BeekeeperLandingScreen.class);
        TextView reason = (TextView) find(R.id.beekeeper_landing_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals("Wrong login", reason.getText().toString());
        assertEquals(1, beekeeper.fragmentStack.size());
    }

    @Test
    public void theStackPushesAndPopsWithTitlesUpButtonAndTheTopScreensMenu() {
        // Registering before start makes start open home instead of the landing screen.
        logInMonkey();
        start(null);
        waitForScreen(BeekeeperHome.class);
        waitForPosts();
        assertTrue(menu().findItem(R.id.menubtn_new_post).isVisible());
        assertTrue(menu().findItem(R.id.menubtn_logout).isVisible());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menubtn_fairplay));
        // a second push right after the last one (a double tap) is dropped
        beekeeper.pushFragment(new BeekeeperNotifications(beekeeper));
        waitForScreen(BeekeeperFairplay.class);
        assertEquals(2, beekeeper.fragmentStack.size());
        assertEquals("Fair-play rules", title);
        assertEquals(Boolean.TRUE, up);
        // findItem returns null because the fair-play screen adds no items, so the host's menu no
        // longer has home's logout item.
        assertNull(menu().findItem(R.id.menubtn_logout)); // the fair-play screen has no menu
        // This push, with true as its second argument, goes through and shows Notifications above
        // the fair-play screen.
        beekeeper.pushFragment(new BeekeeperNotifications(beekeeper), true);
        waitForScreen(BeekeeperNotifications.class);
        assertEquals("Notifications", title);

        // The home item (the up button) pops one screen, just like back.
        assertTrue(beekeeper.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        waitForScreen(BeekeeperFairplay.class);
        assertEquals("Fair-play rules", title);
        assertEquals(Boolean.TRUE, up);
        // onBackPressedUB returns true while it can pop a screen; with only home left it returns
        // false and home stays on top.
        assertTrue(beekeeper.onBackPressedUB());
        waitForScreen(BeekeeperHome.class);
        assertEquals("Hive", title);
        assertEquals(Boolean.FALSE, up);
        assertTrue(menu().findItem(R.id.menubtn_logout).isVisible());
        assertFalse(beekeeper.onBackPressedUB());
        assertTrue(top() instanceof BeekeeperHome);
    }

    @Test
    public void pushIntentsOpenThePostOrTheConversation() {
        logInMonkey();
        // Extras are type, id and single; start hands the intent over before adding the fragment,
        // so the first stack built already holds the post.
        Intent post = new Intent().putExtra("data_type", "post").putExtra("data_id", 12).putExtra("single", true);
        start(post);

        waitFor(() -> "Post 12".equals(title));
        assertScreens(BeekeeperHome.class, BeekeeperNotifications.class, BeekeeperStreamComments.class);
        assertEquals(Boolean.TRUE, up);

        // while running: the host hands the intent over, the stack is rebuilt when the activity resumes
        host.pause();
        beekeeper.handleNotification(new Intent()
                .putExtra("data_type", "conversation").putExtra("data_id", 1).putExtra("single", true));
        host.resume();
        // Runs the work the resume queued before the title is polled.
        idle();
        waitFor(() -> "Bea Keeper".equals(title));
        assertScreens(BeekeeperHome.class, BeekeeperConversations.class, BeekeeperMessages.class);
        // Going back from the messages lands on the conversation list, so the intent built the
        // whole stack, not only its top.
        assertTrue(beekeeper.onBackPressedUB());
        waitForScreen(BeekeeperConversations.class);
        assertEquals("Private messages", title);
    }

    // ---------------------------------------------------------------------------------------------------

    /** as startScreens, keeping the activity controller, with a recording action bar and a push intent */
    private void start(Intent notification) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        BeekeeperConfigUI.initializeBeekeeper(activity);
        beekeeper = new BeekeeperFragment(activity);
        beekeeper.setActionBarCallbacks(new ActionBarHelper.ActionBarCallbacks() {
            @Override
            public void setTitle(String t) {
                title = t;
            }

            @Override
            public void setDisplayHomeAsUpEnabled(boolean u) {
                up = u;
            }

            @Override
            public void setHomeButtonEnabled(boolean u) {
            }
        });
        if (notification != null)
            beekeeper.handleNotification(notification);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, beekeeper).commit();
        idle();
    }

    /**
     * Registers the fixed test user with the application context, so it works before any activity
     * exists.
     */
    private void logInMonkey() {
        BeekeeperConfigUI.initializeBeekeeper(RuntimeEnvironment.getApplication());
        Beekeeper.registerMonkey(RuntimeEnvironment.getApplication());
    }

    /** the landing screen's login button, then the login form */
    private void logIn(String mail, String password) {
        waitForScreen(BeekeeperLandingScreen.class);
        find(R.id.beekeeper_landing_login).performClick();
        waitForScreen(BeekeeperLogin.class);
        // The login screen sets the "Log in" title as soon as it shows.
        assertEquals("Log in", title);
        ((EditText) find(R.id.beekeeper_login_mail)).setText(mail);
        ((EditText) find(R.id.beekeeper_login_password)).setText(password);
        find(R.id.beekeeper_login_button).performClick();
    }

    /** the host activity's options menu, as the framework builds it */
    private Menu menu() {
        // Invalidating and then idling rebuilds the menu for the current top screen; without it
        // the shadow would return the menu built for an earlier screen.
        activity.invalidateOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void assertScreens(Class<?>... screens) {
        // The last class must extend RefreshableFragment, or asSubclass throws ClassCastException.
        // An empty argument list fails at screens[-1].
        waitForScreen(screens[screens.length - 1].asSubclass(RefreshableFragment.class));
        // Equal size plus the class checked at each index pins the stack exactly, bottom first.
        assertEquals(screens.length, beekeeper.fragmentStack.size());
        for (int i = 0; i < screens.length; i++)
            assertEquals(screens[i], beekeeper.fragmentStack.get(i).getClass());
    }

    /** the titles of the posts the home screen lists, once loaded */
    private List<String> waitForPosts() {
        // More than two adapter entries means at least one post besides the header and the loading
        // row.
        waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.beekeeper_stream_list);
            return list != null && list.getAdapter().getCount() > 2;
        });
        ListView list = (ListView) activity.findViewById(R.id.beekeeper_stream_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Disabled entries, such as the header and the loading row, carry no post title and
            // are skipped.
            if (adapter.isEnabled(i))
                titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.beekeeper_stream_post_title))
                        .getText().toString());
        }
        return titles;
    }

    /** the verification screen focuses its code field 100 ms after it shows */
    private static void focusCodeField() {
        // idleFor runs every main-looper task that falls due within the next 100 ms, including the
        // delayed focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
