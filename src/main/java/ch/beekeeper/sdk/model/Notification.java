/*
 * Represents one notification: the sender's avatar and profile, the text, the kind of event, an
 * unread flag, the type and id of the item it refers to, a post id and the creation time.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Notification {

    /**
     * The constants are lowercase with underscores, so name() gives exactly these strings; for
     * example, NotificationType.liked_your_post.name() is "liked_your_post".
     */
    public enum DataType {
        post,
        comment,
        conversation
    }

    public enum NotificationType {
        commented_on_your_post,
        liked_your_post,
        also_commented_on_post,
        liked_your_comment
    }

    private String avatar;
    private String profile;
    private String text;
    private NotificationType notification_type;
    private boolean unread;
    private DataType data_type;
    private int data_id;
    private int postid;
    private Date created;

    public String getAvatar() {
        return avatar;
    }

    public String getProfile() {
        return profile;
    }

    public String getText() {
        return text;
    }

    public NotificationType getNotification_type() {
        return notification_type;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * The unread flag is the only value with a setter, so it can be cleared on an existing
     * instance.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public DataType getData_type() {
        return data_type;
    }

    public int getData_id() {
        return data_id;
    }

    public int getPostid() {
        return postid;
    }

    public Date getCreated() {
        return created;
    }
}
