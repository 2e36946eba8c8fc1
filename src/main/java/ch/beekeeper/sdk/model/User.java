/*
 * Models a user account with login details, display name, preference flags, role, avatars, review
 * and confirmation state, dates, custom fields, status and studies. Gender is stored as a string
 * and converted through the nested Gender enum in both directions, so any stored text other than
 * "male" or "female" reads back as null. The streamid field is transient and so is left out of
 * Java serialization.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class User {

    public enum Gender {
        male,
        female;

        /**
         * Matches only the exact lowercase strings: "male" gives male, "female" gives female, and
         * anything else, including "Male", "" or null, gives null.
         */
        public static Gender getEnum(String name) {
            return "male".equals(name) ? male : "female".equals(name) ? female : null;
        }
    }

    private String id;
    private String email;
    private String password;
    private String name;
    /**
     * Marked transient, so Java serialization skips it; it is reachable only through its setter
     * and getter.
     */
    private transient int streamid;
    private String gender;
    /**
     * The boolean preferences default to false until a setter changes them.
     */
    private boolean notifications;
    private boolean newsletter;
    private boolean push;
    private boolean anonymous;
    private String role;
    private String avatar;
    private String avatar_anonymous;
    private String review_status;
    private boolean beta;
    private boolean confirmed;
    private Date created;
    private Date used;
    private Field[] custom_fields;
    private String status;
    private String studies;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamid(int streamid) {
        this.streamid = streamid;
    }

    /**
     * Null is stored as "", which getGender later maps back to null, so setGender(null) followed
     * by getGender() returns null.
     */
    public void setGender(Gender gender) {
        if (gender == null) {
            this.gender = "";
            return;
        }
        switch (gender) {
            case male:
                this.gender = "male";
                break;
            case female:
                this.gender = "female";
                break;
            // Neither constant reaches this branch; it stores "" for any value the switch does not
            // list.
            default:
                this.gender = "";
                break;

        }
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatar_anonymous(String avatar_anonymous) {
        this.avatar_anonymous = avatar_anonymous;
    }

    public void setReview_status(String review_status) {
        this.review_status = review_status;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUsed(Date used) {
        this.used = used;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public int getStreamid() {
        return streamid;
    }

    /**
     * Converts the stored string on every call rather than caching an enum.
     */
    public Gender getGender() {
        return Gender.getEnum(this.gender);
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isPush() {
        return push;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatar_anonymous() {
        return avatar_anonymous;
    }

    public String getReview_status() {
        return review_status;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUsed() {
        return used;
    }

    /**
     * status is a free-form string with no checks when it is set.
     */
    public String getStatus(){
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * These accessors read and write the studies field under a different name.
     */
    public String getStudiengang() {
        return this.studies;
    }

    public void setStudiengang(String studiengang) {
        this.studies = studiengang;
    }

    /**
     * The int is an array position, not a Field key. Out-of-range indexes throw
     * ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
     */
    public Field getCustom_field(int key) { return custom_fields[key]; }

    public Field[] getCustom_fields() {
        return custom_fields;
    }

}
