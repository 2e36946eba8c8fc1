/*
 * Shows the user's conversations in a swipe-to-refresh list: tapping a row pushes a
 * BeekeeperMessages screen and tapping an avatar pushes a profile. Loading goes through
 * Beekeeper.getConversations, whose success callback replaces the adapter contents and stamps
 * lastLoad, while its error callback routes authentication codes to the owning fragment or shows a
 * retry overlay. refresh, run on every resume, reloads only when the last successful load is over
 * ten minutes old and otherwise just redraws the rows. onCreateView must have run before load or
 * refresh, since both use the view, list and adapter it sets up.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.ConversationAdapter;
import ch.beekeeper.sdk.model.Conversation;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

/**
 * The no-argument constructor leaves beekeeperFragment unset, and refresh and setTitle both
 * dereference it.
 */
@SuppressLint("ValidFragment")
public class BeekeeperConversations extends RefreshableFragment {

	/**
	 * Kept across view rebuilds, because onCreateView creates it only when it is null.
	 */
	ConversationAdapter adapter;
	ListView list;
	SwipeRefreshLayout swipe;
	View view;

	BeekeeperFragment beekeeperFragment;

	public BeekeeperConversations() {

	}

	public BeekeeperConversations(BeekeeperFragment beekeeperFragment) {
		this.beekeeperFragment = beekeeperFragment;
	}

	/**
	 * Time in milliseconds of the last successful load; 0 makes the next refresh load again.
	 */
	long lastLoad = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.beekeeper_conversation_overview, null);
		list = (ListView) view.findViewById(R.id.beekeeper_conversation_list);
		// A rebuilt view reuses the existing adapter, so rows that were already loaded reappear
		// without a new request.
		if (adapter == null) {
			adapter = new ConversationAdapter(getActivity(),
					R.layout.beekeeper_conversation, new ArrayList<Conversation>(), R.id.beekeeper_conversation_title,
					R.id.beekeeper_conversation_time, R.id.beekeeper_conversation_snippet,
					R.id.beekeeper_conversation_avatar, R.id.beekeeper_conversation_new_counter,
					R.id.beekeeper_conversation_replied, R.layout.loading_list_item,
					R.layout.loadingerror_list_item, R.id.loading_failed_text,
					R.id.loading_failed_retry) {
				@Override
				public String getTimeString(long date) {
					// The raw string holds unit placeholders that are swapped for localized words;
					// the "-" and "+" variants map to the singular and plural resources, and the
					// result is then placed into the R.string.time format.
					String time = StringUtil.formatTimeSince(date);

					time = time.replace("%s", getString(R.string.seconds));
					time = time.replace("%m-", getString(R.string.minute));
					time = time.replace("%m+", getString(R.string.minutes));
					time = time.replace("%h-", getString(R.string.hour));
					time = time.replace("%h+", getString(R.string.hours));
					time = time.replace("%d", getString(R.string.days));

					return String.format(getResources().getString(
							R.string.time), time);
				}
			};
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				beekeeperFragment.pushFragment(new BeekeeperMessages(
						beekeeperFragment, adapter.getItem(pos)));
			}
		});
		list.setAdapter(adapter);
		adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

		swipe = (SwipeRefreshLayout) view
				.findViewById(R.id.beekeeper_conversations_swipe);
		// A hint is shown while a finger is down or moving, unless a refresh is already running,
		// and hidden on any other action such as up or cancel. Returning false lets the swipe
		// layout still handle the gesture.
		swipe.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN: {
					if (!swipe.isRefreshing())
						view.findViewById(R.id.beekeeper_stream_swipe_info)
								.setVisibility(View.VISIBLE);
					break;
				}
				default: {
					view.findViewById(R.id.beekeeper_stream_swipe_info)
							.setVisibility(View.GONE);
				}
				}
				return false;
			}
		});
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The hint is hidden once the pull actually starts a refresh.
				view.findViewById(R.id.beekeeper_stream_swipe_info)
						.setVisibility(View.GONE);

				load();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void load() {

		// Before each request the loading overlay is shown and any earlier error overlay is
		// hidden.
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		view.findViewById(R.id.loading_failed_overlay)
				.setVisibility(View.GONE);

		Beekeeper.getConversations(new AsyncLoader.ResultCallback<Conversation[], GsonLoader<Conversation[]>>() {

			@Override
			public void onResult(Conversation[] data,
					GsonLoader<Conversation[]> loader) {
				view.findViewById(R.id.loading_overlay).setVisibility(
						View.GONE);
				// The spinner is stopped on both success and error, whether the load came from a
				// swipe or not.
				swipe.setRefreshing(false);
				// Clearing and then adding replaces the whole list; an empty array leaves it
				// empty.
				adapter.clear();
				for (Conversation c : data) {
					adapter.add(c);
				}
				// Only success records the time, so a failed load never delays the next reload.
				lastLoad = System.currentTimeMillis();
			}
		}, new AsyncLoader.ErrorCallback() {

			@Override
			public void onError(Exception e) {
				view.findViewById(R.id.loading_overlay).setVisibility(
						View.GONE);
				swipe.setRefreshing(false);
				// The helper returns a status code: 401 asks for login, 402 shows the home
				// confirmation, and any other value shows the retry overlay.
				switch (ErrorUtil.isAuthenticationError(e)) {
				case 401:
					beekeeperFragment.showLogin(e);
					break;
				case 402:
					beekeeperFragment.showHomeConfirm();
					break;
				default:
					view.findViewById(R.id.loading_failed_overlay)
							.setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.loading_failed_text))
							.setText(ErrorUtil.getErrorMessage(e));
					view.findViewById(R.id.loading_failed_btn)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									load();
								}
							});
					// A failure resets the timestamp so the next refresh reloads whatever the
					// time.
					lastLoad = 0;
					break;
				}
			}
		});
	}

	@Override
	public void refresh() {

		Beekeeper.removeMessageNotifications(beekeeperFragment.getActivity());

		setTitle();

		// The threshold is 600000 ms. For example, a load 5 minutes ago (300000 ms) does not
		// reload, but notifying the adapter still rebinds the rows, so their relative times are
		// recomputed; with lastLoad at 0 the check always reloads.
		if (System.currentTimeMillis() - lastLoad > 10 * 60 * 1000) {
			load();
		} else {
			adapter.notifyDataSetChanged();
			list.refreshDrawableState();
		}
	}

	@Override
	protected void setTitle() {
		beekeeperFragment.setTitle(R.string.private_messages);
	}
}
