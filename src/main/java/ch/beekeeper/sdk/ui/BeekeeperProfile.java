/*
 * Shows one user's profile (name, join month, custom fields, post, comment and like counts,
 * avatar), fetched asynchronously through Beekeeper.getProfile. onResume calls refresh, which sets
 * the title through the host fragment and calls load unless the last successful load is recent.
 * load swaps overlays and, on success, setData stores the profile and fills the views. The stored
 * profile lets a recreated view be filled at once in onCreateView. Errors route by code: 401 to
 * the login screen, 402 to a confirm screen, anything else to a retry overlay.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.beekeeper.sdk.AvatarLoader;
import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.model.Profile;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.beekeeper.sdk.utils.StringUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class BeekeeperProfile extends RefreshableFragment {
	
	/**
	 * Time in ms of the last successful load; 0 makes the next refresh always load, since now
	 * minus 0 is far above the threshold.
	 */
	long lastLoad = 0;
	/**
	 * Host fragment used for the title, the login screen and home navigation.
	 */
	BeekeeperFragment beekeeperFragment;
	/**
	 * Passed to Beekeeper.getProfile to choose whose profile is fetched.
	 */
	String user;
	View view;
	/**
	 * Last profile shown, kept so a new view can be filled without reloading.
	 */
	Profile profile;
	/**
	 * Kept because addCustomFields inflates rows after onCreateView has returned.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Leaves beekeeperFragment and user null; the two-argument constructor sets them.
	 */
	public BeekeeperProfile(){}
	
	public BeekeeperProfile(BeekeeperFragment beekeeperFragment, String user){
		this.beekeeperFragment = beekeeperFragment;
		this.user = user;
	}
	
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.beekeeper_profile, null);
		Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/LiquidCrystal-Bold.otf");
		((TextView)view.findViewById(R.id.beekeeper_profile_postcount)).setTypeface(font);
		((TextView)view.findViewById(R.id.beekeeper_profile_commentcount)).setTypeface(font);
		((TextView)view.findViewById(R.id.beekeeper_profile_likescount)).setTypeface(font);
		
		// refresh may skip loading when lastLoad is recent, so the recreated view is filled from
		// the stored profile.
		if(profile != null)
			setData(profile);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; whether it reloads depends on lastLoad.
		refresh();
	}

	@Override
	public void refresh() {
		setTitle();
		// reload only if the last successful load is older than ten minutes
		if(System.currentTimeMillis() - lastLoad > 600000)
			load();
	}

	@Override
	protected void setTitle() {
		beekeeperFragment.setTitle(R.string.profile);
	}
	
	public void load(){
		// Hide content and any earlier failure, and show the spinner before the request starts.
		view.findViewById(R.id.beekeeper_profile_layout).setVisibility(View.GONE);
		view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
		Beekeeper.getProfile(new AsyncLoader.ResultCallback<Profile, GsonLoader<Profile>>() {
			@Override
			public void onResult(Profile data, GsonLoader<Profile> loader) {
				// The result can arrive after the fragment is detached; setData calls getString,
				// which needs an attached fragment.
				if(getActivity() == null) return;
				view.findViewById(R.id.beekeeper_profile_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
				setData(data);
				// Stamped only on success, so a failed load is retried on the next refresh.
				lastLoad = System.currentTimeMillis();
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(Exception result) {
				// For 401 and 402 the loading overlay stays up and lastLoad is unchanged; only
				// other codes show the retry overlay.
				switch(ErrorUtil.isAuthenticationError(result)){
				case 401:
					beekeeperFragment.showLogin(result);
					break;
				case 402:
					beekeeperFragment.showHomeConfirm();
					break;
				default:
					view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
					view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.loading_failed_text)).setText(ErrorUtil.getErrorMessage(result));
					// Retry runs the same load again, which resets the overlays first.
					view.findViewById(R.id.loading_failed_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							load();
						}
					});
					// Reset so the next refresh reloads even if an older load had succeeded.
					lastLoad = 0;
					break;
				}
			}
		}, user);
	}
	
	private void setData(Profile data){
		profile = data;
		((TextView)view.findViewById(R.id.beekeeper_profile_name)).setText(data.getUser().getName());
		// Full month name plus four-digit year, in the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		TextView memberSince = (TextView)view.findViewById(R.id.beekeeper_profile_membersince);
		memberSince.setText(getString(R.string.member_since) + " " + sdf.format(data.getUser().getCreated()));
		
		if(data.getUser().getCustom_fields() != null){
			addCustomFields((TableLayout) view.findViewById(R.id.beekeeper_profile_customfields), data.getUser().getCustom_fields());
		}
		((TextView)view.findViewById(R.id.beekeeper_profile_postcount)).setText(data.getUser().getTotal_posts() +"");
		((TextView)view.findViewById(R.id.beekeeper_profile_commentcount)).setText(data.getUser().getTotal_comments() + "");
		((TextView)view.findViewById(R.id.beekeeper_profile_likescount)).setText(data.getUser().getTotal_likes() +"");

		// Avatar errors are caught so the rest of the profile still shows.
		try {
			new AvatarLoader().setAvatar((ImageView)view.findViewById(R.id.beekeeper_profile_avatar), data.getUser().getAvatar()); 
		} catch(Exception e){}
	}
	
	private void addCustomFields(TableLayout customfields, Field[] custom_fields) {
		// Clearing first keeps repeated setData calls from stacking duplicate rows.
		customfields.removeAllViews();
		for(Field field : custom_fields){
			View item = inflater.inflate(R.layout.beekeeper_custom_field_profile, customfields, false);
			((TextView)item.findViewById(R.id.beekeeper_custom_field_label)).setText(field.getLabel() + ":");

			// Type picks the value: date is converted to local form, dropdown shows the selected
			// option, text is one line cut with an ellipsis, any other type shows the raw value.
			if(field.getType().equals("date")){
				((TextView)item.findViewById(R.id.beekeeper_custom_field_value)).setText(StringUtil.convertDateToLocal(field.getValue(), getActivity().getApplicationContext()));
			} else {
				if(field.getType().equals("dropdown")){
					((TextView)item.findViewById(R.id.beekeeper_custom_field_value)).setText(field.getSelectedOption());
				} else {
					if(field.getType().equals("text")){
						((TextView)item.findViewById(R.id.beekeeper_custom_field_value)).setSingleLine(true);
						((TextView)item.findViewById(R.id.beekeeper_custom_field_value)).setEllipsize(TextUtils.TruncateAt.END);
					}

					((TextView)item.findViewById(R.id.beekeeper_custom_field_value)).setText(field.getValue());
				}
			}
			customfields.addView(item);
		}
	}
}
