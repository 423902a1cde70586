package json;

/**
 * Turns an object into a simple value, a List or a Map; null lets JsonWriter try the next writer.
 */
public interface ValueWriter {

	Object encode(Object object);

	boolean supports(Class<?> clazz);
}
