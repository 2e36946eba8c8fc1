/*
 * Binds notifications to list rows, inflating a separate layout for unread ones and filling in
 * text, a time string from the subclass, a type icon and a clickable avatar. getItemViewType and
 * getViewTypeCount keep unread and read rows in separate recycling pools, so a reused convertView
 * matches its notification's state. Subclasses must implement getTimeString. Avatar taps go to the
 * listener set through setOnAvatarClickListener.
 */
package ch.beekeeper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.model.Notification;

import java.util.ArrayList;

public abstract class NotificationAdapter extends ArrayAdapter<Notification> {

	AvatarLoader avatarLoader = new AvatarLoader();

	int layout_ressource;
	int layout_ressource_unread;
	int title_ressource_id;
	int time_ressource_id;
	int avatar_ressource_id;
	int typeicon_ressource_id;
	/**
	 * These two are drawable resources, not view ids: the type icon shows the first for comment
	 * notifications and the second for all other types.
	 */
	int comment_small_ressource_id;
	int like_ressource_id;

	OnAvatarClickListener avatarListener;
	
	public NotificationAdapter(Context context, int layout_ressource, int layout_ressource_unread, ArrayList<Notification> items, int title_ressource_id, int time_ressource_id, int avatar_ressource_id, int typeicon_ressource_id, int comment_small_ressource_id, int like_ressource_id) {
		// layout_ressource also becomes ArrayAdapter's default resource.
		super(context, layout_ressource, items);
		this.layout_ressource = layout_ressource;
		this.layout_ressource_unread = layout_ressource_unread;
		this.title_ressource_id = title_ressource_id;
		this.time_ressource_id = time_ressource_id;
		this.avatar_ressource_id = avatar_ressource_id;
		this.typeicon_ressource_id = typeicon_ressource_id;
		this.comment_small_ressource_id = comment_small_ressource_id;
		this.like_ressource_id = like_ressource_id;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarListener = listener;
	}
	
	@Override
	public long getItemId(int position) {
		// The notification's data_id serves as the row id.
		return getItem(position).getData_id();
	}

	@Override
	public int getItemViewType(int position) {
		Notification notification = getItem(position);
		// Unread gives 0 and read gives 1; this must agree with the layout choice in getView.
		return notification.isUnread() ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Turns a creation time in epoch milliseconds into the text for the time view.
	 */
	public abstract String getTimeString(long date);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Notification notification = getItem(position);

		View newView = convertView;
		if(newView == null) {
			if (notification.isUnread()) {
				newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource_unread, parent, false);
			}
			else {
				newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource, parent, false);
			}
		}
		// The title, time, type icon and avatar views are used without null checks, so both
		// layouts must contain all four.
		TextView titleView = (TextView) newView.findViewById(title_ressource_id);
		titleView.setText(notification.getText());


		TextView timeView = (TextView) newView.findViewById(time_ressource_id);
		timeView.setText(getTimeString(notification.getCreated().getTime()));
		
		ImageView typeicon = (ImageView) newView.findViewById(typeicon_ressource_id);
		// Only these two comment types get the comment icon; every other type falls through to the
		// like icon.
		if (notification.getNotification_type() == Notification.NotificationType.also_commented_on_post || notification.getNotification_type() == Notification.NotificationType.commented_on_your_post) {
			typeicon.setImageResource(comment_small_ressource_id);
		} else {
			typeicon.setImageResource(like_ressource_id);
		}

		ImageView avatarView = (ImageView) newView.findViewById(avatar_ressource_id);
		// A recycled row may hold an earlier notification's listener, which the else branch
		// clears.
		avatarLoader.setAvatar(avatarView, notification.getAvatar());
		//add an onClickListener only if there is a profile
		if (!TextUtils.isEmpty(notification.getProfile())) {
			avatarView.setClickable(true);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (avatarListener != null)
						avatarListener.onAvatarClick(notification.getAvatar(), notification.getProfile());
				}
			});
		}
		else {
			//remove onClickListener
			avatarView.setOnClickListener(null);
			avatarView.setClickable(false);
		}
		
		// Unread rows are marked selected, so selector-based backgrounds in the layout can tell
		// them apart.
		newView.setSelected(notification.isUnread());
		
		return newView;
	}

}
