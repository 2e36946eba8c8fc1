package ch.ubique.libs.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import ch.ubique.libs.net.exception.CancelledException;
import ch.ubique.libs.net.exception.StatusCodeException;
import ch.ubique.libs.net.util.FileUtils;
import ch.ubique.libs.net.util.ResourceAccessSynchronization;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;

/**
 * Cache results of a {@link HttpUriRequest} on disk.
 * 
 * The cache has an upper max-size quota (4 MiB by default) and cache entries expire after a certain time (usually
 * determined by the webserver or by a custom {@link #getCustomCacheExpiresSpec(HttpResponse)}), they are removed from
 * the cache if this time span has elapsed. If the cache quota is exceeded, the least recently used entries are removed.
 * 
 * Be sure to call {@link #setCacheDirectory(File)} once to define the path of the disk cache before using CachedLoaders.
 * 
 * @param <T>
 *            Type that
 *            {@code T&nbsp;handleResult(HttpResponse&nbsp;response,&nbsp;HttpContext&nbsp;context)} should return.
 */
public class CachedFileLoader<T> extends FileLoader<T> implements PrevLoader<T> {

    /**
     * Thrown by loadPreResult when no cached file exists and no default result is set.
     */
    public static class NoPreResultAvailableException extends IOException {
        private static final long serialVersionUID = -8928972695837456377L;
    }

    /**
     * {@link Header#getName()} for {@link HttpResponse}'s HTTP Etag header.
     */
    protected static final String HEADER_ETAG = "ETag";

    /**
     * {@link Header#getName()} for the request's If-None-Match header, compared with an {@link HttpResponse}'s ETag
     * header.
     */
    protected static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    /**
     * {@link Header#getName()} for {@link HttpResponse}'s Last-Modified header.
     */
    protected static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * {@link Header#getName()} for the request's If-Modified-Since header, compared with an {@link HttpResponse}'s
     * Last-Modified header.
     */
    protected static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

    /**
     * {@link Header#getName()} for {@link HttpResponse}'s Date header, used by the
     * {@link #getCacheExpiresByHttp(HttpResponse)} implementation to determine the local vs. remote server deltatime.
     */
    protected static final String HEADER_DATE = "Date";

    /**
     * {@link Header#getName()} for {@link HttpResponse}'s Expires header.
     */
    protected static final String HEADER_EXPIRES = "Expires";

    /**
     * {@link Header#getName()} for {@link HttpResponse}'s Cache-Control header.
     */
    protected static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /**
     * Key-Sequence appearing in {@link #HEADER_CACHE_CONTROL} that defines the maximum age this resource is valid in
     * cache.
     */
    protected static final String HEADER_PARAM_MAX_AGE = "max-age=";

    /**
     * Name of the sub-directory that's used for caching in the directory passed to
     * {@link #setCacheDirectory(File)}.
     */
    private static final String CACHE_SUB_DIR = "ubq";

    /**
     * The cache directory that will actually be used for caching.
     */
    private static File cacheDir = null;

    /**
     * Concurrent access to the cache files (read & write) is synchronized with this object. This is used in
     * combination with {@link #cacheDir}.
     */
    private static final ResourceAccessSynchronization cachedFileAccessLock = new ResourceAccessSynchronization();

    /**
     * Maximum cache directory size: 4 MiB by default.
     */
    private static long maxCacheSize = 4 * 1024 * 1024;

    /**
     * Cache Files that have been used in this time span are never collected, even if they exceed the maximum cache size
     * valued defined in {@link #maxCacheSize}.
     */
    private static final long CACHE_LAST_ACCESS_IMMUNITY_TIMESPAN = 60; // 60 secs

    /**
     * string identifying the cache resource associated with this loader.
     */
    private final String cacheTag;

    /**
     * Default content written to the destination file if nothing is cached yet.
     */
    private String defaultResultString;

    /**
     * Default file copied to the destination file if nothing is cached yet.
     */
    private File defaultResultFile;

    /**
     * Whether the resource is always reloaded.
     */
    private boolean forceReload = false;

    /**
     * Whether a reload is always attempted even if a valid cached copy exists.
     */
    private boolean forceAttemptToRefresh = false;

    /**
     * Maximum age in seconds of the cached resource, 0 if not set.
     */
    private long maxage = 0;

    /**
     * Age in seconds after which the cached resource should be refreshed, 0 if not set.
     */
    private long refreshage = 0;

    /**
     * Whether the result was loaded from cache or not.
     */
    private Boolean loadedFromCache = null;

    /**
     * Setup a new CachedLoader for the given HTTP(S) request.
     * 
     * @param request
     *            HTTP(S) request to load result of
     */
    public CachedFileLoader(HttpUriRequest request) {
        super(request, null);
        // The tag is computed from the request as it is now. Headers that load() sets later, such
        // as If-None-Match, do not change which cache file this loader uses.
        this.cacheTag = computeCacheTag(request);
        // cacheDir is read at construction time, so setCacheDirectory must be called before any
        // loader is created. Later calls do not move the file of an existing loader.
        this.setDestinationFile(getCacheFile(this.cacheTag));
    }

    /**
     * Set the Base Cache Directory used by the CachedLoader.
     * 
     * The given directory is only used as directory for cache files - cache files must not be put there, else they will
     * get accidentally deleted.
     * 
     * @param d
     *            directory to use as cache directory
     */
    public static void setCacheDirectory(File d) {
        // Cache files live in their own sub-directory, so clearCache only deletes inside it and
        // not in the directory that was passed in.
        cacheDir = new File(d, CACHE_SUB_DIR);
    }

    /**
     * Set the maximum disk size of the disk cache provided in {@link #cacheDir} ("cache quota").
     * 
     * This is just an upper maximum, if there are more files cached, the least recently used files are erased. The
     * cache management algorithms defines that files that just have been used are retained.
     * 
     * @param bytes
     *            cache quota in bytes
     */
    public static void setMaxCacheSize(long bytes) {
        maxCacheSize = bytes;
    }

    /**
     * Create the cache directory if it doesn't exist.
     * 
     * @throws IllegalStateException
     *             if cacheDir was not set before
     */
    private static void ensureCacheDirectory() {
        // cacheDir is static and has no default. Every path that touches the disk goes through
        // here first.
        if (cacheDir == null) {
            throw new IllegalStateException(
                    "Cache directory not specified. Use CachedFileLoader.setCacheDirectory() to do so.");
        }

        if (!cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Clear the disk cache of previously issued continuous {@link #load()} calls.
     */
    public static void clearCache() {
        ensureCacheDirectory();

        if (cacheDir.isDirectory()) {
            for (File child : cacheDir.listFiles()) {
                // The prefix check keeps the index database and any companion files whose names
                // start with the database name.
                if (!child.getName().startsWith(CacheDatabase.DATABASE_NAME))
                    child.delete();
            }
        }

        // NOTE that the index database is not cleared here, though the cache index is invalid after this.
    }

    /**
     * Set the maximum age of the cached resource (in seconds) that it is used by {@link #load()} instead of being
     * reloaded.
     * 
     * If a {@link #getCustomCacheExpiresSpec(HttpResponse)} is defined, this time is used, else the max age specified
     * is used. If neither is available, the HTTP specification evaluated by
     * {@link #getCacheExpiresByHttp(HttpResponse)} is used.
     * 
     * @param maxage
     *            maximum age in seconds for the resource to be reused from cache
     * @return {@code this} for chaining calls
     * @see #load()
     * @see #getCacheExpiresByHttp(HttpResponse)
     * @see #getCustomCacheExpiresSpec(HttpResponse)
     */
    public CachedFileLoader<T> setMaxAge(long maxage) {
        this.maxage = maxage;
        return this;
    }

    /**
     * Set the age of the cached resource (in seconds) that it should still be refreshed with a new GET request in
     * {@link #load()}, even though it is valid. Though the refresh on the resource <i>is attempted</i>, the old
     * resource is used if the resource cannot be reloaded.
     * 
     * If a {@link #getCustomCacheRefreshSpec(HttpResponse)} is defined, this time is used, else the refresh age
     * specified is used.
     * 
     * A HTTP don't refresh flag is not honored. If this is deemed necessary, you should subclass CachedLoader and
     * adjust {@link #load()}.
     * 
     * @param refreshage
     *            maximum age for the resource to be refreshed in {@link #load()}
     * @return {@code this} for chaining calls
     * @see #load()
     * @see #getCustomCacheRefreshSpec(HttpResponse)
     */
    public CachedFileLoader<T> setRefreshAge(long refreshage) {
        this.refreshage = refreshage;
        return this;
    }

    /**
     * Always force reload the resource from remote when {@link #load()} is called.
     * 
     * @param forceReload
     *            true if always to be reloaded
     * @return {@code this} for chaining calls
     */
    public CachedFileLoader<T> setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
        return this;
    }

    /**
     * Always attempt to reload the resource. Previously cached resources will not be used without issuing the
     * request, the request will always be executed.
     * 
     * Note that this usually doesn't make sense as it will definitely issue more HTTP requests but is provided for
     * completeness.
     * 
     * @param forceAttemptToRefresh
     *            true to always attempt to refresh the resource
     * @return {@code this} for chaining calls
     */
    public CachedFileLoader<T> setForceAttemptToRefresh(boolean forceAttemptToRefresh) {
        this.forceAttemptToRefresh = forceAttemptToRefresh;
        return this;
    }

    /**
     * Specify a fallback result to use if the resource isn't stored in cache.
     * 
     * If the resource has never been loaded, {@link #loadPreResult()} writes the defined string to the destination
     * file.
     * 
     * @param defaultValue
     *            resource to return if actual resource cannot be obtained
     * @return {@code this} for chaining calls
     */
    public CachedFileLoader<T> setDefaultResult(String defaultValue) {
        this.defaultResultString = defaultValue;
        return this;
    }

    /**
     * Specify a fallback result to use if the resource isn't stored in cache.
     * 
     * If the resource has never been loaded, {@link #loadPreResult()} copies the given file to the destination file.
     * 
     * @param defaultValue
     *            resource to return if actual resource cannot be obtained
     * @return {@code this} for chaining calls
     */
    public CachedFileLoader<T> setDefaultResult(File defaultValue) {
        this.defaultResultFile = defaultValue;
        return this;
    }

    /**
     * If desired, specify a custom cache spec (format: same as {@link #getCacheExpiresByHttp(HttpResponse)}) that
     * should be used in favor of the HTTP specified timespans.
     * 
     * This can be used if the default 304 mechanism should be used instead of the Cache-Control / Expires headers, or
     * if the JSON API provides an explicit key to define the cache duration.
     * 
     * If this and {@link #getCustomCacheRefreshSpec(HttpResponse)} returns no result, the HTTP specification and ETag
     * headers are used. If the HTTP specification is no option and you want no attempts to refresh and want to keep the
     * cache until {@link #maxCacheSize} is exceeded, you must <i>always</i> return fixed cache durations or override
     * {@link #load()}.
     * 
     * @param r
     *            complete HTTP response
     * @return custom cache spec if applicable, null to use HTTP specifications
     */
    protected Long getCustomCacheExpiresSpec(HttpResponse r) {
        return null;
    }

    /**
     * If desired, specify a custom cache refresh time that should be used in favor of the refresh age.
     * 
     * If the described resource should not be refreshed, this method should return {@code null}.
     * 
     * @param r
     *            complete HTTP response
     * @return custom cache refresh time if applicable, {@code null} to use the refresh age if set
     */
    protected Long getCustomCacheRefreshSpec(HttpResponse r) {
        return null;
    }

    /**
     * Extract a cache spec in UNIX time (seconds since 1970-01-01 00:00:00 UTC) from the given HTTP response.
     * 
     * This uses the provided "Expires" or "Cache-Control" headers, or returns {@code null} if it cannot be determined.
     * 
     * @param r
     *            complete HTTP response
     * @return null or time until the response can be used in UNIX time
     */
    protected Long getCacheExpiresByHttp(HttpResponse r) {
        /*
         * Check for the "Expires" headers first.
         */
        Header expiresHeader = r.getFirstHeader(HEADER_EXPIRES);
        // A parseable Expires header wins even when Cache-Control is present. max-age is only
        // consulted when Expires is missing or cannot be parsed.
        if (expiresHeader != null) {
            Date expiresDate = DateUtils.parseDate(expiresHeader.getValue());
            if (expiresDate != null) {
                long expires = expiresDate.getTime() / 1000;

                // Unroll this date to our UNIX time (servers may have deviating time)
                Header dateHeader = r.getFirstHeader(HEADER_DATE);
                if (dateHeader != null) {
                    Date dateDate = DateUtils.parseDate(dateHeader.getValue());
                    if (dateDate != null) {
                        long serverTime = dateDate.getTime() / 1000;

                        // How much time does the server deviate?
                        long delta = serverTime - unixtime();

                        // Remove the delta from the expires time
                        expires -= delta;
                    }
                }

                return expires;
            }
        }

        /*
         * Check for the Cache-Control header
         */
        Header cacheControlHeader = r.getFirstHeader(HEADER_CACHE_CONTROL);
        if (cacheControlHeader != null) {
            String[] directives = cacheControlHeader.getValue().split(",");
            for (int i = 0; i < directives.length; i++) {
                String directive = directives[i].trim();
                // The prefix match is case-sensitive and needs the '=' directly after "max-age".
                // Other directives such as no-cache or no-store are not evaluated here.
                if (directive.startsWith(HEADER_PARAM_MAX_AGE)) {
                    try {
                        long maxAge = Long.parseLong(directive.substring(HEADER_PARAM_MAX_AGE.length()));
                        // max-age counts from the local clock at the time the response is
                        // processed, so no server time correction is needed.
                        return unixtime() + maxAge;
                    } catch (NumberFormatException e) {
                        // An unparseable max-age value is skipped and the remaining directives are
                        // still checked.
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return the etag header appended to the given response, if applicable.
     * 
     * @param r
     *            complete HTTP response
     * @return ETag header content or {@code null} if not present
     */
    private String getHttpETag(HttpResponse r) {
        Header etagHeader = r.getFirstHeader(HEADER_ETAG);
        return etagHeader != null ? etagHeader.getValue() : null;
    }

    /**
     * Return the last-modified header appended to the given response, if applicable (as Unix timestamp).
     * 
     * @param r
     *            complete HTTP response
     * @return Last-Modified header as UNIX timestamp or {@code null} if not present
     */
    private Long getHttpLastModified(HttpResponse r) {
        Header lastmodHeader = r.getFirstHeader(HEADER_LAST_MODIFIED);
        if (lastmodHeader != null) {
            Date lastmodDate = DateUtils.parseDate(lastmodHeader.getValue());
            // Stored in whole seconds; any fraction is dropped.
            if (lastmodDate != null)
                return lastmodDate.getTime() / 1000;
        }

        return null;
    }

    /**
     * Remove the specified cached resource.
     * 
     * This implementation deletes it from the cache database and removes the file if it exists.
     * 
     * @param tag
     *            resource to be removed from cache
     */
    protected void removeCachedResource(String tag) {
        // The file is deleted before its row. A separate handle is opened, so this also works when
        // no handle is held.
        getCacheFile(tag).delete();

        CacheDatabase db = CacheDatabase.getHandle();
        db.remove(tag);
        db.close();
    }

    /**
     * Remove the cached resource managed by this loader.
     * 
     * NOTE: Make sure no other loader is currently active for the same tag at the time this is called!
     */
    public void removeCachedResource() {
        removeCachedResource(cacheTag);
    }

    /**
     * 
     * @param tag
     *            resource tag to get cache file of
     * @return cache file to use
     */
    private static File getCacheFile(String tag) {
        return new File(cacheDir, tag);
    }

    /**
     * Compute the cache identifier of the given HTTP request.
     * 
     * This is evaluated by simply concatenating the request line, sorted request headers and contents (if the request
     * supports contents) and calculating the URL-safe Base64 encoded SHA-256 hash of this "request string".
     * 
     * @param request
     *            request to compute cache tag of
     */
    private static String computeCacheTag(HttpUriRequest request) {
        StringBuilder rawRequest = new StringBuilder(512);

        rawRequest.append(request.getMethod());
        rawRequest.append(' ');

        rawRequest.append(request.getURI().toString());

        rawRequest.append('\n');

        Header[] headers = request.getAllHeaders();
        // Sorting makes the tag independent of the order in which headers were added. Repeated
        // names are ordered by value.
        Arrays.sort(headers, new Comparator<Header>() {
            public int compare(Header lhs, Header rhs) {
                int comparison = lhs.getName().compareTo(rhs.getName());
                if (comparison == 0)
                    comparison = lhs.getValue().compareTo(rhs.getValue());

                return comparison;
            }
        });

        for (int i = 0; i < headers.length; i++) {
            Header h = headers[i];
            rawRequest.append(h.getName());
            rawRequest.append(':');
            rawRequest.append(h.getValue());
            rawRequest.append('\n');
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entityEnclosingRequest.getEntity()
                        .getContent()));

                String line = null;
                // readLine drops the line terminators, so bodies that differ only in "\r\n" versus
                // "\n" produce the same tag.
                while ((line = reader.readLine()) != null) {
                    rawRequest.append('\n');
                    rawRequest.append(line);
                }

                reader.close();
            } catch (Exception e) {
                // Ignore all errors regarding the entity, the rawRequest is just shorter.
            }
        }

        String uniqueTag = null;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            sha256.update(rawRequest.toString().getBytes());

            // A SHA-256 digest is 32 bytes, which is 256 bits. At 6 bits per Base64 character that
            // gives 43 characters without padding, matching the CHARACTER(43) tag column. URL_SAFE
            // and NO_WRAP keep '/' and line breaks out of the tag, which is also used as a file
            // name.
            uniqueTag = Base64.encodeToString(sha256.digest(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // If SHA256 is not available, then use hashCode as fallback - collisions are no issue
            // as our cache can just be deleted/evacuated.
            uniqueTag = Integer.toHexString(rawRequest.hashCode());
        }

        return uniqueTag;
    }

    @Override
    public T loadPreResult() throws IOException {
        // This is the same lock that load() holds for this tag, so a default cannot be written
        // while a download is replacing the file.
        Lock _lock = cachedFileAccessLock.getLock(cacheTag);
        _lock.lock();

        try {
            if (!getDestinationFile().exists()) {
                // The cache directory may not exist yet when nothing has been loaded before, so it
                // is created before the default is written or copied.
                ensureCacheDirectory();
                if (defaultResultString != null) {
                    FileUtils.writeFile(defaultResultString, getDestinationFile());
                } else if (defaultResultFile != null) {
                    FileUtils.copyFile(defaultResultFile, getDestinationFile());
                } else {
                    throw new NoPreResultAvailableException();
                }
            }
        } finally {
            _lock.unlock();
        }

        // This is set to true even when an earlier download already created the file. The result
        // always comes from the destination file, and null is returned.
        loadedFromCache = true;
        return null;
    }

    @Override
    public T load() throws IOException, CancelledException {
        CacheDatabase cacheDatabase = CacheDatabase.getHandle();
        boolean fallbackAllowed = false;
        boolean notModified = false;

        Lock _lock = cachedFileAccessLock.getLock(cacheTag);
        _lock.lock();

        try {
            // Update value of last access
            cacheDatabase.updateAccessed(cacheTag);

            /*
             * If file exists AND is not expired AND if it shouldn't be refreshed, then just take this file. Else try to
             * set a matching If-None-Match header.
             * 
             * When a refresh fails, fall back to our previous working copy.
             */
            if (forceReload) {
                // Always refresh the resource
                removeCachedResource();
            } else if (getDestinationFile().exists()) {
                // Two cases lead here. If the refresh time has not come and no forced refresh is
                // asked for, a valid copy is returned as is and an expired one is requested
                // conditionally. If the copy is due for a refresh but not expired, or
                // forceAttemptToRefresh is set, the request goes out without conditional headers.
                // Only this second case allows a plain failure to fall back to the old file.
                if (!cacheDatabase.shouldBeRefreshedButIsNotExpired(cacheTag) && !forceAttemptToRefresh) {
                    // Return old copy if it exists and isn't expired
                    if (!cacheDatabase.isExpired(cacheTag)) {
                        loadedFromCache = true;
                        return null;
                    }

                    // Still attempt to reload, set proper If-None-Match headers
                    String etag = cacheDatabase.getETag(cacheTag);
                    if (etag != null) {
                        // Set "If-None-Match: (etag)" header.
                        getRequest().setHeader(HEADER_IF_NONE_MATCH, etag);
                    } else {
                        // Set "If-Modified-Since: (...)" header.
                        long lastmod = cacheDatabase.getLastModified(cacheTag);
                        // getLastModified returns -1 when the value is unknown, so no header is
                        // sent in that case.
                        if (lastmod > 0)
                            getRequest().setHeader(HEADER_IF_MODIFIED_SINCE,
                                    DateUtils.formatDate(new Date(lastmod * 1000)));
                    }
                } else {
                    // Re-download all files that should be refreshed. When re-download fails, we can continue using
                    // our previous working copy.
                    fallbackAllowed = true;
                }
            }

            // (Re)load resource and store it in the cache
            try {
                super.load();
            } catch (IOException e) {
                // A fallback happens on a 304 while the file exists, or on any failure in the
                // refresh case when forceAttemptToRefresh is not set.
                if (canFallback(e, fallbackAllowed)) {
                    // use cached file; a 304 renews its cache index entry below
                    loadedFromCache = true;
                    // Only a 304 falls through to the index update below, which renews the expiry
                    // and access time of the copy the server confirmed. Any other fallback returns
                    // here and leaves the index row untouched, so the refresh time stays in the
                    // past and the next load tries the refresh again.
                    notModified = StatusCodeException.getStatusCode(e) == HttpStatus.SC_NOT_MODIFIED;
                    if (!notModified)
                        return null;
                } else {
                    throw e;
                }
            }

            /*
             * Reload finished without an error or with a 304, save resource to cache index. (At this point, the new
             * loaded or the confirmed copy is in the cache directory.)
             */
            HttpResponse hr = this.getResponse();

            /*
             * Determine expire time: prefer custom spec if applicable, fallback to specified max age if available,
             * else, look for the specified cache timings in HTTP. If none of these can be applied, directly expire the
             * cache resource - this means "don't cache".
             */
            Long expires = getCustomCacheExpiresSpec(hr);
            // A maxage of 0 or below means unset. Example: maxage 300 at unixtime 1,000,000 gives
            // an expire of 1,000,300.
            if (expires == null && maxage > 0) {
                expires = CachedFileLoader.unixtime() + maxage;
            }

            /*
             * Next try to find cache values from HTTP responses.
             */
            if (expires == null)
                expires = getCacheExpiresByHttp(hr);

            /*
             * Ensure that 0 is used as expire time, else the database will throw an exception.
             */
            if (expires == null)
                expires = 0l;

            /*
             * Determine refresh time: prefer custom spec if applicable, fallback to specified refresh age if available,
             * else, do not refresh.
             */
            Long refresh = getCustomCacheRefreshSpec(hr);
            // Without a custom spec or a refreshage, refresh stays null, which is stored as -1 and
            // means never refresh early.
            if (refresh == null && refreshage > 0)
                refresh = CachedFileLoader.unixtime() + refreshage;

            String etag = getHttpETag(hr);
            Long lastmod = getHttpLastModified(hr);
            // If a 304 carries no ETag or Last-Modified, the stored validators are kept, because
            // setCacheData overwrites both columns. Without this the next conditional request
            // would lose them.
            if (notModified && etag == null)
                etag = cacheDatabase.getETag(cacheTag);
            if (notModified && lastmod == null)
                lastmod = cacheDatabase.getLastModified(cacheTag);
            // The recorded size is the basis for the quota check below.
            cacheDatabase.setCacheData(cacheTag, refresh, expires, etag, lastmod, getDestinationFile().length());

            /*
             * Clear all expired cache files. Loop while there is still an expired resource.
             */
            String resourceToCollect;
            // The row just written has lastaccess set to now, so the 60 second immunity keeps this
            // loader's own entry from being collected here. removeCachedResource opens and closes
            // its own handle. Since this handle is still open, the shared open count stays above
            // zero and the database is not closed under it. Each returned tag is deleted before
            // the next query, so the loop ends.
            while ((resourceToCollect = cacheDatabase.getMostExpiredResource(CACHE_LAST_ACCESS_IMMUNITY_TIMESPAN)) != null) {
                removeCachedResource(resourceToCollect);
            }

            /*
             * If the cache quota was exceeded, i.e. "the sum of the cache files exceeds maxCacheSize", then the
             * least recently used cache items are erased until it's below maxCacheSize. Again, accessed items are not
             * collected.
             */
            while (cacheDatabase.getUsedCacheSize() > maxCacheSize) {
                String lru = cacheDatabase.getLeastRecentlyUsedResource(CACHE_LAST_ACCESS_IMMUNITY_TIMESPAN);
                if (lru == null)
                    break;
                else
                    removeCachedResource(lru);
            }
        } finally {
            // The tag lock is released before the handle is closed. This also runs on the early
            // fallback return.
            _lock.unlock();
            cacheDatabase.close();
        }

        // The value is false after a fresh download and true after a confirmed 304.
        loadedFromCache = notModified;
        return null;
    }

    /**
     * Determine if the given IOException should be ignored when building the response. (Because it signals that the
     * current cached file must be used.)
     * 
     * @param e
     *            the exception to potentionally ignore and return the currently cached file (if exists)
     * @param fallbackAllowed
     *            assume we can fallback on the current file, don't throw the exception
     * @return true if the method should return the cached value, false if the IOException must be thrown (and leaving
     *         the caller to decide which file to return)
     */
    private boolean canFallback(Exception e, boolean fallbackAllowed) {
        /*
         * In the case that the webserver responded with "Not Modified" HTTP status, then we should just return the
         * cached file. If the webserver didn't confirm the is-unchanged and we have an old working file, this old file
         * is re-returned.
         */
        return (StatusCodeException.getStatusCode(e) == HttpStatus.SC_NOT_MODIFIED && this
                .getDestinationFile().exists())
                || (fallbackAllowed && this.getDestinationFile().exists() && !this.forceAttemptToRefresh);
    }

    public final boolean loadedFromCache() throws IllegalStateException {
        // Neither load() nor loadPreResult() has run yet, so the field is still null.
        if (loadedFromCache == null) {
            throw new IllegalStateException(
                    "You cannot call CachedFileLoader.loadedFromCache() before load()'ing the resource");
        }

        return loadedFromCache;
    }

    /**
     * Disk cache index database connection.
     * 
     * It stores the last access time, the expire time (used for garbage collection) and the direct refresh times.
     * 
     * Make sure that {@link #close()} is called to ensure that the database connection is always closed.
     */
    public static class CacheDatabase {
        private static final String DATABASE_NAME = "cache.db";
        private static final String TABLE_NAME = "cacheindex";
        private static final String ALREADY_CLOSED_MSG = "CacheDatabase was already closed";

        private static final String COL_TAG = "tag";
        private static final String COL_LASTMOD = "lastmod";
        private static final String COL_EXPIRE = "expire";
        private static final String COL_ETAG = "etag";
        private static final String COL_LASTACCESS = "lastaccess";
        private static final String COL_REFRESH = "refresh";
        private static final String COL_SIZE = "size";

        /**
         * Queries for setting up the database
         */
        private static final String SQL_TABLE_CREATION = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COL_TAG
                + " CHARACTER(43) PRIMARY KEY, " + COL_LASTACCESS + " INTEGER NOT NULL, " + COL_REFRESH
                + " INTEGER DEFAULT -1, " + COL_EXPIRE + " INTEGER NOT NULL, " + COL_ETAG + " TEXT, " + COL_LASTMOD
                + " INTEGER DEFAULT -1, " + COL_SIZE + " INTEGER NOT NULL)";
        private static final String SQL_INDEX_CREATION_REFRESH = "CREATE INDEX IF NOT EXISTS refresh_idx ON "
                + TABLE_NAME + " (" + COL_REFRESH + ")";
        private static final String SQL_INDEX_CREATION_EXPIRE = "CREATE INDEX IF NOT EXISTS expire_idx ON "
                + TABLE_NAME + " (" + COL_EXPIRE + ")";

        /**
         * The (shared) database handle used to handle all CachedLoaders.
         * 
         * Update {@link #opens} if the database is opened/closed using {@link #lock}.
         */
        private static SQLiteDatabase db = null;

        /**
         * Lock used when opening and closing {@link #db}.
         */
        private static final Object lock = new Object();

        /**
         * Lock for insertions that should only be executed by one thread.
         */
        private static final Object upsertLock = new Object();

        /**
         * Remember how often (internally) {@link #getHandle()} was called, and only actually closes {@link #db} if it
         * was closed the same count of times before.
         * 
         * Opens are counted <i>after</i> creating the database handle.
         */
        private static int opens = 0;

        /**
         * Whether this handle was already closed or not.
         */
        private boolean closed = false;

        private CacheDatabase() {
        }

        /**
         * Get an opened database handle, creating the database if it is not open yet.
         */
        public static CacheDatabase getHandle() {
            synchronized (lock) {
                if (db == null) {
                    // create database file
                    CachedFileLoader.ensureCacheDirectory();
                    db = SQLiteDatabase.openOrCreateDatabase(new File(cacheDir, DATABASE_NAME), null);
                    // The schema statements use IF NOT EXISTS, so running them on every first open
                    // of the process is harmless for an existing index.
                    db.execSQL(SQL_TABLE_CREATION);
                    db.execSQL(SQL_INDEX_CREATION_REFRESH);
                    db.execSQL(SQL_INDEX_CREATION_EXPIRE);
                }

                // Every handle adds one to the shared count. The count is only raised once the
                // database is open, so a failed open is not counted.
                opens++;
            }

            return new CacheDatabase();
        }

        /**
         * Update the cache information of the given resource.
         * 
         * Formally, updates the refresh, expire, etag, lastmod and size fields of the cache tag, and sets the lastaccess
         * field to the current Unix time.
         * 
         * If the cacheTag was not present in the database yet, the row is inserted.
         * 
         * @param cacheTag
         *            ID of the cache resource to set
         * @param refresh
         *            refresh UNIX time of the cache resource or {@code null}
         * @param expire
         *            expire UNIX time of the cache resource
         * @param etag
         *            server-provided etag or {@code null}
         * @param lastmod
         *            server-provided last modified unix time or {@code null}
         * @param filesize
         *            size of the cached file in bytes
         */
        public void setCacheData(String cacheTag, Long refresh, Long expire, String etag, Long lastmod, Long filesize) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            ContentValues newCacheItem = new ContentValues();
            newCacheItem.put(COL_TAG, cacheTag);
            // -1 marks an unset refresh time. shouldBeRefreshedButIsNotExpired requires a value
            // above 0.
            newCacheItem.put(COL_REFRESH, refresh != null ? refresh : -1);
            // The expire column is NOT NULL, which is why load() substitutes 0 for an unknown
            // expiry before calling here.
            newCacheItem.put(COL_EXPIRE, expire);
            newCacheItem.put(COL_SIZE, filesize);

            if (etag != null)
                newCacheItem.put(COL_ETAG, etag);
            else
                newCacheItem.putNull(COL_ETAG);

            newCacheItem.put(COL_LASTMOD, (lastmod != null ? lastmod : -1));
            newCacheItem.put(COL_LASTACCESS, CachedFileLoader.unixtime());

            // The update and the fallback insert must run as one step. Otherwise two threads
            // storing the same new tag could both see zero updated rows, and the second insert
            // would hit the primary key.
            synchronized (upsertLock) {
                int updated = db.update(TABLE_NAME, newCacheItem, COL_TAG + " = ?", new String[] { cacheTag });

                if (updated <= 0) {
                    long inserted = db.insert(TABLE_NAME, null, newCacheItem);
                    // insert returns -1 on failure, and this is turned into an exception.
                    if (inserted <= 0)
                        throw new SQLiteException("Could not insert new cache tag");
                }
            }
        }

        /**
         * Update the lastaccess field to the current time.
         * 
         * @param cacheTag
         *            ID of the cache resource to update
         */
        public void updateAccessed(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            ContentValues newCacheItem = new ContentValues();
            newCacheItem.put(COL_LASTACCESS, CachedFileLoader.unixtime());
            db.update(TABLE_NAME, newCacheItem, COL_TAG + " = ?", new String[] { cacheTag });
        }

        /**
         * Return the stored etag for the given cache tag.
         * 
         * @param cacheTag
         *            cache resource tag to return etag of
         * @return etag of cache resource tag or {@code null} if not set or cache resource tag is unkown
         */
        public String getETag(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            String etag = null;
            Cursor c = db.query(TABLE_NAME, new String[] { COL_ETAG }, COL_TAG + " = ?", new String[] { cacheTag },
                    null, null, null);

            if (c.moveToFirst()) {
                etag = c.getString(c.getColumnIndex(COL_ETAG));

                c.close();
            } else {
                // Not in store
                c.close();

                etag = null;
            }

            return etag;
        }

        /**
         * Return the stored Last-Modified timestamp (unix timestamp) for the given cache tag.
         * 
         * @param cacheTag
         *            cache resource tag to return lastmod of
         * @return last-modified of cache resource tag or {@code -1} if not set or cache resource tag is unkown
         */
        public long getLastModified(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            long lastmod;

            Cursor c = db.query(TABLE_NAME, new String[] { COL_LASTMOD }, COL_TAG + " = ?", new String[] { cacheTag },
                    null, null, null);

            if (c.moveToFirst()) {
                lastmod = c.getLong(c.getColumnIndex(COL_LASTMOD));

                c.close();
            } else {
                // Not in store
                c.close();

                lastmod = -1;
            }

            return lastmod;
        }

        /**
         * Return if the cache resource with the given tag is expired yet.
         * 
         * @param cacheTag
         *            cache resource identifier
         * @return true if cache resource has expired or is unknown to the database, false if not expired
         */
        public boolean isExpired(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            boolean expired;

            Cursor c = db.query(TABLE_NAME, new String[] { COL_EXPIRE }, COL_TAG + " = ?", new String[] { cacheTag },
                    null, null, null);

            if (c.moveToFirst()) {
                long expire = c.getLong(c.getColumnIndex(COL_EXPIRE));
                c.close();

                long now = CachedFileLoader.unixtime();
                // The comparison is strict, so an entry whose expire equals the current second
                // still counts as valid.
                expired = expire < now;
            } else {
                // Not in store
                c.close();

                expired = true;
            }

            return expired;
        }

        /**
         * Return whether the cache resource should be refreshed, but is not yet expired.
         * 
         * @param cacheTag
         *            cache resource identifier
         * @return false if cache resource is not to be refreshed yet, if cache resource has expired or is unknown to
         *         the database true if old data can be used but the resource is to be refreshed
         */
        public boolean shouldBeRefreshedButIsNotExpired(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            boolean shouldBeRefreshed = false;

            Cursor c = db.query(TABLE_NAME, new String[] { COL_REFRESH, COL_EXPIRE }, COL_TAG + " = ?",
                    new String[] { cacheTag }, null, null, null);

            if (c.moveToFirst()) {
                long refresh = c.getLong(c.getColumnIndex(COL_REFRESH));
                long expire = c.getLong(c.getColumnIndex(COL_EXPIRE));
                long now = CachedFileLoader.unixtime();

                // All three conditions are required. Example: with refresh 100 and expire 200, now
                // 150 gives true and now 250 gives false, because expired entries are handled by
                // isExpired. A refresh of -1 means unset and always gives false.
                shouldBeRefreshed = 0 < refresh && refresh < now && now < expire;

                c.close();
            } else {
                // Not in store
                c.close();

                shouldBeRefreshed = false;
            }

            return shouldBeRefreshed;
        }

        /**
         * Remove the given cache resource tag from the database.
         * 
         * @param cacheTag
         *            cache resource to remove
         */
        public void remove(String cacheTag) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            db.delete(TABLE_NAME, COL_TAG + " = ?", new String[] { cacheTag });
        }

        /**
         * Return the tag of the expired cache resource that expired earliest, or null if all cached resources are
         * valid.
         * 
         * If there are multiple resources that expired at the same time, one is chosen.
         * 
         * @param lastaccessImmunityTimespan
         *            last access timespan in seconds that must have elapsed since the last access of the
         *            returned resource, else null is returned even though there is an expired resource.
         * @return cache resource tag that is most expired, or {@code null} if all is still valid or has been used in
         *         the last {@code lastaccessImmunityTimespan} seconds.
         */
        public String getMostExpiredResource(long lastaccessImmunityTimespan) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            String mostExpiredTag = null;

            // Only rows that are both expired and not used within the immunity span are
            // candidates. The one with the oldest expire is returned, and LIMIT 1 fetches just
            // that tag.
            Cursor c = db.query(TABLE_NAME, new String[] { COL_TAG }, COL_EXPIRE + " < ? AND " + COL_LASTACCESS
                    + " < ?", new String[] { Long.toString(unixtime()),
                    Long.toString(unixtime() - lastaccessImmunityTimespan) }, null, null, COL_EXPIRE + " ASC", "1");

            if (c.moveToFirst()) {
                mostExpiredTag = c.getString(c.getColumnIndex(COL_TAG));

                c.close();
            } else {
                // No resources have expired yet - or no expired resource was left unused for the
                // @lastaccessImmunityTimespan time span.
                c.close();

                mostExpiredTag = null;
            }

            return mostExpiredTag;
        }

        /**
         * Return the tag of the cached resource that was not used for the longest time
         * 
         * @param lastaccessImmunityTimespan
         *            last access timespan in seconds that must have elapsed since the last access of the
         *            returned resource, else null is returned.
         * @return cache resource tag that has not been used for a long time or {@code null} if there are none
         */
        public String getLeastRecentlyUsedResource(long lastaccessImmunityTimespan) {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            String leastUsedTag = null;

            // Same immunity rule as above, but ordered purely by last access and ignoring expiry.
            Cursor c = db.query(TABLE_NAME, new String[] { COL_TAG }, COL_LASTACCESS + " < ?",
                    new String[] { Long.toString(unixtime() - lastaccessImmunityTimespan) }, null, null, COL_LASTACCESS
                            + " ASC", "1");

            if (c.moveToFirst()) {
                leastUsedTag = c.getString(c.getColumnIndex(COL_TAG));

                c.close();
            } else {
                // Every cached resource was used in the @lastaccessImmunityTimespan time span
                c.close();

                leastUsedTag = null;
            }

            return leastUsedTag;
        }

        /**
         * Return the total programmatically occupied cache disk size.
         * 
         * The value is the sum of all cacheitem sizes.
         * 
         * @return size of cache items in bytes
         */
        public long getUsedCacheSize() {
            if (closed)
                throw new IllegalStateException(ALREADY_CLOSED_MSG);

            // This sums the sizes recorded in the index, not the files on disk. Files without a
            // row, such as defaults written by loadPreResult or leftover ".part" files, do not
            // count toward the quota.
            Cursor c = db.rawQuery("SELECT sum(" + COL_SIZE + ") FROM " + TABLE_NAME, null);
            c.moveToFirst();

            long sum = c.getLong(0);

            c.close();
            return sum;
        }

        /**
         * Close this database handle.
         * 
         * Be sure to call this on all open database handles! If closing the last open database handle, the database is
         * closed, too.
         */
        public void close() {
            synchronized (lock) {
                if (!closed) {
                    // The closed flag makes close idempotent, so each handle lowers the count at
                    // most once, even if finalize calls it again.
                    opens--;

                    // The shared database is closed only when the last handle is released. Any
                    // handle still in use keeps it open.
                    if (opens == 0) {
                        db.close();
                        db = null;
                    }

                    closed = true;
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // This catches handles that were never closed, which would otherwise keep the shared
            // database open for good.
            if (!closed)
                close();

            super.finalize();
        }
    }

    /**
     * @return UNIX time
     */
    protected static final long unixtime() {
        // Whole seconds, truncated. All expire, refresh and access columns use this unit.
        return System.currentTimeMillis() / 1000;
    }
}
