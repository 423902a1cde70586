package json;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import types.TypeUtils;

public final class JsonReader {

	/**
	 * Readers are tried in this order, and the first one that supports the raw type and returns
	 * non-null wins.
	 */
	static List<ValueReader> readers = new ArrayList<ValueReader>();
	static {
		readers.add(new SimpleValueConverter());
		readers.add(new DateConverter());
		readers.add(new EnumConverter());
		readers.add(new MapConverter());
		readers.add(new RawJsonReader());
		readers.add(new CollectionConverter());
		readers.add(new ArrayConverter());
		readers.add(new BeanConverter());
	}

	@SuppressWarnings("unchecked")
	public final static <T> T decodeValue(Object o, Type type) {
		for (ValueReader read : readers) {
			if (read.supports(TypeUtils.getRawType(type))) {
				Object r = read.decode(o, type);
				if (r != null)
					return (T) r;
			}
		}
		// Null when no reader produced a value.
		return null;
	}

	/**
	 * 将JSON字符串解析成指定类型
	 * 
	 * @param type
	 *            指定解析后要返回的类型
	 */
	public final static Object fromJson(String jsonStr, Type type) {
		// Null or empty input gives null. Otherwise surrounding whitespace is ignored.
		if (jsonStr == null || jsonStr.length() == 0) {
			return null;

		}
		jsonStr = jsonStr.trim();
		Object json = null;
		// Only text wrapped in brackets, braces or double quotes is parsed as JSON, and malformed JSON
		// throws IllegalArgumentException. For example, " [1,2] " becomes an array, "\"a b\"" (a
		// simple value as JsonWriter writes it) the string a b, and anything else goes to the readers
		// as a plain string.
		try {
			if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
				json = new org.json.JSONArray(jsonStr);
			} else if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
				json = new org.json.JSONObject(jsonStr);
			} else if (jsonStr.length() > 1 && jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
				json = new org.json.JSONTokener(jsonStr).nextValue();
			} else {
				return decodeValue(jsonStr, type);
			}
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return decodeValue(json, type);
	}

}
