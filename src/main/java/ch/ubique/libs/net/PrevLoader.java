package ch.ubique.libs.net;

/**
 * A {@link Loader} that can additionally provide a preliminary result.
 * 
 * @param <T> The type of the preliminary result.
 */
public interface PrevLoader<T> extends Loader<T> {

    /**
     * Loads the preliminary result.
     *
     * @return The preliminary result.
     */
    T loadPreResult() throws Exception;
}
