/*
 * Wraps a user profile: name, avatar, role, totals for posts, comments and likes, creation date,
 * confirmation flag and custom fields. User here is an inner class, separate from the top-level
 * User model.
 */
package ch.beekeeper.sdk.model;

import java.util.Date;

@SuppressWarnings("unused")
public class Profile {

    private User user;

    public User getUser() {
        return user;
    }

    public class User {

        private String name;
        private String avatar;
        private String role;
        private int total_posts;
        private int total_comments;
        private int total_likes;
        private Date created;
        private boolean confirmed;
        private Field[] custom_fields;

        public boolean isConfirmed() {
            return confirmed;
        }

        public Date getCreated() {
            return created;
        }

        public int getTotal_likes() {
            return total_likes;
        }

        public int getTotal_posts() {
            return total_posts;
        }

        public int getTotal_comments() {
            return total_comments;
        }

        public String getRole() {
            return role;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        /**
         * The int is used as an array position, not a Field key. Index 0 returns the first field,
         * an index outside the array throws ArrayIndexOutOfBoundsException, and a null array
         * throws NullPointerException.
         */
        public Field getCustom_field(int key) { return custom_fields[key]; }

        public Field[] getCustom_fields() {
            return custom_fields;
        }
    }

}
