/*
 * Runs the home screen: a spinner of the visible streams, the selected stream's fragment in a
 * child container, a tagline and an options menu that leads to other screens. Every resume reloads
 * the streams. A result refills the spinner, keeps the earlier selection by id and shows its
 * fragment. An error goes to the login, the confirm screen or a retry overlay, depending on its
 * code. The adapter, selectedStream and streamFragment outlive the view, so onCreateView reuses
 * them, and onDetach drops the child fragment state so that a later attach starts afresh.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Stream;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The home screen after login: the streams in a spinner, the selected one
 * shown below, and the menu to the other screens
 */
@SuppressLint("ValidFragment")
public class BeekeeperHome extends RefreshableFragment {

    View view;
    View hider;
    Spinner spinner;
    ArrayAdapter<Stream> adapter;
    /**
     * Used for the title, navigation and login. It is set only by the one-argument constructor.
     */
    BeekeeperFragment beekeeperFragment;

    // the selected stream (kept across reloads by its id) and its fragment
    Stream selectedStream;
    BeekeeperStream streamFragment;

    /**
     * The no-argument form leaves beekeeperFragment null.
     */
    @SuppressWarnings("unused")
    public BeekeeperHome() {
    }

    public BeekeeperHome(BeekeeperFragment beekeeperFragment) {
        this.beekeeperFragment = beekeeperFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.beekeeper_home, null);
        hider = view.findViewById(R.id.beekeeper_home_hider);

        // a kept stream fragment gets its view again, under the new header
        if (streamFragment != null)
            streamFragment.setHider(hider);

        if (adapter == null) {
            // Created only once, with an empty list, and kept across new views, so streams that
            // are already loaded show at once in a recreated view.
            adapter = new ArrayAdapter<Stream>(getActivity(), R.layout.simple_spinner_item, new ArrayList<Stream>());
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }
        spinner = (Spinner) view.findViewById(R.id.beekeeper_home_streams);
        spinner.setAdapter(adapter);
        // Restores the kept stream's position. It falls back to 0 when there is no kept stream or
        // it is not listed.
        spinner.setSelection(getSelectedPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When the chosen stream is already shown, showStream changes nothing but the
                // menu.
                showStream(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the streams, title and tagline are fresh whenever the screen
        // returns.
        refresh();
    }

    @Override
    public void refresh() {
        setTitle();
        setTagline();
        load();
    }

    @Override
    protected void setTitle() {
        beekeeperFragment.setTitle(BeekeeperConfigUI.getCommunityName());
    }

    @Override
    public void setTagline() {
        ((TextView) view.findViewById(R.id.beekeeper_home_tagline)).setText(Beekeeper.getTagLine());
    }

    /**
     * loads the streams, the cached copy (if any) comes first, then the fresh one
     */
    public void load() {
        // The full loading overlay shows only when no streams are listed yet. With streams already
        // shown, the reload runs behind them.
        if (adapter.isEmpty())
            view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
        Beekeeper.getStreams(new AsyncLoader.ResultCallback<Stream[], GsonLoader<Stream[]>>() {
            @Override
            public void onResult(Stream[] data, GsonLoader<Stream[]> loader) {
                // Once the fragment has no activity, the result is dropped, because showStream
                // needs getActivity() to refresh the menu.
                if (getActivity() == null) return;
                view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                setStreams(data);
            }
        }, new AsyncLoader.ErrorCallback() {
            @Override
            public void onError(Exception error) {
                if (getActivity() == null) return;
                // The returned code chooses the path: 401 goes to the login with this error, 402
                // goes to the confirm screen, and any other value shows the failure overlay with
                // its message and a retry button.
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
                                // Retry reruns load, which hides the failure overlay again before
                                // requesting.
                                load();
                            }
                        });
                        break;
                }
            }
        }, false);
    }

    /**
     * Hidden streams are skipped. If none remain, the method returns early and the current stream
     * fragment is left as it is.
     */
    private void setStreams(Stream[] data) {
        adapter.clear();
        for (Stream stream : data) {
            if (!stream.isHidden())
                adapter.add(stream);
        }
        if (adapter.isEmpty())
            return;

        // Example: with streams listed as ids 5, 7 and 9 and a kept stream with id 7, the position
        // is 1. If id 7 is no longer listed, the position is 0 and stream 5 is shown.
        int position = getSelectedPosition();
        spinner.setSelection(position);
        // Called directly instead of relying on the spinner listener, which may not fire when the
        // position stays the same.
        showStream(adapter.getItem(position));
    }

    /**
     * the position of the selected stream in the spinner, the first by default
     */
    private int getSelectedPosition() {
        if (selectedStream != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getId() == selectedStream.getId())
                    return i;
            }
        }
        return 0;
    }

    /**
     * shows the stream, unless it is shown already
     */
    private void showStream(Stream stream) {
        selectedStream = stream;
        // A new fragment is made only when none exists or the stream id differs. Repeated
        // selections of the same stream therefore keep the existing fragment.
        if (streamFragment == null || streamFragment.stream.getId() != stream.getId()) {
            streamFragment = new BeekeeperStream(beekeeperFragment, stream, hider);
            getChildFragmentManager().beginTransaction().replace(R.id.beekeeper_home_stream, streamFragment).commit();
        }
        // Rebuilds the menu so that the new-post item follows the new stream's canUserPost.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // BeekeeperFragment removes this screen on pause and adds it again on resume, but the support
        // library keeps the destroyed child fragment manager: drop it (and the stream), a new one is made
        streamFragment = null;
        try {
            // Reflection on the support Fragment's private field. Any failure is rethrown
            // unchecked rather than ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_beekeeper_home, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // streamFragment is checked first. showStream sets it together with selectedStream, so
        // selectedStream is non-null whenever the check passes.
        menu.findItem(R.id.menubtn_new_post).setVisible(streamFragment != null && selectedStream.canUserPost());
        // a device login without a stored mail can register one, a mail or cookie login can log out
        menu.findItem(R.id.menubtn_account).setVisible(BeekeeperConfigUI.isLoginWithDevice() && !Beekeeper.isRegistered());
        menu.findItem(R.id.menubtn_logout).setVisible(Beekeeper.isRegistered());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched here return false, so other handlers may take them.
        int id = item.getItemId();
        if (id == R.id.menubtn_new_post) {
            streamFragment.addPost();
            return true;
        } else if (id == R.id.menubtn_notifications) {
            beekeeperFragment.pushFragment(new BeekeeperNotifications(beekeeperFragment));
            return true;
        } else if (id == R.id.menubtn_messages) {
            beekeeperFragment.pushFragment(new BeekeeperConversations(beekeeperFragment));
            return true;
        } else if (id == R.id.menubtn_fairplay) {
            beekeeperFragment.pushFragment(new BeekeeperFairplay(beekeeperFragment));
            return true;
        } else if (id == R.id.menubtn_account) {
            beekeeperFragment.pushFragment(new BeekeeperRegister(beekeeperFragment));
            return true;
        } else if (id == R.id.menubtn_logout) {
            // Logs out first, then shows the login with a null error, so no failure reason is
            // passed on.
            Beekeeper.logout();
            beekeeperFragment.showLogin(null);
            return true;
        }
        return false;
    }
}
