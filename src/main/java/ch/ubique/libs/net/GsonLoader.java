package ch.ubique.libs.net;

import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.JsonParseException;
import ch.ubique.libs.gson.stream.JsonReader;
import ch.ubique.libs.net.annotation.AnnotationChecker;
import ch.ubique.libs.net.exception.AnnotationViolatedException;
import ch.ubique.libs.net.exception.CancelledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Extends the functionality of the {@link CachedFileLoader} to deserialize the result into an instance
 * of a specified class with the Gson parser library. Caching can only work if the instances of the
 * specified result class can be reconstructed successfully from their JSON string serialization.
 * 
 * @param <T> A class that the server response can be deserialized into.
 */
public class GsonLoader<T> extends CachedFileLoader<T> {

    /**
     * Sent as the Accept value only when the caller has not set an Accept header before load().
     */
    protected static final String HEADER_ACCEPT = "Accept";
    protected static final String HEADER_VAL_JSON = "application/json";

    private final Class<T> cls;
    
    /**
     * Creates a new {@link GsonLoader} which parses the JSON response of the given request
     * and deserializes it into an instance of the given class.
     * 
     * @param request The HTTP request which must produce a JSON response.
     * @param cls The class into which the JSON response is deserialized to.
     */
    public GsonLoader(HttpUriRequest request, Class<T> cls) {
        super(request);
        this.cls = cls;
    }

    /**
     * Can be overridden to use a configured Gson instance; default is
     * {@code new Gson()}.
     */
    protected Gson createGson() {
        return new Gson();
    }

    @Override
    public T loadPreResult() throws IOException {
        super.loadPreResult();
        JsonReader jsonReader = null;
        try {
            File jsonFile = getDestinationFile();
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(jsonFile)));
            return createGson().fromJson(jsonReader, cls);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }

    @Override
    public T load() throws IOException, CancelledException {
        // An Accept header the caller set beforehand is kept. The added header stays on the
        // request, so a second load() does not add it again.
        if (getRequest().getFirstHeader(HEADER_ACCEPT) == null) {
            getRequest().addHeader(HEADER_ACCEPT, HEADER_VAL_JSON);
        }
        super.load();
        JsonReader jsonReader = null;
        T result;
        try {
            File jsonFile = getDestinationFile();
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(jsonFile)));
            result = createGson().fromJson(jsonReader, cls);
        } catch (JsonParseException jsonParseException) {
            // Drop the cached file so that a body that cannot be parsed is not kept for later
            // loads, then rethrow unchanged.
            removeCachedResource();
            throw jsonParseException;
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
        try {
            // Runs only after the reader is closed. A result that breaks its annotations is
            // handled like a parse failure: the cached file is removed and the exception is
            // rethrown.
            AnnotationChecker.checkAnnotations(result);
        } catch (AnnotationViolatedException aviolex) {
            removeCachedResource();
            throw aviolex;
        }
        return result;
    }
}
