/*
 * Keeps a navigation stack of RefreshableFragment screens inside one holder view, using the child
 * fragment manager. showHome and showLogin reset the stack to a single root screen, pushFragment
 * adds a screen on top and detaches the one below, and onBackPressedUB pops it again.
 * fragmentStack and pushQueue are shared state: pushes made while the stack is empty wait in
 * pushQueue until showHome drains them. handleNotification fills that queue and sets
 * scheduleClearStack, so the next onResume rebuilds the root with the queued screens on top.
 * onPause removes every child from the manager but keeps the Java stack, which onResume re-adds;
 * menus and activity results go to the stacked children.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Notification;
import ch.beekeeper.sdk.ui.config.ActionBarHelper;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.ui.customviews.KeyBoardUpdateFrameLayout;
import ch.beekeeper.sdk.utils.ErrorUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * The Main Fragment of the UI
 */
@SuppressLint("ValidFragment")
public class BeekeeperFragment extends Fragment {

    // fragment management
    FragmentManager fragmentManager;
    /**
     * Bottom entry is the root screen and the top entry is the visible one; the stack outlives
     * onPause because only the manager entries are removed there.
     */
    Stack<RefreshableFragment> fragmentStack = new Stack<RefreshableFragment>();
    /**
     * Screens waiting for a root screen, filled by early pushes and by handleNotification, and
     * drained in FIFO order by showHome.
     */
    Queue<RefreshableFragment> pushQueue = new LinkedList<RefreshableFragment>();

    FragmentActivity activity;
    /**
     * Most recent push or back transaction; the next push or back resets its custom animations and
     * drops it.
     */
    FragmentTransaction lastTransaction;
    View view;
    /**
     * Time in milliseconds of the last push that reached the manager, used to drop non-forced
     * pushes that follow too quickly.
     */
    private long lastPushTime;

    private ActionBarHelper.ActionBarCallbacks actionBarCallbacks;

    // clear stack on resume
    private boolean scheduleClearStack = false;

    /**
     * Registers this instance with BeekeeperConfigUI; activity stays null until onAttach or
     * setActivity.
     */
    public BeekeeperFragment() {
        BeekeeperConfigUI.setBeekeeperFragment(this);

    }

    /**
     * Storing the activity here lets activity-based methods work before onAttach runs.
     */
    public BeekeeperFragment(FragmentActivity activity) {
        this.activity = activity;

        BeekeeperConfigUI.setBeekeeperFragment(this);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Retaining the instance keeps fragmentStack and pushQueue across activity recreation; the
        // options-menu flag makes the framework call the menu callbacks that are forwarded to the
        // top screen.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        fragmentManager = this.getChildFragmentManager();

        view = inflater.inflate(R.layout.beekeeper, null);

        // Color.parseColor throws IllegalArgumentException if the configured string cannot be
        // parsed, e.g. "#FFFFFF" parses but "white-ish" does not.
        setBackgroundColor(BeekeeperConfigUI.getBackgroundColor());

        // keep the keyboard hidden, notify the top fragment when the keyboard changes the layout height
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        KeyBoardUpdateFrameLayout holderView = (KeyBoardUpdateFrameLayout) view
                .findViewById(R.id.beekeeper_fragmentholder);
        holderView
                .setOnSoftKeyBoardChangeListener(new KeyBoardUpdateFrameLayout.OnSoftKeyBoardChangeListener() {

                    @Override
                    public void onSoftKeyBoardVisibilityChanged(boolean keyBoardVisible) {

                        // Called whether the keyboard appears or disappears; needs a non-empty
                        // stack, since peek on an empty Stack throws EmptyStackException.
                        fragmentStack.peek().onLessHeight();

                    }
                });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, otherwise this cast throws ClassCastException.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing empties the stack, so the else branch below calls showHome, which builds a new
        // root and pushes the screens queued by handleNotification.
        if (scheduleClearStack) {
            clearStack();
            scheduleClearStack = false;
        }

        // re-add the stack, only the top fragment stays attached, no animation
        if (!fragmentStack.empty()) {
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();

            int size = fragmentStack.size();
            // Example with three stacked screens: indices 0 and 1 are added and detached at once,
            // and only index 2 stays attached and visible; detached ones stay in the manager so
            // back can attach them.
            for (int i = 0; i < size - 1; i++) {
                transaction.add(R.id.beekeeper_fragmentholder,
                        fragmentStack.get(i));
                transaction.detach(fragmentStack.get(i));
            }
            transaction.add(R.id.beekeeper_fragmentholder, fragmentStack.peek());


            transaction.commit();
            activity.supportInvalidateOptionsMenu();
            // The up button is offered only when there is a screen to return to.
            if (fragmentStack.size() <= 1) {
                ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, false);
                ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, false);
            } else {
                ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, true);
                ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, true);
            }

        } else {
            showHome();
        }

    }

    /**
     * shows the home screen, should be called when this instance of
     * BeekeeperFragment is created
     */
    public void showHome() {

        // clear current stack
        clearStack();

        RefreshableFragment fragment;
        // Without device login an unregistered user gets the landing screen and a registered one
        // gets mail verification if needed, else home; with device login registration is not
        // checked.
        if (!BeekeeperConfigUI.isLoginWithDevice()) {

            if (!Beekeeper.isRegistered()) {
                // show landing
                fragment = new BeekeeperLandingScreen(this);
            } else {
                // is successfully registered

                // verify mail?
                if (Beekeeper.isMailVerificationNeeded(activity)) {
                    fragment = new BeekeeperMailVerification(this);
                } else {
                    fragment = new BeekeeperHome(this);
                    // Push registration is checked only when the home screen becomes the root.
                    Beekeeper.checkPushRegistration(activity, null, null,
                            BeekeeperConfigUI.getGcmId());
                }
            }
        } else if (Beekeeper.isMailVerificationNeeded(activity)) {
            // a device user who registered a mail has to confirm it
            fragment = new BeekeeperMailVerification(this);
        } else {
            fragment = new BeekeeperHome(this);
            Beekeeper.checkPushRegistration(activity, null, null,
                    BeekeeperConfigUI.getGcmId());
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The root is pushed before the queue is drained, so the pushFragment calls below see a
        // non-empty stack and stack the queued screens on top instead of queueing them again.
        fragmentStack.push(fragment);

        transaction.add(R.id.beekeeper_fragmentholder, fragment);
        transaction.commit();
        activity.supportInvalidateOptionsMenu();

        ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, false);
        ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, false);

        // push all queued elements
        while (!pushQueue.isEmpty())
            pushFragment(pushQueue.poll(), true);
    }

    /**
     * marks the mail verification as needed and shows the home screen
     */
    public void showHomeConfirm() {
        // Setting the flag makes showHome pick BeekeeperMailVerification as root for a registered
        // user or with device login.
        Beekeeper.setMailVerificationNeeded(activity, true);

        showHome();
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove all fragments in stack
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Only the manager entries are removed; fragmentStack keeps its entries so onResume can
        // add them again.
        for (Fragment f : fragmentStack) {
            transaction.remove(f);
        }

        transaction.commit();
    }

    /**
     * swipes into next fragment
     */
    public void pushFragment(RefreshableFragment f, boolean force) {

        // don't push right after last push has been called
        if (System.currentTimeMillis() <= (lastPushTime + getResources()
                .getInteger(R.integer.config_shortAnimTime))
                && !force)
            return;

        // An empty stack means no root screen yet, so the fragment waits for showHome; if
        // config_shortAnimTime were 200 and the last push happened at 1000 ms, a non-forced push
        // at 1150 ms would already have been dropped, one at 1201 ms gets here.
        if (fragmentStack.empty()) {
            // queue the element instead of pushing it
            pushQueue.add(f);
            return;
        }

        // remove animations from last transaction
        if (lastTransaction != null) {
            // Sets the previous transaction's animations to resource 0 (none) and drops the
            // reference, so it is handled only once.
            lastTransaction.setCustomAnimations(0, 0);
            lastTransaction = null;
        }

        // detach old
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adding the new screen and detaching the old top in one transaction swaps them together;
        // the detached screen stays in the manager so back can reattach it.
        transaction.add(R.id.beekeeper_fragmentholder, f);
        transaction.detach(fragmentStack.peek());

        // complete transaction
        transaction.commit();
        lastTransaction = transaction;

        // The stack was non-empty before this push, so it now holds at least two entries.
        fragmentStack.push(f);

        activity.supportInvalidateOptionsMenu();

        if (fragmentStack.size() <= 1) {
            ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, false);
            ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, false);
        } else {
            ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, true);
            ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, true);
        }

        // Only pushes that reach the manager update the throttle time; queued ones do not.
        lastPushTime = System.currentTimeMillis();

    }

    /**
     * Non-forced variant, so it is subject to the config_shortAnimTime throttle.
     */
    public void pushFragment(RefreshableFragment f) {
        pushFragment(f, false);
    }

    /**
     * call to implement custom back handling (e.g. popup, stack navigation)
     */
    public boolean onBackPressedUB() {
        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // view is set in onCreateView, so this needs the view to have been created.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // remove animations from last transaction
        if (lastTransaction != null) {
            lastTransaction.setCustomAnimations(0, 0);
            lastTransaction = null;
        }

        // At the root nothing is popped and false is returned; an empty stack fails this check and
        // the pop below would throw EmptyStackException.
        if (fragmentStack.size() == 1) {
            return false;
        }

        //  no animations for back
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The top screen is removed for good, while the one below is reattached and becomes
        // visible.
        transaction.remove(fragmentStack.pop());
        transaction.attach(fragmentStack.peek());
        transaction.commit();
        lastTransaction = transaction;

        activity.supportInvalidateOptionsMenu();



        // Only disables the up button when the root is reached; with more screens left it stays
        // enabled from the earlier push.
        if (fragmentStack.size() <= 1) {
            ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, false);
            ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, false);
        }

        return true;
    }


    /**
     * hookup these in the base class so they don't have to be done in every
     * possible activity
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The top screen fills the menu, then every support item is set to SHOW_AS_ACTION_IF_ROOM,
        // replacing whatever the child chose.
        if (!fragmentStack.empty())
            fragmentStack.peek().onCreateOptionsMenu(menu, inflater);

        // always show icons
        for (int i = 0; i < menu.size(); i++) {
            // Items that are not SupportMenuItem keep their own show-as-action setting.
            if (menu.getItem(i) instanceof SupportMenuItem) {
                ((SupportMenuItem) menu.getItem(i))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!fragmentStack.empty())
            fragmentStack.peek().onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // check if back button is pressed
        if (item.getItemId() == android.R.id.home) {
            // The top screen may consume the up button itself; otherwise it acts as back, which
            // returns false at the root.
            if (!fragmentStack.empty() && fragmentStack.peek().onOptionsItemSelected(item))
                return true;
            return onBackPressedUB();
        }

        // Any other item goes only to the top screen.
        if (!fragmentStack.empty())
            return fragmentStack.peek().onOptionsItemSelected(item);

        return false;
    }

    /**
     * Sets the background color of this Beekeeper instance
     */
    private void setBackgroundColor(String color) {
        view.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Clears the current fragment stack
     */
    public void clearStack() {
        // All removals go into one transaction; the stack is emptied at once even though the
        // commit itself runs later.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        while (!fragmentStack.isEmpty()) {
            transaction.remove(fragmentStack.pop());
        }
        transaction.commit();
    }

    /**
     * Shows the login with an reason
     *
     * @param exception the exception, to show with reason
     */
    public void showLogin(Exception exception) {
        // Stays empty when no exception is given.
        String reason = "";
        if (exception != null)
            reason = ErrorUtil.getErrorMessage(exception);

        // clear current stack
        clearStack();

        // Unlike showHome, the pushQueue is not drained here.
        RefreshableFragment fragment = new BeekeeperLandingScreen(this, reason);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragmentStack.push(fragment);

        transaction.add(R.id.beekeeper_fragmentholder, fragment);
        transaction.commit();
        activity.supportInvalidateOptionsMenu();


        // hide back button
        if (fragmentStack.size() == 1) {
            ActionBarHelper.setDisplayHomeAsUpEnabled(actionBarCallbacks, false);
            ActionBarHelper.setHomeButtonEnabled(actionBarCallbacks, false);
        }
    }

    /**
     * This method is used for notification support
     *
     * @param intent containing information about notification
     */
    public void handleNotification(Intent intent) {

        // The actual clear happens in onResume, which then calls showHome to push the queued
        // screens in order.
        scheduleClearStack = true;

        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the extra is missing.
        Notification.DataType dataType = Notification.DataType.valueOf(intent.getStringExtra("data_type"));

        // Example: a "comment" notification with single set queues BeekeeperNotifications and then
        // BeekeeperStreamComments, so after resume the stack is root, notification list, comment
        // thread.
        switch (dataType) {
            case post:
            case comment:

                // show notification
                pushQueue.add(new BeekeeperNotifications(this));

                // remove notifications
                Beekeeper.removeNotificationNotifications(activity);

                break;
            case conversation:
                // show conversations
                pushQueue.add(new BeekeeperConversations(this));

                // remove notifications
                Beekeeper.removeMessageNotifications(activity);

                break;
        }

        // Missing int extras fall back to 0.
        if (intent.getBooleanExtra("single", false)) {

            // show single conversation or post
            switch (dataType) {
                case post:
                    pushQueue.add(new BeekeeperStreamComments(this, intent
                            .getIntExtra("data_id", 0),
                            true));
                    break;
                case comment:
                    pushQueue.add(new BeekeeperStreamComments(this, intent
                            .getIntExtra("post_id", 0),
                            intent.getIntExtra("data_id", 0)));
                    break;
                case conversation:
                    pushQueue.add(new BeekeeperMessages(this, intent
                            .getIntExtra("data_id", 0),
                            true));
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every stacked screen gets the result, detached ones included, in order from bottom to
        // top.
        super.onActivityResult(requestCode, resultCode, data);

        // forward on all fragments
        for (Fragment f : fragmentStack)
            f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Until this is called actionBarCallbacks is null, and that null is what ActionBarHelper
     * receives.
     */
    public void setActionBarCallbacks(ActionBarHelper.ActionBarCallbacks callbacks) {
        this.actionBarCallbacks = callbacks;
    }

    /**
     * Helper function to set the title of the ActionBar
     * @param stringResId
     *      the string resource id
     */
    protected final void setTitle(int stringResId) {
        // Needs activity to be set, since the string is resolved through it.
        setTitle(getFragmentActivity().getString(stringResId));
    }
    
    /**
     * Helper function to set the title of the ActionBar
     * @param title
     *      the title text
     */
    protected final void setTitle(String title) {
        ActionBarHelper.setTitle(actionBarCallbacks, title);
    }

    /**
     * Null until the activity constructor, setActivity or onAttach has run.
     */
    public FragmentActivity getFragmentActivity() {
        return activity;
    }

    /**
     * Null until onCreateView has run.
     */
    public FragmentManager getBeekeeperFragmentManager() {
        return fragmentManager;
    }
}
