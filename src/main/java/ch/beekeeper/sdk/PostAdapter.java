/*
 * Shows the posts of one stream through the endless-scroll base class. Each row's content is left
 * to a subclass, while this class handles inflation, the avatar and its click listener, the
 * loading and error rows, and paging. getItemView inflates the single layout when needed, calls
 * setupItemView, then binds the avatar; it is final so this order cannot be overridden. loadMore
 * fetches 10 more posts keyed on a post's creation time and passes the result to doneLoadMore, or
 * the exception to loadMoreError.
 */
package ch.beekeeper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

public abstract class PostAdapter extends EndlessScrollAdapter<Post> {
	AvatarLoader avatarLoader = new AvatarLoader();	

	/**
	 * Stream whose posts loadMore fetches.
	 */
	int streamId;
	int layout_ressource;
	int avatar_ressource_id;
	OnAvatarClickListener avatarListener;
	
	int loadingViewRessource;
	int errorViewRessource;
	int errorTextViewId;
	int errorRetryView;
	
	public PostAdapter(int streamId, Context context, int layout_ressource, ArrayList<Post> items, int avatar_ressource_id, int loadingViewRessource, int errorViewRessource, int errorTextViewId, int errorRetryView) {
		super(context, layout_ressource, items, true);
		this.streamId = streamId;
		this.layout_ressource = layout_ressource;
		this.avatar_ressource_id = avatar_ressource_id;
		
		this.loadingViewRessource = loadingViewRessource;
		this.errorViewRessource = errorViewRessource;
		this.errorTextViewId = errorTextViewId;
		this.errorRetryView = errorRetryView;
	}
	
	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarListener = listener;
	}

	@Override
	public long getItemId(int position) {
		// The post's id serves as the row id.
		return getItem(position).getId();
	}

	@Override
	public final View getItemView(final Post post, int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		if (newView == null) {
			newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout_ressource, parent, false);
		}
		
		// The subclass fills the row first. The avatar view must exist in the layout, since it is
		// used without a null check.
		setupItemView(newView, post, position);
		
		ImageView avatarView = (ImageView) newView.findViewById(avatar_ressource_id);
		// A recycled row may hold an earlier post's listener, which the else branch clears.
		avatarLoader.setAvatar(avatarView, post.getAvatar());
		//add an onClickListener only if there is a profile
		if (!TextUtils.isEmpty(post.getProfile())) {
			avatarView.setClickable(true);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (avatarListener != null)
						avatarListener.onAvatarClick(post.getAvatar(), post.getProfile());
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
	
	/**
	 * Called on every bind, often with a recycled view, so an implementation must set every view
	 * it touches instead of relying on a fresh layout.
	 */
	public abstract void setupItemView(View itemView, Post post, int position);

	@Override
	public View getLoadingView() {
		// Inflated without a parent; the base class places it.
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(loadingViewRessource, null);
	}

	@Override
	public View getErrorView(Exception error) {
		View newView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(errorViewRessource, null);
		TextView errorTextView = (TextView) newView.findViewById(errorTextViewId);
		// The error layout needs both the text view and the retry view, as neither lookup is
		// null-checked.
		errorTextView.setText(ErrorUtil.getErrorMessage(error));
		
		newView.findViewById(errorRetryView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryError();
			}
		});
		return newView;
	}

	@Override
	public void loadMore(Post lastItem) {
		// Requests 10 posts of this stream, keyed on the given post's creation time.
		Beekeeper.getStreamPosts(new AsyncLoader.ResultCallback<Post[], GsonLoader<Post[]>>() {
			@Override
			public void onResult(Post[] result, GsonLoader<Post[]> loader) {
				// The result is handed on unchanged, including null.
				doneLoadMore(result);
			}
		}, new AsyncLoader.ErrorCallback() {

			@Override
			public void onError(Exception error) {
				loadMoreError(error);
			}
		}, streamId, 10, lastItem.getCreated());
	}

}
