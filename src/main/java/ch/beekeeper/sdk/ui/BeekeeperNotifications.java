/*
 * Shows the user's notifications as a list with pull-to-refresh. The adapter is built once in
 * onCreate, with a time formatter that turns placeholder tokens into localized units, and
 * onCreateView wires the list, item clicks and the swipe gesture to it. Each resume calls refresh,
 * which clears the matching system notifications and reloads when the last successful load is over
 * ten minutes old. load fetches the notifications, swaps them into the adapter and shows either
 * the list, an empty-state view or a retry overlay.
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
import ch.beekeeper.sdk.NotificationAdapter;
import ch.beekeeper.sdk.model.Notification;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class BeekeeperNotifications extends RefreshableFragment {
  View view;
  ListView list;
  SwipeRefreshLayout swipe;
  NotificationAdapter adapter;
  BeekeeperFragment beekeeperFragment;

  /**
   * Time in milliseconds of the last successful load; 0 forces a reload on the next refresh and is
   * set again after an error.
   */
  long lastLoad = 0;

  public BeekeeperNotifications() {
    super();
  }

  public BeekeeperNotifications(BeekeeperFragment beekeeperFragment) {
    this.beekeeperFragment = beekeeperFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created only once per fragment instance, so the list keeps its data when the view is
    // recreated.
    if (adapter == null)
      adapter = new NotificationAdapter(getActivity(), R.layout.beekeeper_notification, R.layout.beekeeper_notification_unread, new ArrayList<Notification>(), R.id.beekeeper_notification_title, R.id.beekeeper_notification_time, R.id.beekeeper_notification_avatar, R.id.beekeeper_notification_typeicon, R.drawable.comment_small, R.drawable.like_small) {
        @Override
        public String getTimeString(long timestamp) {
          // The text from formatTimeSince carries unit tokens that are swapped for localized
          // strings; tokens ending in - take the singular word and those ending in + the plural,
          // and the result is put into the time format string.
          String time = StringUtil.formatTimeSince(timestamp);
          time = time.replace("%s", getString(R.string.seconds));
          time = time.replace("%m-", getString(R.string.minute));
          time = time.replace("%m+", getString(R.string.minutes));
          time = time.replace("%h-", getString(R.string.hour));
          time = time.replace("%h+", getString(R.string.hours));
          time = time.replace("%d", getString(R.string.days));
          return String.format(getResources().getString(R.string.time), time);
        }
      };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.beekeeper_notifications, null);
    list = (ListView) view.findViewById(R.id.beekeeper_notification_list);
    list.setAdapter(adapter);
    adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Notification notification = adapter.getItem(position);

        // The item is marked read locally and redrawn before opening its screen; no server call is
        // made here.
        notification.setUnread(false);
        adapter.notifyDataSetChanged();

        // A post opens its comments screen; a comment opens its post's comments screen with the
        // comment's id also passed; other types do nothing.
        switch (notification.getData_type()) {
          case post:
            beekeeperFragment.pushFragment(new BeekeeperStreamComments(beekeeperFragment, notification.getPostid(), true));
            break;
          case comment:
            beekeeperFragment.pushFragment(new BeekeeperStreamComments(beekeeperFragment, notification.getPostid(), notification.getData_id()));
            break;
        }
      }
    });

    // SwipeRefreshLayout
    swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_notifications_swipe);
    // The swipe hint shows while a finger is down or moving and no refresh is running, and hides
    // on release or any other action; returning false lets the layout still handle the gesture.
    swipe.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE:
            if (!swipe.isRefreshing()) {
              view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.VISIBLE);
            }
            break;
          case MotionEvent.ACTION_UP:
          default:
            view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
            break;
        }
        return false;
      }
    });
    // A completed pull hides the hint and reloads, bypassing the ten-minute check.
    swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      public void onRefresh() {
        view.findViewById(R.id.beekeeper_stream_swipe_info).setVisibility(View.GONE);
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

  @Override
  public void refresh() {
    // Each refresh also removes the app's system notifications about notifications.
    Beekeeper.removeNotificationNotifications(beekeeperFragment.getActivity());
    setTitle();
    // reload after ten minutes
    if (System.currentTimeMillis() - lastLoad > 600000L) {
      load();
    } else {
      adapter.notifyDataSetChanged();
      list.refreshDrawableState();
    }
  }

  @Override
  protected void setTitle() {
    beekeeperFragment.setTitle(R.string.notifications);
  }

  public void load() {
    // Resets all three overlays so stale error or empty views are not left over from the previous
    // attempt.
    view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
    view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
    view.findViewById(R.id.beekeeper_notification_list_empty).setVisibility(View.GONE);

    Beekeeper.getNotifications(new AsyncLoader.ResultCallback<Notification[], GsonLoader<Notification[]>>() {
      @Override
      public void onResult(Notification[] data, GsonLoader<Notification[]> loader) {
        view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        // Stops the pull spinner, which is running when the load came from a swipe.
        swipe.setRefreshing(false);
        adapter.clear();
        for (Notification n : data) {
          adapter.add(n);
        }
        // An empty result shows the empty-state view over the now cleared list.
        if (data.length == 0) {
          view.findViewById(R.id.beekeeper_notification_list_empty).setVisibility(View.VISIBLE);
        }
        lastLoad = System.currentTimeMillis();
      }
    }, new AsyncLoader.ErrorCallback() {
      @Override
      public void onError(Exception error) {
        // Stopped first so the spinner also ends on authentication errors.
        swipe.setRefreshing(false);
        switch (ErrorUtil.isAuthenticationError(error)) {
          case 401:
            beekeeperFragment.showLogin(error);
            break;
          case 402:
            beekeeperFragment.showHomeConfirm();
            break;
          default:
            view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
            view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.loading_failed_text)).setText(ErrorUtil.getErrorMessage(error));
            // The retry button reruns load with the overlays reset.
            view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                load();
              }
            });
            // Zeroing lastLoad makes the next refresh retry too.
            lastLoad = 0;
            break;
        }
      }
    });
  }

}
