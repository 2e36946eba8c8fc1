/*
 * Shows the community's fairplay rules page in a WebView that stays hidden behind a loading
 * overlay until the page finishes. The progress client treats progress under 20 as a fresh load.
 * At 100 it fades the page in unless an error was flagged, then swaps itself for a plain
 * WebChromeClient so later progress no longer toggles visibility. The error handler sets failed
 * and shows a retry overlay whose button clears the flag, reinstalls the progress client and
 * reloads. mailto links are handed to another activity; every other link is loaded into the same
 * WebView.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import java.net.URISyntaxException;

@SuppressLint("ValidFragment")
public class BeekeeperFairplay extends RefreshableFragment {

	BeekeeperFragment beekeeperFragment;

	public BeekeeperFairplay() {

	}

	public BeekeeperFairplay(BeekeeperFragment beekeeperFragment) {
		this.beekeeperFragment = beekeeperFragment;
	}

	/**
	 * Set by the error callback and cleared by retry; while true, finishing progress leaves the
	 * page hidden.
	 */
	boolean failed = false;

	/**
	 * Deprecation warnings are suppressed for the four-argument onReceivedError overridden below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.beekeeper_fairplay, null);
		final WebView webview = (WebView) view.findViewById(R.id.beekeeper_fairplay_webview);
		final View loadingOverlay = view.findViewById(R.id.loading_overlay);

		// Hidden until the page has finished loading
		webview.setVisibility(View.GONE);

		final WebChromeClient progressClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 20) {
					webview.setVisibility(View.GONE);
					loadingOverlay.setVisibility(View.VISIBLE);
				}
				if (progress == 100) {
					loadingOverlay.setVisibility(View.GONE);
					// The activity is null once the fragment is detached, so the fade is skipped
					// then.
					if (getActivity() != null) {
						Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
						fadeInAnimation.setDuration(500);
						webview.startAnimation(fadeInAnimation);
					}
					if (!failed) {
						webview.setVisibility(View.VISIBLE);
					}
					// Replacing the client stops these callbacks after the first finished load;
					// only the retry button installs the progress client again.
					webview.setWebChromeClient(new WebChromeClient());
				}
			}
		};
		webview.setWebChromeClient(progressClient);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView iWebview, int errorCode, String description, String failingUrl) {
				super.onReceivedError(iWebview, errorCode, description, failingUrl);
				failed = true;
				webview.setVisibility(View.GONE);
				view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.loading_failed_text)).setText(R.string.connection_error);
				view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						failed = false;
						view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
						webview.setWebChromeClient(progressClient);
						webview.reload();
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Parse errors and a missing mail handler are only printed. Returning true for
				// every URL means the WebView never navigates on its own, so ordinary links are
				// loaded explicitly.
				if (url.startsWith("mailto:")) {
					Intent emailIntent;
					try {
						emailIntent = Intent.parseUri(url, 0);
						getActivity().startActivity(emailIntent);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.loadUrl("https://" + BeekeeperConfigUI.getCommunityUrl() + "/fairplay?format=html");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle();
	}

	@Override
	protected void setTitle() {
		beekeeperFragment.setTitle(R.string.fairplay_rules);
	}
}
