package ch.ubique.libs.gson;

/**
 * A strategy definition to determine if a specific field or class should be excluded.
 * 
 */
public interface ExclusionStrategy {

    /**
	 * @param f
	 * @return True if the field should be ignored; otherwise false
	 */
	public boolean shouldSkipField(FieldAttributes f);

	/**
	 * @param clazz
	 * @return True if the class should be ignored; otherwise false
	 */
	public boolean shouldSkipClass(Class<?> clazz);
}
