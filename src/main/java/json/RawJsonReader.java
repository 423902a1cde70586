package json;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

import types.TypeUtils;

/**
 * Gives the parsed value itself when the type asks for it: a JSONObject, a JSONArray, or anything
 * for Object.
 */
public final class RawJsonReader implements ValueReader {

	@Override
	public Object decode(Object o, Type type) {
		return TypeUtils.getRawType(type).isInstance(o) && o != JSONObject.NULL ? o : null;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return clazz.isAssignableFrom(JSONObject.class) || clazz.isAssignableFrom(JSONArray.class);
	}
}
