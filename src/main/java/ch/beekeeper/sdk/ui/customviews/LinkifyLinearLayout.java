package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Workaround for LinearLayout, which is to be used with
 * {@link android.text.method.LinkMovementMethod} for links to work: Only works
 * if no view in the LinearLayout has focus
 * 
 * 
 */
public class LinkifyLinearLayout extends LinearLayout {

	public LinkifyLinearLayout(Context context) {
		super(context);
	}

	public LinkifyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Always reports no focusable descendants, even when children are focusable, so links handled
	 * by LinkMovementMethod keep working inside this layout.
	 */
	@Override
	public boolean hasFocusable() {
		return false;
	}
}
