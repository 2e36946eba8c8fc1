package ch.beekeeper.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ch.beekeeper.sdk.config.BeekeeperConfig;
import ch.beekeeper.sdk.model.Comment;
import ch.beekeeper.sdk.model.ConfigObject;
import ch.beekeeper.sdk.model.Conversation;
import ch.beekeeper.sdk.model.Device;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.model.Message;
import ch.beekeeper.sdk.model.Notification;
import ch.beekeeper.sdk.model.Photo;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.model.PostResponse;
import ch.beekeeper.sdk.model.Profile;
import ch.beekeeper.sdk.model.RegisterObject;
import ch.beekeeper.sdk.model.Status;
import ch.beekeeper.sdk.model.Stream;
import ch.beekeeper.sdk.model.User;
import ch.beekeeper.sdk.utils.BeekeeperGsonLoader;
import ch.beekeeper.sdk.utils.DateDeserializer;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.NoAccountException;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.GsonBuilder;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.AsyncLoader.ErrorCallback;
import ch.ubique.libs.net.AsyncLoader.ResultCallback;
import ch.ubique.libs.net.AsyncPrevLoader;
import ch.ubique.libs.net.CachedFileLoader;
import ch.ubique.libs.net.GsonLoader;
import ch.ubique.libs.net.PingRequest;
import ch.ubique.libs.net.exception.StatusCodeException;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.TextUtils;

public class Beekeeper {

	private static String baseUrl;
	private static String apiKey;
    private static String salt;
    private static Context context;
	private static boolean withDevice;
    private static ImageLoader imageLoader;

	public static final String ACTION_NOTIFICATION = "ch.beekeeeper.action.notification";

	/**
	 * Fixed system notification ids, one per kind. They must stay distinct or the two kinds would
	 * replace each other.
	 */
	private static int messageID = 1;
	private static int notificationID = 2;

	public static final int MESSAGE_LIMIT = 10;
	public static final int CONVERSATION_LIMIT = 10;
	
	/**
	 * Preference key for the login email
	 */
	private static final String BEEKEEPER_PREFS_MAIL = "mail";
	
	/**
	 * Preference key for the login password
	 */
	private static final String BEEKEEPER_PREFS_PASSWORD = "password";
	
	/**
	 * Preference key for the login cookie
	 */
	private static final String BEEKEEPER_PREFS_LOGIN = "login";

	private static final String BEEKEEPER_PREFS_MAILVERIFICATIONNEEDED = "mailverification";

	private static final String BEEKEEPER_PREFS_CONFIG_AGE = "config_age";

	private static final String BEEKEEPER_PREFS_PHOTO_UPLOAD = "photo_upload";

	private static final String BEEKEEPER_PREFS = "beekeeper_preferences";

	private static final String BEEKEEPER_PREFS_BACKGROUND_COLOR = "background_color";

	private static final String BEEKEEPER_PREFS_MESSAGE_COUNT = "messages_count";

	private static final String BEEKEEPER_PREFS_MESSAGE_TEXT = "messages_text";

	private static final String BEEKEEPER_PREFS_NOTIFICATION_COUNT = "notification_count";

	private static final String BEEKEEPER_PREFS_NOTIFICATION_TEXT = "notification_text";

    private static final String BEEKEEPER_PREFS_LOGO = "logo";

    private static final String BEEKEEPER_PREFS_TAGLINE= "tagline";

    /**
     * Must run before any other method. It sets the static URL, key, salt and context they all
     * read, and the image loader used by getPhoto.
     */
    public static void init(Context context) {

		baseUrl = BeekeeperConfig.getBaseUrl();
		apiKey = BeekeeperConfig.getApiKey();
        salt = BeekeeperConfig.getSalt();

        Beekeeper.context = context;

        withDevice = BeekeeperConfig.isLoginWithDevice();

        //Setup AsyncLoader cache directory
        CachedFileLoader.setCacheDirectory(context.getCacheDir());
        // 10 * 1024 * 1024 = 10485760 bytes of response cache.
        CachedFileLoader.setMaxCacheSize(10 * 1024 * 1024);

        //Setup UIL
        final int memCacheSize = 10 * 1024 * 1024;
        File cacheDir = StorageUtils.getCacheDirectory(context);

        ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new UsingFreqLimitedMemoryCache(memCacheSize))
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        ImageLoader.getInstance().init(imgConfig);
        imageLoader = ImageLoader.getInstance();

        ErrorUtil.setConnectionErrorMessage(BeekeeperConfig.getConnectionErrorMessage());
        ErrorUtil.setLoadingFailedErrorMessage(BeekeeperConfig.getLoadingFailedErrorMessage());
        ErrorUtil.setNoAccountErrorMessage(BeekeeperConfig.getNoAccountErrorMessage());
    }
	
	
	// DEVICE
	/**
	 * Register the device to the backend
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 * @param gcm gcm given by the google service
	 */
	public static void checkPushRegistration(Context context, ResultCallback<Device, GsonLoader<Device>> resultCallback, ErrorCallback errorCallback, String gcm) {
		HttpPut request = new HttpPut(baseUrl+"/devices");
		try {
			Device device = new Device(context, gcm);
			request.setEntity(new StringEntity(getGson().toJson(device), HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, Device.class);
	}
	
	/**
	 * Handle the push notification
	 * 
	 * @param context
	 * @param cls the activity which should be opened when you tap on the notification
	 * @param intent the intent carrying the push notification data
	 * @param smallIconRessource the icon for the notification 
	 */
	public static void generateNotification(Context context, Class<? extends Activity> cls, 
			Intent intent, int smallIconRessource) {
        // Pushes are shown only when login with device is configured or an account (mail or
        // cookie) is stored.
        if (withDevice || Beekeeper.isRegistered()) {
            SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
            Intent i = new Intent(context, cls);
            i.setAction(ACTION_NOTIFICATION);
            // CLEAR_TOP reuses an existing instance of cls in the task instead of stacking another
            // copy on every tap.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String text;
            String title = "";
            int id = 0;
            int count = 0;
            try {
                i.putExtra("data_type", intent.getStringExtra("data_type"));
                if (intent.hasExtra("post_id")) {
                    i.putExtra("post_id", Integer.valueOf(intent.getStringExtra("post_id")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setStyle(
                    style).setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(
                    smallIconRessource).setDefaults(android.app.Notification.DEFAULT_SOUND);
            // The push must carry a "text" extra. The later steps assume it is non-null.
            text = new String(intent.getStringExtra("text"));
            boolean theSame = true;
            //Decide what kind of notification it is
            switch (Notification.DataType.valueOf(intent.getStringExtra("data_type"))) {
                case post:
                case comment:
                    // Posts and comments share the fixed id notificationID, and conversations use
                    // messageID. Each kind therefore replaces its one system notification instead
                    // of stacking new ones. The same id is the PendingIntent request code.
                    id = Beekeeper.notificationID;
                    // The running count survives restarts in preferences and is reset only by
                    // removeNotificationNotifications. Example: two earlier pushes stored 2, so
                    // this one gives 3 and the title "3 " + getNewNotifications().
                    count = pref.getInt(BEEKEEPER_PREFS_NOTIFICATION_COUNT, 0) + 1;
                    pref.edit().putInt(BEEKEEPER_PREFS_NOTIFICATION_COUNT, count).commit();
                    if (count == 1) {
                        title = BeekeeperConfig.getNewNotification();
                    } else {
                        title = count + " " + BeekeeperConfig.getNewNotifications();
                    }
                    // Texts are stored newest first, joined with "|". Example: stored "Ann: hi",
                    // new "Bob: yo" gives "Bob: yo|Ann: hi". On the first push the stored value is
                    // "", so the result is "Bob: yo|".
                    text = text + "|" + pref.getString(BEEKEEPER_PREFS_NOTIFICATION_TEXT, "");
                    pref.edit().putString(BEEKEEPER_PREFS_NOTIFICATION_TEXT, text).commit();

                    theSame = addLines(text, style, theSame);

                    break;
                case conversation:
                    id = Beekeeper.messageID;
                    count = pref.getInt(BEEKEEPER_PREFS_MESSAGE_COUNT, 0) + 1;
                    pref.edit().putInt(BEEKEEPER_PREFS_MESSAGE_COUNT, count).commit();
                    if (count == 1) {
                        title = BeekeeperConfig.getNewMessage();
                    } else {
                        title = count + " " + BeekeeperConfig.getNewMessages();
                    }
                    // Same accumulation as for posts, in separate keys, so message and post
                    // histories never mix.
                    text = text + "|" + pref.getString(BEEKEEPER_PREFS_MESSAGE_TEXT, "");
                    pref.edit().putString(BEEKEEPER_PREFS_MESSAGE_TEXT, text).commit();

                    theSame = addLines(text, style, theSame);

                    break;
                default:
                    break;
            }
            try {
                // "single" tells the opened activity whether a single item is meant. This holds
                // for the first push, or when all shown lines start with the same sender name.
                i.putExtra("single", count == 1 || theSame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // data_id must be a numeric string. It is parsed outside the try, so a missing or
            // non-numeric value throws here and no notification is shown.
            i.putExtra("data_id", Integer.valueOf(intent.getStringExtra("data_id")));
            // FLAG_UPDATE_CURRENT with the fixed id replaces the extras of the existing
            // PendingIntent, so a tap always opens the latest push.
            builder.setContentIntent(PendingIntent.getActivity(context, id, i,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // The collapsed text is only the newest push. The inbox lines added by addLines show
            // the history.
            builder.setTicker(title).setContentTitle(title).setContentText(intent.getStringExtra("text"));
            builder.setNumber(count);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, builder.build());
        }
	}

    /**
     * Add the lines for an expandable Notification
     *
     * @param text
     * @param style
     * @param theSame
     * @return
     */
    private static boolean addLines(String text, NotificationCompat.InboxStyle style, boolean theSame) {
        String name = "";
        // The bar is escaped because split takes a regex, where an unescaped "|" means
        // alternation. split drops trailing empty strings, so "Bob: yo|" yields just ["Bob: yo"].
        String[] items = text.split("\\|");
        // At most the 6 newest entries become lines. Older ones stay stored but are not shown.
        for(String s: Arrays.copyOf(items, Math.min(items.length, 6))) {
            SpannableString spannableString = new SpannableString(s);
            int i = s.indexOf(":");
            // Only a colon after the first character marks a sender name. Lines without one add no
            // bold and do not affect theSame.
            if(i>0) {
                // Once two names differ, theSame stays false for the remaining lines. Example:
                // "Ann: a|Ann: b" keeps true, "Ann: a|Bob: b" gives false.
                if(theSame) {
                    if(!TextUtils.isEmpty(name)) {
                        theSame = name.equals(s.substring(0, i));
                    }
                    name = s.substring(0, i);
                }
                // The bold span runs to i + 1, so the colon is bold along with the name.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, i + 1, 0);
            }
            style.addLine(spannableString);
        }
        return theSame;
    }

    /**
	 * Remove all notifications
	 */
	public static void removeAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	/**
	 * Remove all notifications related to a notification
	 */
	public static void removeNotificationNotifications(Context context) {
		// Cancels only the post/comment notification, then clears its count and text so the next
		// push starts again at 1.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationID);

        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putInt(BEEKEEPER_PREFS_NOTIFICATION_COUNT, 0).commit();
        pref.edit().putString(BEEKEEPER_PREFS_NOTIFICATION_TEXT, "").commit();
	}
	
	/**
	 * Remove all notifications related to a message
	 */
	public static void removeMessageNotifications(Context context) {
		// Cancels only the message notification and clears its count and text, leaving the post
		// history untouched.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(messageID);

        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putInt(BEEKEEPER_PREFS_MESSAGE_COUNT, 0).commit();
        pref.edit().putString(BEEKEEPER_PREFS_MESSAGE_TEXT, "").commit();
	}
	
	
	// ACCOUNT
	
	/**
	 * Check if Beekeeper logs in with the device, i.e. no login mail is stored
	 */
	public static boolean isLoginWithDevice(Context context) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		// A stored empty string counts as a mail here, so only a missing key means device login.
		return pref.getString(BEEKEEPER_PREFS_MAIL, null) == null;
	}
	
	/**
	 * Returns the mail of the login
	 */
	public static String getLoginMail(Context context) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		return pref.getString(BEEKEEPER_PREFS_MAIL, "");
	}
	
	/**
	 * Returns the password of the login
	 */
	public static String getLoginPassword(Context context) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		return pref.getString(BEEKEEPER_PREFS_PASSWORD, "");
	}
	
	/**
	 * Set login information, stored once the login succeeded
	 * 
	 * @param context
	 * @param mail
	 * @param password
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void setLogin(final Context context, final String mail, final String password, final ResultCallback<User, GsonLoader<User>> resultCallback,
			final ErrorCallback errorCallback) {
		HttpGet request = new HttpGet(baseUrl+"/users/me");
		setHeaders(request);
		// Overrides whatever authorization setHeaders chose, so the new credentials are tested
		// rather than the stored ones. The return value of setHeaders is ignored because this
		// request does not need a stored account.
		request.setHeader("Authorization", "Basic "+ StringUtil.base64(mail+":"+password));
		new AsyncLoader<User>().setResultCallback(new ResultCallback<User, GsonLoader<User>>() {
			@Override
			public void onResult(User result, GsonLoader<User> loader) {
				SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
				// Credentials are stored only after the server accepted them. A failed attempt
				// keeps the previous login.
				pref.edit().putString(BEEKEEPER_PREFS_MAIL, mail).putString(BEEKEEPER_PREFS_PASSWORD, password).commit();
				resultCallback.onResult(result, loader);
			}
		}).setErrorCallback(new AsyncLoader.ErrorCallback() {

			@Override
			public void onError(Exception e) {
				// 402: the mail is not confirmed yet, keep the login for the verification (as createUser)
				if (StatusCodeException.getStatusCode(e) == 402) {
					SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
					pref.edit().putString(BEEKEEPER_PREFS_MAIL, mail).putString(BEEKEEPER_PREFS_PASSWORD, password).commit();
				}
				errorCallback.onError(e);
			}
		}).load(new BeekeeperGsonLoader<User>(request, User.class));
	}
	
	/**
	 * Set login information, stored once the login succeeded
	 * 
	 * @param context
	 * @param cookie
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void setLoginCookie(final Context context, final String cookie, final ResultCallback<User, GsonLoader<User>> resultCallback,
			final ErrorCallback errorCallback) {
		HttpGet request = new HttpGet(baseUrl+"/users/me");
		setHeaders(request);
		// The cookie replaces any stored authorization for this check and is stored only after the
		// server accepts it. Errors go straight to the caller.
		request.setHeader("Cookie", "login="+ cookie);
		request.setHeader("Authorization", "Cookie");
		new AsyncLoader<User>().setResultCallback(new ResultCallback<User, GsonLoader<User>>() {
			@Override
			public void onResult(User result, GsonLoader<User> loader) {
				SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
				pref.edit().putString(BEEKEEPER_PREFS_LOGIN, cookie).commit();
				resultCallback.onResult(result, loader);
			}
		}).setErrorCallback(errorCallback).load(new BeekeeperGsonLoader<User>(request, User.class));
	}
	
	/**
	 * Checks if a mail verification is needed
	 */
	public static boolean isMailVerificationNeeded(Context context) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		return pref.getBoolean(BEEKEEPER_PREFS_MAILVERIFICATIONNEEDED, false);
	}
	
	/**
	 * Sets the mail verification needed flag
	 * 
	 * @param mailVerificationNeeded
	 */
	public static void setMailVerificationNeeded(Context context, boolean mailVerificationNeeded) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		pref.edit().putBoolean(BEEKEEPER_PREFS_MAILVERIFICATIONNEEDED, mailVerificationNeeded).commit();
	}
	
	// STATUS
	
	/**
	 * Loads a status
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getStatus(ResultCallback<Status, GsonLoader<Status>> resultCallback, ErrorCallback errorCallback) {
		HttpGet request = new HttpGet(baseUrl+"/status");
		loadGsonObject(request, resultCallback, errorCallback, Status.class);
	}
	
	// NOTIFICATION
	
	/**
	 * Loads all notifications
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getNotifications(ResultCallback<Notification[], GsonLoader<Notification[]>> resultCallback, ErrorCallback errorCallback) {
		HttpGet request = new HttpGet(baseUrl+"/notifications");
		loadGsonObject(request, resultCallback, errorCallback, Notification[].class);
	}
	
	// STREAM
	
	/**
	 * Loads all streams
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getStreams(ResultCallback<Stream[], GsonLoader<Stream[]>> resultCallback, ErrorCallback errorCallback, boolean forceAttemptToRefresh) {
		HttpGet request = new HttpGet(baseUrl+"/streams");
		if (setHeaders(request)) {
			BeekeeperGsonLoader<Stream[]> loader = new BeekeeperGsonLoader<Stream[]>(request, Stream[].class);
			// 5 * 60 = 300 for the loader's max age. forceAttemptToRefresh is passed through so
			// the caller can ask for a reload despite that.
			loader.setMaxAge(5 * 60);
			loader.setForceAttemptToRefresh(forceAttemptToRefresh);
			new AsyncPrevLoader<Stream[]>().setPreResultEnabled(true).setResultCallback(resultCallback).setErrorCallback(errorCallback).load(loader);
		} else {
			errorCallback.onError(new NoAccountException());
		}
	}
	
	/**
	 * Loads the posts of a stream
	 * 
	 * @param streamId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getStreamPosts(ResultCallback<Post[], GsonLoader<Post[]>> resultCallback, ErrorCallback errorCallback, int streamId) {
		HttpGet request = new HttpGet(baseUrl+"/streams/"+streamId+"/posts");
		loadGsonObject(request, resultCallback, errorCallback, Post[].class);
	}
	
	/**
	 * Loads more posts from a stream
	 * 
	 * @param streamId
	 * @param limit
	 * @param before
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getStreamPosts(ResultCallback<Post[], GsonLoader<Post[]>> resultCallback, ErrorCallback errorCallback, int streamId, int limit, Date before) {
		HttpGet request = new HttpGet(baseUrl+"/streams/"+streamId+"/posts?limit="+limit+"&before="+DateDeserializer.formatDate(before));
		loadGsonObject(request, resultCallback, errorCallback, Post[].class);
	}
	
	/**
	 * Loads new posts from a stream
	 * 
	 * @param streamId
	 * @param after
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getNewStreamPosts(AsyncLoader.ResultCallback<Post[], GsonLoader<Post[]>> resultCallback, ErrorCallback errorCallback, int streamId, Date after) {
		HttpGet request = new HttpGet(baseUrl+"/streams/"+streamId+"/posts?after="+DateDeserializer.formatDate(after));
		loadGsonObject(request, resultCallback, errorCallback, Post[].class);
	}
	
	/**
	 * Loads the article by a post id
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getPost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpGet request = new HttpGet(baseUrl+"/posts/"+postId);
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	
	// PROFILE
	
	/**
	 * Loads a profile by a user id
	 * 
	 * @param user
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getProfile(ResultCallback<Profile, GsonLoader<Profile>> resultCallback, ErrorCallback errorCallback, String user) {
		try {
			// The id is URL-encoded because it is placed in the path. UTF-8 is always supported,
			// so the catch only forwards the checked exception.
			HttpGet request = new HttpGet(baseUrl+"/profiles/"+URLEncoder.encode(user, "UTF-8"));
			loadGsonObject(request, resultCallback, errorCallback, Profile.class);
		} catch (UnsupportedEncodingException e) {
			errorCallback.onError(e);
		}
	}
	
	// CONVERSATION
	
	/**
	 * Loads all conversations
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getConversations(ResultCallback<Conversation[], GsonLoader<Conversation[]>> resultCallback, ErrorCallback errorCallback) {
		HttpGet request = new HttpGet(baseUrl+"/conversations");
		loadGsonObject(request, resultCallback, errorCallback, Conversation[].class);
	}
	
	/**
	 * Loads more conversations
	 * 
	 * @param limit
	 * @param before
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getConversations(ResultCallback<Conversation[], GsonLoader<Conversation[]>> resultCallback, ErrorCallback errorCallback, int limit, Date before) {
		HttpGet request = new HttpGet(baseUrl+"/conversations?limit="+limit+"&before="+DateDeserializer.formatDate(before));
		loadGsonObject(request, resultCallback, errorCallback, Conversation[].class);
	}
	
	/**
	 * Loads all messages from a conversation
	 *  
	 * @param conversationId
	 * @param resultCallback  Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getMessages(ResultCallback<Message[], GsonLoader<Message[]>> resultCallback, ErrorCallback errorCallback, int conversationId) {
		HttpGet request = new HttpGet(baseUrl+"/conversations/"+conversationId+"/messages");
		loadGsonObject(request, resultCallback, errorCallback, Message[].class);
	}

	/**
	 * Loads more messages from a conversation
	 *  
	 * @param conversationId
	 * @param limit
	 * @param before
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void getMessages(ResultCallback<Message[], GsonLoader<Message[]>> resultCallback, ErrorCallback errorCallback, int conversationId, int limit, Date before) {
		HttpGet request = new HttpGet(baseUrl+"/conversations/"+conversationId+"/messages?limit="+limit+"&before="+DateDeserializer.formatDate(before));
		loadGsonObject(request, resultCallback, errorCallback, Message[].class);
	}

	/**
	 * Sends a message
	 * 
	 * @param conversationId
	 * @param msg
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void sendMessage(ResultCallback<Message, GsonLoader<Message>> resultCallback, ErrorCallback errorCallback, int conversationId, String msg) {
		HttpPost request = new HttpPost(baseUrl+"/conversations/"+conversationId+"/messages");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("text", msg));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, Message.class);
	}
	
	/**
	 * Creates a new conversation and send a message to it.
	 * 
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 * @param o can be an instance of Comment or Post
	 * @param msg
	 */
	public static void createConversation(ResultCallback<Conversation, GsonLoader<Conversation>> resultCallback, ErrorCallback errorCallback, Object o, String msg) {
		HttpPost request = new HttpPost(baseUrl+"/conversations");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		if (o instanceof Post) {
			params.add(new BasicNameValuePair("postid", ((Post)o).getId()+""));
		} else if (o instanceof Comment) {
			// A comment sends both its post id and its own id. A post sends only its id.
			params.add(new BasicNameValuePair("postid", ((Comment)o).getPostid()+""));
			params.add(new BasicNameValuePair("commentid", ((Comment)o).getId()+""));
		} else {
			// Only Post and Comment are accepted. A null o fails with a NullPointerException when
			// this message is built.
			throw new Error("Unsupported Object for creating a Conversation: "+o.getClass().getName());
		}
		params.add(new BasicNameValuePair("text", msg));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, Conversation.class);
	}
	
	// POST

	/**
	 * Add a post
	 * 
	 * @param streamid
	 * @param title
	 * @param msg
	 * @param url
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void addPost(ResultCallback<PostResponse, GsonLoader<PostResponse>> resultCallback, ErrorCallback errorCallback, int streamid, String title,
			String msg, String url) {
		HttpPost request = new HttpPost(baseUrl+"/streams/"+streamid+"/posts");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("text", msg));
		// The photo parameter is sent only when a URL is given, so posts without a photo omit it.
		if (url != null) {
			params.add(new BasicNameValuePair("photo", url));
			Log.d("photo", url);
		}
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, PostResponse.class);
	}

    /**
     * Photo upload
     *
     * @param resultCallback
     * @param errorCallback
     * @param photo
     */
    public static void uploadPicture(ResultCallback<Photo, GsonLoader<Photo>> resultCallback, ErrorCallback errorCallback, File photo) {
        HttpPost request = new HttpPost(baseUrl+"/photos");
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        // The part name "photo" is what the request sends, and the file name is always "file.ext"
        // whatever the real file is called.
        entity.addBinaryBody("photo", photo, ContentType.APPLICATION_OCTET_STREAM, "file.ext");
        request.setEntity(entity.build());
        loadGsonObject(request, resultCallback, errorCallback, Photo.class);
    }
	
	/**
	 * Likes a post
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void likePost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpPost request = new HttpPost(baseUrl+"/posts/"+postId+"/like");
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	/**
	 * Unlikes a post
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void unlikePost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpDelete request = new HttpDelete(baseUrl+"/posts/"+postId+"/like");
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	/**
	 * Subscribes to a post
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void subscribePost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpPost request =new HttpPost(baseUrl+"/posts/"+postId+"/subscribe");
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	/**
	 * Unsubscribes to a post
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void unsubscribePost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpDelete request = new HttpDelete(baseUrl+"/posts/"+postId+"/subscribe");
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	/**
	 * 
	 * Reports a post
	 * 
	 * @param postId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void reportPost(ResultCallback<Post, GsonLoader<Post>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpPost request = new HttpPost(baseUrl+"/posts/"+postId+"/report");
		loadGsonObject(request, resultCallback, errorCallback, Post.class);
	}
	
	public static void deletePost(ResultCallback<Void, GsonLoader<Void>> resultCallback, ErrorCallback errorCallback, int postId) {
		HttpDelete request = new HttpDelete(baseUrl+"/posts/"+postId);
		loadGsonObject(request, resultCallback, errorCallback, Void.class);
	}
	
	// COMMENT
	
	/**
	 * Adds a comment to a post
	 * 
	 * @param postId
	 * @param msg
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void addComment(ResultCallback<Comment, GsonLoader<Comment>> resultCallback, ErrorCallback errorCallback, int postId, String msg) {
		HttpPost request = new HttpPost(baseUrl+"/posts/"+postId+"/comments");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("text", msg));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, Comment.class);
	}
	
	/**
	 * Likes a comment
	 * 
	 * @param commentId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void likeComment(ResultCallback<Comment, GsonLoader<Comment>> resultCallback, ErrorCallback errorCallback, int commentId) {
		HttpPost request = new HttpPost(baseUrl+"/comments/"+commentId+"/like");
		loadGsonObject(request, resultCallback, errorCallback, Comment.class);
	}
	
	/**
	 * Unlikes a comment
	 * 
	 * @param commentId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void unlikeComment(ResultCallback<Comment, GsonLoader<Comment>> resultCallback, ErrorCallback errorCallback, int commentId) {
		HttpDelete request = new HttpDelete(baseUrl+"/comments/"+commentId+"/like");
		loadGsonObject(request, resultCallback, errorCallback, Comment.class);
	}
	
	/**
	 * Reports a comment
	 * 
	 * @param commentId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void reportComment(ResultCallback<Comment, GsonLoader<Comment>> resultCallback, ErrorCallback errorCallback, int commentId) {
		HttpPost request = new HttpPost(baseUrl+"/comments/"+commentId+"/report");
		loadGsonObject(request, resultCallback, errorCallback, Comment.class);
	}
	
	/**
	 * Removes a comment
	 * 
	 * @param commentId
	 * @param resultCallback Callback with result
	 * @param errorCallback Callback with error
	 */
	public static void deleteComment(ResultCallback<Void, GsonLoader<Void>> resultCallback, ErrorCallback errorCallback, int commentId) {
		HttpDelete request = new HttpDelete(baseUrl+"/comments/"+commentId);
		loadGsonObject(request, resultCallback, errorCallback, Void.class);
	}
	
	// USER
	
	/**
	 * Loads the user information for a user id
	 * 
	 * @param resultCallback Result callback
	 * @param errorCallback Error callback
	 * @param userId id of the user
	 */
	public static void getUser(ResultCallback<User, GsonLoader<User>> resultCallback, ErrorCallback errorCallback, String userId) {
		try {
			// Same path encoding as getProfile.
			HttpGet request = new HttpGet(baseUrl+"/users/"+URLEncoder.encode(userId, "UTF-8"));
			loadGsonObject(request, resultCallback, errorCallback, User.class);
		} catch (UnsupportedEncodingException e) {
			errorCallback.onError(e);
		}
	}
	
	/**
	 * Updates the own user
	 * 
	 * @param resultCallback Result callback
	 * @param errorCallback Error callback
	 * @param user the user with new fields
	 */
	public static void updateUser(ResultCallback<User, GsonLoader<User>> resultCallback, ErrorCallback errorCallback, User user) {
		HttpPut request = new HttpPut(baseUrl+"/users/"+user.getId());
		try {
			request.setEntity(new StringEntity(getGson().toJson(user), HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGsonObject(request, resultCallback, errorCallback, User.class);
	}
	
	/**
	 * Creates a new user and also login with the new user
	 * 
	 * @param context
	 * @param resultCallback success callback
	 * @param errorCallback
	 * @param email login mail
	 * @param password login password
	 * @param displayname displayed name
	 * @param fields custom sign up fields
	 */
	public static void createUser(final Context context, final ResultCallback<User, GsonLoader<User>> resultCallback, final ErrorCallback errorCallback,
			final String email, final String password, String displayname, Field[] fields) {
		// setHeaders is not used here because no account is stored yet, and it would reject the
		// request or attach device auth.
		HttpPost request = new HttpPost(baseUrl+"/users");
		RegisterObject user = new RegisterObject(email, password, displayname, fields);
		
		try {
			request.setEntity(new StringEntity(getGson().toJson(user), HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}

        request.addHeader("Accept", "application/json");
        request.addHeader("key", apiKey);
        request.addHeader("Accept-Language", Locale.getDefault().getLanguage());

		new AsyncLoader<User>().setResultCallback(new ResultCallback<User, GsonLoader<User>>() {
			@Override
			public void onResult(User result, GsonLoader<User> loader) {
				SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
				pref.edit().putString(BEEKEEPER_PREFS_MAIL, email).putString(BEEKEEPER_PREFS_PASSWORD, password).commit();
				resultCallback.onResult(result, loader);
			}
		}).setErrorCallback(new AsyncLoader.ErrorCallback() {

            @Override
            public void onError(Exception e) {
                // 402 means the mail is not confirmed yet. The credentials are kept so the
                // confirmation calls can authenticate, matching setLogin.
                if (StatusCodeException.getStatusCode(e) == 402) {
                    SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
                    pref.edit().putString(BEEKEEPER_PREFS_MAIL, email).putString(BEEKEEPER_PREFS_PASSWORD, password).commit();
                }
                errorCallback.onError(e);
            }
        }).load(new BeekeeperGsonLoader<User>(request, User.class));
	}

	/**
	 * Loads config and sets photo upload setting and tagline
	 */
	public static void updateConfiguration(final long minAge) {

        final SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        long age = pref.getLong(BEEKEEPER_PREFS_CONFIG_AGE, 0);
        // The age is stored in seconds, and a refetch happens only when the last success is older
        // than minAge seconds. Example: minAge 3600, stored 1000, now 5000 gives 1000 < 4000, so
        // it loads. The default 0 always loads the first time.
        if(age < System.currentTimeMillis()/1000 - minAge) {
            // Headers are set by hand because the config must load before any login exists, and
            // setHeaders would not add them in that case. The same applies to createUser and
            // getCustomFieldsSignUp.
            HttpGet request = new HttpGet(baseUrl+"/config");
            request.addHeader("Accept", "application/json");
            request.addHeader("key", apiKey);
            request.addHeader("Accept-Language", Locale.getDefault().getLanguage());

            // Only a success stores the new age. Without an error callback, a failure is silent
            // and the next call tries again.
            new AsyncLoader<ConfigObject>().setResultCallback(new ResultCallback<ConfigObject, GsonLoader<ConfigObject>>() {
                @Override
                public void onResult(ConfigObject config, GsonLoader<ConfigObject> loader) {
                    pref.edit().putLong(BEEKEEPER_PREFS_CONFIG_AGE, System.currentTimeMillis()/1000).commit();
                    Beekeeper.setPhotoUploadEnabled(config.getFeatur_flags().allowsPhoto_upload());
                    Beekeeper.setTagLine(config.getGeneral().getTagline());
                }
            }).load(new BeekeeperGsonLoader<ConfigObject>(request, ConfigObject.class));
        }
	}

	/**
	 * get the background color
	 * @param defaultHex
	 * @return
	 */
	public static String getBackgroundColor(String defaultHex) {
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		return pref.getString(BEEKEEPER_PREFS_BACKGROUND_COLOR, defaultHex);
	}

    /**
     * Set the background color
     *
     * @param hex
     */
    public static void setBackgroundColor(String hex) {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putString(BEEKEEPER_PREFS_BACKGROUND_COLOR, hex).commit();
    }

    /**
     * Set if the photo upload is enabled
     * @param enabled
     */
    public static void setPhotoUploadEnabled(boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putBoolean(BEEKEEPER_PREFS_PHOTO_UPLOAD, enabled).commit();
    }

    /**
     * Is photo upload enabled
     *
     * @return
     */
    public static boolean getPhotoUploadEnabled() {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        return pref.getBoolean(BEEKEEPER_PREFS_PHOTO_UPLOAD, false);
    }

    /**
     * Returns list of fields, which should be displayed when the user
     * register to the beekeeper
     *
     * @param resultCallback
     * @param errorCallback
     */
    public static void getCustomFieldsSignUp(ResultCallback<Field[], GsonLoader<Field[]>> resultCallback, ErrorCallback errorCallback) {
        HttpGet request = new HttpGet(baseUrl+"/customfields/signup");
        request.addHeader("Accept", "application/json");
        request.addHeader("key", apiKey);
        request.addHeader("Accept-Language", Locale.getDefault().getLanguage());

        new AsyncLoader<Field[]>().setResultCallback(resultCallback).setErrorCallback(errorCallback).load(new BeekeeperGsonLoader<Field[]>(request, Field[].class));
    }

    /**
     * Confirms the users email by inserting the code he gets from his email
     *
     * @param resultCallback
     * @param errorCallback
     * @param code the confirmation code
     */
    public static void confirmCode(ResultCallback<Void, GsonLoader<Void>> resultCallback, ErrorCallback errorCallback, String code) {
        HttpPost request = new HttpPost(baseUrl+"/users/me/confirm");
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("code", code));
        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadGsonObject(request, resultCallback, errorCallback, Void.class);
    }

    /**
     * Requests a confirmation code
     *
     * @param resultCallback
     * @param errorCallback
     */
    public static void getConfirmationCode(ResultCallback<Void, PingRequest> resultCallback, ErrorCallback errorCallback) {
        // PingRequest is used because only the status matters, and no body is parsed.
        HttpGet request = new HttpGet(baseUrl+"/users/me/confirm?confirm_method=code");
        if (setHeaders(request)) {
            new AsyncLoader<Void>().setResultCallback(resultCallback).setErrorCallback(errorCallback).load(new PingRequest(request));
        } else if (errorCallback != null) {
            errorCallback.onError(new NoAccountException());
        }
    }

    /**
     * Register a email and a password for the chosen user
     *
     * @param resultCallback
     * @param errorCallback
     */
    public static void registerUser(final Context context, ResultCallback<User, GsonLoader<User>> resultCallback, ErrorCallback errorCallback,
                                    final String email, final String password) {
        HttpPut request = new HttpPut(baseUrl+"/users/me");
        RegisterObject user = new RegisterObject(email, password);

        try {
            request.setEntity(new StringEntity(getGson().toJson(user), HTTP.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadGsonObject(request, new AsyncLoader.ResultCallback<User, GsonLoader<User>>() {
            @Override
            public void onResult(User result, GsonLoader<User> loader) {
                SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
                // Stores the new credentials only on success. After that, setHeaders uses Basic
                // auth with them instead of device auth.
                pref.edit().putString(BEEKEEPER_PREFS_MAIL, email).putString(BEEKEEPER_PREFS_PASSWORD, password).commit();
                resultCallback.onResult(result, loader);
            }
        }, errorCallback, User.class);
    }

    /**
     * Check if a user is already registered
     *
     * @return
     */
    public static boolean isRegistered() {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        // Counts as registered when either a mail or a login cookie is stored, the same test
        // setHeaders uses before picking an auth method.
        return pref.getString(BEEKEEPER_PREFS_MAIL, "").length() != 0 || pref.getString(BEEKEEPER_PREFS_LOGIN, "").length() != 0;
    }

    /**
     * Stores the login of a fixed test account
     *
     * @param context
     */
    public static void registerMonkey(Context context) {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        // Fixed credentials. After this, isRegistered is true and setHeaders sends Basic auth with
        // them.
        pref.edit().putString(BEEKEEPER_PREFS_MAIL, "monkey@demo.example").putString(BEEKEEPER_PREFS_PASSWORD, "monkey").commit();
    }

    /**
     * Clears the stored login so isRegistered turns false. Device login, if configured, applies
     * again.
     */
    public static void logout() {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        // Removes only the login state. Config age, photo upload flag, colors, logo, tagline and
        // notification counters stay.
        pref.edit().remove(BEEKEEPER_PREFS_MAIL).remove(BEEKEEPER_PREFS_PASSWORD).remove(BEEKEEPER_PREFS_MAILVERIFICATIONNEEDED).remove(BEEKEEPER_PREFS_LOGIN).commit();
    }

    /**
     * Loads the avatar of a given user
     * 
     * @param resultCallback Callback with result
     * @param errorCallback Callback with error
     * @param avatarUrl the photo url
     */
    public static void getAvatar(ResultCallback<Bitmap, ch.ubique.libs.net.ImageLoader> resultCallback, ErrorCallback errorCallback, String avatarUrl) {
    	try {
    		HttpGet request = new HttpGet(avatarUrl);
            if(setHeaders(request)) {
                ch.ubique.libs.net.ImageLoader loader = new ch.ubique.libs.net.ImageLoader(request);
                // Integer.MAX_VALUE keeps a cached avatar usable indefinitely. The refresh age 30
                // * 60 = 1800 still lets the loader update it.
                loader.setMaxAge(Integer.MAX_VALUE);
                loader.setRefreshAge(30 * 60);
                new AsyncLoader<Bitmap>().setResultCallback(resultCallback).setErrorCallback(errorCallback).load(loader);
            }else{
                errorCallback.onError(new NoAccountException());
            }
    	} catch (IllegalArgumentException e) {
    		errorCallback.onError(e);
    	}
    }

    /**
     * Load a photo for a post
     *
     * @param post
     * @param photoView
     * @param loadingView
     * @param errorView
     */
    public static void getPhoto(final Post post, final ImageView photoView,
                                final View loadingView, final View errorView) {
        // Resets all three views before loading so a reused view does not show the previous post's
        // image or error.
        photoView.setVisibility(View.VISIBLE);
        photoView.setImageResource(android.R.color.transparent);
        errorView.setVisibility(View.GONE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        // The tag records which photo the view belongs to. The callbacks change the views only
        // while the tag still matches this post's photo, so a view reused for another post is not
        // updated by this load.
        photoView.setTag(post.getPhoto());
        imageLoader.displayImage(post.getPhoto(), photoView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(photoView.getTag() == post.getPhoto()) {
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(photoView.getTag() == post.getPhoto()) {
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if(photoView.getTag() == post.getPhoto()) {
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loads the logo from the beekeeper
     * @param resultCallback
     * @param errorCallback
     * @param logoUrl
     */
    public static void getLogo(ResultCallback<Bitmap, ch.ubique.libs.net.ImageLoader> resultCallback, ErrorCallback errorCallback, String logoUrl) {
        try {
            HttpGet request = new HttpGet(logoUrl);
            if (setHeaders(request)) {
                ch.ubique.libs.net.ImageLoader loader = new ch.ubique.libs.net.ImageLoader(request);
                loader.setMaxAge(Integer.MAX_VALUE);
                new AsyncLoader<Bitmap>().setResultCallback(resultCallback).setErrorCallback(errorCallback).load(loader);
            } else if (errorCallback != null) {
                errorCallback.onError(new NoAccountException());
            }
        } catch (Exception e) {
            errorCallback.onError(e);
        }
    }

    /**
     * Set the logo url
     * @param logoUrl
     */
    public static void setLogo(String logoUrl) {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putString(BEEKEEPER_PREFS_LOGO, logoUrl).commit();
    }

    /**
     * Get the logo url
     * @return
     */
    public static String getLogo() {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        return pref.getString(BEEKEEPER_PREFS_LOGO, "");
    }

    /**
     * Sets the tagline to the preferences
     * @param tagline
     */
    public static void setTagLine(String tagline) {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        pref.edit().putString(BEEKEEPER_PREFS_TAGLINE, tagline).commit();
    }

    /**
     * Returns the tagline. To set use the config e.g. updateConfiguration
     * @return
     */
    public static String getTagLine() {
        SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
        return pref.getString(BEEKEEPER_PREFS_TAGLINE, "");
    }
	
//	=========== prepared Methods ===========
	private static <E> void loadGsonObject(final HttpUriRequest request, final ResultCallback<E, GsonLoader<E>> resultCallback, final ErrorCallback errorCallback, Class<E> type) {
		// When no authorization applies, NoAccountException is reported, but only if an error
		// callback was given. Otherwise the call does nothing.
		if (setHeaders(request)) {
			new AsyncLoader<E>().setResultCallback(resultCallback).setErrorCallback(errorCallback).load(new BeekeeperGsonLoader<E>(request, type));
		} else if(errorCallback != null) {
			errorCallback.onError(new NoAccountException());
		}
	}
	
	/**
	 * Chooses the authorization for every request and returns false when none applies. Accept, key
	 * and Accept-Language are set even on the false path. With a stored cookie and SSO config,
	 * cookie login wins. Without SSO config, Basic auth is built from the stored mail and
	 * password, even when only a cookie is stored (mail is then ""). SSO config without a cookie
	 * returns false. Device auth is used only when no mail or cookie is stored and login with
	 * device is configured.
	 */
	private static boolean setHeaders(HttpUriRequest request) {
		request.setHeader("Accept", "application/json");
		request.setHeader("key", apiKey);
		request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
		SharedPreferences pref = context.getSharedPreferences(BEEKEEPER_PREFS, Context.MODE_PRIVATE);
		if (pref.getString(BEEKEEPER_PREFS_MAIL, "").length() != 0
				|| pref.getString(BEEKEEPER_PREFS_LOGIN, "").length() != 0) {
			// Cookie auth needs both a non-empty cookie and SSO config. A cookie stored while SSO
			// is off falls through to Basic auth.
			if (pref.getString(BEEKEEPER_PREFS_LOGIN, "").length() > 0
					&& BeekeeperConfig.isLoginWithSSO()) {
				request.setHeader("Cookie", "login=" + pref.getString(BEEKEEPER_PREFS_LOGIN, ""));
				request.setHeader("Authorization", "Cookie");
			} else if (!BeekeeperConfig.isLoginWithSSO()) {
				request.setHeader("Authorization", "Basic " + StringUtil.base64(pref.getString(BEEKEEPER_PREFS_MAIL, "") + ":" + pref.getString(BEEKEEPER_PREFS_PASSWORD, "")));
			} else {
				return false;
			}
		} else if (withDevice) {
			// Device auth sends base64(deviceId + ":" + hash). The hash is derived from the same
			// device id plus the configured salt, so both parts change together.
			request.setHeader("Authorization", "Device "+ StringUtil.base64(StringUtil.getUniqueDeviceID(context) + ":" + getDeviceHash(context)));
		} else { 
			return false;
		}
		return true;
	}
	
	/**
	 * Generates the unique device hash
	 * 
	 * @param context
	 * @return
	 */
	private static String getDeviceHash(Context context) {
		// Salt first, then device id, hashed with SHA-1 in the platform default charset. Only the
		// first 10 characters of the hex string are sent. If hashing fails, the result stays null
		// and the header carries the text "null" after the colon.
		String devicekey = salt + StringUtil.getUniqueDeviceID(context);
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] data = md.digest(devicekey.getBytes());
			result = StringUtil.byteArrayToHexString(data);
			result = result.substring(0, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Prepared Gson
	 * 
	 * @return
	 */
	private static Gson getGson() {
		// A new Gson is built on each call, with DateDeserializer registered for Date.
		return new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
	}
}
