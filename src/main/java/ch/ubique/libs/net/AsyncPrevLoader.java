package ch.ubique.libs.net;

import android.os.Handler;

/**
 * An {@link AsyncLoader} that, if enabled and given a {@link PrevLoader}, first delivers the
 * preliminary result (e.g. the cached copy) and then the result of {@link Loader#load()}.
 *
 * @param <T> The result type of the loader.
 */
public class AsyncPrevLoader<T> extends AsyncLoader<T> {

    private boolean preResultEnabled;

    /**
     * @return {@code this}
     */
    public AsyncPrevLoader<T> setPreResultEnabled(boolean preResultEnabled) {
        this.preResultEnabled = preResultEnabled;
        return this;
    }

    @Override
    void runLoader(Loader<T> loader, Handler handler) {
        if (preResultEnabled && loader instanceof PrevLoader) {
            T preResult;
            try {
                preResult = ((PrevLoader<T>) loader).loadPreResult();
            } catch (Exception e) {
                // No (usable) cached copy, e.g. NoPreResultAvailableException: only load() counts.
                preResult = null;
            }
            if (preResult != null) {
                postResult(preResult, loader, handler);
            }
        }
        super.runLoader(loader, handler);
    }
}
