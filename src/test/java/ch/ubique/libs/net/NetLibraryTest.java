/*
 * Tests the net package's HTTP loaders end to end against an in-process HttpServer on an ephemeral
 * loopback port. Each test registers a Reply per path in replies. The one root handler records
 * every request (method, path, headers, body) into requests and then runs the matching reply, or
 * an empty 404 when none is set. Tests check both what the loaders return and what the server saw,
 * using requestsTo to count or inspect hits per path. Setup points the file cache at a fresh
 * temporary folder with a 4 MiB quota, so cache state never carries over between tests.
 */
package ch.ubique.libs.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import ch.ubique.libs.gson.JsonParseException;
import ch.ubique.libs.net.annotation.AnnotationChecker;
import ch.ubique.libs.net.annotation.NotNull;
import ch.ubique.libs.net.exception.AnnotationViolatedException;
import ch.ubique.libs.net.exception.CancelledException;
import ch.ubique.libs.net.exception.IllegalAnnotationUsageError;
import ch.ubique.libs.net.exception.StatusCodeException;
import ch.ubique.libs.net.request.HttpPostGson;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The net library (job 15) against a tiny HTTP server on 127.0.0.1 whose answer each test sets per path. */
@RunWith(RobolectricTestRunner.class)
public class NetLibraryTest {

    /**
     * Writes a whole response on the exchange; the handler closes the exchange afterwards, so a
     * reply only sends headers and body.
     */
    interface Reply {
        void send(HttpExchange ex) throws Exception;
    }

    /**
     * Snapshot of one received request; the body is always decoded as UTF-8, whatever charset the
     * request declared.
     */
    static class Req {
        String method, path, body;
        Headers headers;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ExecutorService executor;
    /**
     * Read on server threads while tests write it, hence the concurrent map; replacing an entry
     * mid-test changes what later requests to that path receive.
     */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /**
     * All requests in arrival order across every path; copy-on-write lets tests stream it while
     * server threads append.
     */
    private final List<Req> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url reads back; backlog 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a reply that blocks, as in
        // slowServerTimesOut, does not hold up other exchanges.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.headers = ex.getRequestHeaders();
            // The body is read before replying, so the record is complete before the client gets
            // its answer and tests asserting after load() see it.
            r.body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            requests.add(r);
            try {
                // Unmatched paths get an empty 404.
                replies.getOrDefault(r.path, reply(404, "")).send(ex);
            } catch (Exception e) {
                // Reply.send may throw any exception but the handler may only throw IOException,
                // so it is wrapped.
                throw new IOException(e);
            } finally {
                // Closing in finally ends the exchange even when the reply failed.
                ex.close();
            }
        });
        server.start();
        // Each test gets its own cache root; lastUsedAgo expects the cache index database under it
        // at ubq/cache.db.
        CachedFileLoader.setCacheDirectory(tmp.getRoot());
        CachedFileLoader.setMaxCacheSize(4 * 1024 * 1024);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts handler threads still blocked inside a reply.
        executor.shutdownNow();
    }

    /**
     * Headers come as alternating name and value; an odd count throws on the last name.
     */
    private static Reply reply(int status, byte[] body, String... headers) {
        return ex -> {
            for (int i = 0; i < headers.length; i += 2)
                ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            // HttpServer reads -1 as no body, while 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        };
    }

    private static Reply reply(int status, String body, String... headers) {
        return reply(status, body.getBytes(UTF_8), headers);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Void result: tests judge these loaders by their destination file and loadedFromCache rather
     * than a return value.
     */
    private CachedFileLoader<Void> cached(String path) {
        return new CachedFileLoader<>(new HttpGet(url(path)));
    }

    private GsonLoader<String[]> gson(String path) {
        return new GsonLoader<>(new HttpGet(url(path)), String[].class);
    }

    private List<Req> requestsTo(String path) {
        return requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /**
     * Anonymous HttpLoader whose load collects what loadToOutputStream writes and decodes it as
     * UTF-8.
     */
    private static String text(String url) throws Exception {
        return new HttpLoader<String>(new HttpGet(url)) {
            @Override
            public String load() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                loadToOutputStream(out);
                return out.toString(UTF_8);
            }
        }.load();
    }

    /**
     * Whole seconds since the epoch, the unit of the custom cache specs and the lastaccess column;
     * dates multiply it back by 1000.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each round so
     * callbacks posted there run; the last idle catches one posted after the final check.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    // ---- HttpLoader, PingRequest, FileLoader, HttpPostGson

    @Test
    public void non2xxStatusThrowsStatusCodeExceptionWithTheBody() throws Exception {
        // A 2xx reply with no body must load without error.
        replies.put("/ok", reply(204, ""));
        replies.put("/gone", reply(404, "{\"error\":\"gone\"}"));

        new PingRequest(new HttpGet(url("/ok"))).load();
        // The exception carries both the status and the response body as a string.
        StatusCodeException e = assertThrows(StatusCodeException.class,
                () -> new PingRequest(new HttpGet(url("/gone"))).load());
        assertEquals(404, e.getStatusCode());
        assertEquals("{\"error\":\"gone\"}", e.getResponseString());
    }

    @Test
    public void bodyIsUnzippedAndConvertedToUtf8() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("zipped Grüezi".getBytes(UTF_8));
        }
        // The gzip encoding header makes the client unzip; the test also checks that gzip was
        // offered in Accept-Encoding.
        replies.put("/gzip", reply(200, zipped.toByteArray(), "Content-Encoding", "gzip",
                "Content-Type", "text/plain; charset=UTF-8"));
        // In ISO-8859-1 the ü is one byte that is not valid UTF-8, so the expected text comes back
        // only if the declared charset is honoured.
        replies.put("/latin1", reply(200, "Grüezi".getBytes(ISO_8859_1), "Content-Type", "text/plain; charset=ISO-8859-1"));

        assertEquals("zipped Grüezi", text(url("/gzip")));
        assertTrue(requestsTo("/gzip").get(0).headers.getFirst("Accept-Encoding").contains("gzip"));
        assertEquals("Grüezi", text(url("/latin1")));
    }

    @Test
    public void fileLoaderReportsProgressAndLeavesNoFileWhenCancelled() throws Exception {
        replies.put("/file", reply(200, "x".repeat(10000)));
        File dest = new File(tmp.getRoot(), "dl/file.txt");
        List<Float> progress = new ArrayList<>();
        new FileLoader<Void>(new HttpGet(url("/file")), dest).setProgressCallback(new Loader.ProgressCallback() {
            @Override
            protected void onProgress(float p) {
                progress.add(p);
            }
        }).load();
        assertEquals(10000, dest.length());
        // Only the first and last reports are pinned, 0 before any bytes and 1 at the end; the
        // count in between is left to the loader.
        assertEquals(List.of(0f, 1f), List.of(progress.get(0), progress.get(progress.size() - 1)));

        // cancelled while reading: neither the file nor a part file is left; cancelled before: no request
        Loader.Canceller canceller = new Loader.Canceller();
        File other = new File(tmp.getRoot(), "dl/other.txt");
        FileLoader<Void> cancelled = new FileLoader<>(new HttpGet(url("/file")), other);
        // Cancelling from the first progress report cancels while the body is being read.
        cancelled.setCanceller(canceller).setProgressCallback(new Loader.ProgressCallback() {
            @Override
            protected void onProgress(float p) {
                canceller.cancel();
            }
        });
        assertThrows(CancelledException.class, cancelled::load);
        assertFalse(other.exists() || new File(other + ".part").exists());
        // The canceller stays cancelled, so this load throws before sending anything; hence 2
        // requests, one from the full load and one from the load cancelled while reading.
        assertThrows(CancelledException.class, cancelled::load);
        assertEquals(2, requestsTo("/file").size());
    }

    @Test
    public void slowServerTimesOut() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        replies.put("/slow", ex -> {
            // The wait is bounded at 5 s, so the handler thread ends even if countDown never
            // comes.
            release.await(5, TimeUnit.SECONDS);
            reply(200, "late").send(ex);
        });
        try {
            // The client gives up while the handler still holds the response back.
            assertThrows(SocketTimeoutException.class,
                    () -> new PingRequest(new HttpGet(url("/slow"))).setTimeout(200).load());
        } finally {
            // Releasing in finally lets the handler thread finish even when the assertion fails.
            release.countDown();
        }
    }

    @Test
    public void httpPostGsonSendsTheObjectAsJson() throws Exception {
        replies.put("/posts", reply(201, ""));
        // A one-entry map keeps the JSON key order fixed for the exact body comparison.
        new PingRequest(new HttpPostGson(url("/posts"), Map.of("title", "Grüezi"))).load();

        Req r = requestsTo("/posts").get(0);
        assertEquals("POST", r.method);
        assertEquals("application/json", r.headers.getFirst("Content-Type"));
        // The raw body is decoded as UTF-8, so this passes only if ü was sent in UTF-8.
        assertEquals("{\"title\":\"Grüezi\"}", r.body);
    }

    /** a TLS socket factory that speaks plain HTTP: https:// reaches the test server only through it */
    static class PlainAsTls extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) {
            // Returning the plain socket unchanged means no TLS handshake ever happens.
            return socket;
        }
    }

    @Test
    public void theSetSslSocketFactoryIsUsedForHttps() throws Exception {
        replies.put("/tls", reply(200, "through the factory"));
        HttpLoader.setSslSocketFactory(new PlainAsTls());
        try {
            // The server speaks only plain HTTP, so this https URL loads only if the installed
            // factory is used.
            assertEquals("through the factory", text(url("/tls").replace("http:", "https:")));
        } finally {
            // The factory is static, so it is cleared in finally to keep it out of later tests.
            HttpLoader.setSslSocketFactory(null);
        }
    }

    // ---- CachedFileLoader

    /** loads twice with new loaders; true if the second load came from the cache without a request */
    private boolean secondLoadFromCache(String path, CachedFileLoader<Void> first, boolean... pull) throws Exception {
        first.load();
        assertFalse(first.loadedFromCache());
        // Passing any pull value forces a refresh on the second loader.
        CachedFileLoader<Void> second = cached(path).setForceAttemptToRefresh(pull.length > 0);
        second.load();
        // Served from cache exactly when the server saw only the first request.
        assertEquals(second.loadedFromCache(), requestsTo(path).size() == 1);
        return second.loadedFromCache();
    }

    @Test
    public void freshCopyIsServedWithoutRequestUntilItExpires() throws Exception {
        replies.put("/maxage", reply(200, "a", "Cache-Control", "public, max-age=60"));
        // Expires is set 60 s ahead in HTTP date format.
        replies.put("/expires", reply(200, "b", "Expires", DateUtils.formatDate(new Date((now() + 60) * 1000))));
        // No cache headers; freshness comes only from setMaxAge(60) below.
        replies.put("/setmaxage", reply(200, "d"));
        replies.put("/none", reply(200, "e"));
        replies.put("/pull", reply(200, "f", "Cache-Control", "max-age=60"));

        assertTrue(secondLoadFromCache("/maxage", cached("/maxage")));
        assertTrue(secondLoadFromCache("/expires", cached("/expires")));
        assertTrue(secondLoadFromCache("/setmaxage", cached("/setmaxage").setMaxAge(60)));
        // Without any freshness source the second load goes to the server.
        assertFalse(secondLoadFromCache("/none", cached("/none")));
        // Forcing a refresh overrides max-age=60, so the second load still sends a request.
        assertFalse(secondLoadFromCache("/pull", cached("/pull"), true)); // pull to refresh
    }

    @Test
    public void expiredCopyIsRevalidatedAndKeptOn304() throws Exception {
        // Built from whole seconds, so the HTTP date round-trips exactly and the If-Modified-Since
        // comparison can use string equality.
        String lastMod = DateUtils.formatDate(new Date((now() - 3600) * 1000));
        replies.put("/etag", reply(200, "v1", "ETag", "\"e1\""));
        replies.put("/lastmod", reply(200, "v1", "Last-Modified", lastMod));
        cached("/etag").load();
        cached("/lastmod").load();
        // The first loads stored the validators; from now on the server only answers 304 with no
        // body.
        replies.put("/etag", reply(304, ""));
        replies.put("/lastmod", reply(304, ""));

        // These entries carry no freshness headers, so these loads must revalidate with a
        // conditional request.
        CachedFileLoader<Void> etag = cached("/etag"), lastmod = cached("/lastmod");
        etag.load();
        lastmod.load();
        // Index 1 is the second, conditional request.
        assertEquals("\"e1\"", requestsTo("/etag").get(1).headers.getFirst("If-None-Match"));
        assertEquals(lastMod, requestsTo("/lastmod").get(1).headers.getFirst("If-Modified-Since"));
        // On 304 the loaders count as served from cache, and the stored copy stays v1.
        assertTrue(etag.loadedFromCache() && lastmod.loadedFromCache());
        assertEquals("v1", read(etag.getDestinationFile()));

        // A 200 to the conditional request replaces the copy.
        replies.put("/etag", reply(200, "v2"));
        CachedFileLoader<Void> changed = cached("/etag");
        changed.load();
        assertFalse(changed.loadedFromCache());
        assertEquals("v2", read(changed.getDestinationFile()));
    }

    @Test
    public void failedRefreshFallsBackToTheCopyButAnExpiredCopyFails() throws Exception {
        replies.put("/due", reply(200, "v1"));
        replies.put("/expired", reply(200, "v1"));
        // The custom specs keep the copy valid for 60 s but make it due for refresh at once.
        new CachedFileLoader<Void>(new HttpGet(url("/due"))) {
            @Override
            protected Long getCustomCacheExpiresSpec(HttpResponse r) {
                return now() + 60;
            }

            @Override
            protected Long getCustomCacheRefreshSpec(HttpResponse r) {
                return now() - 1; // due for refresh already (expiry and refresh from the custom spec)
            }
        }.load();
        cached("/expired").load();
        replies.put("/due", reply(500, "down"));
        replies.put("/expired", reply(500, "down"));

        CachedFileLoader<Void> due = cached("/due");
        due.load();
        // The due copy still triggers a request, but the 500 falls back to the stored v1.
        assertEquals(2, requestsTo("/due").size());
        assertTrue(due.loadedFromCache());
        assertEquals("v1", read(due.getDestinationFile()));
        // The /expired copy had no freshness info, so it cannot serve as a fallback and the 500
        // surfaces.
        assertEquals(500, assertThrows(StatusCodeException.class, () -> cached("/expired").load()).getStatusCode());
    }

    /** as if the entry was last used that many seconds ago */
    private void lastUsedAgo(CachedFileLoader<?> loader, long seconds) {
        // Opens the cache index directly; the cacheindex row is keyed by tag, the destination
        // file's name.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(tmp.getRoot(), "ubq/cache.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE cacheindex SET lastaccess = ? WHERE tag = ?",
                new Object[] { now() - seconds, loader.getDestinationFile().getName() });
        db.close();
    }

    @Test
    public void expiredUnusedEntriesAndThenTheLeastRecentlyUsedAreEvictedPastTheQuota() throws Exception {
        for (String p : new String[] { "/a", "/b", "/c" })
            replies.put(p, reply(200, "x".repeat(100), "Cache-Control", "max-age=600"));
        replies.put("/expired", reply(200, "x"));
        // a and b hold 100 bytes each and expired 1 byte, 201 in all; loading c makes 301, over
        // the 250-byte quota.
        CachedFileLoader.setMaxCacheSize(250);
        CachedFileLoader<Void> a = cached("/a"), b = cached("/b"), expired = cached("/expired"), c = cached("/c");
        a.load();
        b.load();
        expired.load();
        // a is the least recently used (300 s ago), then b (200 s); expired, with no freshness
        // headers, was used most recently (120 s).
        lastUsedAgo(a, 300);
        lastUsedAgo(b, 200);
        lastUsedAgo(expired, 120);

        // Worked: dropping the expired entry leaves 300, still over 250; dropping a leaves 200, so
        // b and c stay.
        c.load(); // 300 bytes > 250: the expired one goes, then the least recently used (a)
        assertFalse(expired.getDestinationFile().exists() || a.getDestinationFile().exists());
        assertTrue(b.getDestinationFile().exists() && c.getDestinationFile().exists());
        CachedFileLoader<Void> b2 = cached("/b");
        b2.load();
        // b survived eviction, so it is still served from cache.
        assertTrue(b2.loadedFromCache());
    }

    @Test
    public void preResultIsTheCachedCopyOrTheDefault() throws Exception {
        File defaultFile = tmp.newFile("default.json");
        Files.write(defaultFile.toPath(), "[\"from file\"]".getBytes(UTF_8));
        replies.put("/pre", reply(200, "[\"fresh\"]"));

        // The string default is parsed as JSON and returned when nothing is cached.
        assertArrayEquals(new String[] { "default" }, gson("/pre").setDefaultResult("[\"default\"]").loadPreResult());
        assertArrayEquals(new String[] { "from file" }, gson("/other").setDefaultResult(defaultFile).loadPreResult());
        // With no cached copy and no default there is no pre-result.
        assertThrows(CachedFileLoader.NoPreResultAvailableException.class, () -> cached("/none").loadPreResult());
        // loadPreResult never touches the network.
        assertTrue(requests.isEmpty());

        gson("/pre").load();
        // Once a copy is cached it wins over the default.
        assertArrayEquals(new String[] { "fresh" }, gson("/pre").setDefaultResult("[\"default\"]").loadPreResult());
    }

    // ---- GsonLoader, AnnotationChecker, AsyncPrevLoader

    static class Named {
        @NotNull
        String name;
    }

    static class Holder {
        /**
         * The array element has a null name, so the checker must descend into array elements to
         * find it.
         */
        Named[] items = { new Named() };
    }

    static class BadUse {
        @NotNull
        int count;
    }

    @Test
    public void gsonLoaderDropsTheCacheEntryWhenTheResultIsUnusable() throws Exception {
        replies.put("/broken", reply(200, "{\"not\": \"an array\"}", "Cache-Control", "max-age=60"));
        replies.put("/unnamed", reply(200, "{\"other\": 1}", "Cache-Control", "max-age=60"));

        GsonLoader<String[]> broken = gson("/broken");
        // An object where an array is expected fails parsing; the loader also asked for JSON via
        // Accept.
        assertThrows(JsonParseException.class, broken::load);
        assertEquals("application/json", requestsTo("/broken").get(0).headers.getFirst("Accept"));
        // The entry is dropped despite max-age=60, so no broken copy can be served later.
        assertFalse(broken.getDestinationFile().exists());

        GsonLoader<Named> unnamed = new GsonLoader<>(new HttpGet(url("/unnamed")), Named.class);
        assertThrows(AnnotationViolatedException.class, unnamed::load);
        assertFalse(unnamed.getDestinationFile().exists());
        // With the entry gone, a fresh loader requests again, giving 2 requests.
        assertThrows(AnnotationViolatedException.class, new GsonLoader<>(new HttpGet(url("/unnamed")), Named.class)::load);
        assertEquals(2, requestsTo("/unnamed").size());
    }

    @Test
    public void annotationCheckerLooksIntoArraysAndRejectsNotNullOnPrimitives() {
        // The exception names the offending field, here the element's name.
        assertEquals("name", assertThrows(AnnotationViolatedException.class,
                () -> AnnotationChecker.checkAnnotations(new Holder())).getMember().getName());
        assertThrows(IllegalAnnotationUsageError.class, () -> AnnotationChecker.checkAnnotations(new BadUse()));
    }

    @Test
    public void asyncPrevLoaderDeliversTheCachedCopyThenTheFreshOneOnTheMainThread() throws Exception {
        replies.put("/streams", reply(200, "[\"old\"]"));
        // The old copy is cached without freshness headers, so the next load also fetches from the
        // server.
        gson("/streams").load();
        replies.put("/streams", reply(200, "[\"new\"]"));
        replies.put("/uncached", reply(200, "[\"only\"]"));

        List<String> results = new CopyOnWriteArrayList<>();
        AsyncLoader.ResultCallback<String[], GsonLoader<String[]>> cb = (result, loader) -> {
            // Asserted inside the callback, so each result must arrive on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result[0]);
        };
        new AsyncPrevLoader<String[]>().setPreResultEnabled(true).setResultCallback(cb).load(gson("/streams"));
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("old", "new"), results);

        results.clear(); // nothing cached: only the fresh result
        // With nothing cached there is no pre-result, only the fresh one.
        new AsyncPrevLoader<String[]>().setPreResultEnabled(true).setResultCallback(cb).load(gson("/uncached"));
        waitFor(() -> results.size() == 1);
        assertEquals(List.of("only"), results);
    }

    // ---- ImageLoader

    @Test
    public void imageLoaderDownsamplesToTheRequiredSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 800 by 400 PNG.
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        replies.put("/photo", reply(200, png.toByteArray(), "Content-Type", "image/png", "Cache-Control", "max-age=60"));

        // With 100 by 100 required, this decodes at 400 by 200, half the stored size.
        Bitmap small = new ImageLoader(new HttpGet(url("/photo"))).setRequiredSize(100, 100).load();
        assertEquals(List.of(400, 200), List.of(small.getWidth(), small.getHeight()));
        // With only a width of 100 required, the result is 200 wide, a quarter of 800.
        assertEquals(200, new ImageLoader(new HttpGet(url("/photo"))).setRequiredWidth(100).load().getWidth());
        // With no required size the image keeps its full 800 width.
        assertEquals(800, new ImageLoader(new HttpGet(url("/photo"))).load().getWidth());
    }
}
