/*
 * Exercises the stream screens under Robolectric while a fixed test user is registered. Covered
 * are the home screen with its stream spinner, paged post list and profile links; likes and pull
 * to refresh; the new post screen with its checks, leave confirmation and photo picking; and the
 * post detail with its comments and action dialogs. Each test reaches home through home(), drives
 * views with clicks, and compares the screen with the test backend's counts. Helpers read rows
 * straight from list adapters, pick entries in the latest alert dialog, and build JPEGs with an
 * EXIF orientation. The static post-view modifier is cleared after each test so a hook set in one
 * test never runs in another.
 */
package ch.beekeeper.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Comment;
import ch.beekeeper.sdk.model.Post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen with the streams, the post detail with the comments, and the new post screen, logged in as the
 * stand-in's Monkey (who wrote the odd posts of stream 1 and commented on Bea's post 12).
 */
public class StreamScreensTest extends BeekeeperTestCase {

    /**
     * The modifier is static, so it is cleared after each test to keep it out of later ones.
     */
    @After
    public void resetModifier() {
        BeekeeperStream.setStreamPostViewModifier(null);
    }

    @Test
    public void homeShowsTheStreamsTheirPostsOlderPostsAtTheEndAndProfiles() {
        BeekeeperStream.setStreamPostViewModifier((row, position) -> row.setTag("row " + position));
        BeekeeperHome home = home();
        Spinner spinner = (Spinner) find(R.id.beekeeper_home_streams);
        assertEquals(2, spinner.getCount());
        assertEquals("General", spinner.getItemAtPosition(0).toString());
        assertEquals("Announcements", spinner.getItemAtPosition(1).toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menubtn_new_post).isVisible());

        // 10 posts and the loading row; showing the loading row loads the next page, then an empty page ends it
        assertEquals(Arrays.asList("Post 12", "Post 11", "Post 10", "Post 9", "Post 8", "Post 7", "Post 6", "Post 5",
                "Post 4", "Post 3"), titles(list(home)));
        // Asking for the last view (the loading row) starts the next page; the count grows to one
        // header, 12 posts and the loading row, 1 + 12 + 1 = 14.
        scrollToEnd(list(home));
        waitFor(() -> list(home).getAdapter().getCount() == 1 + 12 + 1);
        // The next page is empty, so the loading row goes away and the count drops to 1 + 12 = 13.
        scrollToEnd(list(home));
        waitFor(() -> list(home).getAdapter().getCount() == 1 + 12);
        List<View> rows = rows(list(home));
        // Posts run newest first, so the twelfth row (index 11) holds Post 1.
        assertEquals("Post 1", text(rows.get(11), R.id.beekeeper_stream_post_title));
        assertEquals("The text of post number 1.", text(rows.get(11), R.id.beekeeper_stream_post_text));
        assertEquals("Bea Keeper", text(rows.get(0), R.id.beekeeper_stream_post_user));
        assertEquals("2 comments", text(rows.get(0), R.id.beekeeper_stream_post_counter_comments));
        // The likes counter includes a bullet separator; a count of zero reads as "" because
        // text() returns "" for a hidden view.
        assertEquals("1 like   \u2022   ", text(rows.get(1), R.id.beekeeper_stream_post_counter_likes));
        // Rows 5 and 4 are compared to show the photo container is shown only for a post with a
        // photo.
        assertEquals(View.VISIBLE, rows.get(5).findViewById(R.id.beekeeper_stream_post_photo_container).getVisibility());
        assertEquals(View.GONE, rows.get(4).findViewById(R.id.beekeeper_stream_post_photo_container).getVisibility());
        // the host's modifier saw every row
        for (int i = 0; i < rows.size(); i++)
            assertEquals("row " + i, rows.get(i).getTag());

        // The wait checks both the stream id and a filled adapter, so it can't pass on stream 1's
        // posts still in the adapter.
        spinner.setSelection(1);
        waitFor(() -> home.streamFragment.stream.getId() == 2 && !home.streamFragment.adapter.isEmpty());
        assertEquals(Arrays.asList("Fair play", "Welcome"), titles(list(home)));
        // In the second stream the new-post item is hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menubtn_new_post).isVisible());

        // an avatar opens its author's profile
        rows(list(home)).get(0).findViewById(R.id.beekeeper_stream_post_avatar).performClick();
        // waitForScreen returns the screen; its user field holds the author's id as a string.
        assertEquals("2", waitForScreen(BeekeeperProfile.class).user);
    }

    @Test
    public void likeInTheStreamChangesTheCounterAndTheBackend() throws Exception {
        BeekeeperHome home = home();
        Post post = home.streamFragment.adapter.getItem(0);
        assertEquals("", text(rows(list(home)).get(0), R.id.beekeeper_stream_post_counter_likes));

        rows(list(home)).get(0).findViewById(R.id.beekeeper_stream_post_like).performClick();
        waitFor(() -> post.getLike_count() == 1);
        pullToRefresh(home.streamFragment.swipe);
        waitFor(() -> home.streamFragment.adapter.getItem(0) != post);
        View row = rows(list(home)).get(0);
        assertEquals("1 like   \u2022   ", text(row, R.id.beekeeper_stream_post_counter_likes));
        assertEquals("Liked", text(row, R.id.beekeeper_stream_post_likecounter));

        Post reloaded = home.streamFragment.adapter.getItem(0);
        row.findViewById(R.id.beekeeper_stream_post_like).performClick();
        waitFor(() -> reloaded.getLike_count() == 0);
        pullToRefresh(home.streamFragment.swipe);
        waitFor(() -> home.streamFragment.adapter.getItem(0) != reloaded);
        row = rows(list(home)).get(0);
        assertEquals("", text(row, R.id.beekeeper_stream_post_counter_likes));
        assertEquals("Like", text(row, R.id.beekeeper_stream_post_likecounter));

        // a pull to refresh that fails ends the spinner under the failure
        backend.stop();
        pullToRefresh(home.streamFragment.swipe);
        waitFor(() -> home.streamFragment.view.findViewById(R.id.loading_failed_overlay).getVisibility() == View.VISIBLE);
        assertFalse(home.streamFragment.swipe.isRefreshing());
    }

    @Test
    public void newPostNeedsTitleAndTextThenShowsInTheStream() {
        BeekeeperHome home = home();
        shadowOf(activity).clickMenuItem(R.id.menubtn_new_post);
        waitForScreen(BeekeeperStreamAddPost.class);
        EditText title = (EditText) find(R.id.beekeeper_stream_addpost_title);
        EditText text = (EditText) find(R.id.beekeeper_stream_addpost_text);

        title.setText("Hello hive");
        find(R.id.beekeeper_stream_addpost_send).performClick();
        assertEquals(activity.getString(R.string.please_provide_title_and_message), ShadowToast.getTextOfLatestToast());
        title.setText("");
        text.setText("A new post from the test.");
        // Clearing the toasts so the next check can't pass on the toast from the first attempt.
        ShadowToast.reset();
        find(R.id.beekeeper_stream_addpost_send).performClick();
        assertEquals(activity.getString(R.string.please_provide_title_and_message), ShadowToast.getTextOfLatestToast());
        // Neither incomplete attempt reached the backend; stream 1 still holds its 12 posts.
        assertEquals(12, backend.countPosts(1));

        title.setText("Hello hive");
        shadowOf(activity).clickMenuItem(android.R.id.home); // the up button asks first: "no" stays
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(top() instanceof BeekeeperStreamAddPost);
        find(R.id.beekeeper_stream_addpost_send).performClick();
        waitForScreen(BeekeeperHome.class);
        // One more post in stream 1: 12 + 1 = 13.
        assertEquals(13, backend.countPosts(1));
        waitFor(() -> !home.streamFragment.adapter.isEmpty()
                && "Hello hive".equals(home.streamFragment.adapter.getItem(0).getTitle()));
        assertEquals("A new post from the test.", home.streamFragment.adapter.getItem(0).getText());
    }

    @Test
    public void pickedPhotoIsDownsampledRotatedUploadedAndSentWithThePost() throws Exception {
        // The MediaProvider is registered under the media store authority so starting the picker
        // can reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        BeekeeperHome home = home();
        waitFor(Beekeeper::getPhotoUploadEnabled); // the stand-in's /config allows photos
        shadowOf(activity).clickMenuItem(R.id.menubtn_new_post);
        BeekeeperStreamAddPost addPost = waitForScreen(BeekeeperStreamAddPost.class);

        find(R.id.beekeeper_stream_addpost_addpicture).performClick();
        // The picker is a chooser; the wrapped intent in EXTRA_INTENT is the gallery's GET_CONTENT
        // for images.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // the gallery hands back a content Uri of a 2000x1600 camera picture taken sideways (EXIF: rotate 90)
        Uri picture = Uri.parse("content://media/external/images/media/42");
        byte[] jpeg = jpegRotated90(2000, 1600);
        // The content resolver serves the JPEG bytes for that Uri, as the gallery's provider
        // would.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // selectedPhoto is set once the screen has read and decoded the picked picture.
        waitFor(() -> addPost.selectedPhoto != null);

        ((EditText) find(R.id.beekeeper_stream_addpost_title)).setText("Sideways");
        ((EditText) find(R.id.beekeeper_stream_addpost_text)).setText("A photo from the gallery.");
        find(R.id.beekeeper_stream_addpost_send).performClick();
        waitForScreen(BeekeeperHome.class);
        waitFor(() -> !home.streamFragment.adapter.isEmpty()
                && "Sideways".equals(home.streamFragment.adapter.getItem(0).getTitle()));

        // halved once (768 is the least side), then turned upright
        String url = home.streamFragment.adapter.getItem(0).getPhoto();
        // The post's photo URL is fetched and decoded with ImageIO to read the uploaded size.
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage uploaded = ImageIO.read(in);
            // 2000x1600 halved once is 1000x800; the EXIF turn swaps the sides, giving 800 wide
            // and 1000 high.
            assertEquals(800, uploaded.getWidth());
            assertEquals(1000, uploaded.getHeight());
        }
    }

    @Test
    public void anUndecodablePickIsRefusedAndACameraResultWithoutDataTakesTheTakenPicture() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        home();
        waitFor(Beekeeper::getPhotoUploadEnabled);
        shadowOf(activity).clickMenuItem(R.id.menubtn_new_post);
        BeekeeperStreamAddPost addPost = waitForScreen(BeekeeperStreamAddPost.class);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from bytes that are no picture
        find(R.id.beekeeper_stream_addpost_addpicture).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri notes = Uri.parse("content://media/external/file/7");
        // The supplied bytes are plain text, so decoding gives no bitmap.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(notes, () -> new ByteArrayInputStream("notes".getBytes()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(notes));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, find(R.id.beekeeper_stream_addpost_addpicture).getVisibility());

        find(R.id.beekeeper_stream_addpost_addpicture).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera option; its EXTRA_OUTPUT Uri names the
        // file the picture must land in.
        Intent camera = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written to that file, standing in for what the camera would write.
        Files.write(new File(taken.getPath()).toPath(), jpegRotated90(1000, 800));
        // An empty result intent carries no Uri, so the screen has only the output file to read.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> addPost.selectedPhoto != null);
    }

    @Test
    public void postDetailShowsTheCommentsAndItsActionsReachTheBackend() throws Exception {
        BeekeeperStreamComments detail = openPost(home(), 0); // Bea's post 12
        assertEquals("Post 12", text(detail.header, R.id.beekeeper_stream_post_title));
        assertEquals(Arrays.asList("Thanks for sharing.", "Glad you like it."), comments(detail));

        // add a comment
        find(R.id.beekeeper_stream_comments_addcomment_button).performClick();
        assertEquals(activity.getString(R.string.please_provide_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) find(R.id.beekeeper_stream_comments_addcomment)).setText("Me too!");
        find(R.id.beekeeper_stream_comments_addcomment_button).performClick();
        waitFor(() -> detail.adapter.getCount() == 3);
        assertEquals("3 comments", text(detail.header, R.id.beekeeper_stream_post_counter_comments));

        // like the post and Bea's comment, report her comment, delete Monkey's own
        detail.header.findViewById(R.id.beekeeper_stream_post_like).performClick();
        waitFor(() -> detail.post.getLike_count() == 1);
        assertEquals("1 like   \u2022   ", text(detail.header, R.id.beekeeper_stream_post_counter_likes));
        // Index 1 is the other author's comment; the object is kept to wait on its like and report
        // flags.
        Comment bea = detail.adapter.getItem(1);
        commentRow(detail, 1).findViewById(R.id.beekeeper_stream_comment_like).performClick();
        waitFor(() -> bea.getLike_count() == 1);
        assertEquals("1 like   \u2022   ", text(commentRow(detail, 1), R.id.beekeeper_stream_comment_counter_likes));
        // Another user's comment offers a message to its author and a report; choose clicks the
        // report and confirm accepts it.
        commentRow(detail, 1).findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Message to Bea Keeper", "Report comment");
        confirm();
        waitFor(bea::isReported_by_user);
        // Index 0 is the user's own first comment; with one option choose checks no list and just
        // clicks "Delete".
        commentRow(detail, 0).findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Delete");
        confirm();
        // Deleting leaves 3 - 1 = 2 comments.
        waitFor(() -> detail.adapter.getCount() == 2);

        // report the post, unsubscribe from it
        detail.header.findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Unsubscribe", "Message to Bea Keeper", "Report post");
        confirm();
        waitFor(detail.post::isReported_by_user);
        detail.header.findViewById(R.id.beekeeper_stream_post_actions).performClick();
        // Unsubscribing asks for no confirmation.
        choose("Unsubscribe");
        waitFor(() -> !detail.post.isSubscribed_by_user());

        // the backend has it all
        pullToRefresh(detail.swipe);
        // After the delete, item 0 is the kept comment object; the refresh replaces it with a new
        // one, which ends the wait.
        waitFor(() -> detail.adapter.getItem(0) != bea);
        // Deleted "Thanks for sharing." is gone; the other reply and the new comment remain, in
        // that order.
        assertEquals(Arrays.asList("Glad you like it.", "Me too!"), comments(detail));
        assertTrue(detail.adapter.getItem(0).isLiked_by_user());
        assertTrue(detail.adapter.getItem(0).isReported_by_user());
        assertTrue(detail.post.isLiked_by_user());
        assertTrue(detail.post.isReported_by_user());
        assertFalse(detail.post.isSubscribed_by_user());

        // unlike both, subscribe again
        detail.header.findViewById(R.id.beekeeper_stream_post_like).performClick();
        waitFor(() -> !detail.post.isLiked_by_user());
        assertEquals("", text(detail.header, R.id.beekeeper_stream_post_counter_likes));
        Comment reloaded = detail.adapter.getItem(0);
        commentRow(detail, 0).findViewById(R.id.beekeeper_stream_comment_like).performClick();
        waitFor(() -> reloaded.getLike_count() == 0);
        assertEquals("", text(commentRow(detail, 0), R.id.beekeeper_stream_comment_counter_likes));
        detail.header.findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Subscribe");
        waitFor(detail.post::isSubscribed_by_user); // before the reload, which would race with it
        pullToRefresh(detail.swipe);
        waitFor(() -> detail.adapter.getItem(0) != reloaded);
        assertTrue(detail.post.isSubscribed_by_user());
        assertFalse(detail.post.isLiked_by_user());
        assertFalse(detail.adapter.getItem(0).isLiked_by_user());
    }

    @Test
    public void messageToTheAuthorStartsAConversationAndOwnPostsCanBeDeleted() {
        BeekeeperHome home = home();
        BeekeeperStreamComments detail = openPost(home, 0); // Bea's post 12
        afterPushGuard();
        detail.header.findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Message to Bea Keeper");
        waitForScreen(BeekeeperMessages.class);
        ((EditText) find(R.id.beekeeper_messages_addcomment)).setText("Hi Bea, about your post");
        find(R.id.beekeeper_messages_addcomment_button).performClick();
        // Sending the first message returns to the post detail.
        waitForScreen(BeekeeperStreamComments.class);
        // The message landed in conversation 2.
        assertEquals(1, backend.countMessages(2));

        beekeeper.onBackPressedUB();
        waitForScreen(BeekeeperHome.class);
        afterPushGuard();
        // Index 1 is the user's own post 11; its menu has no message entry, only Unsubscribe and
        // Delete.
        detail = openPost(home, 1); // Monkey's post 11
        detail.header.findViewById(R.id.beekeeper_stream_post_actions).performClick();
        choose("Unsubscribe", "Delete");
        confirm();
        waitForScreen(BeekeeperHome.class);
        // Stream 1 lost one post: 12 - 1 = 11.
        assertEquals(11, backend.countPosts(1));
        waitFor(() -> !home.streamFragment.adapter.isEmpty());
        assertFalse(titles(list(home)).contains("Post 11"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** logs in as Monkey and waits for the first posts of the first stream */
    private BeekeeperHome home() {
        // Registering before startScreens makes the stack open on home, not the landing screen.
        Beekeeper.registerMonkey(RuntimeEnvironment.getApplication());
        startScreens();
        BeekeeperHome home = waitForScreen(BeekeeperHome.class);
        // The stream fragment and its adapter appear after home does, so each is null-checked
        // before the adapter is read.
        waitFor(() -> home.streamFragment != null && home.streamFragment.adapter != null
                && !home.streamFragment.adapter.isEmpty());
        return home;
    }

    private static ListView list(BeekeeperHome home) {
        return home.streamFragment.list;
    }

    /** the views of the list's item rows (without header and loading row), as the list gets them */
    private static List<View> rows(ListView list) {
        // getView with a null convertView builds a fresh view per call, so these are not the views
        // on screen; their click listeners still act on the adapter's items.
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i))
                rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list))
            titles.add(text(row, R.id.beekeeper_stream_post_title));
        return titles;
    }

    /** the list shows its last row */
    private static void scrollToEnd(ListView list) {
        // A ListView asks its adapter for a row's view when the row comes into sight; doing it for
        // the last position is how the loading row triggers the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** clicks the post in the stream's list and waits for its detail */
    private BeekeeperStreamComments openPost(BeekeeperHome home, int index) {
        ListView list = list(home);
        // List position is index + 1 because the header sits at position 0 and rows() skips it.
        list.performItemClick(rows(list).get(index), index + 1, list.getAdapter().getItemId(index + 1));
        BeekeeperStreamComments detail = waitForScreen(BeekeeperStreamComments.class);
        // Waits until lastLoad is above zero, the sign that the detail finished its first load.
        waitFor(() -> detail.lastLoad > 0);
        return detail;
    }

    private static View commentRow(BeekeeperStreamComments detail, int index) {
        return detail.adapter.getView(index, null, detail.list);
    }

    private static List<String> comments(BeekeeperStreamComments detail) {
        List<String> texts = new ArrayList<>();
        // Comment texts in adapter order; a hidden text reads as "".
        for (int i = 0; i < detail.adapter.getCount(); i++)
            texts.add(text(commentRow(detail, i), R.id.beekeeper_stream_post_text));
        return texts;
    }

    /** checks the options of the latest list dialog and clicks the first one */
    private static void choose(String... options) {
        // With more than one option, the dialog's items must equal the given ones in order. The
        // option given last is then clicked by its index among the dialog's items.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems())
            items.add(item.toString());
        if (options.length > 1)
            assertEquals(Arrays.asList(options), items);
        shadowOf(dialog).clickOnItem(items.indexOf(options[options.length - 1]));
        idle();
    }

    private static void confirm() {
        // Accepts the latest confirmation dialog with its positive button; idle runs what the
        // click queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Hidden and gone views both read as "", so an empty counter and a hidden one compare the
        // same.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * The device's media provider, in its part that starting the picker needs: for an app targeting SDK 19 Android
     * scans the camera option's output file (EXTRA_OUTPUT) into the media store first.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // The other overrides are empty: no rows, no type, nothing inserted, deleted or
            // updated.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** a JPEG whose EXIF says to turn it by 90 degrees to show it upright */
    private static byte[] jpegRotated90(int width, int height) throws Exception {
        // ImageIO writes a plain RGB JPEG of the requested size, with no orientation of its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpeg = out.toByteArray();
        // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112) SHORT = 6 (rotate 90)
        byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        withExif.write(jpeg, 0, 2); // SOI
        withExif.write(exif);
        // The EXIF segment goes right after the two-byte start-of-image marker, so it is the first
        // segment a decoder reads; the rest of the JPEG follows unchanged.
        withExif.write(jpeg, 2, jpeg.length - 2);
        return withExif.toByteArray();
    }
}
