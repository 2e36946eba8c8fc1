/*
 * Drives the logged-in screens end to end inside a host activity, against the backend each test
 * starts, as the user that registerMonkey sets up. Most tests begin at the home screen through
 * openHome and move on by menu items, list clicks or pushFragment. They use waitFor because loads
 * finish on background threads and reach the screens through the main looper. Rows are read by
 * asking the adapters for fresh views, so a row's state, and any loading row's request, comes from
 * getView itself. The fair-play test feeds WebView callbacks through Robolectric's shadows, and
 * the custom-fields test builds a form from fields parsed in the test.
 */
package ch.beekeeper.sdk.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.MessagesAdapter;
import ch.beekeeper.sdk.ValueExtractor;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.ubique.libs.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications, conversations, messages, profile, fair-play rules and the custom fields form, logged in as Monkey
 * (the stand-in's notifications and its 15-message conversation with Bea are Monkey's).
 */
public class CommunityScreensTest extends BeekeeperTestCase {

    @Test
    public void notificationsOpenTheCommentOrThePost() {
        openHome();
        selectMenuItem(R.id.menubtn_notifications);
        BeekeeperNotifications notifications = waitForScreen(BeekeeperNotifications.class);
        // The wait only covers the load; the count and titles then describe the backend's
        // notifications for this user.
        waitFor(() -> notifications.adapter.getCount() > 0);
        assertEquals(6, notifications.adapter.getCount()); // newest first
        // Rows 0 and 2 are a comment notification and a like on a post, the two kinds the clicks
        // below open.
        assertEquals("Bea Keeper also commented on: Post 12", text(row(notifications.list, 0), R.id.beekeeper_notification_title));
        assertEquals("Bea Keeper likes your post: Post 11", text(row(notifications.list, 2), R.id.beekeeper_notification_title));

        // a comment: its post opens with that comment (Bea's, the second of post 12) marked
        click(notifications.list, 0);
        BeekeeperStreamComments comments = waitForScreen(BeekeeperStreamComments.class);
        // Post 12 has two comments once loaded, and the one named in the notification is the
        // second.
        waitFor(() -> comments.adapter.getCount() == 2);
        assertEquals("Post 12", text(comments.header, R.id.beekeeper_stream_post_title));
        // Only the notified comment gets the selected background; the first keeps the unselected
        // colour.
        assertEquals(activity.getResources().getColor(R.color.item_bg_unselected), background(comments, 0));
        assertEquals(activity.getResources().getColor(R.color.item_bg_selected), background(comments, 1));

        // a post
        beekeeper.onBackPressedUB();
        // Back pops the comments screen and returns to the same notifications screen, whose list
        // is clicked again.
        waitForScreen(BeekeeperNotifications.class);
        click(notifications.list, 2);
        BeekeeperStreamComments post = waitForScreen(BeekeeperStreamComments.class);
        // The header is filled when the post arrives, so the test waits for its title instead of
        // reading it at once.
        waitFor(() -> "Post 11".equals(text(post.header, R.id.beekeeper_stream_post_title)));
    }

    @Test
    public void conversationsOpenTheirMessages() throws Exception {
        openHome();
        selectMenuItem(R.id.menubtn_messages);
        BeekeeperConversations conversations = waitForScreen(BeekeeperConversations.class);
        waitFor(() -> conversations.adapter.getCount() > 0);
        View row = row(conversations.list, 0);
        assertEquals("Bea Keeper", text(row, R.id.beekeeper_conversation_title));
        // The conversation row shows the other participant and the last message.
        assertEquals("Message 15", text(row, R.id.beekeeper_conversation_snippet));
        assertEquals("1", text(row, R.id.beekeeper_conversation_new_counter)); // Bea's last message is unread
        assertEquals(View.VISIBLE, row.findViewById(R.id.beekeeper_conversation_new_counter).getVisibility());

        // the loading row at the end (shown by the list, or here) asks for older ones: there are none, none comes twice
        if (conversations.adapter.getCount() == 2)
            row(conversations.list, 1);
        // A count of 2 means one conversation plus a loading row; building that row asks for older
        // conversations, and the empty answer removes it, leaving 1.
        waitFor(() -> conversations.adapter.getCount() != 2);
        assertEquals(1, conversations.adapter.getCount());

        click(conversations.list, 0);
        BeekeeperMessages messages = waitForScreen(BeekeeperMessages.class);
        waitFor(() -> messages.adapter.getCount() > 0);
        // Messages run oldest first, so the newest one is at the last position.
        assertEquals("Message 15", messages.adapter.getItem(messages.adapter.getCount() - 1).getText());

        // back in the list, the conversation is read
        beekeeper.onBackPressedUB();
        waitForScreen(BeekeeperConversations.class);
        // The new-messages counter is hidden once the conversation has been opened.
        assertEquals(View.GONE, row(conversations.list, 0).findViewById(R.id.beekeeper_conversation_new_counter).getVisibility());

        // a pull to refresh that fails ends the spinner under the failure
        backend.stop();
        // With the backend stopped the refresh fails; the failure overlay must appear and the
        // swipe spinner must be off, not left running under it.
        pullToRefresh(conversations.swipe);
        waitFor(() -> find(R.id.loading_failed_overlay).getVisibility() == View.VISIBLE);
        assertFalse(conversations.swipe.isRefreshing());
    }

    @Test
    public void messagesLoadOlderOnesAtTheTop() {
        BeekeeperMessages screen = openMessages();
        MessagesAdapter adapter = screen.adapter;
        // the 10 newest, oldest first, below the loading row
        assertEquals(11, adapter.getCount());
        // Position 0 is the loading row, so it has no message.
        assertNull(adapter.getItem(0));
        assertEquals(texts(6, 15), texts(adapter));
        // the first message shows its date, the next one (23 minutes later) not
        assertEquals(View.VISIBLE, dateOf(screen, 1).getVisibility());
        assertEquals(View.GONE, dateOf(screen, 2).getVisibility());

        // scrolled to the top: the loading row loads older messages until an empty page ends it
        waitFor(() -> {
            // Each round draws the loading row, which asks for an older page; waitFor's looper
            // idling delivers it, and once an empty page removes the row, position 0 holds a
            // message and the loop ends.
            if (adapter.getItem(0) != null)
                return true;
            adapter.getView(0, null, screen.list);
            return false;
        });
        // All 15 messages are now present, oldest first, with no loading row.
        assertEquals(texts(1, 15), texts(adapter));
        // The first message now shows its date and the second still does not.
        assertEquals(View.VISIBLE, dateOf(screen, 0).getVisibility());
        assertEquals(View.GONE, dateOf(screen, 1).getVisibility());
    }

    @Test
    public void messagesSendAndReloadFromTheMenu() throws IOException {
        BeekeeperMessages screen = openMessages();
        MessagesAdapter adapter = screen.adapter;
        EditText input = (EditText) find(R.id.beekeeper_messages_addcomment);
        View send = find(R.id.beekeeper_messages_addcomment_button);

        // Sending with an empty input only shows a toast.
        send.performClick();
        assertEquals(activity.getString(R.string.please_provide_message), ShadowToast.getTextOfLatestToast());

        input.setText("Hello Bea");
        send.performClick();
        // Both sides must agree: the backend has 16 messages for conversation 1 (15 plus the new
        // one), and the list counts 12: the loading row, the ten loaded messages and the sent one.
        waitFor(() -> backend.countMessages(1) == 16 && adapter.getCount() == 12);
        assertEquals("Hello Bea", adapter.getItem(11).getText());
        // The input is emptied after a successful send.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, dateOf(screen, 11).getVisibility()); // two days after the one before

        // Bea answers; the reload menu item shows the 10 newest with her answer
        sendAsBea("Hello Monkey");
        selectMenuItem(R.id.menubtn_reload);
        // Reloading replaces the list with the newest page: Message 8 to 15, the sent message and
        // the answer make ten, plus the loading row, 11.
        waitFor(() -> adapter.getCount() == 11);
        List<String> expected = texts(8, 15);
        expected.addAll(List.of("Hello Bea", "Hello Monkey"));
        assertEquals(expected, texts(adapter));
    }

    @Test
    public void messageToThePostAuthorStartsAConversation() {
        openHome();
        Post[] post = new Post[1];
        // getPost hands the post to a callback; the one-element array lets the lambda store it,
        // and the test waits until it has arrived.
        Beekeeper.getPost((p, loader) -> post[0] = p, null, 12);
        waitFor(() -> post[0] != null);
        // A messages screen opened from a post rather than from a conversation id.
        beekeeper.pushFragment(new BeekeeperMessages(beekeeper, post[0]), true);
        BeekeeperMessages screen = waitForScreen(BeekeeperMessages.class);

        // the post is the only message: no loading row, no reload
        assertEquals(1, screen.adapter.getCount());
        assertEquals("The text of post number 12.", screen.adapter.getItem(0).getText());
        assertEquals(View.VISIBLE, dateOf(screen, 0).getVisibility());
        // The host's menu, rebuilt as the action bar would build it, has no reload item for this
        // screen.
        assertNull(optionsMenu().findItem(R.id.menubtn_reload));

        ((EditText) find(R.id.beekeeper_messages_addcomment)).setText("About your post");
        find(R.id.beekeeper_messages_addcomment_button).performClick();
        // Sending the first message leaves the messages screen for the home screen, and the
        // backend then holds one message under id 2.
        waitForScreen(BeekeeperHome.class);
        assertEquals(1, backend.countMessages(2));
    }

    @Test
    public void profileShowsTheCountsAndCustomFields() {
        openHome();
        beekeeper.pushFragment(new BeekeeperProfile(beekeeper, "2"), true);
        waitForScreen(BeekeeperProfile.class);
        // The profile layout becomes visible only once the profile has loaded.
        waitFor(() -> find(R.id.beekeeper_profile_layout).getVisibility() == View.VISIBLE);
        assertEquals("Bea Keeper", text(top().getView(), R.id.beekeeper_profile_name));
        // Bea wrote 8 posts and 3 comments, and liked 2 posts and 1 comment
        assertEquals("8", text(top().getView(), R.id.beekeeper_profile_postcount));
        assertEquals("3", text(top().getView(), R.id.beekeeper_profile_commentcount));
        // The likes count is the sum of both kinds of like, so 2 + 1.
        assertEquals("3", text(top().getView(), R.id.beekeeper_profile_likescount));
        LinearLayout fields = (LinearLayout) find(R.id.beekeeper_profile_customfields);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Each custom field row gives its label and value joined by a space; an empty value,
            // as for Birthday, leaves the label and a trailing space.
            shown.add(text(fields.getChildAt(i), R.id.beekeeper_custom_field_label) + " "
                    + text(fields.getChildAt(i), R.id.beekeeper_custom_field_value));
        }
        assertEquals(List.of("Department: Hive", "Birthday: ", "Team: Blue"), shown);
    }

    @Test
    public void fairplayShowsTheRulesPageOrTheFailure() {
        // The community URL is static configuration, so it is set only for this screen and
        // restored in finally for later tests; the screen has already loaded its page by then.
        BeekeeperConfigUI.setCommunityUrl("hive.example");
        try {
            openHome();
            selectMenuItem(R.id.menubtn_fairplay);
            waitForScreen(BeekeeperFairplay.class);
        } finally {
            BeekeeperConfigUI.setCommunityUrl("beekeeper.io");
        }
        WebView web = (WebView) find(R.id.beekeeper_fairplay_webview);
        String url = "https://hive.example/fairplay?format=html";
        // The page address is built from the community URL with https, /fairplay and format=html.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility()); // until the page is loaded

        // the WebView reports to the clients set on it
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.loading_failed_overlay).getVisibility());
        assertEquals(activity.getString(R.string.connection_error), text(top().getView(), R.id.loading_failed_text));

        // retry: the page loads this time and is shown
        find(R.id.loading_failed_btn).performClick();
        // Retry reloads the WebView once; progress from 10 to 100 without an error then hides the
        // overlay and shows the page.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, find(R.id.loading_failed_overlay).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // a mail link on a device without a mail app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric fails a start of an activity that nothing
        // resolves, so the test passes only if the mail link is handled without an exception
        // escaping.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:rules@hive.example");
    }

    @Test
    public void customFieldsFormReturnsTheValues() {
        openHome();
        // Six fields are parsed: one for each input type the form offers, plus a color field.
        Field[] fields = new Gson().fromJson("["
                + "{'key':'department','type':'text','label':'Department','required':true,'value':'Testing'},"
                + "{'key':'about','type':'textarea','label':'About'},"
                + "{'key':'age','type':'number','label':'Age','required':true,'value':'42'},"
                + "{'key':'birthday','type':'date','label':'Birthday','value':'2010-04-01'},"
                + "{'key':'team','type':'dropdown','label':'Team','value':'2',"
                + "'options':[{'key':1,'value':'Red'},{'key':2,'value':'Blue'}]},"
                + "{'key':'mood','type':'color','label':'Mood'}]", Field[].class); // a type the form doesn't know
        LinearLayout form = new LinearLayout(activity);
        Map<Field, ValueExtractor> values = new HashMap<>();
        // The form is built on the current screen; values is expected to get one ValueExtractor
        // per field shown, read below as the field's current value.
        top().addCustomFieldsToView(fields, form, values, true);

        // Five rows: the color field gets none.
        assertEquals(5, form.getChildCount());
        // A required field's label ends with an asterisk.
        assertEquals("Department *", text(form.getChildAt(0), R.id.beekeeper_custom_field_label));
        assertEquals("About", text(form.getChildAt(1), R.id.beekeeper_custom_field_label));
        int[] inputs = {R.id.beekeeper_custom_field_text, R.id.beekeeper_custom_field_textarea,
                R.id.beekeeper_custom_field_number, R.id.beekeeper_custom_field_date, R.id.beekeeper_custom_field_dropdown};
        // In each row only the input matching the field's type is visible and the others are GONE;
        // on failure, the message names the field key and input id.
        for (int i = 0; i < 5; i++) {
            for (int input : inputs) {
                assertEquals(fields[i].getKey() + " " + input, input == inputs[i] ? View.VISIBLE : View.GONE,
                        form.getChildAt(i).findViewById(input).getVisibility());
            }
        }
        // the stored values, in the backend's formats
        assertEquals("Testing", values.get(fields[0]).getValue());
        // A field given no value reads as an empty string, not null.
        assertEquals("", values.get(fields[1]).getValue());
        assertEquals("42", values.get(fields[2]).getValue());
        // The date and dropdown values come back as stored: an ISO date and the chosen option's
        // key.
        assertEquals("2010-04-01", values.get(fields[3]).getValue());
        assertEquals("2", values.get(fields[4]).getValue());

        // typed, picked and chosen values
        ((EditText) form.getChildAt(0).findViewById(inputs[0])).setText("Quality");
        ((EditText) form.getChildAt(1).findViewById(inputs[1])).setText("Line 1\nLine 2");
        // Typing in a row's input changes what its extractor returns at once, newlines included.
        assertEquals("Quality", values.get(fields[0]).getValue());
        assertEquals("Line 1\nLine 2", values.get(fields[1]).getValue());

        EditText date = (EditText) form.getChildAt(3).findViewById(inputs[3]);
        DatePickerDialog picker = pickDate(date);
        assertEquals(2010, picker.getDatePicker().getYear()); // opens at the field's date
        // DatePicker months count from 0, so 3 is April.
        assertEquals(3, picker.getDatePicker().getMonth());
        assertEquals(1, picker.getDatePicker().getDayOfMonth());
        // Month 11 is December, read back as 2012-12-24.
        picker.updateDate(2012, 11, 24);
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2012-12-24", values.get(fields[3]).getValue());
        // The negative button clears the date rather than only closing the picker.
        clickButton(pickDate(date), DialogInterface.BUTTON_NEGATIVE); // delete
        assertEquals("", values.get(fields[3]).getValue());

        Spinner team = (Spinner) form.getChildAt(4).findViewById(inputs[4]);
        // Red and Blue plus an empty first entry.
        assertEquals(3, team.getCount()); // the empty choice first
        team.setSelection(1);
        // Selecting position 1 gives Red's key, 1, and position 0 an empty value.
        assertEquals("1", values.get(fields[4]).getValue());
        team.setSelection(0);
        assertEquals("", values.get(fields[4]).getValue());
    }

    // ================= helpers =================

    private void openHome() {
        // The user is registered before the screens start, so the home screen opens instead of the
        // landing screen.
        Beekeeper.registerMonkey(RuntimeEnvironment.getApplication());
        startScreens();
        waitForScreen(BeekeeperHome.class);
    }

    private BeekeeperMessages openMessages() {
        openHome();
        // Opens conversation 1 directly and waits for its first page.
        beekeeper.pushFragment(new BeekeeperMessages(beekeeper, 1, true), true);
        BeekeeperMessages screen = waitForScreen(BeekeeperMessages.class);
        waitFor(() -> screen.adapter.getCount() > 0);
        return screen;
    }

    /** the host's options menu, as the action bar gets it: the activity asks its fragments */
    private Menu optionsMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void selectMenuItem(int id) {
        Menu menu = optionsMenu();
        // Fails with a clear assertion when the current screen does not offer the item, instead of
        // passing null on.
        assertNotNull(menu.findItem(id));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // Runs the work the selection posted to the main thread.
        idle();
    }

    /** Bea writes to Monkey (outside the SDK, as her own app would) */
    private void sendAsBea(String text) throws IOException {
        // Posts straight to the backend with the API key header and Basic auth for the other user,
        // bypassing the SDK, and expects 200.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + "/conversations/1/messages").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("key", KEY);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bea@demo.example:bea".getBytes(UTF_8)));
        c.getOutputStream().write(("text=" + URLEncoder.encode(text, UTF_8)).getBytes(UTF_8));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh row instead of a laid-out child, so any position can be
        // read and a loading row's getView side effect happens here.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, int position) {
        // Waits out the fragment's guard against quick repeated pushes so this click is not
        // dropped.
        afterPushGuard();
        // performItemClick gets the row, its position and its id, the same arguments the list's
        // item click listener receives.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int background(BeekeeperStreamComments screen, int position) {
        View row = screen.adapter.getView(position, null, screen.list);
        // The comment body's background is expected to be a plain ColorDrawable, whose colour is
        // compared.
        return ((ColorDrawable) row.findViewById(R.id.beekeeper_stream_comment_main).getBackground()).getColor();
    }

    private static View dateOf(BeekeeperMessages screen, int position) {
        return screen.adapter.getView(position, null, screen.list).findViewById(R.id.beekeeper_message_date);
    }

    private static List<String> texts(MessagesAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items, the loading row, are skipped so the list holds message texts only.
            if (adapter.getItem(i) != null)
                texts.add(adapter.getItem(i).getText());
        }
        return texts;
    }

    private static List<String> texts(int from, int to) {
        List<String> texts = new ArrayList<>();
        // Both ends are included, so 6 to 15 gives ten texts.
        for (int i = from; i <= to; i++)
            texts.add("Message " + i);
        return texts;
    }

    private static DatePickerDialog pickDate(EditText date) {
        // Clicking the date field opens the picker, and idle lets the dialog show so it is the
        // latest one.
        date.performClick();
        idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickButton(DatePickerDialog dialog, int which) {
        // Runs the work posted by the button's handler before the value is read.
        dialog.getButton(which).performClick();
        idle();
    }
}
