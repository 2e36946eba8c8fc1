package ch.ubique.libs.gson;

import java.lang.reflect.Field;

/**
 * A naming strategy used to determine how the JSON attribute names should be used.
 * 
 */
public interface FieldNamingStrategy {

	/**
	 * Returns the JSON member name used for the given field.
	 */
	public String translateName(Field f);

}
