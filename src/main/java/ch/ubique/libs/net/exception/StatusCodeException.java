package ch.ubique.libs.net.exception;

import java.io.IOException;

/**
 * Thrown to indicate that something is wrong with the HTTP StatusCode in the executed request
 */
public class StatusCodeException extends IOException {
    /**
     * HTTP Status Code
     */
    private final int httpStatusCode;
    /**
     * HTTP Response Body
     */
    private final byte[] responseBody;

    /** Serial UID */
    private static final long serialVersionUID = 2162703678405645287L;

    /**
     * The body array is stored as given and may be null.
     */
    public StatusCodeException(int httpStatusCode, byte[] responseBody) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    /**
     * Get the HTTP Status Code
     */
    public int getStatusCode() {
        return httpStatusCode;
    }

    /**
     * Get the body of the HTTP Response
     */
    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Get the body of the HTTP Response as String (platform default charset)
     */
    public String getResponseString() {
        // Decoding uses the platform default charset, so non-ASCII bodies can read differently
        // between devices. A null body throws NullPointerException here.
        return new String(responseBody);
    }

    @Override
    public String getMessage() {
        // Only the status code goes into the message; the body is never included.
        return "HTTP Status Code " + httpStatusCode;
    }

    /**
     * Get the HTTP Status Code from an Exception
     * @return HTTP Status Code or -1 if not a HTTP Exception
     */
    public static int getStatusCode(Exception e) {
        // Returns -1 for every other exception type, and for null, since instanceof is false for
        // null.
        if (e instanceof StatusCodeException) {
            return ((StatusCodeException) e).getStatusCode();
        } else return -1;
    }
}
