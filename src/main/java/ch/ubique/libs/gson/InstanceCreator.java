package ch.ubique.libs.gson;

import java.lang.reflect.Type;

/**
 * Generates and instance of type T. If you register an {@link InstanceCreator} with Gson for a
 * particular type, then that {@link InstanceCreator} will be called when instances of that type
 * need to be created during deserialization.
 * 
 */
public interface InstanceCreator<T> {

	/**
	 * Receives the requested type, which may be a parameterized form of T.
	 */
	public T createInstance(Type type);

}
