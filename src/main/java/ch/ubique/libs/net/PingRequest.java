package ch.ubique.libs.net;

import ch.ubique.libs.net.exception.CancelledException;
import ch.ubique.libs.net.exception.StatusCodeException;
import ch.ubique.libs.net.util.NullOutputStream;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes an {@link HttpUriRequest} and discards the result. {@link #load()} throws
 * an exception (such as {@link StatusCodeException}) if the request does not succeed.
 */
public class PingRequest extends HttpLoader<Void> {

    /**
     * Creates a request that checks if the given {@link HttpUriRequest} is successful
     * by submitting it.
     * <p>
     * See {@link HttpLoader} for further information.
     */
    public PingRequest(HttpUriRequest request) {
        super(request);
    }

    @Override
    public Void load() throws IllegalStateException, StatusCodeException, IOException, CancelledException {
        // The body is still read to the end and thrown away, so status checks, cancellation and
        // progress work as in other loaders and the stream is closed.
        loadToOutputStream(new NullOutputStream());
        return null;
    }
}
