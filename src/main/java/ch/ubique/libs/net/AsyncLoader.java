package ch.ubique.libs.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a {@link Loader} on a background thread and hands its result or error to the
 * callbacks on the main thread.
 * <p>
 * {@code new AsyncLoader<T>().setResultCallback(cb).setErrorCallback(eb).load(loader);}
 *
 * @param <T> The result type of the loader.
 */
public class AsyncLoader<T> {

    /**
     * Receives the result of a loader on the main thread.
     *
     * @param <T> The result type.
     * @param <L> The type of the loader that produced the result.
     */
    public interface ResultCallback<T, L extends Loader<T>> {
        void onResult(T result, L loader);
    }

    /**
     * Receives the exception that a loader threw, on the main thread.
     */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    private ResultCallback<T, ?> resultCallback;
    private ErrorCallback errorCallback;

    /**
     * @param resultCallback May be {@code null}
     * @return {@code this}
     */
    public AsyncLoader<T> setResultCallback(ResultCallback<T, ?> resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    /**
     * @param errorCallback May be {@code null}
     * @return {@code this}
     */
    public AsyncLoader<T> setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    /**
     * Starts loading on a background thread. The loader must be of the type that the
     * result callback expects.
     */
    public void load(final Loader<T> loader) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                runLoader(loader, handler);
            }
        }.start();
    }

    /**
     * Called on the background thread: loads and posts the result or the error.
     */
    void runLoader(Loader<T> loader, Handler handler) {
        try {
            postResult(loader.load(), loader, handler);
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                }
            });
        }
    }

    void postResult(final T result, final Loader<T> loader, Handler handler) {
        handler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (resultCallback != null) {
                    ((ResultCallback<T, Loader<T>>) resultCallback).onResult(result, loader);
                }
            }
        });
    }
}
