package json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import types.TypeUtils;

/**
 * Converts between Java maps and JSON objects. Keys are written as text and read back against the
 * map's key type (String and Object for a raw map).
 */
public final class MapConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
			map.put(String.valueOf(JsonWriter.normalize(entry.getKey())), JsonWriter.normalize(entry.getValue()));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object decode(Object o, Type type) {
		if (!(o instanceof JSONObject)) {
			return null;
		}
		Type[] types = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
				: new Type[] { String.class, Object.class };
		Map<Object, Object> map = (Map<Object, Object>) createMap(TypeUtils.getRawType(type));
		JSONObject json = (JSONObject) o;
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(JsonReader.decodeValue(key, types[0]), JsonReader.decodeValue(json.opt(key), types[1]));
		}
		return map;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return Map.class.isAssignableFrom(clazz);
	}

	/**
	 * Map and HashMap get a LinkedHashMap, sorted maps a TreeMap, other classes their no-arg
	 * constructor.
	 */
	private static Map<?, ?> createMap(Class<?> clazz) {
		if (clazz.isAssignableFrom(LinkedHashMap.class)) {
			return new LinkedHashMap<Object, Object>();
		} else if (clazz.isAssignableFrom(TreeMap.class)) {
			return new TreeMap<Object, Object>();
		}
		try {
			return (Map<?, ?>) clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("create instane error, class " + clazz.getName());
		}
	}
}
