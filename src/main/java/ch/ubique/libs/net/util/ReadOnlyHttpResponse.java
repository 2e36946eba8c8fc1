/*
 * Wraps an existing HttpResponse so that code receiving it can read status, headers, entity,
 * locale and parameters but cannot change them through the wrapper. Every read method forwards
 * straight to the wrapped response, while every setter, add and remove method throws
 * UnsupportedOperationException with one shared message. The wrapper holds no state of its own, so
 * changes made directly on the wrapped object stay visible through it.
 */
package ch.ubique.libs.net.util;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.params.HttpParams;

/**
 * A HttpResponse which can not be manipulated
 */
public class ReadOnlyHttpResponse implements HttpResponse {

    /**
     * Every read call is delegated to this response; the constructor does not check it, so a null
     * fails only on first use.
     */
    private final HttpResponse httpResponse;
    /**
     * One message for all rejected mutators, so callers see a consistent reason.
     */
    private static final String READ_ONLY_TXT = "No modification allowed";

    public ReadOnlyHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    @Override
    public void addHeader(Header header) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public void addHeader(String name, String value) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public boolean containsHeader(String name) {
        return httpResponse.containsHeader(name);
    }

    @Override
    public Header[] getAllHeaders() {
        // The array comes from the wrapped response without copying here, so whether a caller can
        // change it depends on that implementation.
        return httpResponse.getAllHeaders();
    }

    @Override
    public Header getFirstHeader(String name) {
        return httpResponse.getFirstHeader(name);
    }

    @Override
    public Header[] getHeaders(String name) {
        return httpResponse.getHeaders(name);
    }

    @Override
    public Header getLastHeader(String name) {
        return httpResponse.getLastHeader(name);
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        // Reading parameters works through the delegate even though setParams below is rejected.
        return httpResponse.getParams();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return httpResponse.getProtocolVersion();
    }

    @Override
    public HeaderIterator headerIterator() {
        return httpResponse.headerIterator();
    }

    @Override
    public HeaderIterator headerIterator(String name) {
        return httpResponse.headerIterator(name);
    }

    @Override
    public void removeHeader(Header header) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public void removeHeaders(String name) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public void setHeader(Header header) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public void setHeader(String name, String value) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public void setHeaders(Header[] headers) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    @Deprecated
    public void setParams(HttpParams params) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);
    }

    @Override
    public HttpEntity getEntity() {
        // Only the entity reference is shielded; the entity object and its content are handed out
        // unchanged.
        return httpResponse.getEntity();
    }

    @Override
    public Locale getLocale() {
        return httpResponse.getLocale();
    }

    @Override
    public StatusLine getStatusLine() {
        return httpResponse.getStatusLine();
    }

    @Override
    public void setEntity(HttpEntity entity) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setLocale(Locale loc) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setReasonPhrase(String reason) throws IllegalStateException {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setStatusCode(int code) throws IllegalStateException {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setStatusLine(StatusLine statusline) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setStatusLine(ProtocolVersion ver, int code) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

    @Override
    public void setStatusLine(ProtocolVersion ver, int code, String reason) {
        throw new UnsupportedOperationException(READ_ONLY_TXT);

    }

}
