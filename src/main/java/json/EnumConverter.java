package json;

import java.lang.reflect.Type;

import types.TypeUtils;

/**
 * An enum constant is written as its name; an unknown name throws IllegalArgumentException.
 */
public final class EnumConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		return ((Enum<?>) object).name();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object decode(Object o, Type type) {
		if (!(o instanceof String)) {
			return null;
		}
		return Enum.valueOf((Class) TypeUtils.getRawType(type), (String) o);
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return Enum.class.isAssignableFrom(clazz);
	}
}
