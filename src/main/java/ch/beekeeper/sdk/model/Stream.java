/*
 * Describes one stream: its id, name, unread count, hidden flag, creation time and whether the
 * user may post.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Stream {

    private int id;
    private String name;
    private int unread;
    private boolean hidden;
    private Date created;
    private boolean can_user_post;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnread() {
        return unread;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Date getCreated() {
        return created;
    }

    public boolean canUserPost() {
        return can_user_post;
    }

    /**
     * Returns the name alone, so anything that shows the object through toString shows the stream
     * name, or null.
     */
    @Override
    public String toString() {
        return name;
    }
}
