/*
 * Opens a profile screen for the tapped user by passing a new BeekeeperProfile to the owning
 * fragment's pushFragment.
 */
package ch.beekeeper.sdk.ui;

import ch.beekeeper.sdk.OnAvatarClickListener;

public class BeekeeperAvatarOnClickListener implements OnAvatarClickListener {

	BeekeeperFragment beekeeperFragment;

	public BeekeeperAvatarOnClickListener(BeekeeperFragment beekeeperFragment) {
		this.beekeeperFragment = beekeeperFragment;
	}

	@Override
	public void onAvatarClick(String avatarUrl, String user) {
		// The avatar URL is ignored; only the user value chooses the profile.
		beekeeperFragment.pushFragment(new BeekeeperProfile(beekeeperFragment, user));
	}

}
