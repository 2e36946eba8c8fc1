/*
 * Stand-in for the Beekeeper backend: the JSON/HTTP server that the SDK talks to (BeekeeperConfig.setBaseUrl),
 * which cannot be had here. It is not a defect of the SDK and not part of the library: a small in-memory server
 * for the tests and the example app. It answers the requests that ch.beekeeper.sdk.Beekeeper and the image loaders
 * make, computed from its state, with the JSON field names of ch.beekeeper.sdk.model and the dates of
 * DateDeserializer (yyyy-MM-dd'T'HH:mm:ss, UTC).
 */
package ch.beekeeper.stub;

import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.JsonArray;
import ch.ubique.libs.gson.JsonElement;
import ch.ubique.libs.gson.JsonObject;
import ch.ubique.libs.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BeekeeperBackendStub {

    /** Stand-in art, solid PNGs in stubs/resources: the avatars (a colour a user, in turn), the logo, the first photo. */
    private static final byte[][] AVATARS = {png("avatar_0.png"), png("avatar_1.png"), png("avatar_2.png")};
    private static final byte[] LOGO = png("logo.png"), PHOTO = png("photo.png");

    /** The custom fields new users fill in (GET /customfields/signup); a user's fields are copies with a value. */
    private static final String SIGNUP_FIELDS = "["
            + "{'key':'department','type':'text','label':'Department','required':true,'visibility':'public','editable':true},"
            + "{'key':'birthday','type':'date','label':'Birthday','required':false,'visibility':'public','editable':true},"
            + "{'key':'team','type':'dropdown','label':'Team','required':false,'visibility':'public','editable':true,"
            + "'options':[{'key':1,'value':'Red'},{'key':2,'value':'Blue'}]}]";

    private static class User {
        String id, mail, password, name, gender, code, deviceId;
        boolean confirmed, notifications = true, newsletter, push;
        Date created;
        JsonArray fields = JsonParser.parseString(SIGNUP_FIELDS).getAsJsonArray();
        JsonObject device;
    }

    private static class Stream {
        int id;
        String name;
        boolean canPost;
        Date created;
    }

    private static class Post {
        int id;
        Stream stream;
        User author;
        String title, text, photo;
        Date created;
        boolean closed;
        Set<User> likes = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>(),
                reporters = new LinkedHashSet<>(), readers = new LinkedHashSet<>();
    }

    private static class Comment {
        int id;
        Post post;
        User author;
        String text;
        Date created;
        Set<User> likes = new LinkedHashSet<>(), reporters = new LinkedHashSet<>();
    }

    private static class Conversation {
        int id;
        User a, b;
        List<Message> messages = new ArrayList<>();
    }

    private static class Message {
        int id;
        User from;
        String text;
        Date created;
        boolean read; // by the other participant
    }

    /** A notification for {@code to} about what {@code from} did to a post or a comment. */
    private static class Notice {
        User to, from;
        String type, text;
        Post post;
        Comment comment; // null when it is about the post
        Date created;
        boolean unread = true;
    }

    /** An answer other than 200, with the error body {"error": message}. */
    @SuppressWarnings("serial")
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final String apiKey;
    private final String salt;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;
    private String baseUrl;
    private long clock; // while seeding: the made-up time of the last action, else 0
    private int lastPostId, lastCommentId, lastMessageId;

    private final List<User> users = new ArrayList<>();
    private final List<Stream> streams = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();

    private BeekeeperBackendStub(String apiKey, String salt) {
        this.apiKey = apiKey;
        this.salt = salt;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Starts a stub on 127.0.0.1 (a free port) that accepts this API key and device salt. */
    public static BeekeeperBackendStub start(String apiKey, String salt) {
        BeekeeperBackendStub stub = new BeekeeperBackendStub(apiKey, salt);
        try {
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.server.createContext("/", stub::handle);
        stub.baseUrl = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        stub.seed();
        stub.server.start();
        return stub;
    }

    /** The base URL for BeekeeperConfig.setBaseUrl (no trailing slash: the SDK appends "/users/me" etc.). */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues an SSO session for the user with this mail: the SDK sends it as Cookie: login=&lt;token&gt;. */
    public synchronized String createSession(String mail) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, byMail(mail));
        return token;
    }

    /** The current mail confirmation code of the user with this mail (null once confirmed). */
    public synchronized String getConfirmationCode(String mail) {
        return byMail(mail).code;
    }

    public synchronized boolean isConfirmed(String mail) {
        return byMail(mail).confirmed;
    }

    public synchronized int countPosts(int streamId) {
        int n = 0;
        for (Post p : posts) {
            if (p.stream.id == streamId) n++;
        }
        return n;
    }

    public synchronized int countMessages(int conversationId) {
        return conversations.get(conversationId - 1).messages.size();
    }

    // ================= starting state =================

    private void seed() {
        clock = (System.currentTimeMillis() / 1000 - 2 * 24 * 3600) * 1000;
        User monkey = addUser("monkey@demo.example", "monkey", "Monkey");
        User bea = addUser("bea@demo.example", "bea", "Bea Keeper");
        monkey.confirmed = bea.confirmed = true;
        monkey.fields = fields(monkey.fields, JsonParser.parseString(
                "[{'key':'department','value':'Testing'},{'key':'birthday','value':'2010-04-01'},{'key':'team','value':'1'}]"));
        bea.fields = fields(bea.fields, JsonParser.parseString("[{'key':'department','value':'Hive'},{'key':'team','value':'2'}]"));
        addStream("General", true);
        addStream("Announcements", false);
        photos.add(PHOTO);
        for (int i = 1; i <= 12; i++) {
            addPost(i % 2 == 1 ? monkey : bea, streams.get(0), "Post " + i, "The text of post number " + i + ".",
                    i == 7 ? baseUrl + "/photos/1" : null);
        }
        addPost(bea, streams.get(1), "Welcome", "Welcome to the demo community!", null);
        addPost(bea, streams.get(1), "Fair play", "Be kind to each other.", null);
        addComment(bea, post(5), "Answered, so this one is closed now.");
        post(5).closed = true;
        like(bea, post(9));
        addComment(bea, post(11), "Nice one!");
        like(bea, post(11));
        like(bea, addComment(monkey, post(12), "Thanks for sharing."));
        addComment(bea, post(12), "Glad you like it.");
        Conversation c = addConversation(bea, monkey);
        for (int i = 1; i <= 15; i++) {
            addMessage(c, i % 2 == 1 ? bea : monkey, "Message " + i).read = i < 15;
        }
        clock = 0;
    }

    private Date now() {
        if (clock > 0) {
            return new Date(clock += 23 * 60 * 1000);
        }
        return new Date(System.currentTimeMillis() / 1000 * 1000); // whole seconds, as on the wire
    }

    // ================= actions =================

    private User addUser(String mail, String password, String name) {
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.mail = mail;
        u.password = password;
        u.name = name;
        u.created = now();
        users.add(u);
        return u;
    }

    private void addStream(String name, boolean canPost) {
        Stream s = new Stream();
        s.id = streams.size() + 1;
        s.name = name;
        s.canPost = canPost;
        s.created = now();
        streams.add(s);
    }

    private Post addPost(User u, Stream s, String title, String text, String photo) {
        Post p = new Post();
        p.id = ++lastPostId;
        p.stream = s;
        p.author = u;
        p.title = title;
        p.text = text;
        p.photo = photo;
        p.created = now();
        p.subscribers.add(u);
        p.readers.add(u);
        posts.add(p);
        return p;
    }

    /** Adds a comment; the commenter follows the post, and its other followers are notified. */
    private Comment addComment(User u, Post p, String text) {
        Comment c = new Comment();
        c.id = ++lastCommentId;
        c.post = p;
        c.author = u;
        c.text = text;
        c.created = now();
        comments.add(c);
        p.subscribers.add(u);
        for (User s : p.subscribers) {
            if (s == p.author && s != u) {
                notify(s, u, "commented_on_your_post", p, c, u.name + " commented on your post: " + p.title);
            } else if (s != u) {
                notify(s, u, "also_commented_on_post", p, c, u.name + " also commented on: " + p.title);
            }
        }
        return c;
    }

    private void like(User u, Post p) {
        if (p.likes.add(u)) {
            p.subscribers.add(u);
            if (p.author != u) {
                notify(p.author, u, "liked_your_post", p, null, u.name + " likes your post: " + p.title);
            }
        }
    }

    private void like(User u, Comment c) {
        if (c.likes.add(u) && c.author != u) {
            notify(c.author, u, "liked_your_comment", c.post, c, u.name + " likes your comment: " + c.text);
        }
    }

    private void notify(User to, User from, String type, Post post, Comment comment, String text) {
        Notice n = new Notice();
        n.to = to;
        n.from = from;
        n.type = type;
        n.post = post;
        n.comment = comment;
        n.text = text;
        n.created = now();
        notices.add(n);
    }

    private Conversation addConversation(User a, User b) {
        Conversation c = new Conversation();
        c.id = conversations.size() + 1;
        c.a = a;
        c.b = b;
        conversations.add(c);
        return c;
    }

    private Message addMessage(Conversation c, User from, String text) {
        Message m = new Message();
        m.id = ++lastMessageId;
        m.from = from;
        m.text = text;
        m.created = now();
        c.messages.add(m);
        return m;
    }

    private void newCode(User u) {
        u.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("BeekeeperBackendStub: mail confirmation code for " + u.mail + ": " + u.code);
    }

    /** Copies the fields of {@code base} and sets the values given (a Field[] of key and value) by key. */
    private JsonArray fields(JsonArray base, JsonElement given) {
        JsonArray out = base.deepCopy();
        if (given != null && given.isJsonArray()) {
            for (JsonElement f : out) {
                for (JsonElement g : given.getAsJsonArray()) {
                    JsonObject go = g.getAsJsonObject();
                    if (go.get("key").equals(f.getAsJsonObject().get("key")) && go.has("value")) {
                        f.getAsJsonObject().add("value", go.get("value"));
                    }
                }
            }
        }
        return out;
    }

    // ================= HTTP =================

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, UTF_8);
            StringBuilder r = new StringBuilder(ex.getRequestMethod()).append(' ');
            List<Integer> ids = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().substring(1).split("/")) {
                boolean number = s.matches("\\d+");
                if (number) ids.add(Integer.valueOf(s));
                r.append('/').append(number ? "#" : s);
            }
            String route = r.toString(); // e.g. "POST /posts/#/like"
            int id = ids.isEmpty() ? 0 : ids.get(0);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());

            if (route.equals("GET /photos/#")) { // Universal Image Loader sends no key
                send(ex, 200, "image/png", photos.get(id - 1));
                return;
            }
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("key"))) throw new Fail(401, "Wrong API key");
            if (route.equals("GET /avatars/#") || route.equals("GET /logo")) {
                send(ex, 200, "image/png", route.equals("GET /logo") ? LOGO : AVATARS[id % AVATARS.length]);
                return;
            }
            User me = null;
            if (!route.equals("GET /config") && !route.equals("GET /customfields/signup") && !route.equals("POST /users")) {
                me = authenticate(ex);
                if (me == null) throw new Fail(401, "Wrong login");
                if (me.mail != null && !me.confirmed && !route.endsWith(" /users/me/confirm")) {
                    throw new Fail(402, "Please confirm your mail address first");
                }
            }

            JsonElement answer = switch (route) {
                case "GET /config" -> config();
                case "GET /customfields/signup" -> JsonParser.parseString(SIGNUP_FIELDS);
                case "POST /users" -> signUp(json(text));
                case "GET /users/me" -> userJson(me, me);
                case "PUT /users/me" -> registerMail(me, json(text));
                case "POST /users/me/confirm" -> confirm(me, params(text).get("code"));
                case "GET /users/me/confirm" -> {
                    newCode(me);
                    yield null;
                }
                case "GET /users/#" -> userJson(user(id), me);
                case "PUT /users/#" -> updateUser(user(id), me, json(text));
                case "GET /profiles/#" -> profile(user(id));
                case "PUT /devices" -> {
                    JsonObject d = json(text);
                    String now = dateFormat.format(now());
                    d.addProperty("created", me.device == null ? now : me.device.get("created").getAsString());
                    d.addProperty("modified", now);
                    yield me.device = d;
                }
                case "GET /status" -> status(me);
                case "GET /notifications" -> notifications(me);
                case "GET /streams" -> {
                    JsonArray a = new JsonArray();
                    for (Stream s : streams) a.add(streamJson(s, me));
                    yield a;
                }
                case "GET /streams/#/posts" -> streamPosts(stream(id), me, q);
                case "POST /streams/#/posts" -> {
                    Stream s = stream(id);
                    Map<String, String> f = params(text);
                    if (!s.canPost) throw new Fail(403, "You cannot post in this stream");
                    if (blank(f.get("title")) || blank(f.get("text"))) throw new Fail(400, "Title and text are needed");
                    addPost(me, s, f.get("title"), f.get("text"), f.get("photo"));
                    yield obj("streamid", s.id);
                }
                case "POST /photos" -> {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    String raw = new String(body, ISO_8859_1);
                    int part = raw.indexOf("name=\"photo\"");
                    if (part < 0) throw new Fail(400, "No photo");
                    int start = raw.indexOf("\r\n\r\n", part) + 4;
                    int end = raw.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                    photos.add(Arrays.copyOfRange(body, start, end));
                    yield obj("url", baseUrl + "/photos/" + photos.size());
                }
                case "GET /posts/#" -> {
                    post(id).readers.add(me);
                    yield postJson(post(id), me);
                }
                case "DELETE /posts/#" -> {
                    Post p = post(id);
                    if (p.author != me) throw new Fail(403, "This is not your post");
                    posts.remove(p);
                    comments.removeIf(c -> c.post == p);
                    notices.removeIf(n -> n.post == p);
                    yield null;
                }
                case "POST /posts/#/like" -> {
                    like(me, post(id));
                    yield postJson(post(id), me);
                }
                case "DELETE /posts/#/like" -> {
                    post(id).likes.remove(me);
                    yield postJson(post(id), me);
                }
                case "POST /posts/#/subscribe" -> {
                    post(id).subscribers.add(me);
                    yield postJson(post(id), me);
                }
                case "DELETE /posts/#/subscribe" -> {
                    post(id).subscribers.remove(me);
                    yield postJson(post(id), me);
                }
                case "POST /posts/#/report" -> {
                    post(id).reporters.add(me);
                    yield postJson(post(id), me);
                }
                case "POST /posts/#/comments" -> {
                    if (post(id).closed) throw new Fail(403, "This post is closed");
                    yield commentJson(addComment(me, post(id), params(text).get("text")), me);
                }
                case "POST /comments/#/like" -> {
                    like(me, comment(id));
                    yield commentJson(comment(id), me);
                }
                case "DELETE /comments/#/like" -> {
                    comment(id).likes.remove(me);
                    yield commentJson(comment(id), me);
                }
                case "POST /comments/#/report" -> {
                    comment(id).reporters.add(me);
                    yield commentJson(comment(id), me);
                }
                case "DELETE /comments/#" -> {
                    Comment c = comment(id);
                    if (c.author != me) throw new Fail(403, "This is not your comment");
                    comments.remove(c);
                    notices.removeIf(n -> n.comment == c);
                    yield null;
                }
                case "GET /conversations" -> conversations(me, q);
                case "POST /conversations" -> createConversation(me, params(text));
                case "GET /conversations/#/messages" -> messages(conversation(id, me), me, q);
                case "POST /conversations/#/messages" ->
                        messageJson(addMessage(conversation(id, me), me, params(text).get("text")), me);
                default -> throw new Fail(404, "Not found: " + route);
            };
            send(ex, 200, "application/json; charset=UTF-8", answer == null ? null : gson.toJson(answer).getBytes(UTF_8));
        } catch (Fail f) {
            send(ex, f.status, "application/json; charset=UTF-8", gson.toJson(obj("error", f.getMessage())).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "application/json; charset=UTF-8", gson.toJson(obj("error", "Bad request: " + e)).getBytes(UTF_8));
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) ex.getResponseBody().write(data);
        ex.close();
    }

    /** The caller, from Authorization Basic (mail:password), Device (id:hash) or Cookie (login=token); else null. */
    private User authenticate(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        if (auth.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
            User u = byMail(login[0]);
            return u != null && login.length == 2 && login[1].equals(u.password) ? u : null;
        }
        if (auth.startsWith("Device ")) {
            String[] device = new String(Base64.getDecoder().decode(auth.substring(7)), UTF_8).split(":", 2);
            // as Beekeeper.getDeviceHash: the first 10 hex digits of SHA-1(salt + device id)
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((salt + device[0]).getBytes(UTF_8))) {
                hash.append(String.format("%02x", b));
            }
            if (device.length < 2 || !device[1].equals(hash.substring(0, 10))) return null;
            for (User u : users) {
                if (device[0].equals(u.deviceId)) return u;
            }
            User u = addUser(null, null, null);
            u.name = "Guest " + u.id;
            u.deviceId = device[0];
            return u;
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (auth.equals("Cookie") && cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("login=")) return sessions.get(c.trim().substring(6));
            }
        }
        return null;
    }

    // ================= requests =================

    private JsonElement signUp(JsonObject r) {
        String mail = str(r, "email"), password = str(r, "password");
        if (blank(mail) || blank(password) || byMail(mail) != null) throw new Fail(400, "This mail address cannot be used");
        User u = addUser(mail, password, blank(str(r, "name")) ? mail : str(r, "name"));
        u.fields = fields(u.fields, r.get("custom_fields"));
        newCode(u);
        throw new Fail(402, "Please confirm your mail address with the code sent to it");
    }

    private JsonElement registerMail(User me, JsonObject r) {
        String mail = str(r, "email"), password = str(r, "password");
        User other = byMail(mail);
        if (blank(mail) || blank(password) || (other != null && other != me)) throw new Fail(400, "This mail address cannot be used");
        me.mail = mail;
        me.password = password;
        me.confirmed = false;
        newCode(me);
        return userJson(me, me);
    }

    private JsonElement confirm(User me, String code) {
        if (code == null || !code.equals(me.code)) throw new Fail(400, "Wrong code");
        me.confirmed = true;
        me.code = null;
        return null;
    }

    private JsonElement updateUser(User u, User me, JsonObject r) {
        if (u != me) throw new Fail(403, "You can only change your own user");
        if (!blank(str(r, "name"))) u.name = str(r, "name");
        if (r.has("gender")) u.gender = str(r, "gender");
        if (r.has("notifications")) u.notifications = r.get("notifications").getAsBoolean();
        if (r.has("newsletter")) u.newsletter = r.get("newsletter").getAsBoolean();
        if (r.has("push")) u.push = r.get("push").getAsBoolean();
        u.fields = fields(u.fields, r.get("custom_fields"));
        return userJson(u, me);
    }

    private JsonObject config() {
        return obj("general", obj("name", "Demo Community", "tagline", "Buzzing since 2014", "url", baseUrl,
                        "subdomain", "demo", "supprot_email", "support@demo.example"),
                "integrations", obj("ganalytics", "", "fbappid", ""),
                "feature_flags", obj("anonymous_mode", false, "experimental", false, "demo", true, "photo_upload", true),
                "styling", obj("color", "#f5a623", "color_background", "#ffffff", "logo", baseUrl + "/logo",
                        "favicon", baseUrl + "/logo", "appicon", baseUrl + "/logo"));
    }

    private JsonObject status(User me) {
        int messages = 0, unread = 0;
        for (Conversation c : conversations) {
            if (c.a == me || c.b == me) messages += unread(c, me);
        }
        for (Notice n : notices) {
            if (n.to == me && n.unread) unread++;
        }
        return obj("unread_messages", messages, "notifications", unread);
    }

    /** The caller's notifications, newest first; reading them marks them read. */
    private JsonArray notifications(User me) {
        JsonArray a = new JsonArray();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (n.to == me) {
                a.add(obj("avatar", avatar(n.from), "profile", n.from.id, "text", n.text, "notification_type", n.type,
                        "unread", n.unread, "data_type", n.comment == null ? "post" : "comment",
                        "data_id", n.comment == null ? n.post.id : n.comment.id, "postid", n.post.id, "created", n.created));
                n.unread = false;
            }
        }
        return a;
    }

    /** Newest first: the 10 newest, or the limit newest older than before, or all newer than after. */
    private JsonArray streamPosts(Stream s, User me, Map<String, String> q) throws ParseException {
        Date before = date(q.get("before")), after = date(q.get("after"));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : after != null ? Integer.MAX_VALUE : 10;
        JsonArray a = new JsonArray();
        for (int i = posts.size() - 1; i >= 0 && a.size() < limit; i--) {
            Post p = posts.get(i);
            if (p.stream == s && (before == null || p.created.before(before)) && (after == null || p.created.after(after))) {
                a.add(postJson(p, me));
            }
        }
        return a;
    }

    private JsonObject profile(User u) {
        int posted = 0, commented = 0, liked = 0; // liked: the likes the user gave
        for (Post p : posts) {
            if (p.author == u) posted++;
            if (p.likes.contains(u)) liked++;
        }
        for (Comment c : comments) {
            if (c.author == u) commented++;
            if (c.likes.contains(u)) liked++;
        }
        return obj("user", obj("name", u.name, "avatar", avatar(u), "role", "member", "total_posts", posted,
                "total_comments", commented, "total_likes", liked, "created", u.created, "confirmed", u.confirmed,
                "custom_fields", u.fields));
    }

    /** The caller's conversations, last modified first: 10, or the limit next older than before. */
    private JsonArray conversations(User me, Map<String, String> q) throws ParseException {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.a == me || c.b == me) mine.add(c);
        }
        mine.sort(Comparator.comparing((Conversation c) -> last(c).created).thenComparing(c -> c.id).reversed());
        Date before = date(q.get("before"));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
        JsonArray a = new JsonArray();
        for (Conversation c : mine) {
            if (a.size() < limit && (before == null || last(c).created.before(before))) a.add(conversationJson(c, me));
        }
        return a;
    }

    private JsonObject createConversation(User me, Map<String, String> f) {
        Post p = post(Integer.parseInt(f.get("postid")));
        User other = f.containsKey("commentid") ? comment(Integer.parseInt(f.get("commentid"))).author : p.author;
        if (other == me) throw new Fail(400, "You cannot write to yourself");
        Conversation c = addConversation(me, other);
        addMessage(c, me, f.get("text"));
        return conversationJson(c, me);
    }

    /**
     * The 10 newest messages oldest first, or the limit newest at or before {@code before}, newest first.
     * Reading them marks the other's messages read.
     */
    private JsonArray messages(Conversation c, User me, Map<String, String> q) throws ParseException {
        Date before = date(q.get("before"));
        List<Message> ms = c.messages;
        JsonArray a = new JsonArray();
        if (before == null) {
            for (Message m : ms.subList(Math.max(0, ms.size() - 10), ms.size())) a.add(messageJson(m, me));
        } else {
            int limit = Integer.parseInt(q.get("limit"));
            for (int i = ms.size() - 1; i >= 0 && a.size() < limit; i--) {
                if (!ms.get(i).created.after(before)) a.add(messageJson(ms.get(i), me));
            }
        }
        for (Message m : ms) {
            if (m.from != me) m.read = true;
        }
        return a;
    }

    // ================= JSON of the model classes, from the caller's view =================

    private JsonObject userJson(User u, User me) {
        return obj("id", u.id, "email", u == me ? u.mail : null, "name", u.name, "gender", u.gender,
                "notifications", u.notifications, "newsletter", u.newsletter, "push", u.push, "anonymous", false,
                "role", "member", "avatar", avatar(u), "confirmed", u.confirmed, "created", u.created,
                "custom_fields", u.fields);
    }

    private JsonObject streamJson(Stream s, User me) {
        int unread = 0;
        for (Post p : posts) {
            if (p.stream == s && !p.readers.contains(me)) unread++;
        }
        return obj("id", s.id, "name", s.name, "unread", unread, "hidden", false, "created", s.created,
                "can_user_post", s.canPost);
    }

    private JsonObject postJson(Post p, User me) {
        JsonArray cs = new JsonArray();
        for (Comment c : comments) {
            if (c.post == p) cs.add(commentJson(c, me));
        }
        return obj("id", p.id, "title", p.title, "text", p.text, "name", p.author.name, "avatar", avatar(p.author),
                "photo", p.photo, "anonymous", false, "streamid", p.stream.id, "comment_count", cs.size(),
                "like_count", p.likes.size(), "report_count", p.reporters.size(), "unread", !p.readers.contains(me),
                "subscribed_by_user", p.subscribers.contains(me), "liked_by_user", p.likes.contains(me),
                "posted_by_user", p.author == me, "moderated", false, "reported_by_user", p.reporters.contains(me),
                "type", p.photo == null ? "text" : "photo", "created", p.created, "profile", p.author.id,
                "source", "beekeeper", "reportable", p.author != me, "closed", p.closed, "comments", cs);
    }

    private JsonObject commentJson(Comment c, User me) {
        return obj("id", c.id, "text", c.text, "name", c.author.name, "profile", c.author.id, "avatar", avatar(c.author),
                "like_count", c.likes.size(), "report_count", c.reporters.size(), "anonymous", false,
                "posted_by_user", c.author == me, "moderated", false, "liked_by_user", c.likes.contains(me),
                "reported_by_user", c.reporters.contains(me), "postid", c.post.id, "created", c.created,
                "reportable", c.author != me, "source", "beekeeper");
    }

    private JsonObject conversationJson(Conversation c, User me) {
        User other = c.a == me ? c.b : c.a;
        Message last = last(c);
        return obj("id", c.id, "avatar", avatar(other), "name", other.name, "snippet", last.text,
                "replied", last.from == me, "unread", unread(c, me), "modified", last.created, "profile", other.id);
    }

    private JsonObject messageJson(Message m, User me) {
        return obj("id", m.id, "name", m.from.name, "profile", m.from.id, "avatar", avatar(m.from), "text", m.text,
                "sent_by_user", m.from == me, "created", m.created);
    }

    /** A JsonObject of key/value pairs; null values are left out, dates formatted as DateDeserializer reads them. */
    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Date d) o.addProperty(k, dateFormat.format(d));
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    // ================= small helpers =================

    private String avatar(User u) {
        return baseUrl + "/avatars/" + u.id;
    }

    private int unread(Conversation c, User me) {
        int n = 0;
        for (Message m : c.messages) {
            if (m.from != me && !m.read) n++;
        }
        return n;
    }

    private static Message last(Conversation c) {
        return c.messages.get(c.messages.size() - 1);
    }

    private User byMail(String mail) {
        for (User u : users) {
            if (u.mail != null && u.mail.equalsIgnoreCase(mail)) return u;
        }
        return null;
    }

    private User user(int id) {
        for (User u : users) {
            if (u.id.equals(String.valueOf(id))) return u;
        }
        throw new Fail(404, "No such user");
    }

    private Stream stream(int id) {
        for (Stream s : streams) {
            if (s.id == id) return s;
        }
        throw new Fail(404, "No such stream");
    }

    private Post post(int id) {
        for (Post p : posts) {
            if (p.id == id) return p;
        }
        throw new Fail(404, "No such post");
    }

    private Comment comment(int id) {
        for (Comment c : comments) {
            if (c.id == id) return c;
        }
        throw new Fail(404, "No such comment");
    }

    private Conversation conversation(int id, User me) {
        for (Conversation c : conversations) {
            if (c.id == id && (c.a == me || c.b == me)) return c;
        }
        throw new Fail(404, "No such conversation");
    }

    private Date date(String s) throws ParseException {
        return s == null ? null : dateFormat.parse(s);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** One of the stand-in images in stubs/resources. */
    private static byte[] png(String name) {
        try (InputStream in = BeekeeperBackendStub.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes a query string or a form body. */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return m;
    }
}
