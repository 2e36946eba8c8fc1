package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells its listener when its height changes, i.e. when the
 * soft keyboard shows (less height) or hides again (more height)
 */
public class KeyBoardUpdateFrameLayout extends FrameLayout {

	public interface OnSoftKeyBoardChangeListener {
		void onSoftKeyBoardVisibilityChanged(boolean keyBoardVisible);
	}

	private OnSoftKeyBoardChangeListener listener;

	public KeyBoardUpdateFrameLayout(Context context) {
		super(context);
	}

	public KeyBoardUpdateFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the first layout (old height 0) is no change
		if (listener != null && oldh != 0 && h != oldh) {
			listener.onSoftKeyBoardVisibilityChanged(h < oldh);
		}
	}
}
