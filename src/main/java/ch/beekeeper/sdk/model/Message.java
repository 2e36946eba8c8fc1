/*
 * Builds a chat-style message from either a Post or a Comment by copying the name, avatar, text
 * and creation time from the source.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Message {

    private int id;
    private String name;
    private String profile;
    private String avatar;
    private String text;
    private boolean sent_by_user;
    private Date created;

    /**
     * Message created from post.
     *
     * @param post Post
     */
    public Message(Post post) {
        this.name = post.getName();
        this.avatar = post.getAvatar();
        this.text = post.getText();
        // Both constructors set sent_by_user to false, whether or not the source was posted by the
        // user.
        this.sent_by_user = false;
        this.created = post.getCreated();
    }

    /**
     * Message created from comment.
     *
     * @param comment Comment
     */
    public Message(Comment comment) {
        this.name = comment.getName();
        this.avatar = comment.getAvatar();
        this.text = comment.getText();
        this.sent_by_user = false;
        this.created = comment.getCreated();
    }

    /**
     * Neither constructor sets id or profile, so getId returns 0 and getProfile returns null for
     * messages built here.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getText() {
        return text;
    }

    public boolean isSent_by_user() {
        return sent_by_user;
    }

    public Date getCreated() {
        return created;
    }

    public String getProfile() {
        return profile;
    }
}
