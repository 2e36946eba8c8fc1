/*
 * Shows one post and its comment thread in a pull-to-refresh list, and sends the user's comment,
 * like, report, delete and subscribe actions to the Beekeeper service. onCreateView builds the
 * list with the post detail as a header plus a footer, and wraps the post's current comments in an
 * adapter. onResume then calls refresh, which calls load only when the last successful load is
 * more than ten minutes old. Each network action takes a result callback and an error callback;
 * both return early once the fragment is detached, and otherwise update the shared post or comment
 * object and redraw through updateHeader or the adapter. Errors classed 401 or 402 go to the host
 * fragment, and any other error shows an overlay or a toast.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.AvatarLoader;
import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.CommentAdapter;
import ch.beekeeper.sdk.model.Comment;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lint check is silenced because the post, the host and the flags are passed through
 * constructors rather than through a Bundle; the empty constructor sets none of them.
 */
@SuppressLint("ValidFragment")
public class BeekeeperStreamComments extends RefreshableFragment {
	/**
	 * Shared model that the header, the menus and every callback read and change in place; load
	 * refreshes it with setPost, and the action callbacks set single flags and counts on it.
	 */
	Post post;
	CommentAdapter adapter;
	View view;
	View header;
	ListView list;
	EditText addComment;
	boolean markPost = false;
	/**
	 * Id of the comment to highlight, or -1 for none; any value above -1 also makes load scroll to
	 * the end of the list.
	 */
	int markedCommentId = -1;
	/**
	 * Time of the last successful load in epoch milliseconds; 0 forces the next refresh to call
	 * load, and the load error path puts it back to 0.
	 */
	long lastLoad = 0;
	boolean headerExpanded = false;
	boolean animateExpansion = false;

	/**
	 * When true, every successful load, a pull-to-refresh one included, focuses the comment input
	 * and asks for the soft keyboard.
	 */
	boolean commentReady = false;

	SwipeRefreshLayout swipe;

	CompoundButton.OnCheckedChangeListener subscribeToggleListener;
	CheckBox subscribeToggle;

	/**
	 * Stays null until the first successful load, so setTitle passes null to the host before then.
	 */
	private String titleActionBar;

	/**
	 * Host used for navigation, title changes, the login prompt and as the Context for dialogs.
	 */
	BeekeeperFragment beekeeperFragment;

	/**
	 * Leaves every field at its default, so post is null here; onCreateView reads post straight
	 * away.
	 */
	public BeekeeperStreamComments() {
	}

	public BeekeeperStreamComments(BeekeeperFragment beekeeperFragment, final Post post) {
		this.beekeeperFragment = beekeeperFragment;
		this.post = post;
	}

	public BeekeeperStreamComments(BeekeeperFragment beekeeperFragment, final Post post, boolean commentReady) {
		this.beekeeperFragment = beekeeperFragment;
		this.post = post;
		this.commentReady = commentReady;
	}

	/**
	 * Starts from a Post built from the id alone; load later fills it in through setPost.
	 */
	public BeekeeperStreamComments(BeekeeperFragment beekeeperFragment, final int postId, boolean markPost) {
		this.beekeeperFragment = beekeeperFragment;
		post = new Post(postId);
		this.markPost = markPost;
	}

	/**
	 * Keeps the comment id so setupItemView gives that row the selected background and load
	 * scrolls to the end of the list.
	 */
	public BeekeeperStreamComments(BeekeeperFragment beekeeperFragment, final int postId, final int markCommentId) {
		this.beekeeperFragment = beekeeperFragment;
		post = new Post(postId);
		markedCommentId = markCommentId;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.beekeeper_stream_comments, null);

		header = inflater.inflate(R.layout.beekeeper_stream_post_detail, null);
		// updateHeader returns at once while the post has no text, so a post known only by its id
		// shows an empty header until load redraws it.
		updateHeader();

		addComment = (EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment);

		// For a closed post the whole input row is hidden and the send button gets no listener;
		// load hides the row too if the post turns out to be closed.
		if (post.isClosed()) {
			view.findViewById(R.id.beekeeper_stream_comments_addcomment_layout).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.beekeeper_stream_comments_addcomment_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					addComment();
				}
			});
		}

		list = (ListView) view.findViewById(R.id.beekeeper_stream_comments_list);
		list.setClickable(false);
		// The post detail becomes a selectable header and the footer a non-selectable one; both
		// are added before setAdapter, which older Android versions require.
		list.addHeaderView(header, null, true);
		list.addFooterView(inflater.inflate(R.layout.beekeeper_stream_comments_footer, null), null, false);

		// The adapter lives as long as the fragment, not its view, so comments survive when the
		// view is rebuilt from the back stack; it is seeded from post.getComments() only the first
		// time.
		if (adapter == null) {
			adapter = new CommentAdapter(getActivity(), R.layout.beekeeper_stream_comment, new ArrayList<Comment>(Arrays.asList(post.getComments())), R.id.beekeeper_stream_post_avatar) {
				@Override
				public void setupItemView(final View view, final Comment comment, final boolean expanded) {
					// The option labels and their actions go into two parallel lists, so the index
					// the dialog reports picks the matching action.
					view.findViewById(R.id.beekeeper_stream_post_actions).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(beekeeperFragment.getFragmentActivity());
							List<String> option = new ArrayList<>();
							List<OnOptionListener> action = new ArrayList<>();

							// Example: a comment from another Beekeeper user gives [message to
							// name, report], so index 1 reports it; the user's own comment gives
							// just [delete].
							if (!comment.isPosted_by_user() && comment.getSource().equals("beekeeper")) {
								option.add(String.format(getString(R.string.message_to), comment.getName()));
								action.add(new OnOptionListener() {
									@Override
									public void onClick() {
										beekeeperFragment.pushFragment(new BeekeeperMessages(beekeeperFragment, comment));
									}
								});
							}

							if (comment.isPosted_by_user()) {
								option.add(getString(R.string.delete));
								action.add(new OnOptionListener() {
									@Override
									public void onClick() {
										deleteComment(comment);
									}
								});
							} else {
								option.add(getString(R.string.report_comment));
								action.add(new OnOptionListener() {
									@Override
									public void onClick() {
										reportComment(comment);
									}
								});
							}

							// The list always has at least one entry (delete or report), and
							// toArray allocates a larger array whenever the one-slot array is too
							// small.
							builder.setItems(option.toArray(new String[1]), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									action.get(which).onClick();
								}
							});
							builder.create().show();
						}
					});

					// formatTimeSince yields text holding unit placeholders; each is replaced with
					// a localized word, the - and + variants taking the minute/minutes and
					// hour/hours strings.
					String time = StringUtil.formatTimeSince(comment.getCreated().getTime());
					time = time.replace("%s", getString(R.string.seconds));
					time = time.replace("%m-", getString(R.string.minute));
					time = time.replace("%m+", getString(R.string.minutes));
					time = time.replace("%h-", getString(R.string.hour));
					time = time.replace("%h+", getString(R.string.hours));
					time = time.replace("%d", getString(R.string.days));

					// The unit-substituted text is wrapped in the time format string before any
					// source suffix is appended.
					String info = String.format(getResources().getString(R.string.time), time);

					// Rows are recycled, so both source icons are set explicitly on every bind;
					// for Twitter and Facebook " via " is appended so the text leads into the
					// icon.
					if (comment.getSource().equals("twitter")) {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.VISIBLE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
						info += " via ";
					} else if (comment.getSource().equals("facebook")) {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.VISIBLE);
						info += " via ";
					} else {
						view.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
						view.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
					}

					((TextView) view.findViewById(R.id.beekeeper_stream_post_user)).setText(comment.getName());
					((TextView) view.findViewById(R.id.beekeeper_stream_post_text)).setText(comment.getText());
					TextView timeView = (TextView) view.findViewById(R.id.beekeeper_stream_post_time);
					timeView.setText(info);

					// Example: 1 like gives "1 like   •   " and 3 likes give "3 likes   •   ";
					// with 0 likes the builder stays empty and the counter is hidden.
					StringBuilder counterLikes = new StringBuilder();

					if (comment.getLike_count() > 0) {
						counterLikes.append(comment.getLike_count());
						counterLikes.append(" ");
						counterLikes.append(comment.getLike_count() == 1 ? getString(R.string.like) : getString(R.string.likes));
						counterLikes.append("   \u2022   ");
					}

					TextView counterLikesView = (TextView) view.findViewById(R.id.beekeeper_stream_comment_counter_likes);

					if (counterLikes.length() > 0) {
						counterLikesView.setText(counterLikes.toString());
						counterLikesView.setVisibility(View.VISIBLE);
					} else {
						counterLikesView.setVisibility(View.GONE);
					}

					// The background is set in both branches because a recycled row may still
					// carry the highlight from another comment.
					if (comment.getId() == markedCommentId) {
						view.findViewById(R.id.beekeeper_stream_comment_main).setBackgroundResource(R.color.item_bg_selected);
					} else {
						view.findViewById(R.id.beekeeper_stream_comment_main).setBackgroundResource(R.color.item_bg_unselected);
					}

					final TextView like = (TextView) view.findViewById(R.id.beekeeper_stream_comment_like);

					// The label is drawn from the comment's stored flag on every bind, so a later
					// notifyDataSetChanged replaces the label set on tap with the server's answer.
					setLikedComment(like, comment.isLiked_by_user());

					like.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {

							// The choice uses the stored flag, which only changes when the server
							// replies; the label flips at once so the tap shows before the reply
							// arrives.
							if (comment.isLiked_by_user()) {
								unlikeComment(comment);
								setLikedComment(like, false);
							} else {
								likeComment(comment);
								setLikedComment(like, true);
							}
						}
					});
				}
			};
		}

		// Set each time the view is built, since a reused adapter must be attached to the newly
		// inflated list.
		list.setAdapter(adapter);

		adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(this.beekeeperFragment));

		swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);

		// Shows the swipe hint while a finger is down or moving and no refresh is running, and
		// hides it on up, cancel and every other action.
		swipe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_DOWN:
						if (!swipe.isRefreshing()) {
							view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.VISIBLE);
						}

						break;
					default:
						view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
						break;
				}
				// Returning false leaves the event to SwipeRefreshLayout, so the pull gesture
				// still works.
				return false;
			}
		});

		// The refresh spinner is stopped in both load callbacks.
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
				load();
			}
		});

		return view;
	}

	/**
	 * Requires subscribeToggle and subscribeToggleListener to be set; the listener is detached
	 * first so the programmatic setChecked is not reported to it.
	 */
	public void updateSubscribeToggle() {
		subscribeToggle.setOnCheckedChangeListener(null);
		subscribeToggle.setChecked(post.isSubscribed_by_user());
		subscribeToggle.setOnCheckedChangeListener(subscribeToggleListener);
	}

	/**
	 * Redraws the whole header from post and re-attaches its listeners; it is called after every
	 * load and after each post or comment action that changes the counts or flags.
	 */
	public void updateHeader() {
		if (post.getText() == null) {
			return;
		}

		final View likeView = header.findViewById(R.id.beekeeper_stream_post_like);
		final TextView likeCount = (TextView) header.findViewById(R.id.beekeeper_stream_post_likecounter);

		setLiked(likeCount, post.isLiked_by_user());

		// Like and unlike flip the label at once; the callback then copies the server's flag and
		// count and calls updateHeader, which draws the label from those values.
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (post.isLiked_by_user()) {
					unlikePost(post);
					setLiked(likeCount, false);
				} else {
					likePost(post);
					setLiked(likeCount, true);
				}
			}
		});

		// Focuses the comment input and asks for the keyboard implicitly, the same way load does
		// when commentReady is set.
		View commentView = header.findViewById(R.id.beekeeper_stream_post_comment);
		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				addComment.requestFocus();
				InputMethodManager imm = (InputMethodManager) beekeeperFragment.getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(addComment, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Builds the post menu with parallel label and action lists. Example: the user's own
		// subscribed post gives [unsubscribe, delete]; another Beekeeper user's unsubscribed post
		// gives [subscribe, message to name, report].
		header.findViewById(R.id.beekeeper_stream_post_actions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(beekeeperFragment.getFragmentActivity());
				List<String> option = new ArrayList<>();
				List<OnOptionListener> action = new ArrayList<>();

				if (post.isSubscribed_by_user()) {
					option.add(getString(R.string.unsubscribe));
					action.add(new OnOptionListener() {
						@Override
						public void onClick() {
							unsubscribePost(post);
						}
					});
				} else {
					option.add(getString(R.string.subscribe));
					action.add(new OnOptionListener() {
						@Override
						public void onClick() {
							subscribePost(post);
						}
					});
				}

				if (!post.isPosted_by_user() && post.getSource().equals("beekeeper")) {
					option.add(String.format(getString(R.string.message_to), post.getName()));
					action.add(new OnOptionListener() {
						@Override
						public void onClick() {
							beekeeperFragment.pushFragment(new BeekeeperMessages(beekeeperFragment, post));
						}
					});
				}

				if (post.isPosted_by_user()) {
					option.add(getString(R.string.delete));
					action.add(new OnOptionListener() {
						@Override
						public void onClick() {
							deletePost(post);
						}
					});
				} else {
					option.add(getString(R.string.report_post));
					action.add(new OnOptionListener() {
						@Override
						public void onClick() {
							reportPost(post);
						}
					});
				}

				// The menu always holds a subscribe entry and a delete or report entry, so toArray
				// returns a new, larger array.
				builder.setItems(option.toArray(new String[1]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action.get(which).onClick();
					}
				});

				builder.create().show();
			}
		});

		// Same placeholder substitution as in the comment rows, driven by the post's creation
		// time.
		String time = StringUtil.formatTimeSince(post.getCreated().getTime());
		time = time.replace("%s", getString(R.string.seconds));
		time = time.replace("%m-", getString(R.string.minute));
		time = time.replace("%m+", getString(R.string.minutes));
		time = time.replace("%h-", getString(R.string.hour));
		time = time.replace("%h+", getString(R.string.hours));
		time = time.replace("%d", getString(R.string.days));

		String info = String.format(getResources().getString(R.string.time), time);

		if (post.getSource().equals("twitter")) {
			header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.VISIBLE);
			header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
			info += " via ";
		} else if (post.getSource().equals("facebook")) {
			header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
			header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.VISIBLE);
			info += " via ";
		} else {
			header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
			header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
		}

		((TextView) header.findViewById(R.id.beekeeper_stream_post_user)).setText(post.getName());
		TextView title = (TextView) header.findViewById(R.id.beekeeper_stream_post_title);
		title.setText(post.getTitle());
		TextView text = (TextView) header.findViewById(R.id.beekeeper_stream_post_text);
		text.setText(post.getText());


		// Example: 2 likes and 1 comment give "2 likes   •   " and "1 comment"; with 0 likes the
		// bullet is skipped and only the comment counter shows; with 0 comments no bullet is
		// added.
		StringBuilder counterLikes = new StringBuilder();
		StringBuilder counterComments = new StringBuilder();

		if (post.getLike_count() > 0) {
			counterLikes.append(post.getLike_count());
			counterLikes.append(" ");
			counterLikes.append(post.getLike_count() == 1 ? getString(R.string.like) : getString(R.string.likes));
		}

		if (post.getComment_count() > 0) {
			if (counterLikes.length() != 0) {
				counterLikes.append("   \u2022   ");
			}

			counterComments.append(post.getComment_count());
			counterComments.append(" ");
			counterComments.append(post.getComment_count() == 1 ? getString(R.string.comment) : getString(R.string.comments));
		}

		TextView counterLikesView = (TextView) header.findViewById(R.id.beekeeper_stream_post_counter_likes);
		TextView counterCommentsView = (TextView) header.findViewById(R.id.beekeeper_stream_post_counter_comments);

		if (counterLikes.length() > 0) {
			counterLikesView.setText(counterLikes.toString());
			counterLikesView.setVisibility(View.VISIBLE);
		} else {
			counterLikesView.setVisibility(View.GONE);
		}

		if (counterComments.length() > 0) {
			counterCommentsView.setText(counterComments.toString());
			counterCommentsView.setVisibility(View.VISIBLE);

			// The comment counter turns green while the post is unread and gray otherwise; it is
			// only drawn when there is at least one comment.
			if (post.isUnread()) {
				//noinspection deprecation
				counterCommentsView.setTextColor(getResources().getColor(R.color.green));
			} else {
				//noinspection deprecation
				counterCommentsView.setTextColor(getResources().getColor(R.color.gray));
			}
		} else {
			counterCommentsView.setVisibility(View.GONE);
		}

		TextView timeView = (TextView) header.findViewById(R.id.beekeeper_stream_post_time);
		timeView.setText(info);

		// Any exception from the avatar loader is dropped so the rest of the header still draws.
		try {
			new AvatarLoader().setAvatar((ImageView) header.findViewById(R.id.beekeeper_stream_post_avatar), post.getAvatar());
		} catch (Exception e) {
		}

		// The avatar opens the profile only when the profile value is non-blank; otherwise no
		// listener is attached here.
		if (post.getProfile() != null && !post.getProfile().trim().equals("")) {
			header.findViewById(R.id.beekeeper_stream_post_avatar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					beekeeperFragment.pushFragment(new BeekeeperProfile(beekeeperFragment, post.getProfile()));
				}
			});
		}

		final View photoContainer = header.findViewById(R.id.beekeeper_stream_post_photo_container);
		final ImageView photoView = (ImageView) header.findViewById(R.id.beekeeper_stream_post_photo);
		final View loadingView = header.findViewById(R.id.beekeeper_stream_post_photo_loading);
		final View errorView = header.findViewById(R.id.beekeeper_stream_post_photo_reload);

		// The container's tag holds the photo value last requested, so the many updateHeader calls
		// after likes or comments do not fetch the photo again. TextUtils.equals treats two nulls
		// as equal: a null tag with a null photo skips loading, and a null tag with a photo set
		// loads it.
		if (!TextUtils.equals((String) photoContainer.getTag(), post.getPhoto())) {
			photoView.setImageResource(android.R.color.transparent);
			getPhoto(photoContainer, photoView, loadingView, errorView, false);
			photoContainer.setTag(post.getPhoto());
		}

		// The retry view requests the photo again with forceLoad set, whatever the tag holds.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoto(photoContainer, photoView, loadingView, errorView, true);
			}
		});
	}

	/**
	 * Post-header variant: the heart goes to the left of the text, red with the liked string when
	 * liked, brand-colored with the like string when not.
	 */
	private void setLiked(final TextView view, final boolean liked) {
		if (liked) {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked_small, 0, 0, 0);
			//noinspection deprecation
			view.setTextColor(getResources().getColor(R.color.red));
			view.setText(R.string.liked);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_small, 0, 0, 0);
			//noinspection deprecation
			view.setTextColor(getResources().getColor(R.color.beekeeper));
			view.setText(R.string.do_like);
		}
	}

	/**
	 * Comment-row variant of setLiked; the heart goes to the right of the text.
	 */
	private void setLikedComment(final TextView view, final boolean liked) {
		if (liked) {
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liked_small, 0);
			//noinspection deprecation
			view.setTextColor(getResources().getColor(R.color.red));
			view.setText(R.string.liked);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.like_small, 0);
			//noinspection deprecation
			view.setTextColor(getResources().getColor(R.color.beekeeper));
			view.setText(R.string.do_like);
		}
	}

	private void getPhoto(final View photoContainer, final ImageView photoView, final View loadingView, final View errorView, final boolean forceLoad) {
		// A null, empty or whitespace-only photo value hides the container and clears the tags on
		// the photo, loading and retry views; otherwise Beekeeper.getPhoto fills those views.
		if (post.getPhoto() != null && post.getPhoto().trim().length() > 0) {
			photoContainer.setVisibility(View.VISIBLE);
			Beekeeper.getPhoto(post, photoView, loadingView, errorView);
		} else {
			photoView.setTag(null);
			loadingView.setTag(null);
			errorView.setTag(null);
			photoContainer.setVisibility(View.GONE);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Every resume goes through refresh, so returning to this screen reloads only when the
		// data is stale.
		refresh();
	}

	@Override
	public void refresh() {
		setTitle();

		// 10 * 60 * 1000 = 600,000 ms, ten minutes. With lastLoad at 0 the difference is always
		// larger, so the first resume and any resume after a failed load call load; otherwise only
		// the rows are rebound.
		if (System.currentTimeMillis() - lastLoad > 10 * 60 * 1000) {
			load();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setTitle() {
		// Forwards the stored title, which load sets before calling this again.
		beekeeperFragment.setTitle(titleActionBar);
	}

	public void load() {
		// Shows the loading overlay and hides any earlier failure overlay before the request
		// starts.
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);

		Beekeeper.getPost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			@Override
			public void onResult(Post data, final GsonLoader<Post> loader) {
				// A reply can arrive after the fragment has left its activity; returning here
				// avoids touching resources and the host from a detached fragment.
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				swipe.setRefreshing(false);

				post.setPost(data);
				if (post.isClosed()) {
					view.findViewById(R.id.beekeeper_stream_comments_addcomment_layout).setVisibility(View.GONE);
				}

				// A null or whitespace-only title falls back to the author name, so a post titled
				// "  " shows its author in the action bar.
				if (post.getTitle() == null || post.getTitle().trim().equals("")) {
					titleActionBar = post.getName();
				} else {
					titleActionBar = post.getTitle();
				}

				setTitle();

				updateHeader();

				// The rows are rebuilt from the response's comments rather than from
				// post.getComments().
				adapter.clear();

				for (Comment c : data.getComments()) {
					adapter.add(c);
				}

				// Scrolls to the last position of the list, which is the footer, whatever the
				// marked comment's index.
				if (markedCommentId > -1) {
					list.smoothScrollToPosition(list.getCount() - 1);
				}

				if (commentReady) {
					addComment.requestFocus();
					InputMethodManager imm = (InputMethodManager) beekeeperFragment.getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(addComment, InputMethodManager.SHOW_IMPLICIT);
				}

				// Stamped only on success; this is what the ten-minute check in refresh compares
				// against.
				lastLoad = System.currentTimeMillis();
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

				swipe.setRefreshing(false);
				// isAuthenticationError maps the exception to a code: 401 opens the login, 402
				// asks the host for the home confirmation, and anything else shows the failure
				// overlay with a retry button.
				switch (ErrorUtil.isAuthenticationError(e)) {
					case 401:
						beekeeperFragment.showLogin(e);
						break;
					case 402:
						beekeeperFragment.showHomeConfirm();
						break;
					default:
						view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
						view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.loading_failed_text)).setText(ErrorUtil.getErrorMessage(e));
						view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								load();
							}
						});
						// Clearing the stamp makes the next refresh try load again.
						lastLoad = 0;
				}

			}
		}, post.getId());
	}

	public void addComment() {
		// Does nothing while an automated UI exerciser drives the device, so automated runs post
		// no comments.
		if (ActivityManager.isUserAMonkey()) {
			return;
		}

		// Only empty text is refused; text made only of spaces has a length above 0 and is sent.
		String text = ((EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment)).getText().toString();

		if (text.length() > 0) {

			view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
			Beekeeper.addComment(new AsyncLoader.ResultCallback<Comment, GsonLoader<Comment>>() {
				@Override
				public void onResult(Comment data, final GsonLoader<Comment> loader) {
					if (getActivity() == null) {
						return;
					}

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard and clears the input only once the server has accepted
					// the comment.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					((EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment)).setText("");
					view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);

					// The new comment is appended locally and the count raised by one instead of
					// reloading the post; updateHeader then redraws the counters.
					adapter.add(data);
					post.setComment_count(post.getComment_count() + 1);
					updateHeader();
                    // getCount includes the header and the footer. Example: with 3 comments the
                    // count is 5 (header 0, comments 1 to 3, footer 4), so 5 - 2 = 3 selects the
                    // newest comment.
                    list.setSelection(list.getCount() - 2);

					// The subscription flag is set locally without a server call, so the post menu
					// then offers unsubscribe.
					post.setSubscribed_by_user(true);
				}
			}, new AsyncLoader.ErrorCallback() {
				@Override
				public void onError(final Exception e) {
					if (getActivity() == null) {
						return;
					}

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
			}, post.getId(), text);
		} else {
			Toast.makeText(getActivity(), R.string.please_provide_comment, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success the server's liked flag and like count are copied onto the comment held by the
	 * adapter, and notifyDataSetChanged rebinds the rows so the label and the counter match.
	 */
	public void likeComment(final Comment c) {
		Beekeeper.likeComment(new AsyncLoader.ResultCallback<Comment, GsonLoader<Comment>>() {
			@Override
			public void onResult(Comment data, final GsonLoader<Comment> loader) {
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				c.setLiked_by_user(data.isLiked_by_user());
				c.setLike_count(data.getLike_count());
				adapter.notifyDataSetChanged();
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
		}, c.getId());

	}

	/**
	 * Mirror of likeComment that calls the unlike endpoint and copies the same two fields back.
	 */
	public void unlikeComment(final Comment c) {
		Beekeeper.unlikeComment(new AsyncLoader.ResultCallback<Comment, GsonLoader<Comment>>() {
			@Override
			public void onResult(Comment data, final GsonLoader<Comment> loader) {
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				c.setLiked_by_user(data.isLiked_by_user());
				c.setLike_count(data.getLike_count());
				adapter.notifyDataSetChanged();
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
		}, c.getId());
	}

	/**
	 * Asks for confirmation first; on yes the overlay is shown, the request is sent and the dialog
	 * closes without waiting for the reply.
	 */
	public void reportComment(final Comment c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.really_report)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
						Beekeeper.reportComment(new AsyncLoader.ResultCallback<Comment, GsonLoader<Comment>>() {
							@Override
							public void onResult(Comment data, final GsonLoader<Comment> loader) {
								if (getActivity() == null) {
									return;
								}

								view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
								// Only the reported flag is copied from the response before the
								// rows are rebound.
								c.setReported_by_user(data.isReported_by_user());
								adapter.notifyDataSetChanged();
							}
						}, new AsyncLoader.ErrorCallback() {
							@Override
							public void onError(final Exception e) {
								if (getActivity() == null) {
									return;
								}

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
						}, c.getId());
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Asks for confirmation; on success the comment is removed from the adapter and the post's
	 * comment count is lowered by one, so the header counter follows.
	 */
	public void deleteComment(final Comment c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.really_delete)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

						Beekeeper.deleteComment(new AsyncLoader.ResultCallback<Void, GsonLoader<Void>>() {
							@Override
							public void onResult(Void data, final GsonLoader<Void> loader) {
								if (getActivity() == null) {
									return;
								}

								view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
								adapter.remove(c);
								adapter.notifyDataSetChanged();
								// Example: a count of 1 becomes 0, and updateHeader then hides the
								// comment counter.
								post.setComment_count(post.getComment_count() - 1);
								updateHeader();
							}
						}, new AsyncLoader.ErrorCallback() {
							@Override
							public void onError(final Exception e) {
								if (getActivity() == null) {
									return;
								}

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
						}, c.getId());
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * On success the server's like state is copied onto the post, the header is redrawn, and the
	 * post is marked subscribed locally afterwards.
	 */
	public void likePost(final Post post) {
		Beekeeper.likePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			@Override
			public void onResult(Post data, final GsonLoader<Post> loader) {
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setLiked_by_user(data.isLiked_by_user());
				post.setLike_count(data.getLike_count());
				updateHeader();
				post.setSubscribed_by_user(true);
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
	 * Mirror of likePost for unliking; it leaves the subscription flag alone.
	 */
	public void unlikePost(final Post post) {
		Beekeeper.unlikePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			@Override
			public void onResult(Post data, final GsonLoader<Post> loader) {

				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setLiked_by_user(data.isLiked_by_user());
				post.setLike_count(data.getLike_count());
				updateHeader();
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
	 * Confirmation first, then the report request; on success only the reported flag is copied and
	 * the header redrawn.
	 */
	public void reportPost(final Post post) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.really_report)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
						Beekeeper.reportPost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
							@Override
							public void onResult(Post data, final GsonLoader<Post> loader) {
								if (getActivity() == null) {
									return;
								}

								view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
								post.setReported_by_user(data.isReported_by_user());
								updateHeader();

							}
						}, new AsyncLoader.ErrorCallback() {
							@Override
							public void onError(final Exception e) {
								if (getActivity() == null) {
									return;
								}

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
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Confirmation first; on success this screen is left rather than redrawn.
	 */
	public void deletePost(final Post post) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.really_delete)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

						Beekeeper.deletePost(new AsyncLoader.ResultCallback<Void, GsonLoader<Void>>() {
							@Override
							public void onResult(Void data, final GsonLoader<Void> loader) {
								if (getActivity() == null) {
									return;
								}

								// The deleted post is handed to BeekeeperStream through its static
								// postWasRemoved field before navigating back with
								// onBackPressedUB.
								BeekeeperStream.postWasRemoved = post;
								view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
								beekeeperFragment.onBackPressedUB();
							}
						}, new AsyncLoader.ErrorCallback() {
							@Override
							public void onError(final Exception e) {
								if (getActivity() == null) {
									return;
								}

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
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Shows the overlay while the request runs; on success the flag is set to true locally and the
	 * response body is not read.
	 */
	public void subscribePost(final Post post) {
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		Beekeeper.subscribePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			@Override
			public void onResult(Post data, final GsonLoader<Post> loader) {
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setSubscribed_by_user(true);
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
	 * Mirror of subscribePost that sets the flag to false on success.
	 */
	public void unsubscribePost(final Post post) {
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		Beekeeper.unsubscribePost(new AsyncLoader.ResultCallback<Post, GsonLoader<Post>>() {
			@Override
			public void onResult(Post data, final GsonLoader<Post> loader) {
				if (getActivity() == null) {
					return;
				}

				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				post.setSubscribed_by_user(false);
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(final Exception e) {
				if (getActivity() == null) {
					return;
				}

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
	 * A no-argument action stored at the same index as its label in the option menus built by the
	 * header and the comment rows.
	 */
	private interface OnOptionListener {
		void onClick();
	}
}
