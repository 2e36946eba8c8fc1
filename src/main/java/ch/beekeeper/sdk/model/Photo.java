/*
 * Holds the URL of one photo, read-only.
 */
package ch.beekeeper.sdk.model;

public class Photo {

    private String url;

    public String getUrl() {
        return url;
    }
}
