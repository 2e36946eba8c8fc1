package ch.ubique.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 * 
 */
public interface JsonSerializationContext {

	/**
	 * Invokes default serialization on the specified object.
	 * 
	 * @param src the object that needs to be converted to Json.
	 * @return a {@link JsonElement} corresponding to the specified object.
	 */
	public JsonElement serialize(Object src);

	/**
	 * Invokes default serialization on the specified object passing the specified type information.
	 * It should never be invoked on <code>classOfT</code> (or overridden by passing
	 * <code>typeOfT</code>); it will lead to an infinite loop.
	 * 
	 * @param src the object that needs to be converted to Json.
	 * @param typeOfSrc the actual type representing the src object. If this type is a
	 *        {@link ParameterizedType} then the Gson will inspect the fields to use the correct
	 *        paramterized type.
	 * @return a {@link JsonElement} corresponding to the specified object.
	 */
	public JsonElement serialize(Object src, Type typeOfSrc);
}
