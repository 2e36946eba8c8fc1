/*
 * Binds Comment items to rows of a layout given by the caller. Subclasses fill the row's own views
 * through setupItemView, and then this class sets the avatar through the shared AvatarLoader. It
 * also wires the avatar click to the listener when the comment has a profile. The listener field
 * is read at click time, so a listener set after the rows exist still takes effect.
 */
package ch.beekeeper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import ch.beekeeper.sdk.model.Comment;

import java.util.ArrayList;

public abstract class CommentAdapter extends ArrayAdapter<Comment> {
	AvatarLoader avatarLoader = new AvatarLoader();

	int layout_ressource;
	int avatar_ressource_id;
	OnAvatarClickListener avatarListener;

	/**
	 * The items list is passed to ArrayAdapter, which holds it as its data.
	 */
	public CommentAdapter(Context context, int layout_ressource, ArrayList<Comment> items, int avatar_ressource_id) {
		super(context, layout_ressource, items);
		this.layout_ressource = layout_ressource;
		this.avatar_ressource_id = avatar_ressource_id;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarListener = listener;
	}

	public abstract void setupItemView(View itemView, Comment comment, boolean expanded);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comment = getItem(position);

		View newView = convertView;
		if (newView == null) {
			newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource, parent, false);
		}

		// nothing expands a comment row (yet)
		setupItemView(newView, comment, false);

		ImageView avatarView = (ImageView) newView.findViewById(avatar_ressource_id);
		// Runs after setupItemView, so the avatar image and its click state are always decided
		// here, whatever the subclass set.
		avatarLoader.setAvatar(avatarView, comment.getAvatar());
		//add an onClickListener only if there is a profile
		if (!TextUtils.isEmpty(comment.getProfile())) {
			// Both branches set the listener and clickable state on every bind, because a recycled
			// row may still carry the click listener of an earlier comment that had a profile.
			avatarView.setClickable(true);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (avatarListener != null)
						avatarListener.onAvatarClick(comment.getAvatar(), comment.getProfile());
				}
			});
		}
		else {
			//remove onClickListener
			avatarView.setOnClickListener(null);
			avatarView.setClickable(false);
		}

		return newView;
	}

}
