/*
 * Carries one comment on a post: its text, author name, profile and avatar, counts, per-user
 * flags, creation time and source. Most values have getters only. The like count and the liked and
 * reported flags also have setters, so those three can be changed on an existing instance.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Comment {

    private int id;
    private String text;
    private String name;
    private String profile;
    private String avatar;
    private int like_count;
    private int report_count;
    private boolean anonymous;
    private boolean posted_by_user;
    private boolean moderated;
    private boolean liked_by_user;
    private boolean reported_by_user;
    private int postid;
    /**
     * getCreated returns this Date object itself, so changing the returned Date changes the
     * comment's time.
     */
    private Date created;
    private boolean reportable;
    private String source;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getProfile() {
        return profile;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getLike_count() {
        return like_count;
    }

    /**
     * Stores the given count as is; no check keeps it at zero or above.
     */
    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getReport_count() {
        return report_count;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isPosted_by_user() {
        return posted_by_user;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isLiked_by_user() {
        return liked_by_user;
    }

    public void setLiked_by_user(boolean liked_by_user) {
        this.liked_by_user = liked_by_user;
    }

    public boolean isReported_by_user() {
        return reported_by_user;
    }

    public void setReported_by_user(boolean reported_by_user) {
        this.reported_by_user = reported_by_user;
    }

    public int getPostid() {
        return postid;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isReportable() {
        return reportable;
    }

    public String getSource() {
        return source;
    }
}
