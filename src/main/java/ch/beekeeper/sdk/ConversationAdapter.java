/*
 * Shows conversations in an endless list whose loading row sits below the last item. getItemView
 * binds the name, time, snippet, unread counter, replied mark and avatar into a layout given by
 * the caller, and the loading and error rows use their own layouts. When the loading row is drawn,
 * loadMore requests a page keyed by the last conversation's modified date. The result goes to
 * doneLoadMore and a failure goes to loadMoreError. The error row's retry button calls retryError,
 * so that the next draw of the loading row loads again. Subclasses supply only the time text.
 */
package ch.beekeeper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.model.Conversation;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

public abstract class ConversationAdapter extends EndlessScrollAdapter<Conversation> {
	AvatarLoader avatarLoader = new AvatarLoader();

	int layout_ressource;
	int title_ressource_id;
	int time_ressource_id;
	int snippet_ressource_id;
	int avatar_ressource_id;
	int new_counter_ressource_id;
	int replied_ressource_id;
	OnAvatarClickListener avatarListener;

	int loadingViewRessource;
	int errorViewRessource;
	int errorTextViewId;
	int errorRetryView;

	public ConversationAdapter(Context context, int layout_ressource, ArrayList<Conversation> items, int title_ressource_id, int time_ressource_id, int snippet_ressource_id, int avatar_ressource_id, int new_counter_ressource_id, int replied_ressource_id, int loadingViewRessource, int errorViewRessource, int errorTextViewId, int errorRetryView) {
		// true places the loading row after the last item, so loadMore receives the last
		// conversation.
		super(context, layout_ressource, items, true);
		this.layout_ressource = layout_ressource;
		this.title_ressource_id = title_ressource_id;
		this.time_ressource_id = time_ressource_id;
		this.snippet_ressource_id = snippet_ressource_id;
		this.avatar_ressource_id = avatar_ressource_id;
		this.new_counter_ressource_id = new_counter_ressource_id;
		this.replied_ressource_id = replied_ressource_id;

		this.loadingViewRessource = loadingViewRessource;
		this.errorViewRessource = errorViewRessource;
		this.errorTextViewId = errorTextViewId;
		this.errorRetryView = errorRetryView;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarListener = listener;
	}

	public abstract String getTimeString(long date);

	@Override
	public View getItemView(final Conversation conversation, int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		if (newView == null) {
			newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource, parent, false);
		}

		((TextView) newView.findViewById(title_ressource_id)).setText(conversation.getName());
		((TextView) newView.findViewById(time_ressource_id)).setText(getTimeString(conversation.getModified().getTime()));
		((TextView) newView.findViewById(snippet_ressource_id)).setText(conversation.getSnippet());

		TextView counterView = (TextView) newView.findViewById(new_counter_ressource_id);
		// An unread count of zero or less hides the counter with GONE, so it takes no space. Both
		// branches set visibility because the row may be recycled.
		if (conversation.getUnread() > 0) {
			counterView.setText(Integer.toString(conversation.getUnread()));
			counterView.setVisibility(View.VISIBLE);
		} else {
			counterView.setVisibility(View.GONE);
		}

		// Set on every bind, for the same reason of recycled rows.
		newView.findViewById(replied_ressource_id).setVisibility(conversation.isReplied() ? View.VISIBLE : View.GONE);

		ImageView avatarView = (ImageView) newView.findViewById(avatar_ressource_id);
		avatarLoader.setAvatar(avatarView, conversation.getAvatar());
		//add an onClickListener only if there is a profile
		if (!TextUtils.isEmpty(conversation.getProfile())) {
			avatarView.setClickable(true);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after binding still receives
					// the click.
					if (avatarListener != null)
						avatarListener.onAvatarClick(conversation.getAvatar(), conversation.getProfile());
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

	@Override
	public View getLoadingView() {
		// Inflated anew on each call with no parent. The loading row has IGNORE_ITEM_VIEW_TYPE, so
		// it is never handed back as a convertView.
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(loadingViewRessource, null);
	}

	@Override
	public View getErrorView(Exception error) {
		// A fresh error view is built on each draw, showing the message ErrorUtil derives from the
		// exception.
		View newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(errorViewRessource, null);
		TextView errorTextView = (TextView) newView.findViewById(errorTextViewId);
		errorTextView.setText(ErrorUtil.getErrorMessage(error));

		newView.findViewById(errorRetryView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// retryError clears both the error and loadingFor. The next draw of the loading
				// row therefore calls loadMore again for the same last item.
				retryError();
			}
		});
		return newView;
	}

	@Override
	public void loadMore(Conversation lastItem) {
		Beekeeper.getConversations(new AsyncLoader.ResultCallback<Conversation[], GsonLoader<Conversation[]>>() {
			@Override
			public void onResult(Conversation[] result, GsonLoader<Conversation[]> loader) {
				// doneLoadMore drops the result if the last item has changed since the request. An
				// empty or null result ends paging and removes the loading row.
				doneLoadMore(result);
			}
		}, new AsyncLoader.ErrorCallback() {

			@Override
			public void onError(Exception error) {
				loadMoreError(error);
			}
		}, Beekeeper.CONVERSATION_LIMIT, lastItem.getModified());
	}

}
