package json;

import java.lang.reflect.Type;

import types.TypeUtils;

/**
 * Primitives, their wrappers and String. They are written as they are and read from their text,
 * so "12" and 12 both give 12 for an int; text that is no number throws NumberFormatException.
 */
public final class SimpleValueConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		return object;
	}

	@Override
	public Object decode(Object o, Type type) {
		// JSON null, objects and arrays are left to the other readers.
		if (!TypeUtils.isSimpleType(o.getClass())) {
			return null;
		}
		Class<?> clazz = TypeUtils.getRawType(type);
		String s = o.toString();
		if (clazz == Boolean.class || clazz == boolean.class) {
			return Boolean.valueOf(s);
		} else if (clazz == Character.class || clazz == char.class) {
			return s.charAt(0);
		} else if (clazz == Byte.class || clazz == byte.class) {
			return Byte.valueOf(s);
		} else if (clazz == Short.class || clazz == short.class) {
			return Short.valueOf(s);
		} else if (clazz == Integer.class || clazz == int.class) {
			return Integer.valueOf(s);
		} else if (clazz == Long.class || clazz == long.class) {
			return Long.valueOf(s);
		} else if (clazz == Float.class || clazz == float.class) {
			return Float.valueOf(s);
		} else if (clazz == Double.class || clazz == double.class) {
			return Double.valueOf(s);
		}
		return s;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return TypeUtils.isSimpleType(clazz);
	}
}
