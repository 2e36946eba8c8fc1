package ch.ubique.libs.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.ubique.libs.net.exception.CancelledException;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Just like a {@link CachedFileLoader}, but it tries to downsample bitmaps
 * that are potentially larger than the target size. This is to give one a
 * safeguard against {@link OutOfMemoryError}.
 * <p>
 * <b>Workflow (FS = file system):</b>
 * <ol>
 * <li>Optionally set the required size of the bitmap; if this is set to a size
 * smaller than the source, the result will attempted to be downsampled. If
 * no size was set, the image is always decoded fully.</li>
 * <li>Load image (cached or from the web): Store it somewhere on the
 * FS</li>
 * <li>If the original size of the bitmap is larger than was set using the
 * methods for required sizes (e.g. {@link ImageLoader#setRequiredSize(int, int)}), decode down-sampled bitmap and return it.</li>
 * <li>If the original size of the bitmap is smaller than what was set (that
 * includes the case that no size was set), decode full bitmap and return it.
 * </li>
 * </ol>
 */
public class ImageLoader extends CachedFileLoader<Bitmap> {

    /**
     * Integer.MAX_VALUE means no limit in that dimension. load() skips downsampling only when both
     * are unset.
     */
    private int requiredWidth = Integer.MAX_VALUE;
    private int requiredHeight = Integer.MAX_VALUE;

    /**
     * Creates a new {@link ImageLoader} to load a bitmap image from a server
     * including the option of caching the image to the file system.
     * 
     * @param request The request that produces the image.
     * @see ImageLoader
     * @see CachedFileLoader
     */
    public ImageLoader(HttpUriRequest request) {
        super(request);
    }

    /**
     * Sets the required width for the image; the image is down-sampled when
     * its actual width is larger.
     * <br/>
     * By default, <code>Integer.MAX_VALUE</code> is used.
     * 
     * @param px The required width in pixels, must be positive.
     * @return {@code this}
     */
    public ImageLoader setRequiredWidth(int px) {
        if (px <= 0) {
            throw new IllegalArgumentException();
        }
        requiredWidth = px;
        return this;
    }

    /**
     * Analogy to {@link #setRequiredWidth(int)}.
     */
    public ImageLoader setRequiredHeight(int px) {
        if (px <= 0) {
            throw new IllegalArgumentException();
        }
        requiredHeight = px;
        return this;
    }

    /**
     * Analogy to {@link #setRequiredWidth(int)}.
     */
    public ImageLoader setRequiredSize(int width, int height) {
        setRequiredWidth(width);
        setRequiredHeight(height);
        return this;
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    @Override
    public Bitmap loadPreResult() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bitmap load() throws IOException, CancelledException {
        super.load();
        Bitmap bitmap;
        // With a single limit set, decodeDownsampledBitmap still treats the other dimension as
        // unconstrained.
        if (requiredWidth >= Integer.MAX_VALUE && requiredHeight >= Integer.MAX_VALUE) {
            bitmap = BitmapFactory.decodeFile(getDestinationFile().getAbsolutePath());
        } else {
            bitmap = decodeDownsampledBitmap();
        }
        // BitmapFactory returns null for a file it cannot decode; this is reported as an
        // IOException.
        if (bitmap == null) {
            throw new IOException("Bitmap file could not be decoded");
        }
        return bitmap;
    }

    private Bitmap decodeDownsampledBitmap() {
        int inSampleSize = 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the bounds and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getDestinationFile().getAbsolutePath(), opts);
        int height = opts.outHeight;
        int width = opts.outWidth;
        // If the bounds could not be read, they are not positive, so no sampling happens and the
        // decode below returns null.
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubling stops as soon as any constrained half-size no longer exceeds its limit, so
            // each constrained decoded side stays at or above its limit. Example: 4000x3000 with
            // limits 500x500 gives 2, then 4; 1500/4=375 stops it, so the decoded size is about
            // 1000x750.
            while ((requiredHeight >= Integer.MAX_VALUE || (halfHeight/inSampleSize) > requiredHeight)
                    && (requiredWidth >= Integer.MAX_VALUE || (halfWidth/inSampleSize) > requiredWidth)) {
                inSampleSize *= 2;
            }
        }
        opts.inSampleSize = inSampleSize;
        opts.inJustDecodeBounds = false;            
        return BitmapFactory.decodeFile(getDestinationFile().getAbsolutePath(), opts);
    }
}
