/*
 * Callback the adapters fire with the avatar and profile strings when a tapped avatar has a
 * profile.
 */
package ch.beekeeper.sdk;

public interface OnAvatarClickListener {

	public void onAvatarClick(String avatar, String profile);
}
