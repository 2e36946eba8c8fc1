package ch.ubique.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json. You should write a custom deserializer, if
 * you are not happy with the default deserialization done by Gson. You will also need to register
 * this deserializer with {@link GsonBuilder}.
 * 
 */
public interface JsonDeserializer<T> {

	/**
	 * Malformed input is signalled by throwing JsonParseException; ErrorUtil.getErrorMessage shows
	 * that exception's message to the user.
	 */
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
