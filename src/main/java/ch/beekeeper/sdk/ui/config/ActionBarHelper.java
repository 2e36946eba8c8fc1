/*
 * Null-safe forwarding helpers: each static method passes a title or home-button flag to an
 * ActionBarCallbacks target and does nothing when that target is null.
 */
package ch.beekeeper.sdk.ui.config;

public class ActionBarHelper {

	public static void setTitle(ActionBarCallbacks actBar, String title) {
		if (actBar != null) {
			actBar.setTitle(title);
		}
	}

	public static void setDisplayHomeAsUpEnabled(ActionBarCallbacks actBar, boolean up) {
		if (actBar != null) {
			actBar.setDisplayHomeAsUpEnabled(up);
		}
	}

	public static void setHomeButtonEnabled(ActionBarCallbacks actBar, boolean homeEnabled) {
		if (actBar != null) {
			actBar.setHomeButtonEnabled(homeEnabled);
		}
	}

	/**
	 * The three action bar settings that these helpers forward to.
	 */
	public interface ActionBarCallbacks {
		
		void setTitle(String title);

		void setDisplayHomeAsUpEnabled(boolean up);

		void setHomeButtonEnabled(boolean enabled);

	}

}
