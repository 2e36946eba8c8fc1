/*
 * Describes this Android device and app install together with a caller-supplied token, all filled
 * in by the constructor from the given Context.
 */
package ch.beekeeper.sdk.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ch.beekeeper.sdk.utils.StringUtil;

import java.util.Date;

@SuppressWarnings("unused")
public class Device {

    private String id;
    private String system;
    private String version;
    private String token;
    private String app_id;
    private String app_version;
    /**
     * The constructor never assigns created or modified, so they are null unless set by other
     * means.
     */
    private Date created;
    private Date modified;

    public Device(Context context, String token) {
        this.id = StringUtil.getUniqueDeviceID(context);
        this.system = "Android";
        // Adding "" to SDK_INT turns the API level into text, so 28 becomes "28".
        this.version = Build.VERSION.SDK_INT + "";
        this.token = token;
        this.app_id = context.getPackageName();
        // If the package cannot be found, the exception is only printed, which leaves app_version
        // null while the rest of the object is still built.
        try {
            this.app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public String getId() {
        return id;
    }

    public String getSystem() {
        return system;
    }

    public String getVersion() {
        return version;
    }

    public String getToken() {
        return token;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getApp_version() {
        return app_version;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }
}
