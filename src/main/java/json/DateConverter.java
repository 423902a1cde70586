package json;

import java.lang.reflect.Type;
import java.util.Date;

import types.TypeUtils;

/**
 * A date is written as its milliseconds since 1970 and read from a number or its text.
 */
public final class DateConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		return ((Date) object).getTime();
	}

	@Override
	public Object decode(Object o, Type type) {
		if (!(o instanceof Number || o instanceof String)) {
			return null;
		}
		long time = o instanceof Number ? ((Number) o).longValue() : Long.parseLong((String) o);
		Class<?> clazz = TypeUtils.getRawType(type);
		try {
			// Date and its java.sql subclasses all take the milliseconds.
			return clazz.getConstructor(long.class).newInstance(time);
		} catch (Exception e) {
			throw new IllegalArgumentException("create instane error, class " + clazz.getName());
		}
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return Date.class.isAssignableFrom(clazz);
	}
}
