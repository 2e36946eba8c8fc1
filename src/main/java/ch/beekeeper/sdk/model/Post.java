/*
 * Models one post with its content, author details, counts, per-user flags and creation time. It
 * also holds extra state: a comments array, a photoFailed flag and a photo height. The constructor
 * makes a post holding only an id, and setPost later copies another Post's values into this same
 * object, so references held elsewhere see the new data. The counts and several per-user flags
 * have setters, so they can change in place.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Post {

    private int id;
    private String title;
    private String text;
    private String name;
    private String avatar;
    private String photo;
    private boolean anonymous;
    private int streamid;
    private int comment_count;
    private int like_count;
    private int report_count;
    private boolean unread;
    private boolean subscribed_by_user;
    private boolean liked_by_user;
    private boolean posted_by_user;
    private boolean moderated;
    private boolean reported_by_user;
    private String type;
    private Date created;
    private String profile;
    private String source;
    private boolean reportable;
    private boolean closed;

    /**
     * Only the constructor assigns comments; setPost does not replace it.
     */
    private Comment[] comments;
    private boolean photoFailed;
    private int photoHeight;

    @SuppressWarnings("WeakerAccess")
    public Post(int id) {
        this.photoFailed = false;
        this.photoHeight = 0;
        this.id = id;
        this.comments = new Comment[0];
    }

    /**
     * Copies every field except comments and photoHeight from the given post, id included. After
     * setPost(fresh), the comments array and a photo height set earlier, such as 320, stay as they
     * were, while photoFailed takes fresh's value.
     */
    public void setPost(Post post) {
        this.id = post.id;
        this.title = post.title;
        this.text = post.text;
        this.name = post.name;
        this.avatar = post.avatar;
        this.anonymous = post.anonymous;
        this.streamid = post.streamid;
        this.comment_count = post.comment_count;
        this.like_count = post.like_count;
        this.report_count = post.report_count;
        this.unread = post.unread;
        this.subscribed_by_user = post.subscribed_by_user;
        this.liked_by_user = post.liked_by_user;
        this.moderated = post.moderated;
        this.posted_by_user = post.posted_by_user;
        this.reported_by_user = post.reported_by_user;
        this.type = post.type;
        this.created = post.created;
        this.photo = post.photo;
        this.photoFailed = post.photoFailed;
        this.profile = post.profile;
        this.source = post.source;
        this.reportable = post.reportable;
        this.closed = post.closed;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public int getStreamid() {
        return streamid;
    }

    public int getComment_count() {
        return comment_count;
    }

    /**
     * The count setters store values as given, with no lower bound.
     */
    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getReport_count() {
        return report_count;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isSubscribed_by_user() {
        return subscribed_by_user;
    }

    public void setSubscribed_by_user(boolean subscribed_by_user) {
        this.subscribed_by_user = subscribed_by_user;
    }

    public boolean isLiked_by_user() {
        return liked_by_user;
    }

    public void setLiked_by_user(boolean liked_by_user) {
        this.liked_by_user = liked_by_user;
    }

    public boolean isPosted_by_user() {
        return posted_by_user;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isReported_by_user() {
        return reported_by_user;
    }

    public void setReported_by_user(boolean reported_by_user) {
        this.reported_by_user = reported_by_user;
    }

    public String getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Returns the array itself, so writes to its slots change this post's comments.
     */
    public Comment[] getComments() {
        return comments;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * photoFailed starts false and is copied over by setPost.
     */
    public void setPhotoFailed(boolean failed) {
        this.photoFailed = failed;
    }

    public boolean hasPhotoFailed() {
        return photoFailed;
    }

    /**
     * Stores any int, zero and negatives included; 0 is the starting value.
     */
    public void setPhotoHeight(int height) {
        this.photoHeight = height;
    }

    public int getPhotoHeight() {
        return photoHeight;
    }

    public String getProfile() {
        return profile;
    }

    public String getSource() {
        return source;
    }

    public boolean isReportable() {
        return reportable;
    }

    public boolean isClosed() {
        return closed;
    }
}
