/*
 * Shows one message thread with a reply box, in one of two modes set by the constructor: an
 * existing conversation (a conversation id, or a Conversation object whose id is used), or a
 * comment or post with no conversation yet (conversationId -1). refresh, called on every resume,
 * calls load when the last successful load is over ten minutes old or a reload is forced. In
 * conversation mode load fetches the messages over the network; in comment or post mode it shows
 * that one item locally. sendMessage either appends a reply to the conversation or creates a new
 * conversation about the comment or post and then navigates back. The adapter, lastLoad and title
 * are shared between these steps and the async callbacks.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.MessagesAdapter;
import ch.beekeeper.sdk.model.Comment;
import ch.beekeeper.sdk.model.Conversation;
import ch.beekeeper.sdk.model.Message;
import ch.beekeeper.sdk.model.Post;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class BeekeeperMessages extends RefreshableFragment {
  /**
   * Stays empty until load finds a message from the other participant; setTitle fills it with a
   * fallback only when it is null or empty.
   */
  String title = "";
  View view;
  ListView list;
  MessagesAdapter adapter;
  /**
   * While true, every refresh reloads regardless of lastLoad.
   */
  boolean forceReload = false;
  /**
   * Time in milliseconds of the last successful network load; 0 means none, so the next refresh
   * reloads.
   */
  long lastLoad = 0;
  BeekeeperFragment beekeeperFragment;
  /**
   * -1 marks comment or post mode, where no conversation exists yet.
   */
  int conversationId;
  Post post;
  Comment comment;
  Conversation conversation;

  public BeekeeperMessages() {
    super();
  }

  public BeekeeperMessages(BeekeeperFragment beekeeperFragment, int conversationId, boolean forceReload) {
    this.beekeeperFragment = beekeeperFragment;
    this.conversationId = conversationId;
    this.forceReload = forceReload;
  }

  /**
   * Comment mode: load shows only this comment, and a send creates a conversation about it.
   */
  public BeekeeperMessages(BeekeeperFragment beekeeperFragment, Comment comment) {
    this.beekeeperFragment = beekeeperFragment;
    this.comment = comment;
    this.conversationId = -1;
  }

  /**
   * Keeps the Conversation object so its unread count, snippet and replied flag can be updated in
   * place after a load or a send.
   */
  public BeekeeperMessages(BeekeeperFragment beekeeperFragment, Conversation conversation) {
    this.beekeeperFragment = beekeeperFragment;
    this.conversationId = conversation.getId();
    this.conversation = conversation;
  }

  /**
   * Post mode, handled like comment mode but targeting the post.
   */
  public BeekeeperMessages(BeekeeperFragment beekeeperFragment, Post post) {
    this.beekeeperFragment = beekeeperFragment;
    this.conversationId = -1;
    this.post = post;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.beekeeper_messages, null);
    list = (ListView) view.findViewById(R.id.beekeeper_messages_list);
    list.setClickable(false);

    // The adapter outlives the view, so messages already loaded are still there when the view is
    // recreated.
    if (adapter == null) {
      adapter = new MessagesAdapter(conversationId, getActivity(), R.layout.beekeeper_message_own, R.layout.beekeeper_message_other, new ArrayList<Message>(), R.id.beekeeper_conversation_title, R.id.beekeeper_message_date, R.id.beekeeper_message_text, R.id.beekeeper_message_avatar, R.layout.loading_list_item, R.layout.loadingerror_list_item, R.id.loading_failed_text, R.id.loading_failed_retry);
    }
    adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

    view.findViewById(R.id.beekeeper_messages_addcomment_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String text = ((EditText) view.findViewById(R.id.beekeeper_messages_addcomment)).getText().toString();
        // Only an empty field is rejected; text made only of spaces is still sent.
        if (text.length() > 0) {
          sendMessage(text);
        } else {
          Toast.makeText(getActivity(), R.string.please_provide_message, Toast.LENGTH_SHORT).show();
        }
      }
    });

    list.setAdapter(adapter);

    return view;
  }

  @Override
  public void onKeyboardShown() {
    // The 200 ms delay gives the list time to shrink under the keyboard before it scrolls to the
    // last item.
    list.postDelayed(new Runnable() {
      public void run() {
        list.smoothScrollToPosition(list.getCount() - 1);
      }
    }, 200);
  }

  @Override
  public void onResume() {
    super.onResume();
    refresh();
  }

  @Override
  public void refresh() {
    setTitle();
    // reload after ten minutes or when forced
    if (System.currentTimeMillis() - lastLoad > 600000L || forceReload) {
      load();
    } else {
      // Within the ten minutes the cached messages are only redrawn.
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void setTitle() {
    if (title == null || title.equals("")) {
      // In conversation mode the title stays empty until load supplies a name; otherwise the
      // private-message string is used.
      if (conversationId != -1) {
        title = "";
      } else {
        title = getResources().getString(R.string.private_message);
      }
    }
    beekeeperFragment.setTitle(title);
  }

  public void load() {
    // Comment and post mode make no network call; the thread is a single Message built from that
    // item.
    if (comment != null) {
      adapter.clear();
      adapter.add(new Message(comment));
    } else if (post != null) {
      adapter.clear();
      adapter.add(new Message(post));
    } else {
      // Clears the bar title while the request runs; setTitle restores it on success.
      beekeeperFragment.setTitle("");
      view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
      view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
      Beekeeper.getMessages(new AsyncLoader.ResultCallback<Message[], GsonLoader<Message[]>>() {
        @Override
        public void onResult(Message[] data, GsonLoader<Message[]> loader) {
          view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
          adapter.clear();
          // The title ends up as the name on the last message not sent by the user; if every
          // message is the user's own, title keeps its earlier value.
          for (Message m : data) {
            adapter.add(m);
            if (!m.isSent_by_user()) {
              title = m.getName();
            }
          }
          setTitle();
          // Jumps to the newest message, the last item in the adapter.
          list.setSelection(adapter.getCount() - 1);
          if (conversation != null) {
            conversation.setUnread(0);
            // The snippet becomes the text of the last loaded message, and the unread count is
            // zeroed.
            conversation.setSnippet(adapter.getItem(adapter.getCount() - 1).getText());
          }
          // Set only on success, so the ten-minute window runs from the last good load.
          lastLoad = System.currentTimeMillis();
        }
      }, new AsyncLoader.ErrorCallback() {
        @Override
        public void onError(Exception error) {
          // A 401 result opens the login screen and 402 asks for home confirmation; any other
          // error shows the retry overlay.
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
              view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  load();
                }
              });
              // Zeroing lastLoad makes the next refresh try again.
              lastLoad = 0;
              break;
          }
        }
      }, conversationId);
    }
  }

  public void sendMessage(String text) {
    // When the UI is driven by the Android test monkey, nothing is sent.
    if (!ActivityManager.isUserAMonkey()) {
      view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
      // With neither a comment nor a post, a conversation already exists and the reply goes to
      // conversationId.
      if (comment == null && post == null) {
        Beekeeper.sendMessage(new AsyncLoader.ResultCallback<Message, GsonLoader<Message>>() {
          @Override
          public void onResult(Message data, GsonLoader<Message> loader) {
            view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
            // The message returned by the server is appended, so no reload is needed.
            adapter.add(data);
            ((EditText) view.findViewById(R.id.beekeeper_messages_addcomment)).setText("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (conversation != null) {
              conversation.setReplied(true);
              conversation.setSnippet(data.getText());
            }
          }
        }, new AsyncLoader.ErrorCallback() {
          @Override
          public void onError(Exception error) {
            switch (ErrorUtil.isAuthenticationError(error)) {
              case 401:
                beekeeperFragment.showLogin(error);
                break;
              case 402:
                beekeeperFragment.showHomeConfirm();
                break;
              default:
                view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(error), Toast.LENGTH_LONG).show();
                break;
            }
          }
        }, conversationId, text);
      } else {
        // The constructors set at most one of comment and post, so the target is whichever is
        // present.
        Object target = comment == null ? post : comment;
        Beekeeper.createConversation(new AsyncLoader.ResultCallback<Conversation, GsonLoader<Conversation>>() {
          @Override
          public void onResult(Conversation data, GsonLoader<Conversation> loader) {
            // From here the fragment is in conversation mode: later sends go to sendMessage, and
            // the rebuilt options menu gains its reload entry.
            conversationId = data.getId();
            comment = null;
            post = null;
            ((EditText) view.findViewById(R.id.beekeeper_messages_addcomment)).setText("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getActivity().supportInvalidateOptionsMenu();
            // Leaves this screen once the new conversation exists.
            beekeeperFragment.onBackPressedUB();
          }
        }, new AsyncLoader.ErrorCallback() {
          @Override
          public void onError(Exception error) {
            switch (ErrorUtil.isAuthenticationError(error)) {
              case 401:
                beekeeperFragment.showLogin(error);
                break;
              case 402:
                beekeeperFragment.showHomeConfirm();
                break;
              default:
                view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(error), Toast.LENGTH_LONG).show();
                break;
            }
          }
        }, target, text);
      }
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The reload menu is offered only in conversation mode, where load actually hits the network.
    if (post == null && comment == null) {
      inflater.inflate(R.menu.menu_beekeeper_messages, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The reload item calls load directly, skipping the ten-minute check in refresh.
    if (id == R.id.menubtn_reload) {
      load();
      return true;
    }
    return false;
  }
}
