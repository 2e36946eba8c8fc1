/*
 * Checks the SDK's non-visual rules directly: how ErrorUtil turns failures into messages and
 * authentication codes, how StringUtil.formatTimeSince buckets an age, how DateDeserializer writes
 * and reads backend timestamps, and how MessagesAdapter and PostAdapter page an endless list
 * through a loading row. The adapter tests subclass the adapters so that loadMore only records the
 * edge item it is given. The test then drives the paging by hand with getView, doneLoadMore,
 * loadMoreError and clear. ErrorUtil's messages are static state, so the tests that check message
 * text set them first through errorMessagesFromConfig.
 */
package ch.beekeeper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.beekeeper.sdk.config.BeekeeperConfig;
import ch.beekeeper.sdk.model.Message;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.utils.DateDeserializer;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.NoAccountException;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.GsonBuilder;
import ch.ubique.libs.gson.JsonParseException;
import ch.ubique.libs.net.exception.StatusCodeException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's rules and utilities that the screens rest on: error messages, time since, backend dates, endless lists.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One Gson for all tests, with DateDeserializer registered so every Date goes through the
     * backend date format, including the created field of the messages built by message(int).
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    /** the messages as BeekeeperConfigUI.initializeBeekeeper hands them over */
    private static void errorMessagesFromConfig() {
        // The texts come from the SDK's resources, so the strings asserted below are those
        // resources' values; they pass through BeekeeperConfig and are then copied into ErrorUtil,
        // whose messages the assertions expect.
        Context context = RuntimeEnvironment.getApplication();
        BeekeeperConfig.setConnectionErrorMessage(context.getString(R.string.connection_error));
        BeekeeperConfig.setLoadingFailedErrorMessage(context.getString(R.string.loading_failed_error));
        BeekeeperConfig.setNoAccountErrorMessage(context.getString(R.string.no_account_error));
        ErrorUtil.setConnectionErrorMessage(BeekeeperConfig.getConnectionErrorMessage());
        ErrorUtil.setLoadingFailedErrorMessage(BeekeeperConfig.getLoadingFailedErrorMessage());
        ErrorUtil.setNoAccountErrorMessage(BeekeeperConfig.getNoAccountErrorMessage());
    }

    /**
     * Builds a failed HTTP response with the given status code and the body as raw bytes, so each
     * case varies only these two.
     */
    private static StatusCodeException status(int code, String body) {
        return new StatusCodeException(code, body.getBytes());
    }

    @Test
    public void errorMessagesAndAuthenticationErrors() {
        errorMessagesFromConfig();

        // A 400 whose body is JSON is expected to yield its error field as is, while a 500 with an
        // HTML body falls back to the loading-failed text with the code appended.
        assertEquals("Title missing", ErrorUtil.getErrorMessage(status(400, "{\"error\": \"Title missing\"}")));
        assertEquals("Loading failed! Code 500", ErrorUtil.getErrorMessage(status(500, "<html>oops</html>")));
        assertEquals("You are not logged in.", ErrorUtil.getErrorMessage(new NoAccountException()));
        assertEquals("Connection failed. Please check your internet connection.",
                ErrorUtil.getErrorMessage(new ConnectException("refused")));
        // An exception other than an account or network failure, such as a JSON parse error, is
        // expected to give its own message.
        assertEquals("bad json", ErrorUtil.getErrorMessage(new JsonParseException("bad json")));

        // isAuthenticationError returns a status code rather than a boolean: 401 for a missing
        // account, the response's own code for 401 and 403, and -1 for an error unrelated to
        // authentication.
        assertEquals(401, ErrorUtil.isAuthenticationError(new NoAccountException()));
        assertEquals(401, ErrorUtil.isAuthenticationError(status(401, "")));
        assertEquals(403, ErrorUtil.isAuthenticationError(status(403, "")));
        assertEquals(-1, ErrorUtil.isAuthenticationError(new ConnectException("refused")));
    }

    private static String since(long millisAgo) {
        // Turns an age into an absolute timestamp in the past; a negative age gives a time in the
        // future.
        return StringUtil.formatTimeSince(System.currentTimeMillis() - millisAgo);
    }

    @Test
    public void formatTimeSinceBoundaries() {
        // Every bucket is tested at its first value and 500 ms under the next one. The margin
        // covers the few milliseconds between since computing its timestamp and the formatting,
        // which can only make the age larger. For example, 2 * m - 500 is 119.5 seconds, still in
        // the one-minute bucket, and m - 500 is 59.5 seconds, shown as 59.
        long s = 1000, m = 60 * s, h = 60 * m;
        assertEquals("", since(-10 * s)); // in the future
        assertEquals("59 %s", since(m - 500));
        // The results carry unit markers, not words: a count of exactly one minute or hour takes
        // the minus form, two or more the plus form.
        assertEquals("1 %m-", since(m));
        assertEquals("1 %m-", since(2 * m - 500));
        assertEquals("2 %m+", since(2 * m));
        assertEquals("59 %m+", since(h - 500));
        assertEquals("1 %h-", since(h));
        assertEquals("2 %h+", since(2 * h));
        // Hours go on up to 47, and 48 hours is the first age counted in days, as 2.
        assertEquals("47 %h+", since(48 * h - 500));
        assertEquals("2 %d", since(48 * h));
    }

    @Test
    public void backendDatesAreUtcToTheSecond() {
        // The default zone is moved away from UTC so a formatter that used local time would show a
        // different hour; the original is put back in finally so later tests run in the zone they
        // started with.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            Date date = new Date(1404137109123L); // 2014-06-30 14:05:09.123 UTC
            String text = DateDeserializer.formatDate(date);
            // The written form has no milliseconds and no zone marker, so the .123 is lost.
            assertEquals("2014-06-30T14:05:09", text);
            // Reading it back gives the same instant cut to the whole second; the form with
            // milliseconds and a Z also parses, and its milliseconds are dropped as well.
            assertEquals(1404137109000L, GSON.fromJson("\"" + text + "\"", Date.class).getTime());
            assertEquals(1404137109000L, GSON.fromJson("\"2014-06-30T14:05:09.123Z\"", Date.class).getTime());
            // Text that isn't a date is rejected with an exception rather than read as null.
            assertThrows(JsonParseException.class, () -> GSON.fromJson("\"yesterday\"", Date.class));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    private static Message message(int id) {
        // Built through Gson so the id, text and created date arrive exactly as parsed from
        // backend JSON.
        return GSON.fromJson("{\"id\": " + id + ", \"text\": \"m" + id + "\", \"created\": \"2014-06-30T14:05:09\"}",
                Message.class);
    }

    /** as BeekeeperMessages builds it, asking the list for older pages instead of the backend */
    private static MessagesAdapter messagesAdapter(int conversationId, List<Message> asked) {
        // An anonymous subclass whose loadMore only records the item it is given in asked, so each
        // paging request can be counted; the older page is then handed in by the test through
        // doneLoadMore.
        return new MessagesAdapter(conversationId, RuntimeEnvironment.getApplication(), R.layout.beekeeper_message_own,
                R.layout.beekeeper_message_other, new ArrayList<Message>(), R.id.beekeeper_conversation_title,
                R.id.beekeeper_message_date, R.id.beekeeper_message_text, R.id.beekeeper_message_avatar,
                R.layout.loading_list_item, R.layout.loadingerror_list_item, R.id.loading_failed_text,
                R.id.loading_failed_retry) {
            @Override
            public void loadMore(Message firstItem) {
                asked.add(firstItem);
            }
        };
    }

    @Test
    public void endlessListAtTheTopStacksOlderPagesAbove() {
        List<Message> asked = new ArrayList<>();
        MessagesAdapter adapter = messagesAdapter(1, asked);
        assertEquals(0, adapter.getCount()); // nothing loaded yet: no loading row
        Message m10 = message(10), m11 = message(11), m9 = message(9), m8 = message(8);
        adapter.add(m10);
        adapter.add(m11);

        // With two messages the count is 3: position 0 is the disabled loading row at the top and
        // the messages follow from position 1.
        assertEquals(3, adapter.getCount());
        assertFalse(adapter.isEnabled(0));
        assertSame(m10, adapter.getItem(1));
        // Drawing the loading row is what triggers loadMore; drawing it twice asks for m10 only
        // once, so a redraw does not repeat a pending request.
        adapter.getView(0, null, null);
        adapter.getView(0, null, null);
        assertEquals(List.of(m10), asked); // once per edge item

        adapter.doneLoadMore(new Message[] { m9, m8 }); // the older page, newest first
        // The page is reversed and put above: m9, m8 become m8, m9 before m10, m11, at positions 1
        // to 4 under the loading row.
        assertEquals(List.of(m8, m9, m10, m11), List.of(adapter.getItem(1), adapter.getItem(2), adapter.getItem(3),
                adapter.getItem(4)));
        // With m8 now at the top edge, the loading row asks again, this time with m8.
        adapter.getView(0, null, null);
        assertEquals(List.of(m10, m8), asked);

        adapter.doneLoadMore(new Message[0]); // the beginning of the conversation
        // The empty page removes the loading row: the count drops from 5 to 4 and m8 moves to
        // position 0.
        assertEquals(4, adapter.getCount());
        assertSame(m8, adapter.getItem(0));

        MessagesAdapter newConversation = messagesAdapter(-1, asked); // not saved yet: nothing older
        newConversation.add(m10);
        // With id -1 no loading row is added, so one message counts one.
        assertEquals(1, newConversation.getCount());
    }

    @Test
    public void endlessListAtTheEndLoadsMoreRetriesErrorsAndStops() {
        errorMessagesFromConfig();
        List<Post> asked = new ArrayList<>();
        // A PostAdapter whose loading row sits after the posts; setupItemView is left empty so
        // getView need not fill a post's views, and loadMore records the last item it is given.
        PostAdapter adapter = new PostAdapter(1, RuntimeEnvironment.getApplication(), R.layout.beekeeper_stream_post,
                new ArrayList<Post>(), R.id.beekeeper_stream_post_avatar, R.layout.loading_list_item,
                R.layout.loadingerror_list_item, R.id.loading_failed_text, R.id.loading_failed_retry) {
            @Override
            public void setupItemView(View itemView, Post post, int position) {
            }

            @Override
            public void loadMore(Post lastItem) {
                asked.add(lastItem);
            }
        };
        // Posts built from an id alone, added 12 then 11 in the stream's newest-first order.
        Post p12 = new Post(12), p11 = new Post(11), p10 = new Post(10);
        adapter.add(p12);
        adapter.add(p11);

        assertEquals(3, adapter.getCount());
        // Position 2, just past the two posts, is the loading row and has no item.
        assertNull(adapter.getItem(2));
        // Two draws of the loading row ask for more once, with the last post p11.
        adapter.getView(2, null, null);
        adapter.getView(2, null, null);
        assertEquals(List.of(p11), asked);

        // After a failure the loading row becomes an error row showing the error field of the JSON
        // body; drawing it asks for nothing, so asked keeps one entry.
        adapter.loadMoreError(new StatusCodeException(500, "{\"error\": \"Stream gone\"}".getBytes()));
        View errorRow = adapter.getView(2, null, null);
        assertEquals("Stream gone", ((TextView) errorRow.findViewById(R.id.loading_failed_text)).getText().toString());
        assertEquals(1, asked.size());
        // Only the retry button starts a new request: after the click, the next draw asks again
        // with p11.
        errorRow.findViewById(R.id.loading_failed_retry).performClick();
        adapter.getView(2, null, null);
        assertEquals(List.of(p11, p11), asked);

        // The page is appended in the order given, so p10 takes position 2 and the loading row
        // moves to 3, where it asks with p10.
        adapter.doneLoadMore(new Post[] { p10 });
        assertEquals(4, adapter.getCount());
        assertSame(p10, adapter.getItem(2));
        adapter.getView(3, null, null);
        assertEquals(List.of(p11, p11, p10), asked);
        adapter.doneLoadMore(new Post[0]); // the end of the stream
        assertEquals(3, adapter.getCount());

        adapter.clear(); // e.g. pull to refresh: a late page for the old list is ignored
        adapter.add(p12);
        // This p10 is the late page: it is not added, so the list stays p12 and its loading row, a
        // count of 2.
        adapter.doneLoadMore(new Post[] { p10 });
        assertEquals(2, adapter.getCount());
        // The cleared adapter pages again from its new last item, p12.
        adapter.getView(1, null, null);
        assertEquals(List.of(p11, p11, p10, p12), asked);
    }

    @Test
    public void aReloadedPostTakesItsClosedAndReportableFlags() {
        Post post = new Post(5); // as a post opened by its id starts
        // A post built from its id alone is filled from a parsed copy, and the test expects closed
        // and reportable to come across with it.
        post.setPost(GSON.fromJson("{\"id\": 5, \"closed\": true, \"reportable\": true}", Post.class));
        assertTrue(post.isClosed());
        assertTrue(post.isReportable());
    }

    @Test
    public void aListWithoutRowsYetTakesTheTouchItself() {
        // A real activity, since OnScrollBarHideListener is given a context and a view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        // The test passes if onTouch returns without throwing for a move on a list that has no
        // child rows yet.
        new OnScrollBarHideListener(activity, new View(activity))
                .onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
    }
}
