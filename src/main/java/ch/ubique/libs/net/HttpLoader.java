package ch.ubique.libs.net;

import ch.ubique.libs.net.exception.CancelledException;
import ch.ubique.libs.net.exception.StatusCodeException;
import ch.ubique.libs.net.util.ReadOnlyHttpResponse;
import ch.ubique.libs.net.util.ReaderInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Base class for all loaders that do requests over {@link org.apache.http HttpCore}/
 * {@link org.apache.http HttpClient}, including {@link PingRequest}, {@link CachedFileLoader},
 * {@link GsonLoader}, and {@link ImageLoader}.
 * 
 * <p/>This is what the class does:
 * <ul>
 *   <li>It sets {@code Accept-Encoding: gzip} unless you set it explicitly to e.g. turn it off.
 *   <li>It executes the request with a shared client and reads the response entity,
 *       unzipping gzip content and converting other character sets to UTF-8.
 *   <li>It throws a {@link StatusCodeException} if the status code is not what's expected.
 *   <li>It applies the timeout set on the object and allows cancelling and progress callbacks.
 *   <li>It provides read-only access to the response and access to the {@link HttpUriRequest}.
 * </ul>
 *
 * @param <T> The result type of the loader implementation.
 */
public abstract class HttpLoader<T> implements Loader<T> {

    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    protected static final String HEADER_VAL_GZIP = "gzip";
    private static final int NET_BUFFER_SIZE = 4096;

    private final HttpUriRequest request;
    private int timeout = 12345;
    private HttpResponse response;
    private Loader.Canceller canceller;
    private Loader.ProgressCallback progressCallback;

    /**
     * Create a new {@link HttpLoader} for the given request.
     * 
     * @param request The request to be executed when the loader is loaded.
     */
    public HttpLoader(HttpUriRequest request) {
        this.request = request;
    }

    /**
     * Executes the request to the server and checks the status code.
     */
    private final HttpResponse execute() throws ClientProtocolException, StatusCodeException, IOException {
        CloseableHttpClient client = HttpClientSingleton.getInstance();
        // A fresh context on every call keeps this loader's timeouts out of other loaders that
        // share the same client.
        HttpContext httpContext = new BasicHttpContext();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Integer.MAX_VALUE)
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        httpContext.setAttribute(HttpClientContext.REQUEST_CONFIG, requestConfig);
        HttpResponse response = client.execute(request, httpContext);
        // Stored before the status check, so getResponse() also works after a StatusCodeException.
        this.response = new ReadOnlyHttpResponse(response);
        int sc = response.getStatusLine().getStatusCode();
        if (!checkStatusCode(sc)) {
            // The error body is read in full (unzipped and converted like a normal body) and
            // attached to the exception, which also consumes the entity.
            throw new StatusCodeException(sc, readContent(response));  
        }
        return response;
    }

    /**
     * Returns an {@link InputStream} that provides access to the entity
     * (that is, the response without its headers).
     * Gzip encoded content is unzipped. If the entity declares a character set
     * other than UTF-8, the content is converted to UTF-8.
     * 
     * @throws IOException If there is an IO error
     *   while obtaining the {@link InputStream}.
     */
    private final InputStream getInputStream(HttpResponse response) throws IllegalStateException, IOException {
        HttpEntity entity = response.getEntity();
        InputStream buffer;
        // A response without a body, such as one to a HEAD request, reads as zero bytes instead of
        // making callers check for null.
        if (entity == null) {
            // pretend we have an input stream; the entity may be null, but
            // buffer may not
            buffer = new InputStream() {
                @Override
                public int read() {
                    return -1;
                }
            };
        } else {
            buffer = entity.getContent();
            // Gzip is unwrapped before the charset is converted, because the charset describes the
            // decompressed bytes. The GZIPInputStream constructor already reads the gzip header
            // and can fail, so the raw stream is closed first.
            if (isGzipped(response)) {
                try {
                    buffer = new GZIPInputStream(buffer);
                } catch (IOException e) {
                    buffer.close();
                    throw e;
                }
            }
            try {
                ContentType contentType = ContentType.getOrDefault(entity);
                Charset contentCharset = contentType.getCharset();
                // Bodies in UTF-8 or without a declared charset pass through unchanged. Any other
                // charset is decoded and re-encoded, so the byte count can differ from
                // Content-Length.
                if (contentCharset != null && !contentCharset.equals(Charset.forName("UTF-8"))) {
                    Reader cr = new InputStreamReader(buffer, contentCharset);
                    buffer = new ReaderInputStream(cr, "UTF-8");
                }
            } catch (UnsupportedCharsetException ucex) {
                ucex.printStackTrace();
            }
        }
        return buffer;
    }

    private static boolean isGzipped(HttpResponse response) {
        Header contentEncoding = response.getFirstHeader(HEADER_CONTENT_ENCODING);
        return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(HEADER_VAL_GZIP);
    }

    /**
     * Methods that provide access the result in a specific format generally only need to implement
     * this method. It writes the full raw result to the given {@link java.io.OutputStream}.
     */
    protected final void loadToOutputStream(OutputStream outputStream) 
            throws IllegalStateException, ClientProtocolException, 
                   StatusCodeException, IOException, CancelledException {
        // The first check comes before the request is sent, so a loader that is already cancelled
        // makes no network call.
        if (canceller != null) {
            canceller.handleCancellation();
        }
        // An Accept-Encoding set by the caller, for example to turn off gzip, is left as it is.
        if (request.getFirstHeader(HEADER_ACCEPT_ENCODING) == null) {
            request.addHeader(HEADER_ACCEPT_ENCODING, HEADER_VAL_GZIP);
        }
        HttpResponse response = execute();
        HttpEntity entity = response.getEntity();
        // getContentLength() is negative when the server gives no length. With no entity the
        // length is 0, so progress jumps to 1.
        long contentLength = entity != null ? entity.getContentLength() : 0;
        if (isGzipped(response)) {
            contentLength = -1; // the length of the zipped content, not of what is read
        }
        // Any length of zero or less, including the -1 forced for gzip, is replaced by the
        // callback's value.
        if (contentLength <= 0 && progressCallback != null) {
            contentLength = progressCallback.getContentLength();
        }
        // The second check comes after the headers arrive. The content is closed and the request
        // aborted so the connection is released before anything is read.
        if (canceller != null) {
            try {
                canceller.handleCancellation();
            } catch (CancelledException cex) {
                if (entity != null) {
                    entity.getContent().close();
                }
                request.abort();
                throw cex;
            }
        }
        InputStream buffer = getInputStream(response);
        try {
            int totalRead = 0;
            byte[] temp = new byte[NET_BUFFER_SIZE];
            int read;
            float progress;
            if (progressCallback != null) {
                progressCallback.onProgress(0);
            }
            // Example: contentLength 10000 with full 4096-byte reads reports 0.41, 0.82 and then
            // 1.0 (10000/10000) after the last 1808 bytes.
            while ((read = buffer.read(temp)) != -1) {
                outputStream.write(temp, 0, read);
                // Checked after each chunk is written, so the output stream may hold a partial
                // body when CancelledException is thrown.
                if (canceller != null) {
                    canceller.handleCancellation();
                }
                if (progressCallback != null) {
                    totalRead += read;
                    if (contentLength < 0) {
                        progress = -1;
                    } else if (contentLength == 0) {
                        progress = 1;
                    } else {
                        progress = (float) totalRead / (float) contentLength;
                    }
                    progressCallback.onProgress(progress);
                }
            }
            outputStream.flush();
            if (progressCallback != null) {
                // Always ends with 1, even when the chunks reported -1 because the length was
                // unknown.
                progressCallback.onProgress(1);
            }
        } finally {
            buffer.close();
            // After a cancellation the request is aborted as well as closed, so the connection is
            // dropped instead of being handed back for reuse.
            if (canceller != null && canceller.isCancelled()) {
                request.abort();
            }
        }
    }

    /**
     * Returns the content of the given HTTP response as a byte array.
     */
    private byte[] readContent(HttpResponse response) throws IllegalStateException, IOException {
        InputStream is = null;
        try {
            is = getInputStream(response);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[NET_BUFFER_SIZE];
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
    
    /**
     * Sets the connect and socket timeout of the request.
     * <p>
     * The default value is {@code 12345} (milliseconds).
     * 
     * @param timeout The timeout in milliseconds.
     * @return {@code this}
     */
    public HttpLoader<T> setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Returns the set timeout. If not set, the default timeout ({@code 12345}) will
     * be returned.
     */
    public final int getTimeout() {
        return timeout;
    }

    /**
     * Sets a canceller that is checked during loading. This can also be done
     * from a different thread. Note that the canceller is really only checked
     * between reads, which may be relatively rare, depending on the content
     * length etc.
     * 
     * @param canceller May be <code>null</code>
     * @return {@code this}
     */
    public HttpLoader<T> setCanceller(Loader.Canceller canceller) {
        this.canceller = canceller;
        return this;
    }

    /**
     * Returns the canceller that was set before, or <code>null</code> if none was set.
     */
    public final Loader.Canceller getCanceller() {
        return this.canceller;
    }

    /**
     * @deprecated Use {@link #setProgressCallback(ProgressCallback)}
     */
    @Deprecated
    public final HttpLoader<T> setProgrerssCallback(Loader.ProgressCallback cb) {
        progressCallback = cb;
        return this;
    }

    /**
     * Sets the progress callback that is called during loading. Note that it may be called
     * quite often, so you don't want to do something expensive here.
     * <p>
     * The progress callback's
     * {@link ProgressCallback#onProgress(float) callback method} takes
     * one argument.
     *<br/> If the total size is not available (for instance because size cannot be determined), it
     *  is set to <code>-1</code>.<br/>
     *<br/> If the size of the data is <code>0</code>, <code>1</code> is returned as progress.<br/>
     *<br/> Otherwise, <code>float progress = currentSize / totalLength</code> is calculated.
     * 
     * @param callback May be <code>null</code>
     * @see Loader.Canceller
     */
    public final HttpLoader<T> setProgressCallback(Loader.ProgressCallback callback) {
        progressCallback = callback;
        return this;
    }

    /**
     * Returns the request this {@link HttpLoader} was constructed with.
     * 
     * @return The {@link HttpUriRequest} sent to the server.
     */
    public final HttpUriRequest getRequest() {
        return this.request;
    }

    /**
     * If available, returns the {@link HttpResponse} returned by the server.
     * {@link HttpLoader#load()} must have been called before calling
     * this method.
     * 
     * @throws IllegalStateException If there is no response yet.
     */
    public final HttpResponse getResponse() {
        if (response == null) {
            throw new IllegalStateException("There is no response; maybe Loader.load() was not called");
        }
        return response;
    }

    /**
     * Default implementation accepts any status code between 200 and 299.
     */
    protected boolean checkStatusCode(int sc) {
        // Redirects the client follows itself arrive here as the final status. Override to accept
        // other codes without a StatusCodeException.
        return 200 <= sc && sc <= 299;
    }

    /**
     * The setting is used whenever a new HttpClient is created.
     */
    public static void setSslSocketFactory(LayeredConnectionSocketFactory sslSocketFactory) {
        // Clears the shared client, so every load after this call uses a client built with the new
        // factory.
        HttpClientSingleton.setSslSocketFactory(sslSocketFactory);
    }

    /**
     * Just a container. The client will only be instantiated if the method is called.
     */
    private static class HttpClientSingleton {

        // Set in "protected" setter.
        private static LayeredConnectionSocketFactory sslSocketFactory;
        private static CloseableHttpClient httpClient;

        /**
         * Synchronized together with the setter, so a client is never built while the factory is
         * being replaced. Built lazily on first use.
         */
        protected synchronized static CloseableHttpClient getInstance() {
            if (httpClient == null) {
                // No automatic retries, so a failed request is reported once. Auth caching and
                // cookie handling are off, so loaders share no such state through the common
                // client.
                httpClient = HttpClientBuilder.create()
                        .setConnectionTimeToLive(30, TimeUnit.SECONDS)
                        .disableAutomaticRetries()
                        .disableAuthCaching()
                        .disableCookieManagement()
                        .setRedirectStrategy(new DefaultRedirectStrategy())
                        .setUserAgent(null)
                        .setSSLSocketFactory(sslSocketFactory)
                        .build();
            }
            return httpClient;
        }

        protected synchronized static void setSslSocketFactory(LayeredConnectionSocketFactory sslSocketFactory) {
            HttpClientSingleton.sslSocketFactory = sslSocketFactory;
            // so that the next call to getInstance() initializes the httpClient 
            // with the new sslSocketFactory.
            httpClient = null;
        }
    }
}
