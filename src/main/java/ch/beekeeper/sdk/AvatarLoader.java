package ch.beekeeper.sdk;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.ImageLoader;
import ch.ubique.libs.net.util.BitmapMemoryCache;

/**
 * Shows avatars in ImageViews, from the memory cache when there, else loaded by {@link Beekeeper#getAvatar}.
 */
public class AvatarLoader {

	public void setAvatar(final ImageView avatarView, final String avatarUrl) {
		// the view may be recycled for another row before the load ends: it shows the avatar of its last url only
		avatarView.setTag(avatarUrl);
		Bitmap cached = TextUtils.isEmpty(avatarUrl) ? null : BitmapMemoryCache.get(avatarUrl);
		avatarView.setImageBitmap(cached);
		if (cached != null || TextUtils.isEmpty(avatarUrl))
			return;

		Beekeeper.getAvatar(new AsyncLoader.ResultCallback<Bitmap, ImageLoader>() {
			@Override
			public void onResult(Bitmap result, ImageLoader loader) {
				BitmapMemoryCache.put(avatarUrl, result);
				if (avatarUrl.equals(avatarView.getTag()))
					avatarView.setImageBitmap(result);
			}
		}, new AsyncLoader.ErrorCallback() {
			@Override
			public void onError(Exception e) {
				// keeps the empty avatar
			}
		}, avatarUrl);
	}
}
