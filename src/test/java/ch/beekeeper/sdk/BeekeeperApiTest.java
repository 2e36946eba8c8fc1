/*
 * Runs the public Beekeeper API against a local backend that answers requests and exposes its
 * state (sessions, confirmation codes, counts) to the assertions. Each test starts the SDK afresh
 * and resets the SSO setting afterwards, since that configuration is static. Asynchronous calls
 * become plain values through call, ok and failure: the callbacks fill one-element arrays and
 * waitFor polls until one of them fired. The tests follow the SDK's jobs in order: start, log in,
 * sign up, push, read, write, then images and settings, ending with calls that fail before any
 * request.
 */
package ch.beekeeper.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import ch.beekeeper.sdk.config.BeekeeperConfig;
import ch.beekeeper.sdk.model.Comment;
import ch.beekeeper.sdk.model.Conversation;
import ch.beekeeper.sdk.model.Device;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.model.Message;
import ch.beekeeper.sdk.model.Notification;
import ch.beekeeper.sdk.model.Photo;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.model.Profile;
import ch.beekeeper.sdk.model.Status;
import ch.beekeeper.sdk.model.Stream;
import ch.beekeeper.sdk.model.User;
import ch.beekeeper.sdk.ui.BeekeeperTestCase;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.utils.NoAccountException;
import ch.ubique.libs.net.AsyncLoader.ErrorCallback;
import ch.ubique.libs.net.AsyncLoader.ResultCallback;
import ch.ubique.libs.net.exception.StatusCodeException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The API calls of {@link Beekeeper} against the backend stand-in (jobs 1-7). */
public class BeekeeperApiTest extends BeekeeperTestCase {

    /**
     * Login mail of the seeded user with id 1, whose password is "monkey"; registerMonkey also
     * stores this mail.
     */
    private static final String MONKEY = "monkey@demo.example";

    private Application app;

    /**
     * Runs before each test, so every test begins with a started SDK and its loaded configuration.
     */
    @Before
    public void initialize() {
        app = RuntimeEnvironment.getApplication();
        start();
    }

    /**
     * The SSO flag lives in static configuration and would otherwise carry into the next test.
     */
    @After
    public void resetSso() {
        BeekeeperConfig.setLoginWithSSO(false);
    }

    /** the host's start; waits for its GET /config so that it cannot overwrite a setting later */
    private void start() {
        BeekeeperConfigUI.initializeBeekeeper(app);
        // Loading counts as finished once the tag line is non-empty.
        waitFor(() -> Beekeeper.getTagLine().length() > 0);
    }

    // ---- calling the API: result or error callback, on the main thread ----

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(BiConsumer<ResultCallback, ErrorCallback> api) {
        // Lambdas can only capture effectively final locals, so the result and the done flag live
        // in one-element arrays that the callbacks write into.
        Object[] out = new Object[1];
        boolean[] done = new boolean[1];
        // Raw types let one helper serve API methods whose callbacks expect different result
        // types.
        api.accept((ResultCallback) (result, loader) -> {
            out[0] = result;
            done[0] = true;
        }, (ErrorCallback) e -> {
            out[0] = e;
            done[0] = true;
        });
        // Both callbacks are posted to the main looper, so this wait has to let it run before done
        // can turn true.
        waitFor(() -> done[0]);
        return out[0];
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> T ok(BiConsumer<ResultCallback, ErrorCallback> api) {
        // An error object arrives in the same slot as a result, so it is told apart by its type.
        Object o = call(api);
        if (o instanceof Exception)
            throw new AssertionError("call failed", (Exception) o);
        // Unchecked cast to the type the caller assigns; a wrong target type fails at that
        // assignment with a ClassCastException.
        return (T) o;
    }

    @SuppressWarnings("rawtypes")
    private static int failure(BiConsumer<ResultCallback, ErrorCallback> api) {
        Object o = call(api);
        // A result, or an error without an HTTP status such as NoAccountException, fails here
        // instead of giving a status code.
        assertTrue("expected an error, got " + o, o instanceof StatusCodeException);
        return ((StatusCodeException) o).getStatusCode();
    }

    // ---- 1. configure and start ----

    @Test
    public void startLoadsTheConfiguration() {
        // start() waited for GET /config: the stand-in allows photo upload and has a tagline
        assertTrue(Beekeeper.getPhotoUploadEnabled());
        // The tag line is the value served in the backend's configuration.
        assertEquals("Buzzing since 2014", Beekeeper.getTagLine());
    }

    // ---- 2. log in ----

    @Test
    public void logInWithMailAndPasswordThenLogOut() {
        // A wrong password gets 401 and stores nothing: no registration and an empty stored mail.
        assertEquals(401, failure((r, e) -> Beekeeper.setLogin(app, MONKEY, "banana", r, e)));
        assertFalse(Beekeeper.isRegistered());
        assertEquals("", Beekeeper.getLoginMail(app));

        // A successful login stores both mail and password, and later calls authenticate with
        // them.
        User me = ok((r, e) -> Beekeeper.setLogin(app, MONKEY, "monkey", r, e));
        assertEquals("Monkey", me.getName());
        assertTrue(Beekeeper.isRegistered());
        assertEquals(MONKEY, Beekeeper.getLoginMail(app));
        assertEquals("monkey", Beekeeper.getLoginPassword(app));
        Status status = ok((r, e) -> Beekeeper.getStatus(r, e)); // with the stored login
        // The seeded conversation has one unread message for this user.
        assertEquals(1, status.getUnread_messages());

        // The flag is set first so that logout's reset of it can be seen.
        Beekeeper.setMailVerificationNeeded(app, true);
        Beekeeper.logout();
        assertFalse(Beekeeper.isRegistered());
        assertFalse(Beekeeper.isMailVerificationNeeded(app));
        assertEquals("", Beekeeper.getLoginPassword(app));

        // Registers the stored login again, and the next call succeeds with it.
        Beekeeper.registerMonkey(app);
        assertTrue(Beekeeper.isRegistered());
        assertEquals(MONKEY, Beekeeper.getLoginMail(app));
        ok((r, e) -> Beekeeper.getStatus(r, e));
    }

    @Test
    public void logInWithSsoCookieOrWithTheDevice() {
        // The SSO setting has to be in place before start, so start is run again.
        BeekeeperConfig.setLoginWithSSO(true);
        start();
        // The backend makes a session for user 2; its cookie becomes the stored login.
        User bea = ok((r, e) -> Beekeeper.setLoginCookie(app, backend.createSession("bea@demo.example"), r, e));
        assertEquals("Bea Keeper", bea.getName());
        assertTrue(Beekeeper.isRegistered());
        Status status = ok((r, e) -> Beekeeper.getStatus(r, e)); // sends the stored cookie
        assertEquals(1, status.getNotifications()); // Bea's: Monkey commented on her post 12

        Beekeeper.logout();
        BeekeeperConfig.setLoginWithSSO(false);
        // SSO is switched off so that device login decides; start applies the new setting.
        BeekeeperConfigUI.setLoginWithDevice(true);
        start();
        assertTrue(Beekeeper.isLoginWithDevice(app));
        assertFalse(Beekeeper.isRegistered());
        // Device login needs no registered user, yet the call succeeds for a fresh guest account.
        status = ok((r, e) -> Beekeeper.getStatus(r, e)); // Authorization: Device, a new guest
        assertEquals(0, status.getNotifications());
    }

    // ---- 3. sign up, register, verify the mail ----

    @Test
    public void signUpWithCustomFieldsAndConfirmTheMail() {
        String mail = "newbie@demo.example";
        // The first sign-up field has the key "department"; its value travels with the new user.
        Field[] fields = ok((r, e) -> Beekeeper.getCustomFieldsSignUp(r, e));
        assertEquals("department", fields[0].getKey());
        fields[0].setValue("QA");

        // Sign-up answers 402 because the mail still needs confirming, and calls made with the new
        // login meet the same 402.
        assertEquals(402, failure((r, e) -> Beekeeper.createUser(app, r, e, mail, "secret", "Newbie", fields)));
        assertEquals(mail, Beekeeper.getLoginMail(app)); // kept for the verification
        assertEquals(402, failure((r, e) -> Beekeeper.getStatus(r, e)));

        // A wrong code is refused with 400.
        assertEquals(400, failure((r, e) -> Beekeeper.confirmCode(r, e, "wrong")));
        // Requesting a code makes the backend record one for this mail, which the next call reads
        // back.
        ok((r, e) -> Beekeeper.getConfirmationCode(r, e));
        ok((r, e) -> Beekeeper.confirmCode(r, e, backend.getConfirmationCode(mail)));
        assertTrue(backend.isConfirmed(mail));

        // The new user gets id 3, after the two seeded users.
        Profile profile = ok((r, e) -> Beekeeper.getProfile(r, e, "3"));
        assertEquals("Newbie", profile.getUser().getName());
        // The custom field value from sign-up was saved with the user.
        assertEquals("QA", profile.getUser().getCustom_fields()[0].getValue());
    }

    @Test
    public void deviceUserRegistersMailAndPassword() {
        BeekeeperConfigUI.setLoginWithDevice(true);
        start();
        String mail = "guest@demo.example";
        // Registering mail and password switches the stored login from device to mail, keeping the
        // password.
        User user = ok((r, e) -> Beekeeper.registerUser(app, r, e, mail, "pollen"));
        assertEquals(mail, user.getEmail());
        assertFalse(Beekeeper.isLoginWithDevice(app));
        assertEquals("pollen", Beekeeper.getLoginPassword(app));

        // from now on with mail and password, which must be confirmed
        assertEquals(402, failure((r, e) -> Beekeeper.getStatus(r, e)));
        ok((r, e) -> Beekeeper.confirmCode(r, e, backend.getConfirmationCode(mail)));
        ok((r, e) -> Beekeeper.getStatus(r, e));
    }

    // ---- 4. push ----

    @Test
    public void pushRegistrationAndGroupedNotifications() {
        Beekeeper.registerMonkey(app);
        // The registered device comes back with the given token and a creation time.
        Device device = ok((r, e) -> Beekeeper.checkPushRegistration(app, r, e, "gcm-token"));
        assertEquals("gcm-token", device.getToken());
        assertNotNull(device.getCreated());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes of the notification kind merge into a single system notification.
        push("post", "9", "9", "Bea: likes your post");
        push("comment", "2", "12", "Monkey: Thanks for sharing.");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        // With two pushes the title carries their count.
        assertEquals("2 new notifications", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = n.extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
        assertEquals("[Monkey: Thanks for sharing., Bea: likes your post]", Arrays.toString(lines)); // newest first
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Beekeeper.ACTION_NOTIFICATION, open.getAction());
        // The open intent carries the ids of the newest push, parsed from the strings in the push
        // into ints.
        assertEquals(2, open.getIntExtra("data_id", 0));
        assertEquals(12, open.getIntExtra("post_id", 0));
        assertFalse(open.getBooleanExtra("single", true)); // from two people

        // A conversation push gets a notification of its own, so the two remove calls each clear
        // only their kind.
        push("conversation", "1", null, "Bea: Hello");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Beekeeper.removeMessageNotifications(app);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Beekeeper.removeNotificationNotifications(app);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        push("post", "9", "9", "Bea: likes your post"); // the count starts again
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New notification", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        for (int i = 2; i <= 8; i++)
            push("post", "9", "9", "Bea: line " + i);
        lines = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
        assertEquals("[Bea: line 8, Bea: line 7, Bea: line 6, Bea: line 5, Bea: line 4, Bea: line 3]", Arrays.toString(lines));
        Beekeeper.removeAllNotifications(app);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        Beekeeper.logout(); // a mail login app with nobody logged in shows no push
        push("post", "9", "9", "Bea: likes your post");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Builds the push extras as strings; post_id is left out when null, as for a conversation, and
     * Activity.class is what the notification opens.
     */
    private void push(String type, String dataId, String postId, String text) {
        Intent push = new Intent().putExtra("data_type", type).putExtra("data_id", dataId).putExtra("text", text);
        if (postId != null)
            push.putExtra("post_id", postId);
        Beekeeper.generateNotification(app, Activity.class, push, android.R.drawable.ic_dialog_info);
    }

    // ---- 5. read ----

    @Test
    public void readStatusNotificationsPostsProfilesAndUsers() {
        Beekeeper.registerMonkey(app);
        Status status = ok((r, e) -> Beekeeper.getStatus(r, e));
        // The seeded data holds six notifications for user 1, the newest a comment on post 12.
        assertEquals(6, status.getNotifications());
        Notification[] notifications = ok((r, e) -> Beekeeper.getNotifications(r, e));
        assertEquals(6, notifications.length);
        assertEquals(Notification.DataType.comment, notifications[0].getData_type());
        assertEquals(12, notifications[0].getPostid());

        // Posts come newest first, ten to a page: ids 12 down to 3.
        Post[] first = ok((r, e) -> Beekeeper.getStreamPosts(r, e, 1));
        assertEquals(10, first.length);
        assertEquals(12, first[0].getId());
        assertEquals(3, first[9].getId());
        // Asking for posts created before post 3 gives the last two, ids 2 and 1, so the stream
        // holds 12 posts.
        Post[] older = ok((r, e) -> Beekeeper.getStreamPosts(r, e, 1, 10, first[9].getCreated()));
        assertEquals(2, older.length);
        assertEquals(2, older[0].getId());
        assertEquals(1, older[1].getId());

        Post post = ok((r, e) -> Beekeeper.getPost(r, e, 12));
        assertEquals(2, post.getComments().length);
        assertEquals("Thanks for sharing.", post.getComments()[0].getText());
        assertEquals(1, post.getComments()[0].getLike_count());

        // Counts of posts, comments and likes that the profile reports for user 2.
        Profile.User bea = ((Profile) ok((r, e) -> Beekeeper.getProfile(r, e, "2"))).getUser();
        assertEquals(8, bea.getTotal_posts());
        assertEquals(3, bea.getTotal_comments());
        assertEquals(3, bea.getTotal_likes());
        User user = ok((r, e) -> Beekeeper.getUser(r, e, "2"));
        assertEquals("Bea Keeper", user.getName());
    }

    @Test
    public void streamsComeFromTheCacheFirstThenFresh() {
        Beekeeper.registerMonkey(app);
        List<Stream[]> got = new ArrayList<>();
        // The flag passed as false gives a single result on a first load, which also fills the
        // cache.
        Beekeeper.getStreams((result, loader) -> got.add(result), e -> got.add(null), false);
        waitFor(() -> got.size() == 1);
        assertEquals("General", got.get(0)[0].getName());
        assertEquals(6, got.get(0)[0].getUnread()); // Bea's posts 2, 4, .. 12
        String index = new File(app.getCacheDir(), "ubq/cache.db").getPath();
        long expire = DatabaseUtils.longForQuery(SQLiteDatabase.openDatabase(index, null, 0), "SELECT max(expire) FROM cacheindex", null);
        // The cache entry expires at most five minutes after now, counted in seconds.
        assertTrue(expire <= System.currentTimeMillis() / 1000 + 5 * 60); // kept for 5 minutes

        ok((r, e) -> Beekeeper.getPost(r, e, 2)); // read: one fewer unread
        got.clear();
        Beekeeper.getStreams((result, loader) -> got.add(result), e -> got.add(null), true);
        waitFor(() -> got.size() == 2);
        assertEquals(6, got.get(0)[0].getUnread()); // the cached copy
        assertEquals(5, got.get(1)[0].getUnread()); // the fresh one

        ok((r, e) -> Beekeeper.getPost(r, e, 4));
        got.clear();
        Beekeeper.getStreams((result, loader) -> got.add(result), e -> got.add(null), false);
        waitFor(() -> got.size() == 2);
        assertEquals(5, got.get(1)[0].getUnread()); // not expired: no request
    }

    @Test
    public void readConversationsAndMessagesWithOlderPages() {
        Beekeeper.registerMonkey(app);
        Conversation[] conversations = ok((r, e) -> Beekeeper.getConversations(r, e));
        // Only one conversation exists, so nothing is older than its last change.
        assertEquals(1, conversations.length);
        assertEquals("Bea Keeper", conversations[0].getName());
        assertEquals("Message 15", conversations[0].getSnippet());
        Conversation[] older = ok((r, e) -> Beekeeper.getConversations(r, e, 10, conversations[0].getModified()));
        assertEquals(0, older.length);

        Message[] last = ok((r, e) -> Beekeeper.getMessages(r, e, 1));
        // The newest page holds ten of the 15 messages, oldest first: Message 6 to Message 15.
        assertEquals(10, last.length);
        assertEquals("Message 6", last[0].getText()); // oldest first
        assertEquals("Message 15", last[9].getText());
        Message[] before = ok((r, e) -> Beekeeper.getMessages(r, e, 1, 10, last[0].getCreated()));
        // newest first, from the oldest one shown (MessagesAdapter drops it) down to the first
        assertEquals(6, before.length);
        assertEquals("Message 6", before[0].getText());
        assertEquals("Message 1", before[5].getText());
    }

    // ---- 6. write ----

    @Test
    public void writePostsAndComments() {
        Beekeeper.registerMonkey(app);
        Post newest = ((Post[]) ok((r, e) -> Beekeeper.getStreamPosts(r, e, 1)))[0];
        ok((r, e) -> Beekeeper.addPost(r, e, 1, "Hello", "First words", null));
        // Only the post added after the newest one seen comes back, marked as posted by this user.
        Post[] added = ok((r, e) -> Beekeeper.getNewStreamPosts(r, e, 1, newest.getCreated()));
        assertEquals(1, added.length);
        assertEquals("Hello", added[0].getTitle());
        assertTrue(added[0].isPosted_by_user());

        // Like, subscribe and report calls each return the changed post, with flags and counts
        // from the user's side.
        Post post = ok((r, e) -> Beekeeper.likePost(r, e, 3));
        assertEquals(1, post.getLike_count());
        assertTrue(post.isLiked_by_user());
        post = ok((r, e) -> Beekeeper.unlikePost(r, e, 3));
        assertEquals(0, post.getLike_count());
        post = ok((r, e) -> Beekeeper.subscribePost(r, e, 2));
        assertTrue(post.isSubscribed_by_user());
        post = ok((r, e) -> Beekeeper.unsubscribePost(r, e, 2));
        assertFalse(post.isSubscribed_by_user());
        post = ok((r, e) -> Beekeeper.reportPost(r, e, 2));
        assertTrue(post.isReported_by_user());
        ok((r, e) -> Beekeeper.deletePost(r, e, 1));
        // The 12 seeded posts plus the new one, minus the deleted post 1, leave 12.
        assertEquals(12, backend.countPosts(1));
        assertEquals(403, failure((r, e) -> Beekeeper.deletePost(r, e, 2))); // Bea's

        // A comment added to post 3 is liked, unliked and deleted by its id, which leaves post 3
        // with no comments.
        int id = ((Comment) ok((r, e) -> Beekeeper.addComment(r, e, 3, "A comment"))).getId();
        assertEquals(1, ((Comment) ok((r, e) -> Beekeeper.likeComment(r, e, id))).getLike_count());
        assertEquals(0, ((Comment) ok((r, e) -> Beekeeper.unlikeComment(r, e, id))).getLike_count());
        assertTrue(((Comment) ok((r, e) -> Beekeeper.reportComment(r, e, 1))).isReported_by_user()); // Bea's
        ok((r, e) -> Beekeeper.deleteComment(r, e, id));
        assertEquals(0, ((Post) ok((r, e) -> Beekeeper.getPost(r, e, 3))).getComment_count());
    }

    @Test
    public void uploadAPictureAndPostIt() throws Exception {
        Beekeeper.registerMonkey(app);
        File file = new File(app.getCacheDir(), "picture.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 13, 10, 0, (byte) 0xff, (byte) 0xd9};
        Files.write(file.toPath(), bytes);
        Photo photo = ok((r, e) -> Beekeeper.uploadPicture(r, e, file));
        try (InputStream in = new URL(photo.getUrl()).openStream()) {
            // The download has to return exactly the bytes written, so the upload may not change
            // any byte.
            assertArrayEquals(bytes, in.readAllBytes());
        }
        ok((r, e) -> Beekeeper.addPost(r, e, 1, "Look", "A picture", photo.getUrl()));
        Post[] posts = ok((r, e) -> Beekeeper.getStreamPosts(r, e, 1));
        // The uploaded URL becomes the photo of the new post, which comes first in the stream.
        assertEquals(photo.getUrl(), posts[0].getPhoto());
    }

    @Test
    public void writeMessagesConversationsAndTheUser() {
        Beekeeper.registerMonkey(app);
        Message sent = ok((r, e) -> Beekeeper.sendMessage(r, e, 1, "Hi Bea"));
        assertTrue(sent.isSent_by_user());
        // The 15 seeded messages plus the one sent.
        assertEquals(16, backend.countMessages(1));

        // A conversation started from a post goes to the post's author, and its snippet is the
        // opening text.
        Conversation fromPost = ok((r, e) -> Beekeeper.createConversation(r, e, new Post(2), "About your post"));
        assertEquals("Bea Keeper", fromPost.getName());
        assertEquals("About your post", fromPost.getSnippet());
        // Bea's comment on Monkey's own post 5: only the comment id leads to Bea
        Comment bea = ((Post) ok((r, e) -> Beekeeper.getPost(r, e, 5))).getComments()[0];
        Conversation fromComment = ok((r, e) -> Beekeeper.createConversation(r, e, bea, "About your comment"));
        assertEquals("Bea Keeper", fromComment.getName());
        // The new conversation holds only its opening message.
        assertEquals(1, backend.countMessages(fromComment.getId()));

        User me = ok((r, e) -> Beekeeper.getUser(r, e, "1"));
        me.setName("Monkey King");
        // Only the name changed; the custom field sent back unchanged stays as it was.
        User updated = ok((r, e) -> Beekeeper.updateUser(r, e, me));
        assertEquals("Monkey King", updated.getName());
        assertEquals("Testing", updated.getCustom_fields()[0].getValue()); // kept
    }

    // ---- 7. images and settings ----

    @Test
    public void avatarsAndLogoAreBitmapsAndSettingsAreKept() {
        Beekeeper.registerMonkey(app);
        Bitmap avatar = ok((r, e) -> Beekeeper.getAvatar(r, e, backend.getBaseUrl() + "/avatars/2"));
        // Avatar and logo arrive decoded as bitmaps with the sizes the backend serves.
        assertEquals(64, avatar.getWidth());
        Bitmap logo = ok((r, e) -> Beekeeper.getLogo(r, e, backend.getBaseUrl() + "/logo"));
        assertEquals(96, logo.getHeight());

        // With no color stored, the given default comes back.
        assertEquals("#123456", Beekeeper.getBackgroundColor("#123456"));
        Beekeeper.setBackgroundColor("#abcdef");
        Beekeeper.setLogo(backend.getBaseUrl() + "/logo");
        Beekeeper.setTagLine("Our hive");
        Beekeeper.setPhotoUploadEnabled(false);
        // Starting again reads the stored settings back instead of resetting them.
        Beekeeper.init(app); // kept across a new start
        assertEquals("#abcdef", Beekeeper.getBackgroundColor("#123456"));
        assertEquals(backend.getBaseUrl() + "/logo", Beekeeper.getLogo());
        assertEquals("Our hive", Beekeeper.getTagLine());
        assertFalse(Beekeeper.getPhotoUploadEnabled());
    }

    @Test
    public void photoOfAPostIsShownInTheImageView() {
        Beekeeper.registerMonkey(app);
        // Post 7 has a photo 320 pixels wide; once loaded, the loading view is gone and the error
        // view stays gone.
        Post post = ok((r, e) -> Beekeeper.getPost(r, e, 7));
        ImageView photo = new ImageView(app);
        View loading = new View(app), error = new View(app);
        Beekeeper.getPhoto(post, photo, loading, error);
        waitFor(() -> loading.getVisibility() == View.GONE); // Universal Image Loader's threads, then the main one
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    // ---- what the calls rest on ----

    @Test
    public void withoutAnyLoginTheCallsFailBeforeAnyRequest() {
        // no mail, no cookie, no device login: the error comes at once, without running the main looper
        List<Object> errors = new ArrayList<>();
        ErrorCallback onError = errors::add;
        // The result callbacks are null because they are never reached; each call reports its
        // error synchronously.
        Beekeeper.getStatus(null, onError);
        Beekeeper.getStreams(null, onError, false);
        Beekeeper.getConfirmationCode(null, onError);
        Beekeeper.getAvatar(null, onError, backend.getBaseUrl() + "/avatars/1");
        // All four calls failed, each with exactly NoAccountException.
        assertEquals(4, errors.size());
        for (Object e : errors)
            assertSame(NoAccountException.class, e.getClass());

        // SSO without a stored cookie: a stored mail is no login
        BeekeeperConfig.setLoginWithSSO(true);
        // registerMonkey stores a mail, but with SSO on only a cookie counts as a login.
        Beekeeper.registerMonkey(app);
        errors.clear();
        Beekeeper.getStatus(null, onError);
        assertSame(NoAccountException.class, errors.get(0).getClass());
    }
}
