/*
 * Slides a header view in and out above a ListView as the list scrolls by moving the header's
 * FrameLayout top margin between 0 (fully shown) and minus its height (fully hidden). onTouch
 * routes events. While the list sits at its top they go straight to the list; otherwise they go
 * through a GestureDetector whose onScroll shifts the margin. On release or cancel, a 100 ms
 * animation snaps a half-shown header to the nearer end.
 */
package ch.beekeeper.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;

public class OnScrollBarHideListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;
	private View hider;

	/**
	 * The hider must sit in a FrameLayout, since its layout params are cast to
	 * FrameLayout.LayoutParams.
	 */
	public OnScrollBarHideListener(Activity ctx, View hider) {
		this.hider = hider;
		gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hider.getLayoutParams();
				// Positive distanceY hides and negative distanceY reveals, each clamped to the
				// range from minus height to 0. Returning false leaves the event unconsumed, so
				// the list still scrolls.
				if (distanceY > 0) {
					if (params.topMargin == -hider.getHeight())
						return false;
					params.topMargin = Math.round(Math.max(params.topMargin - distanceY, -hider.getHeight()));					
				}
				else if (distanceY < 0) {
					if (params.topMargin == 0)
						return false;
					params.topMargin = Math.round(Math.min(params.topMargin - distanceY, 0));
				}
				hider.setLayoutParams(params);
				return false;
			}			
		});
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, final MotionEvent event) {
		// Two branches pass the event to the list by hand; in the gesture branch the returned
		// value decides whether the list also handles it.
		boolean ret = true;
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hider.getLayoutParams();
			if (params.topMargin != 0 && params.topMargin != -hider.getHeight()) {
				final int toMove;
				// Snaps to the nearer end. With height 100 and margin -70, toMove is -30 and the
				// header ends hidden at -100; with margin -30, toMove is 30 and it ends shown at
				// 0.
				if (params.topMargin < -hider.getHeight()/2)
					toMove = -(params.topMargin - (-hider.getHeight()));
				else 
					toMove = -(params.topMargin);
				final int startMargin = params.topMargin;
				Animation anim = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hider.getLayoutParams();
						// Each frame recomputes the margin from the fixed start, so the last frame
						// lands on the target.
						params.topMargin = startMargin + (int) (toMove * interpolatedTime);
						hider.setLayoutParams(params);
					}
				};
				anim.setDuration(100);
				hider.startAnimation(anim);
			}
			// The list still receives the release or cancel itself.
			ret = v.onTouchEvent(event);
		}
		else if (((ListView)v).getChildCount() == 0 || ((ListView)v).getChildAt(0).getTop() >= 0)
			ret = v.onTouchEvent(event);
		else
			ret = gestureDetector.onTouchEvent(event);
		return ret;
	}



}
