/*
 * Holds UI customization values in static fields shared across the process, with built-in defaults
 * replaced through static setters. initializeBeekeeper loads localized error and notification
 * texts from resources into the inherited configuration setters. It then runs the parent
 * initialization and finally calls Beekeeper.updateConfiguration, so the resource strings are
 * already set when BeekeeperConfig.initializeBeekeeper runs.
 */
package ch.beekeeper.sdk.ui.config;

import android.content.Context;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.config.BeekeeperConfig;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;

public class BeekeeperConfigUI extends BeekeeperConfig {

	private static String communityName = "Community";
	private static String communityUrl = "beekeeper.io";
	private static String defaultBackgroundColor = "#3bacc0";
	private static String landingScreenTextColor = "#FFFFFF";
	/**
	 * Zero stands for no background image, and hasBackgroundImage tests exactly this, so a value
	 * of 0 passed to setBackgroundImage counts as absent.
	 */
	private static int backgroundImage = 0;

	/**
	 * Stays empty until setGcmId is called.
	 */
	private static String gcmId = "";

	static BeekeeperFragment beekeeperFragment = null;

	/*************************************************************************
	 * Getter/Setter for customization parameters (Code)
	 *************************************************************************/

	public static String getCommunityName() {
		return BeekeeperConfigUI.communityName;
	}

	public static void setCommunityName(String communityName) {
		BeekeeperConfigUI.communityName = communityName;
	}

	public static String getCommunityUrl() {
		return BeekeeperConfigUI.communityUrl;
	}

	public static void setCommunityUrl(String communityUrl) {
		BeekeeperConfigUI.communityUrl = communityUrl;
	}

	/**
	 * Returns whatever setDefaultBackgroundColor last stored, or the built-in default.
	 */
	public static String getBackgroundColor() {
		return BeekeeperConfigUI.defaultBackgroundColor;
	}

	public static void setBackgroundImage(int backgroundImage) {
		BeekeeperConfigUI.backgroundImage = backgroundImage;
	}

	public static boolean hasBackgroundImage() {
		return BeekeeperConfigUI.backgroundImage != 0;
	}

	public static int getBackgroundImage() {
		return BeekeeperConfigUI.backgroundImage;
	}

	public static void setLandingScreenTextColor(String textColor) {
		BeekeeperConfigUI.landingScreenTextColor = textColor;
	}

	public static String getLandingScreenTextColor() {
		return BeekeeperConfigUI.landingScreenTextColor;
	}

	public static void setDefaultBackgroundColor(String color) {
		BeekeeperConfigUI.defaultBackgroundColor = color;
	}

	public static String getGcmId() {
		return gcmId;
	}

	public static void setGcmId(String id) {
		gcmId = id;
	}

	public static void setBeekeeperFragment(BeekeeperFragment fragment) {
		beekeeperFragment = fragment;
	}

	public static void initializeBeekeeper(Context context) {
		// The context must be non-null, and these getString lookups run before the parent
		// initialization below.
		setConnectionErrorMessage(context.getString(R.string.connection_error));
		setLoadingFailedErrorMessage(context.getString(R.string.loading_failed_error));
		setNoAccountErrorMessage(context.getString(R.string.no_account_error));

		setNotificationStrings(context.getString(R.string.new_message), context
				.getString(R.string.new_messages), context.getString(R.string.new_notification),
				context
				.getString(R.string.new_notifications));
		BeekeeperConfig.initializeBeekeeper(context);

		// Called last, after the parent initialization, with 0L as its argument.
		Beekeeper.updateConfiguration(0L);
	}
}
