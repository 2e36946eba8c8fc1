/*
 * Holds process-wide SDK settings in static fields: the server base URL, API key and salt, the
 * login-mode flags, and the user-facing texts for errors and for new message and notification
 * counts. Every getter and setter reads or writes one shared static value, so a value set anywhere
 * applies to every later caller in the process. initializeBeekeeper passes a Context on to
 * Beekeeper.init.
 */
package ch.beekeeper.sdk.config;

import android.content.Context;

import ch.beekeeper.sdk.Beekeeper;

public class BeekeeperConfig {

    /**
     * These three start as empty strings, and the setters store whatever they are given, including
     * null.
     */
    private static String baseUrl = "";
    private static String apiKey = "";
    private static String salt = "";
    private static boolean loginWithDevice = false;
    private static boolean loginWithSSO = false;
    private static String connectionErrorMessage = "Verbindungsfehler";
    /**
     * This is a java.util.Formatter pattern whose %1$d takes the first argument as an integer, so
     * String.format(getLoadingFailedErrorMessage(), 404) ends in "Code 404".
     */
    private static String loadingFailedErrorMessage = "Laden fehlgeschlagen! Code %1$d";
    private static String noAccountErrorMessage = "Kein Konto gespeichert auf dem Gerät!";
    private static String newMessage = "new message";
    private static String newMessages = "new messages";
    private static String newNotification = "new notification";
    private static String newNotifications = "new notifications";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        BeekeeperConfig.baseUrl = baseUrl;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(String apiKey) {
        BeekeeperConfig.apiKey = apiKey;
    }

    public static String getSalt() {
        return salt;
    }

    public static void setSalt(String salt) {
        BeekeeperConfig.salt = salt;
    }

    public static boolean isLoginWithDevice() {
        return loginWithDevice;
    }

    public static void setLoginWithDevice(boolean loginWithDevice) {
        BeekeeperConfig.loginWithDevice = loginWithDevice;
    }

    public static boolean isLoginWithSSO() { return loginWithSSO; }

    public static void setLoginWithSSO(boolean loginWithSSO) {
        BeekeeperConfig.loginWithSSO = loginWithSSO;
        // Choosing SSO also sets device login to the opposite value, so right after this call
        // exactly one of the two flags is true; setLoginWithDevice on its own leaves the SSO flag
        // as it was.
        BeekeeperConfig.loginWithDevice = !loginWithSSO;
    }

    public static String getConnectionErrorMessage() {
        return connectionErrorMessage;
    }

    public static void setConnectionErrorMessage(String connectionError) {
        BeekeeperConfig.connectionErrorMessage = connectionError;
    }

    public static String getLoadingFailedErrorMessage() {
        return loadingFailedErrorMessage;
    }

    public static void setLoadingFailedErrorMessage(String loadingFailedErrorMessage) {
        // The format suffix is appended here, so callers pass only the leading text: "Load failed"
        // is stored as "Load failed Code %1$d". With the default, this keeps the getter returning
        // a pattern that expects one integer.
        BeekeeperConfig.loadingFailedErrorMessage = loadingFailedErrorMessage + " Code %1$d";
    }

    public static void setNoAccountErrorMessage(String noAccountErrorMessage) {
        BeekeeperConfig.noAccountErrorMessage = noAccountErrorMessage;
    }

    public static String getNoAccountErrorMessage() {
        return noAccountErrorMessage;
    }

    public static void initializeBeekeeper(Context context) {
        Beekeeper.init(context);
    }

    public static void setNotificationStrings(String newMessage, String newMessages, String newNotification, String newNotifications) {
        BeekeeperConfig.newMessage = newMessage;
        BeekeeperConfig.newMessages = newMessages;
        BeekeeperConfig.newNotification = newNotification;
        BeekeeperConfig.newNotifications = newNotifications;
    }

    public static String getNewMessage() {
        return newMessage;
    }

    public static String getNewMessages() {
        return newMessages;
    }

    public static String getNewNotification() {
        return newNotification;
    }

    public static String getNewNotifications() {
        return newNotifications;
    }
}
