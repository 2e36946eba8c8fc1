/*
 * Holds a single stream id, readable through its getter.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class PostResponse {

    private int streamid;

    public int getStreamid() {
        return streamid;
    }

}
