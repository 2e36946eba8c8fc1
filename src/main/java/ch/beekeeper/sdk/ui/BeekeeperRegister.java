/*
 * Holds both a registration form and a login form for the configured community. Each button reads
 * mail and password at click time, shows the loading overlay and calls Beekeeper.registerUser or
 * Beekeeper.setLogin. Success goes to the home screen (registration first tries back navigation);
 * a NoAccountException or HTTP 401 goes to the login screen; any other error hides the overlay and
 * shows a toast so the form can be retried. Both explanatory texts are built from the community
 * name and URL.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.User;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.NoAccountException;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;
import ch.ubique.libs.net.exception.StatusCodeException;

@SuppressLint("ValidFragment")
public class BeekeeperRegister extends RefreshableFragment{
	
	/**
	 * Host fragment used for the title and for login and home navigation.
	 */
	BeekeeperFragment beekeeperFragment;
	View view;
	
	public BeekeeperRegister(){}
	
	public BeekeeperRegister(BeekeeperFragment beekeeperFragment){
		this.beekeeperFragment = beekeeperFragment;
	}
	
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.beekeeper_register, null);
		Resources res = inflater.getContext().getResources();
		// The register string takes the community name then the URL, in that order.
		String text = String.format(res.getString(R.string.register), BeekeeperConfigUI.getCommunityName(), BeekeeperConfigUI.getCommunityUrl());
		TextView textView = (TextView) view.findViewById(R.id.beekeeper_register_text);
		
		textView.setText(text);
		
		view.findViewById(R.id.beekeeper_register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time so the current field text is sent.
				String mail = ((EditText)view.findViewById(R.id.beekeeper_register_mail)).getText().toString();
				String password = ((EditText)view.findViewById(R.id.beekeeper_register_password)).getText().toString();
				// Covers the form during the request; only the error and login-success paths hide
				// it again.
				view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
				Beekeeper.registerUser(getActivity(), new AsyncLoader.ResultCallback<User, GsonLoader<User>>() {
					@Override
					public void onResult(User data, GsonLoader<User> loader) {
						// onBackPressedUB's result decides: if it returns false, showHome is
						// called instead.
						if(!beekeeperFragment.onBackPressedUB())
							beekeeperFragment.showHome();
					}
				}, new AsyncLoader.ErrorCallback() {
					@Override
					public void onError(Exception result) {
						// Missing account or 401 hands the exception to the login screen; other
						// errors keep the user on this form with a toast.
						if(result instanceof NoAccountException || StatusCodeException.getStatusCode(result) == 401)
							beekeeperFragment.showLogin(result);
						else {
							view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
							Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(result), Toast.LENGTH_LONG).show();
						}
					}
				}, mail, password);
			}
		});
		
		// The login string takes only the community URL.
		text = String.format(res.getString(R.string.login_text), BeekeeperConfigUI.getCommunityUrl());
		textView = (TextView) view.findViewById(R.id.beekeeper_login_text);
		textView.setText(text);
		
		view.findViewById(R.id.beekeeper_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail = ((EditText)view.findViewById(R.id.beekeeper_login_mail)).getText().toString();
				String password = ((EditText)view.findViewById(R.id.beekeeper_login_password)).getText().toString();
				view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
				// setLogin takes credentials before the callbacks, unlike registerUser.
				Beekeeper.setLogin(getActivity(), mail, password, new AsyncLoader.ResultCallback<User, GsonLoader<User>>() {
					@Override
					public void onResult(User data, GsonLoader<User> loader) {
						// Overlay is hidden before leaving for the home screen.
						view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
						beekeeperFragment.showHome();
					}
				}, new AsyncLoader.ErrorCallback() {
					@Override
					public void onError(Exception result) {
						if(result instanceof NoAccountException || StatusCodeException.getStatusCode(result) == 401)
							beekeeperFragment.showLogin(result);
						else {
							view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
							Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(result), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sets only the title; nothing here is reloaded on resume.
		setTitle();
	}

	@Override
	protected void setTitle() {
		beekeeperFragment.setTitle(R.string.account);
	}
}
