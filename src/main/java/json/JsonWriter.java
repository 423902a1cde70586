/*
 * Serializes objects to JSON text. It first normalizes each object through an ordered list of
 * writers, then hands the resulting simple value, list or map to org.json for output.
 */
package json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import types.TypeUtils;

public final class JsonWriter {

	private static List<ValueWriter> writers = new ArrayList<ValueWriter>();
	static {
		writers.add(new SimpleValueConverter());
		writers.add(new DateConverter());
		writers.add(new EnumConverter());
		writers.add(new MapConverter());
		writers.add(new CollectionConverter());
		writers.add(new ArrayConverter());
		writers.add(new BeanConverter());
	}

	public static String toJson(Object object) {
		if (object == null)
			return null;
		Object normalized = normalize(object);
		if (TypeUtils.isSimpleType(normalized.getClass())) {
			// Simple values are always written as quoted strings, so the number 5 becomes "5" in
			// quotes; JsonReader.fromJson unwraps text in that form.
			return org.json.JSONObject.quote(normalized.toString());
		} else if (Collection.class.isAssignableFrom(normalized.getClass())) {
			// CollectionConverter.encode returns an ArrayList, which satisfies this cast.
			return new org.json.JSONArray((List<Object>) normalized).toString();
		} else if (Map.class.isAssignableFrom(normalized.getClass())) {
			return new org.json.JSONObject((Map<Object, Object>) normalized).toString();
		} else {
			throw new IllegalArgumentException("Unsupported Class : "
					+ normalized.getClass());
		}
	}

	public static Object normalize(Object object) {
		if (object == null) {
			return null;
		}
		for (ValueWriter wr : writers) {
			if (wr.supports(object.getClass())) {
				Object r = wr.encode(object);
				if (r != null)
					return r;
			}
		}
		throw new IllegalArgumentException("Unsupported Class : " + object.getClass());
	}

}
