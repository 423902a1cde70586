/*
 * Converts Java arrays, of objects or primitives, to and from JSON. Encoding reads each element by
 * reflection and normalizes it into a list. Decoding builds an array of the component class and
 * decodes each item against the component type.
 */
package json;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import types.TypeUtils;

/**
 * Converts between Java arrays (of objects or primitives) and JSON arrays.
 */
public final class ArrayConverter implements ValueReader, ValueWriter {

	@Override
	public Object encode(Object object) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(object); i++) {
			list.add(JsonWriter.normalize(Array.get(object, i)));
		}
		return list;
	}

	@Override
	public Object decode(Object o, Type type) {
		if (!(o instanceof JSONArray)) {
			return null;
		}
		// T[] gives its generic component type T; a plain class gives its component class, e.g.
		// int for int[].
		Type itemType = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
				: TypeUtils.getRawType(type).getComponentType();
		JSONArray array = (JSONArray) o;
		Object result = Array.newInstance(TypeUtils.getRawType(itemType), array.length());
		for (int i = 0; i < array.length(); i++) {
			Array.set(result, i, JsonReader.decodeValue(array.opt(i), itemType));
		}
		return result;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return clazz.isArray();
	}
}
