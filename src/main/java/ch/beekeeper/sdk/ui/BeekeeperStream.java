/*
 * Shows one stream's posts in a pull-to-refresh list and lets the user like, unlike and open
 * posts. Posts are fetched with Beekeeper.getStreamPosts into a PostAdapter, and each row is
 * filled by setupItemView; clicks push new screens through the owning BeekeeperFragment. The
 * lastLoad timestamp decides whether onResume reloads, and a reload is forced by setting it to 0.
 * Two static fields are shared by every instance: postWasRemoved, which onResume drops from the
 * list, and streamPostViewModifier, a hook applied to every bound row. Both onCreateView and load
 * need the fields set by the three-argument constructor, and load also needs the view built by
 * onCreateView.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.OnScrollBarHideListener;
import ch.beekeeper.sdk.PostAdapter;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.model.Stream;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

/**
 * The no-argument constructor leaves beekeeperFragment, stream and hider null, but onCreateView
 * calls stream.getId() and beekeeperFragment without null checks, so instances must come from the
 * three-argument constructor.
 */
@SuppressLint("ValidFragment")
public class BeekeeperStream extends Fragment {

	/**
	 * This field is shared by all instances. onResume removes it from the adapter and clears it
	 * only when no full reload is due, because a reload replaces the whole list anyway.
	 */
	protected static Post postWasRemoved = null;

	int[] itemOffset;
	/**
	 * Time in milliseconds of the last successful load. The value 0 makes onResume's 600000 ms
	 * test pass, which forces a reload.
	 */
	long lastLoad = 0l;
	boolean scrollIsComputed = false;
	
	
	BeekeeperFragment beekeeperFragment;
	Stream stream;
	View view;
	ListView list;
	SwipeRefreshLayout swipe;
	/**
	 * A view outside the list that holds the swipe-info hint; the touch listeners look the hint up
	 * inside it.
	 */
	View hider;
	PostAdapter adapter;

	public BeekeeperStream() {
	}
	
	public BeekeeperStream(BeekeeperFragment beekeeperFragment, Stream stream, View hider) {
		this.beekeeperFragment = beekeeperFragment;
		this.stream = stream;
		this.hider = hider;
	}
	
	/**
	 * The swipe listeners read this field on every event. The OnScrollBarHideListener gets its
	 * hider when onCreateView runs, so calling this afterwards does not change that listener.
	 */
	public void setHider(View hider) {
		this.hider = hider;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the container's layout params are not applied to the
		// root.
		view = inflater.inflate(R.layout.beekeeper_stream, null);

		list = (ListView) view.findViewById(R.id.beekeeper_stream_list);
		// The header is not selectable and shifts every adapter position by one. It is added
		// before setAdapter, which older Android versions require.
		list.addHeaderView(inflater.inflate(R.layout.beekeeper_stream_list_header, null), null, false);

		// The adapter is kept when the view is rebuilt, for example on returning from a pushed
		// screen. The loaded posts and the row binding below are reused instead of starting empty.
		if (adapter == null) {
			// This anonymous subclass replaces setupItemView without calling super, so
			// DefaultPostAdapter's own binding is not used for these rows.
			adapter = new DefaultPostAdapter(stream.getId(), getActivity(), R.layout.beekeeper_stream_post, new ArrayList<Post>(), 
					R.id.beekeeper_stream_post_avatar, R.layout.loading_list_item, R.layout.loadingerror_list_item, R.id.loading_failed_text, R.id.loading_failed_retry) {
				public void setupItemView(View view, final Post post, int position) {
					View likeView = view.findViewById(R.id.beekeeper_stream_post_like);
					final TextView likeCount = (TextView) view.findViewById(R.id.beekeeper_stream_post_likecounter);
					// The label is flipped at once. post.isLiked_by_user changes only when the
					// server replies and the row is bound again.
					setLiked(likeCount, post.isLiked_by_user());

					likeView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (post.isLiked_by_user()) {
								unlikePost(post);
								setLiked(likeCount, false);
							} else {
								likePost(post);
								setLiked(likeCount, true);
							}
						}
					});

					View commentView = view.findViewById(R.id.beekeeper_stream_post_comment);
					commentView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							beekeeperFragment.pushFragment(new BeekeeperStreamComments(beekeeperFragment, post, true));
						}
					});

					// formatTimeSince returns text with unit placeholders, each swapped for a
					// localized resource. For example, "5 %m+" becomes "5 " followed by the
					// R.string.minutes text. The result is then inserted into the R.string.time
					// format.
					String time = StringUtil.formatTimeSince(post.getCreated().getTime());
					time = time.replace("%s", getString(R.string.seconds));
					time = time.replace("%m-", getString(R.string.minute));
					time = time.replace("%m+", getString(R.string.minutes));
					time = time.replace("%h-", getString(R.string.hour));
					time = time.replace("%h+", getString(R.string.hours));
					time = time.replace("%d", getString(R.string.days));
					time = String.format(getResources().getString(R.string.time), time);

					// getSource must not be null here. " via " is appended only for the two known
					// sources, whose icons are then shown.
					if (post.getSource().equals("twitter")) {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.VISIBLE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
						time += " via ";
					} else  if (post.getSource().equals("facebook")) {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.VISIBLE);
						time += " via ";
					} else {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
					}

					((TextView) view.findViewById(R.id.beekeeper_stream_post_user)).setText(post.getName());
					TextView title = ((TextView) view.findViewById(R.id.beekeeper_stream_post_title));
					title.setText(post.getTitle());
					final TextView text = ((TextView) view.findViewById(R.id.beekeeper_stream_post_text));
					text.setText(post.getText());

					// Likes and comments go into separate views. When both counts are positive,
					// the bullet separator is added to the likes text. For example, 2 likes and 1
					// comment give "2 <likes>   •   " and "1 <comment>".
					StringBuilder counterLikes = new StringBuilder();
					StringBuilder counterComments = new StringBuilder();
					if (post.getLike_count() > 0) {
						counterLikes.append(post.getLike_count());
						counterLikes.append(" ");
						counterLikes.append(post.getLike_count() == 1 ? getString(R.string.like) : getString(R.string.likes));
					}
					if (post.getComment_count() > 0) {
						if (counterLikes.length() != 0)
							counterLikes.append("   \u2022   ");
						counterComments.append(post.getComment_count());
						counterComments.append(" ");
						counterComments.append(post.getComment_count() == 1 ? getString(R.string.comment) : getString(R.string.comments));
					}
					final TextView counterLikesView = ((TextView) view.findViewById(R.id.beekeeper_stream_post_counter_likes));					
					final TextView counterCommentsView = ((TextView) view.findViewById(R.id.beekeeper_stream_post_counter_comments));					
					if (counterLikes.length() > 0) {						
						counterLikesView.setText(counterLikes.toString());
						counterLikesView.setVisibility(View.VISIBLE);
					} else {						
						counterLikesView.setVisibility(View.GONE);
					}					
					if (counterComments.length() > 0) {					
						counterCommentsView.setText(counterComments.toString());											
						counterCommentsView.setVisibility(View.VISIBLE);
						// Unread posts show their comment counter in green, others in gray.
						if (post.isUnread())
							counterCommentsView.setTextColor(getResources().getColor(R.color.green));					
						else
							counterCommentsView.setTextColor(getResources().getColor(R.color.gray));					
					} else {
						counterCommentsView.setVisibility(View.GONE);
					}

					// Once laid out, cut the text down to three lines with an ellipsis
					ViewTreeObserver vto = text.getViewTreeObserver();
					vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
						@SuppressLint("NewApi") @SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself on its first layout, so it runs once per
							// bind and the setText below cannot trigger it again. Below API 16
							// only the older removeGlobalOnLayoutListener name exists.
							ViewTreeObserver obs = text.getViewTreeObserver();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								obs.removeOnGlobalLayoutListener(this);
							else
								obs.removeGlobalOnLayoutListener(this);
							if(text.getLineCount()>3) {
								Log.d("","Line["+text.getLineCount()+"]"+text.getText());							
								// getLineEnd(2) is the end offset of the third line. Three
								// characters are cut to make room for "...". For example, an
								// offset of 120 keeps characters 0 to 116 and then adds "...".
								int lineEndIndex = text.getLayout().getLineEnd(2);
								String truncatedText = text.getText().subSequence(0, lineEndIndex-3) + "...";
								text.setText(truncatedText);
								// The truncated value is a plain String, so any link spans are
								// lost and link clicks are turned off.
								text.setLinksClickable(false);
								Log.d("","NewText:"+String.valueOf(text));
							}							
						}
					});


					TextView timeView = ((TextView) view.findViewById(R.id.beekeeper_stream_post_time));
					timeView.setText(time);
					

					final View photoContainer = view.findViewById(R.id.beekeeper_stream_post_photo_container);
					final ImageView photoView = (ImageView) view.findViewById(R.id.beekeeper_stream_post_photo);
					final View loadingView = view.findViewById(R.id.beekeeper_stream_post_photo_loading);
					final View errorView = view.findViewById(R.id.beekeeper_stream_post_photo_reload);

					// The container's tag holds the photo value last requested for this recycled
					// row. When it matches, the load is skipped; TextUtils.equals also handles
					// null on either side.
					if (!TextUtils.equals((String) photoContainer.getTag(), post.getPhoto())) {
						// Clears the old image so a recycled row does not show the previous post's
						// photo while the new one loads.
						photoView.setImageResource(android.R.color.transparent);
						getPhoto(post, photoContainer, photoView, loadingView, errorView);
						photoContainer.setTag(post.getPhoto());
					}

					// The retry listener is set on every bind so it captures the post now shown in
					// this row.
					errorView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							getPhoto(post, photoContainer, photoView, loadingView, errorView);
						}
					});

					// Runs last so the hook can override anything set above.
					if (streamPostViewModifier != null)
						streamPostViewModifier.modifyView(view, position);
				}
			};
		}
		list.setAdapter(adapter);
		adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {			
				// pos counts the header row, so the first post arrives as pos 1 and maps to
				// adapter item 0.
				beekeeperFragment.pushFragment(new BeekeeperStreamComments(beekeeperFragment, adapter.getItem(pos-1)));
			}
		});		
		list.setOnTouchListener(new OnScrollBarHideListener(beekeeperFragment.getFragmentActivity(), hider));


		swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);
		// The hint shows while a finger is down or moving, unless a refresh is already running,
		// and hides on any other action. Returning false lets SwipeRefreshLayout still handle the
		// gesture.
		swipe.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if(!swipe.isRefreshing())
						hider.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.VISIBLE);
					break;
				default:
					hider.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
					break;
				}
				return false;
			}
		});
		// The spinner started by the swipe is stopped in both of load's callbacks.
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				hider.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
				load();
			}
		});
		return view;
	}

	/**
	 * An empty or whitespace-only photo value hides the container and clears the three views'
	 * tags. Otherwise the container is shown and Beekeeper.getPhoto fills the image and loading
	 * and error views.
	 */
	private void getPhoto(final Post post, View photoContainer, final ImageView photoView, View loadingView, View errorView) {
		if (post.getPhoto() == null || post.getPhoto().trim().length() <= 0) {
			photoView.setTag(null);
			loadingView.setTag(null);
			errorView.setTag(null);
			photoContainer.setVisibility(View.GONE);
		} else {
			photoContainer.setVisibility(View.VISIBLE);
			Beekeeper.getPhoto(post, photoView, loadingView, errorView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 600000 ms is ten minutes. Because lastLoad starts at 0, the first resume always loads.
		if (System.currentTimeMillis() - lastLoad > 600000L) {
			load();
		} else if (postWasRemoved != null) {
			adapter.remove(postWasRemoved);
			postWasRemoved = null;
		}
		// Runs on every resume, including when the load above is still pending.
		adapter.notifyDataSetChanged();
	}

	protected void setSwipeInfo() {
		beekeeperFragment.setTitle("Swipe to refresh");
	}

	/**
	 * Shows the loading overlay and hides any earlier failure overlay before the request for this
	 * stream's id is sent.
	 */
	public void load() {
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);

		Beekeeper.getStreamPosts(new AsyncLoader.ResultCallback<Post[], GsonLoader<Post[]>>() {
			public void onResult(Post[] data, GsonLoader<Post[]> loader) {
				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				swipe.setRefreshing(false);
				adapter.clear();
				for (Post p : data)
					adapter.add(p);
				// lastLoad is updated only on success, so a failed load leaves the list due for
				// reload.
				lastLoad = System.currentTimeMillis();
			}
		}, new AsyncLoader.ErrorCallback() {
			public void onError(Exception e) {
				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				swipe.setRefreshing(false);
				// ErrorUtil.isAuthenticationError returns a code. 401 opens login, 402 asks for
				// home confirmation, and any other value shows the failure overlay with a retry
				// button.
				switch (ErrorUtil.isAuthenticationError(e)) {
				case 401:
					beekeeperFragment.showLogin(e);
					break;
				case 402:
					beekeeperFragment.showHomeConfirm();
					break;					
				default:
					view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.loading_failed_text)).setText(ErrorUtil.getErrorMessage(e));
					view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							load();
						}
					});
					// Resetting to 0 makes the next onResume try again.
					lastLoad = 0;
					break;
				}
			}
		}, stream.getId());
	}

	/**
	 * Resetting lastLoad makes the list reload when this fragment resumes after the add-post
	 * screen.
	 */
	public void addPost() {
		beekeeperFragment.pushFragment(new BeekeeperStreamAddPost(beekeeperFragment, stream));
		lastLoad = 0;
	}

	/**
	 * Only the label's icon, color and text change here; the count shown in the row is rebuilt
	 * when the adapter rebinds.
	 */
	private void setLiked(TextView view, boolean liked) {
		if (liked) {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked_small, 0, 0, 0);
			view.setTextColor(getResources().getColor(R.color.red));
			view.setText(R.string.liked);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_small, 0, 0, 0);
			view.setTextColor(getResources().getColor(R.color.beekeeper));
			view.setText(R.string.do_like);
		}
	}

	/**
	 * On success, the server's liked flag and like count are copied into the local Post and the
	 * post is marked subscribed. Rebinding the rows then shows them. Authentication codes are
	 * handled as in load; other errors show a toast.
	 */
	public void likePost(final Post post) {
		Beekeeper.likePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			public void onResult(Post data, GsonLoader<Post> loader) {
				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setLiked_by_user(data.isLiked_by_user());
				post.setLike_count(data.getLike_count());
				post.setSubscribed_by_user(true);
				adapter.notifyDataSetChanged();
			}
		}, new AsyncLoader.ErrorCallback() {
			public void onError(Exception e) {
				switch (ErrorUtil.isAuthenticationError(e)) {
				case 401:
					beekeeperFragment.showLogin(e);
					break;
				case 402:
					beekeeperFragment.showHomeConfirm();
					break;
				default:
					view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
					Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(e), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}, post.getId());
	}

	/**
	 * Static, so one hook applies to the rows of every instance and to both row-binding variants.
	 */
	private static StreamPostViewModifier streamPostViewModifier;

	public static void setStreamPostViewModifier(StreamPostViewModifier streamPostViewModifier) {
		BeekeeperStream.streamPostViewModifier = streamPostViewModifier;
	}

	public static interface StreamPostViewModifier {
		public void modifyView(View view, int position);
	}

	/**
	 * Same flow as likePost, except the subscription flag is left unchanged.
	 */
	public void unlikePost(final Post post) {
		Beekeeper.unlikePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			public void onResult(Post data, GsonLoader<Post> loader) {
				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setLiked_by_user(data.isLiked_by_user());
				post.setLike_count(data.getLike_count());
				adapter.notifyDataSetChanged();
			}
		}, new AsyncLoader.ErrorCallback() {
			public void onError(Exception e) {
				switch (ErrorUtil.isAuthenticationError(e)) {
				case 401:
					beekeeperFragment.showLogin(e);
					break;
				case 402:					
					beekeeperFragment.showHomeConfirm();
					break;						
				default:
					view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
					Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(e), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}, post.getId());
	}

	/**
	 * An inner class, so it uses the enclosing fragment's getActivity and getPhoto. It shows plain
	 * like and comment numbers with highlight icons and sets no like or comment click handlers.
	 */
	public class DefaultPostAdapter extends PostAdapter {

		public DefaultPostAdapter(int streamId, Context context, int layout_ressource, ArrayList<Post> data, int avatar_ressource_id, int loadingViewRessource, int errorViewRessource, int errorTextViewId, int errorRetryView) {
			super(streamId, context, layout_ressource, data, avatar_ressource_id, loadingViewRessource, errorViewRessource, errorTextViewId, errorRetryView);
		}

		public void setupItemView(View view, final Post post, int position) {
			TextView likeCount = (TextView) view.findViewById(R.id.beekeeper_stream_post_likecounter);
			// Appending "" turns the int into text; setText(int) would treat the number as a
			// resource id.
			likeCount.setText(post.getLike_count() + "");

			if (post.isLiked_by_user()) {
				likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
				likeCount.setTextColor(getActivity().getResources().getColor(R.color.txt_highlighted));
			} else {
				likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
				likeCount.setTextColor(getActivity().getResources().getColor(R.color.txt_nothighlighted));
			}
			
			TextView commentCount = (TextView) view.findViewById(R.id.beekeeper_stream_post_commentcounter);
			commentCount.setText(post.getComment_count() + "");

			if (post.isUnread()) {
				commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments_small_active, 0, 0, 0);
				commentCount.setTextColor(getActivity().getResources().getColor(R.color.txt_highlighted));
			} else {
				commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments_small, 0, 0, 0);
				commentCount.setTextColor(getActivity().getResources().getColor(R.color.txt_nothighlighted));
			}
			
			if (post.getSource().equals("twitter")) {
				view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.VISIBLE);
				view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
			} else  if (post.getSource().equals("facebook")) {
				view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
				view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
				view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.beekeeper_stream_post_user)).setText(post.getName());
			TextView title = ((TextView) view.findViewById(R.id.beekeeper_stream_post_title));
			title.setText(post.getTitle());
			
			final TextView text = ((TextView) view.findViewById(R.id.beekeeper_stream_post_text));
			text.setText(post.getText());
			
			// Once laid out, cut the text down to three lines with an ellipsis
			ViewTreeObserver vto = text.getViewTreeObserver();
			vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
				@SuppressLint("NewApi") @SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = text.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						obs.removeOnGlobalLayoutListener(this);
					else
						obs.removeGlobalOnLayoutListener(this);
					if(text.getLineCount()>3) {
						Log.d("","Line["+text.getLineCount()+"]"+text.getText());							
						int lineEndIndex = text.getLayout().getLineEnd(2);
						String truncatedText = text.getText().subSequence(0, lineEndIndex-3) + "...";
						text.setText(truncatedText);
						Log.d("","NewText:"+String.valueOf(text));
					}
				}
			});

			TextView time = ((TextView) view.findViewById(R.id.beekeeper_stream_post_time));
			// Unlike the anonymous adapter, the placeholders from formatTimeSince are shown as
			// they are, without localization.
			time.setText(StringUtil.formatTimeSince(post.getCreated().getTime()));

			
			final View photoContainer = view.findViewById(R.id.beekeeper_stream_post_photo_container);
			final ImageView photoView = (ImageView) view.findViewById(R.id.beekeeper_stream_post_photo);
			final View loadingView = view.findViewById(R.id.beekeeper_stream_post_photo_loading);
			final View errorView = view.findViewById(R.id.beekeeper_stream_post_photo_reload);
			// The photo is requested on every bind, with no tag comparison.
			getPhoto(post, photoContainer, photoView, loadingView, errorView);

			errorView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getPhoto(post, photoContainer, photoView, loadingView, errorView);
				}
			});

			
			if(streamPostViewModifier!=null)
				streamPostViewModifier.modifyView(view, position);
		}
	}
}
