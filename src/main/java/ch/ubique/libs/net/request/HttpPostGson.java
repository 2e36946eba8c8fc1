/*
 * Builds an Apache HTTP POST request whose body is the given object serialized to JSON by Gson and
 * sent as a UTF-8 string entity with a JSON content type.
 */
package ch.ubique.libs.net.request;

import ch.ubique.libs.gson.Gson;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class HttpPostGson extends HttpPost {

    private static final Gson GSON_DEFAULT = new Gson();

    public HttpPostGson(String url, Object object) {
        this(url, object, GSON_DEFAULT);
    }

    public HttpPostGson(String url, Object object, Gson gson) {
        super(url);
        this.setHeader("Content-Type", "application/json");
        try {
            String input = gson.toJson(object);
            this.setEntity(new StringEntity(input, "UTF-8"));
        } catch (Exception e) {
            // Any serialization or encoding failure is rethrown unchecked, so callers need no
            // checked handling.
            throw new IllegalArgumentException(e);
        }
    }

}
