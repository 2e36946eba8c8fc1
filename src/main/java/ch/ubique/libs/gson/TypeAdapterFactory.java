package ch.ubique.libs.gson;

import ch.ubique.libs.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are
 * most useful when several types share similar functionality, such as
 * serialization and deserialization.
 * 
 * <p>
 * For example, the type adapter factory below works for any class that has a 
 * {@code @VersionCode} annotation:
 * 
 * <pre>{@code
 * public class VersionAdapterFactory implements TypeAdapterFactory {
 *   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
 *     Class<T> rawType = (Class<T>) type.getRawType();
 *     if (rawType.isAnnotationPresent(VersionCode.class)) {
 *       return newVersionAdapter((TypeToken<T>) type, rawType.getAnnotation(VersionCode.class));
 *     } else {
 *       return null;
 *     }
 *   }
 *   ...
 * }
 * }</pre>
 * 
 */
public interface TypeAdapterFactory {

  /**
   * Returns null for types this factory does not handle, as in the example above, so Gson tries
   * the other registered factories instead.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);

}
