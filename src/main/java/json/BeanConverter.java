package json;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import types.TypeUtils;

/**
 * Converts between the app's own classes and JSON objects: one member per instance field (its own
 * and inherited, not static, transient or synthetic). Reading needs a no-arg constructor.
 */
public final class BeanConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			for (Field field : fields(object.getClass())) {
				map.put(field.getName(), JsonWriter.normalize(field.get(object)));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return map;
	}

	@Override
	public Object decode(Object o, Type type) {
		if (!(o instanceof JSONObject)) {
			return null;
		}
		Class<?> clazz = TypeUtils.getRawType(type);
		JSONObject json = (JSONObject) o;
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object bean = constructor.newInstance();
			for (Field field : fields(clazz)) {
				if (!json.has(field.getName())) {
					continue;
				}
				Object value = JsonReader.decodeValue(json.opt(field.getName()), field.getGenericType());
				// A JSON null leaves a primitive field at its default.
				if (value != null || !field.getType().isPrimitive()) {
					field.set(bean, value);
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("create instane error, class " + clazz.getName());
		}
	}

	/**
	 * Platform classes (java.*), interfaces, arrays and primitives are no beans.
	 */
	@Override
	public boolean supports(Class<?> clazz) {
		return !clazz.isInterface() && !clazz.isArray() && !clazz.isPrimitive() && !clazz.getName().startsWith("java.");
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
