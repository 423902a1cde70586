package json;

import java.lang.reflect.Type;

/**
 * Turns a parsed JSON value into an instance of the given type; null lets JsonReader try the next reader.
 */
public interface ValueReader {

	Object decode(Object o, Type type);

	boolean supports(Class<?> clazz);
}
