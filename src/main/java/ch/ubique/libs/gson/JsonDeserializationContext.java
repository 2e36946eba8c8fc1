package ch.ubique.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 * 
 */
public interface JsonDeserializationContext {

	/**
	 * Invokes default deserialization on the specified object. It should never be invoked on
	 * <code>classOfT</code> (or overridden by passing <code>typeofT</code>); it will lead to an
	 * infinite loop.
	 * 
	 * @param <T> The type of the deserialized object.
	 * @param json The parse tree
	 * @param typeOfT type
	 * @return An object of type T
	 * @throws JsonParseException
	 */
	public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}
