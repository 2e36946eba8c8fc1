/*
 * Shows the screen for users who are not logged in: an optional background image, and the
 * community name, tagline and failed-login reason in the configured text colour. A login button
 * pushes the login screen onto the host fragment. The reason comes from the constructor and is
 * shown only when it is non-empty. Title and tagline are set again on every resume.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

/**
 * The first screen when nobody is logged in: community name, tagline, the
 * reason of a failed login and the login button
 */
@SuppressLint("ValidFragment")
public class BeekeeperLandingScreen extends RefreshableFragment {

    View view;
    BeekeeperFragment beekeeperFragment;
    /**
     * Empty by default, so the reason view stays hidden. A null reason passed to the constructor
     * also hides it, because TextUtils.isEmpty treats null as empty.
     */
    private String reason = "";

    @SuppressWarnings("unused")
    public BeekeeperLandingScreen() {
    }

    public BeekeeperLandingScreen(BeekeeperFragment beekeeperFragment) {
        this.beekeeperFragment = beekeeperFragment;
    }

    public BeekeeperLandingScreen(BeekeeperFragment beekeeperFragment, String reason) {
        this.beekeeperFragment = beekeeperFragment;
        this.reason = reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.beekeeper_landing_screen, null);

        // Without a configured image, the background view keeps the visibility its layout gives
        // it.
        if (BeekeeperConfigUI.hasBackgroundImage()) {
            ImageView background = (ImageView) view.findViewById(R.id.beekeeper_landing_background);
            background.setImageResource(BeekeeperConfigUI.getBackgroundImage());
            background.setVisibility(View.VISIBLE);
        }

        // Color.parseColor takes strings such as "#RRGGBB" or "#AARRGGBB", so "#FFFFFF" gives
        // white. An unknown format throws IllegalArgumentException and stops the view from being
        // built.
        int textColor = Color.parseColor(BeekeeperConfigUI.getLandingScreenTextColor());

        TextView name = (TextView) view.findViewById(R.id.beekeeper_landing_name);
        name.setText(BeekeeperConfigUI.getCommunityName());
        name.setTextColor(textColor);

        ((TextView) view.findViewById(R.id.beekeeper_landing_tagline)).setTextColor(textColor);

        if (!TextUtils.isEmpty(reason)) {
            TextView reasonView = (TextView) view.findViewById(R.id.beekeeper_landing_reason);
            reasonView.setText(reason);
            reasonView.setTextColor(textColor);
            reasonView.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.beekeeper_landing_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap pushes a new login screen built with the same host fragment.
                beekeeperFragment.pushFragment(new BeekeeperLogin(beekeeperFragment));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here rather than in onCreateView, so they are applied again each time the screen
        // returns.
        setTitle();
        setTagline();
    }

    @Override
    public void setTagline() {
        ((TextView) view.findViewById(R.id.beekeeper_landing_tagline)).setText(Beekeeper.getTagLine());
    }

    @Override
    protected void setTitle() {
        beekeeperFragment.setTitle(BeekeeperConfigUI.getCommunityName());
    }
}
