package ch.ubique.libs.net;

import ch.ubique.libs.net.exception.CancelledException;

/**
 * Loads some data via a generic means of transport.
 *
 * @param <T> The expected result.
 */
public interface Loader<T> {

    /**
     * Loads the expected data.
     * 
     * @return The expected result.
     */
    T load() throws Exception;

    /**
     * A callback for loading progress.
     * The callback method {@link ProgressCallback#onProgress(float) onProgress(float)} takes
     * one argument.<br/><br/>
     * If the total size is not available (for instance because size cannot be determined), it
     *  is set to <code>-1</code>.
     * <br/><br/> If the size of the data is <code>0</code>, <code>1</code> is
     * returned as progress.
     * <br/><br/> In the remaining cases <code>float
     * progress = currentSize / totalLength</code> is calculated.
     * @see
     * Loader.Canceller 
     */
    public static abstract class ProgressCallback {

        /**
         * May be overridden to return the content length if the response does not
         * provide it. By default returns {@code 0}, in which case it is ignored.
         */
        protected long getContentLength() {
            // 0 stands for an unknown length; HttpLoader asks for it only when the response gives
            // no positive length.
            return 0;
        }

        /**
         * This is called by the {@link Loader} implementation to indicate its
         * progress. It may be called multiple times with the same value.
         * 
         * @param progress The estimated amount of data that was read. If the
         *    maximum value is not known, this will be -1. If the total amount
         *    of data is equal to 0, it returns 1. See
         *    {@link #getContentLength()}.
         */
        protected abstract void onProgress(float progress);
    }

    /**
     * You can set and cancel this at any time.
     * 
     * Implementations have to define sensible points at which to check for an
     * active {@link #cancel()} call, calling {@link #handleCancellation()} at
     * that point.
     */
    public static class Canceller {

        /**
         * Volatile, so a cancel() from another thread is seen by the loading thread without
         * locking.
         */
        private volatile boolean cancelled;

        /**
         * Override to provide cancel logic. {@link #handleCancellation()} calls this
         * method automatically before throwing the {@link CancelledException}.
         */
        protected void onCancelled() {
        }

        /**
         * Cancels the operation that this {@link Canceller} is used for.
         */
        public void cancel() {
            // One way only: nothing here clears the flag, so a Canceller stays cancelled for every
            // later load that uses it.
            this.cancelled = true;
        }

        /**
         * Checks if the {@link #cancel()} method was called.
         * 
         * @return {@code true} if the cancel method was called on the object.
         */
        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Used to abort the loading process.
         * 
         * @throws CancelledException If {@link #cancel()} was called on
         *   the {@link Canceller}.
         */
        protected void handleCancellation() throws CancelledException {
            if (this.cancelled) {
                // Runs on the thread that checks, before the exception is thrown, each time a
                // cancelled flag is found.
                this.onCancelled();
                throw new CancelledException();
            }
        }
    }
}
