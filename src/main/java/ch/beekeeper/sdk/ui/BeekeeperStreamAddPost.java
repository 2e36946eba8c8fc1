/*
 * Lets the user compose a post for one stream, with a title, a text and an optional picture. When
 * photo upload is enabled, the picture button opens a chooser that offers gallery selection and
 * camera capture, and the result goes through onActivityResult into uploadPicture. uploadPicture
 * downsamples the image, rotates it according to its EXIF tag, re-encodes it as a JPEG and uploads
 * it, then keeps the returned URL in postPictureUrl. The send button later passes that URL to
 * Beekeeper.addPost along with the stream id. The uploading flag and the selectedPhoto bitmap let
 * onCreateView restore the picture area when the view is rebuilt.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.Photo;
import ch.beekeeper.sdk.model.PostResponse;
import ch.beekeeper.sdk.model.Stream;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader.ErrorCallback;
import ch.ubique.libs.net.AsyncLoader.ResultCallback;
import ch.ubique.libs.net.GsonLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The lint suppression covers the non-default constructor, which supplies the host fragment and
 * target stream that setTitle, sending, error handling and back navigation all dereference.
 */
@SuppressLint("ValidFragment")
public class BeekeeperStreamAddPost extends RefreshableFragment {
	/**
	 * Request code that onActivityResult matches against to recognise the chooser result.
	 */
	private static final int REQUEST_PICTURE_SELECTION = 83;
	private static final int PICTURE_SIZE = 768; // downsampling stops before width or height would fall below this
	/**
	 * Stays null until an upload succeeds and is passed to addPost as it is, so a post sent
	 * without a picture carries null.
	 */
	private String postPictureUrl;
	/**
	 * Reassigned on every picture-button click; onActivityResult falls back to this file when the
	 * result intent carries no data URI.
	 */
	private File camImageFile;
	/**
	 * Captured in onAttach; used for system services, toasts, the content resolver and the
	 * pictures directory.
	 */
	private Activity mActivity;
	View view;
	/**
	 * Kept on the fragment rather than in the view, so a rebuilt view can show the spinner and the
	 * last preview again.
	 */
	boolean uploading = false;
	Bitmap selectedPhoto;

	BeekeeperFragment beekeeperFragment;
	Stream stream;

	public BeekeeperStreamAddPost() {
		super();
	}

	public BeekeeperStreamAddPost(BeekeeperFragment beekeeperFragment,
			Stream stream) {
		super();
		this.beekeeperFragment = beekeeperFragment;
		this.stream = stream;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.beekeeper_stream_addpost, container, false);

		final ImageView addPhotoButton = (ImageView) view
				.findViewById(R.id.beekeeper_stream_addpost_addpicture);
		// When upload is disabled the button gets no listener and is hidden, so no picture flow
		// can start.
		if (Beekeeper.getPhotoUploadEnabled()) {
			addPhotoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent picturePickerIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					picturePickerIntent.setType("image/*");
					picturePickerIntent
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Intent takePhotoIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// The camera writes its full-size capture to this path through EXTRA_OUTPUT,
					// and each capture overwrites the previous cam.jpg.
					camImageFile = new File(
							mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							"cam.jpg");
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(camImageFile));

					// The gallery picker is the chooser's main intent and the camera is added as
					// an extra initial choice, so both show up in one list.
					Intent chooserIntent = Intent.createChooser(
							picturePickerIntent, "");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Intent[] { takePhotoIntent });

					chooserIntent
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The request code is what lets onActivityResult tell this result apart from
					// others.
					getParentFragment().startActivityForResult(chooserIntent,
							REQUEST_PICTURE_SELECTION);
				}
			});
			// Restores the in-progress look when the view is recreated during an upload.
			if (uploading) {
				addPhotoButton.setVisibility(View.INVISIBLE);
				View loadingView = view
						.findViewById(R.id.beekeeper_stream_addpost_addpicture_loading);
				loadingView.setVisibility(View.VISIBLE);
			}
			if (selectedPhoto != null) {
				addPhotoButton.setImageBitmap(selectedPhoto);
			}
		} else {
			addPhotoButton.setVisibility(View.INVISIBLE);
		}

		View sendButton = view
				.findViewById(R.id.beekeeper_stream_addpost_send);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = ((EditText) view
						.findViewById(R.id.beekeeper_stream_addpost_title))
						.getText().toString();
				String text = ((EditText) view
						.findViewById(R.id.beekeeper_stream_addpost_text))
						.getText().toString();

				// Both fields must be non-empty; whitespace-only input still counts as text.
				if (text.length() > 0 && title.length() > 0) {
					view.findViewById(R.id.loading_overlay).setVisibility(
							View.VISIBLE);
					// The loading overlay stays up until a callback runs. On success the keyboard
					// is hidden and the host fragment navigates back.
					Beekeeper.addPost(
							new ResultCallback<PostResponse, GsonLoader<PostResponse>>() {
								@Override
								public void onResult(PostResponse data,
										GsonLoader<PostResponse> loader) {
									InputMethodManager imm = (InputMethodManager) mActivity
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											view.getWindowToken(), 0);
									view.findViewById(R.id.loading_overlay)
											.setVisibility(View.GONE);
									beekeeperFragment.onBackPressedUB();
								}

							}, new ErrorCallback() {
								@Override
								public void onError(Exception e) {
									// Only the default branch hides the overlay; on 401 or 402 the
									// host fragment takes over and the overlay stays visible.
									switch (ErrorUtil.isAuthenticationError(e)) {
									case 401:
										beekeeperFragment.showLogin(e);
										break;
									case 402:
										beekeeperFragment.showHomeConfirm();
										break;
									default:
										view.findViewById(R.id.loading_overlay)
												.setVisibility(View.GONE);
										Toast.makeText(
												mActivity,
												ErrorUtil
														.getErrorMessage(e),
												Toast.LENGTH_LONG).show();
									}
								}
							}, stream.getId(), title, text, postPictureUrl);
				} else {
					Toast.makeText(mActivity,
							R.string.please_provide_title_and_message,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Forces the keyboard open whenever the view is created; onPause hides it again.
		InputMethodManager keyboard = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// Posted so that the focus request runs after the view has been attached and laid out.
		view.post(new Runnable() {

			@Override
			public void run() {
				view.findViewById(R.id.beekeeper_stream_addpost_title)
						.requestFocus();
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button goes through the same discard confirmation as Back.
			return onBackPressedUB();
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager keyboard = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void setTitle() {
		beekeeperFragment.setTitle(R.string.new_post);
	}

	/**
	 * Returns true when it consumed the back action by showing the dialog, and false when both
	 * fields are empty so the caller can go on. The Yes button clears both fields before calling
	 * the host, so a repeated call finds them empty and returns false instead of asking again.
	 */
	public boolean onBackPressedUB() {
		String title = ((EditText) view
				.findViewById(R.id.beekeeper_stream_addpost_title)).getText()
				.toString();
		String text = ((EditText) view
				.findViewById(R.id.beekeeper_stream_addpost_text)).getText()
				.toString();

		if (title.length() > 0 || text.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.are_you_shure_text_gets_lost)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									((EditText) view
											.findViewById(R.id.beekeeper_stream_addpost_title))
											.setText("");
									((EditText) view
											.findViewById(R.id.beekeeper_stream_addpost_text))
											.setText("");
									dialog.dismiss();
									beekeeperFragment.onBackPressedUB();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}

							});
			builder.create().show();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult","pic selected");
		switch (requestCode) {
		case REQUEST_PICTURE_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri;
				boolean fromGallery = true;
				// A gallery pick returns its URI in the intent data. A camera capture with
				// EXTRA_OUTPUT usually returns none, so the code falls back to cam.jpg and marks
				// the source as the camera.
				if (data != null && data.getData() != null) {
					imageUri = data.getData();
				} else {
					if (camImageFile != null && camImageFile.exists()) {
						imageUri = Uri.fromFile(camImageFile);
						fromGallery = false;
					} else {
						Toast.makeText(mActivity,
								"Bild kann nicht geöffnet werden",
								Toast.LENGTH_LONG).show();
						Log.e("onActivityResult", "unuseable piture data");
						return;
					}
				}
				// fromGallery is false only for the camera file, which makes compressPicture's
				// second argument true.
				uploadPicture(imageUri, fromGallery);
			}
			break;
		default:

		}

	}

	/**
	 * If the view does not exist yet, the call is re-posted to the current thread's Handler. It
	 * retries on each message loop pass, with no limit, until getView returns a view.
	 */
	private void uploadPicture(final Uri pictureUri, final boolean fromGallery) {
		if (getView() == null) {
			new Handler().post(new Runnable() {
				public void run() {
					uploadPicture(pictureUri, fromGallery);
				}
			});
			return;
		}

		Log.d("uploadPicture", "...");
		// Set before any work so that a view rebuilt during compression or upload shows the
		// spinner.
		uploading = true;

		final ImageView photoView = (ImageView) getView().findViewById(
				R.id.beekeeper_stream_addpost_addpicture);
		photoView.setVisibility(View.INVISIBLE);
		final View loadingView = getView().findViewById(
				R.id.beekeeper_stream_addpost_addpicture_loading);
		loadingView.setVisibility(View.VISIBLE);

		// Shared by compression failures and upload failures. On 401 or 402 the button stays
		// hidden and the spinner stays visible.
		final ErrorCallback errorCallback = new ErrorCallback() {
			@Override
			public void onError(Exception e) {
				uploading = false;
				switch (ErrorUtil.isAuthenticationError(e)) {
				case 401:
					beekeeperFragment.showLogin(e);
					break;
				case 402:
					beekeeperFragment.showHomeConfirm();
					break;
				default:
					e.printStackTrace();
					getView().findViewById(R.id.loading_overlay).setVisibility(
							View.GONE);
					Toast.makeText(mActivity, ErrorUtil.getErrorMessage(e),
							Toast.LENGTH_LONG).show();
					photoView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
				}
			}
		};

		// Compression runs on the calling thread before the upload is started.
		try {
			final File pictureFile = compressPicture(pictureUri,
					!fromGallery);
			Log.d("uploadPicture", "picture compressed");
			ResultCallback<Photo, GsonLoader<Photo>> resultCallback = new ResultCallback<Photo, GsonLoader<Photo>>() {
				@Override
				public void onResult(Photo photo,
						GsonLoader<Photo> loader) {
					Log.d("uploadPicture", "picture uploaded");
					photoView.setVisibility(View.VISIBLE);
					try {
						uploading = false;
						// Decodes the compressed file again for the preview and keeps it in
						// selectedPhoto, so onCreateView can show it after a rebuild.
						InputStream in = new FileInputStream(pictureFile);
						selectedPhoto = BitmapFactory.decodeStream(in);
						in.close();
						photoView.setImageBitmap(selectedPhoto);
					} catch (IOException e) {
						e.printStackTrace();
					}
					loadingView.setVisibility(View.GONE);

					// Set only on success; a failed later upload leaves any earlier URL in place.
					postPictureUrl = photo.getUrl();
					Log.d("uploadPicture", postPictureUrl);
				}
			};
			Beekeeper.uploadPicture(resultCallback,
					errorCallback, pictureFile);

		} catch (IOException e) {
			errorCallback.onError(e);
		} catch (OutOfMemoryError e) {
			// An out-of-memory error while decoding is wrapped so that it takes the same error
			// path as an IOException.
			errorCallback.onError(new RuntimeException("Out of memory", e));
		}
	}

	/**
	 * Copies the source to copy.jpg so ExifInterface can read it from a path, then reads the image
	 * bounds, picks a power-of-two sample size, decodes, rotates and writes compressed.jpg at JPEG
	 * quality 70. The URI is opened three times because each decode consumes its stream. Every
	 * call overwrites the same returned file.
	 */
	private File compressPicture(Uri pictureUri, boolean rotationByExif)
			throws IOException {

		File compressedPictureFile;

		File copyPicture = new File(
				mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"copy.jpg");
		InputStream in = mActivity.getContentResolver().openInputStream(
				pictureUri);
		try {
			copyFile(in, copyPicture);
		} finally {
			in.close();
		}

		float angle = getImageRotation(copyPicture);

		BitmapFactory.Options resolutionOptions = new BitmapFactory.Options();
		resolutionOptions.inJustDecodeBounds = true;
		in = mActivity.getContentResolver().openInputStream(pictureUri);
		BitmapFactory.decodeStream(in, null, resolutionOptions);
		in.close();
		int width = resolutionOptions.outWidth;
		int height = resolutionOptions.outHeight;
		int sampleSize = 1;
		// Halves both sides while both halves stay at or above 768. Example: 4000x3000 becomes
		// 2000x1500 with sample size 2, then stops because 750 < 768. A 1024x768 image keeps
		// sample size 1.
		while ((width / 2) >= PICTURE_SIZE && (height / 2) >= PICTURE_SIZE) {
			width /= 2;
			height /= 2;
			sampleSize *= 2;
		}

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = sampleSize;
		in = mActivity.getContentResolver().openInputStream(pictureUri);
		Bitmap picture = BitmapFactory.decodeStream(in, null, bitmapOptions);
		in.close();
		// A null decode is turned into an IOException so that uploadPicture reports it through
		// errorCallback.
		if (picture == null)
			throw new IOException("the picture can't be decoded");

		// Rotates with filtering into a new bitmap and recycles the unrotated one to free its
		// memory right away.
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap rotatedPicture = Bitmap.createBitmap(picture, 0, 0,
					picture.getWidth(), picture.getHeight(), matrix, true);
			picture.recycle();
			picture = rotatedPicture;
		}

		compressedPictureFile = new File(
				mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"compressed.jpg");
		OutputStream out = new FileOutputStream(compressedPictureFile);
		try {
			picture.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} finally {
			out.close();
		}

		return compressedPictureFile;
	}

	/**
	 * Only the 90, 180 and 270 rotation tags give a non-zero angle; a missing tag, normal
	 * orientation or any flip yields 0.
	 */
	private float getImageRotation(File copyPicture) throws IOException {
		ExifInterface exif = new ExifInterface(copyPicture.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		float angle = 0;
		Log.d("orientation", "" + orientation);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			angle = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			angle = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			angle = 270;
			break;
		}

		Log.d("angle", "" + angle);
		return angle;
	}

	/**
	 * Copies in 4 KB chunks until read returns -1. It closes only the output, so the caller must
	 * close the input.
	 */
	private void copyFile(InputStream in, File dst) throws IOException {

		OutputStream out = new FileOutputStream(dst);
		try {
			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}

}
