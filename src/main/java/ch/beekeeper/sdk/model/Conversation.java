/*
 * Summarises one conversation with a name, avatar and profile, a snippet of text, whether it was
 * replied to, the unread count and the last change time.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Conversation {

    private int id;
    private String avatar;
    private String name;
    private String snippet;
    private boolean replied;
    private int unread;  // Number of unread messages
    private Date modified;
    private String profile;

    public int getId() {
        return id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The snippet, replied flag and unread count are the only values with setters, so they can be
     * updated on an existing instance.
     */
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isReplied() {
        return replied;
    }

    public void setReplied(boolean isReplied) {
        this.replied = isReplied;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public Date getModified() {
        return modified;
    }

    public String getProfile() {
        return profile;
    }
}
