package ch.ubique.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json. You should write a custom serializer, if you
 * are not happy with the default serialization done by Gson. You will also need to register this
 * serializer with {@link GsonBuilder}.
 * 
 * 
 */
public interface JsonSerializer<T> {

	/**
	 * Gson invokes this call-back method during serialization when it encounters a field of the
	 * specified type.
	 * 
	 * @param src the object that needs to be converted to Json.
	 * @param typeOfSrc the actual type (fully genericized version) of the source object.
	 * @return a {@link JsonElement} corresponding to the specified object.
	 */
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
