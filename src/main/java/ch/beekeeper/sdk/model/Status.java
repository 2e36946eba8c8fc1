/*
 * Holds two counts, unread messages and notifications, each with a getter only; both default to 0.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class Status {

    private int unread_messages;
    private int notifications;

    public int getNotifications() {
        return notifications;
    }

    public int getUnread_messages() {
        return unread_messages;
    }
}
