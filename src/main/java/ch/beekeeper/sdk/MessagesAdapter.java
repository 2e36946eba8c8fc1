/*
 * Shows one conversation's messages as list rows, using one layout for messages the user sent and
 * another for everyone else's, and loads further messages on demand through the endless-scroll
 * base class. That base class gets message rows from getItemView and status rows from
 * getLoadingView and getErrorView. loadMore fetches messages through Beekeeper.getMessages, keyed
 * on a message's creation time, and reports back with doneLoadMore or loadMoreError. hasMoreData,
 * getItemViewType and the timestamp rule all depend on which positions are enabled message rows.
 */
package ch.beekeeper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.model.Message;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessagesAdapter extends EndlessScrollAdapter<Message> {
	AvatarLoader avatarLoader = new AvatarLoader();

	/**
	 * A value of -1 turns off loading of further messages; see hasMoreData.
	 */
	int conversationId;
	/**
	 * The text view must exist in both message layouts, while the title, time and avatar views are
	 * optional and skipped when absent.
	 */
	int layout_ressource_own;
	int layout_ressource_other;
	int title_ressource_id;
	int time_ressource_id;
	int text_ressource_id;
	int avatar_ressource_id;
	OnAvatarClickListener avatarListener;
	
	int loadingViewRessource;
	int errorViewRessource;
	int errorTextViewId;
	int errorRetryView;
	
	public MessagesAdapter(int conversationId, Context context, int layout_ressource_own, int layout_ressource_other, ArrayList<Message> items, int title_ressource_id, int time_ressource_id, int text_ressource_id, int avatar_ressource_id, int loadingViewRessource, int errorViewRessource, int errorTextViewId, int errorRetryView) {
		// The own-message layout also serves as the base class's default layout.
		super(context, layout_ressource_own, items, false);
		this.conversationId = conversationId;
		this.layout_ressource_own = layout_ressource_own;
		this.layout_ressource_other = layout_ressource_other;
		this.title_ressource_id = title_ressource_id;
		this.time_ressource_id = time_ressource_id;
		this.text_ressource_id = text_ressource_id;
		this.avatar_ressource_id = avatar_ressource_id;
		
		this.loadingViewRessource = loadingViewRessource;
		this.errorViewRessource = errorViewRessource;
		this.errorTextViewId = errorTextViewId;
		this.errorRetryView = errorRetryView;
	}
		
	@Override
	protected boolean hasMoreData() {
		// With conversationId -1 there is nothing to page through, so the base class is not asked.
		return conversationId == -1 ? false : super.hasMoreData();
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarListener = listener;
	}
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is for the user's messages and type 1 for others, so recycled rows keep the
		// layout they were inflated with.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// Non-enabled positions are not read as messages and report id 0.
		return isEnabled(position) ? getItem(position).getId() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (isEnabled(position))
			return getItem(position).isSent_by_user() ? 0 : 1;
		else
			return super.getItemViewType(position);
	}

	@Override
	public View getItemView(final Message message, int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		// A recycled convertView already matches the sender, because getItemViewType puts the two
		// layouts in separate pools.
		if (newView == null) {
			if (message.isSent_by_user()){
				newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource_own, parent, false);
			} else {
				newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource_other, parent, false);
			}			
		}
		
		TextView textView = (TextView) newView.findViewById(text_ressource_id);
		textView.setText(message.getText());
		
		TextView titleView = (TextView) newView.findViewById(title_ressource_id);
		if (titleView != null)
			titleView.setText(message.getName());

		TextView timeView = (TextView) newView.findViewById(time_ressource_id);
		if (timeView != null) {
			// The first message row is position 1 while more data can load and 0 otherwise, and it
			// always shows its time. A later row hides its time when the previous message is under
			// two hours older: rows at 9:00 and 10:30 are 90 minutes apart, so the 10:30 row hides
			// its time.
			if (position != (hasMoreData() ? 1 : 0) && sameDate(message.getCreated(), getItem(position - 1).getCreated())) {
				timeView.setVisibility(View.GONE);
			} else {
				timeView.setVisibility(View.VISIBLE);
				timeView.setText(SimpleDateFormat.getDateTimeInstance().format(message.getCreated().getTime()));
			}
		}

		ImageView avatarView = (ImageView) newView.findViewById(avatar_ressource_id);
		if (avatarView != null) {
			// A recycled row may still hold a listener for an earlier message, so the else branch
			// clears it.
			avatarLoader.setAvatar(avatarView, message.getAvatar());
			//add an onClickListener only if there is a profile
			if (!TextUtils.isEmpty(message.getProfile())) {
				avatarView.setClickable(true);
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener field is read at click time, so a listener set after
						// binding still takes effect.
						if (avatarListener != null)
							avatarListener.onAvatarClick(message.getAvatar(), message.getProfile());
					}
				});
			}
			else {
				//remove onClickListener
				avatarView.setOnClickListener(null);
				avatarView.setClickable(false);
			}
		}
		
		return newView;
	}

	@Override
	public View getLoadingView() {
		// Inflated without a parent; the base class decides where the row goes.
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(loadingViewRessource, null);
	}

	@Override
	public View getErrorView(Exception error) {
		View newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(errorViewRessource, null);
		TextView errorTextView = (TextView) newView.findViewById(errorTextViewId);
		// The error view must contain both the text view and the retry view, as neither lookup is
		// null-checked.
		errorTextView.setText(ErrorUtil.getErrorMessage(error));
		
		newView.findViewById(errorRetryView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands control back to the base class to repeat the failed load.
				retryError();
			}
		});
		return newView;
	}

	@Override
	public void loadMore(final Message firstItem) {
		// Requests up to MESSAGE_LIMIT messages of this conversation, keyed on the given message's
		// creation time.
		Beekeeper.getMessages(new AsyncLoader.ResultCallback<Message[], GsonLoader<Message[]>>() {
			@Override
			public void onResult(Message[] result, GsonLoader<Message[]> loader) {
				// Drops the first element of a non-empty result, so 20 returned messages become
				// 19. A null or empty result is passed on unchanged.
				if (result != null && result.length > 0) {
					Message[] newResult = new Message[result.length - 1];
					System.arraycopy(result, 1, newResult, 0, result.length - 1);
					result = newResult;
				}				
				doneLoadMore(result);
			}
		}, new AsyncLoader.ErrorCallback() {

			@Override
			public void onError(Exception error) {
				loadMoreError(error);
			}
		}, conversationId, Beekeeper.MESSAGE_LIMIT, firstItem.getCreated());
	}

	/**
	 * Checks closeness in time, not the calendar date: times strictly less than two hours apart
	 * count as the same, even across midnight, while exactly two hours apart counts as different.
	 */
	private boolean sameDate(Date date1, Date date2) {
		//different if greater than 2 hours
		return Math.abs(date1.getTime() - date2.getTime()) < DateUtils.HOUR_IN_MILLIS * 2;
	}

}
