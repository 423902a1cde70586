/*
 * Converts between Java collections and JSON arrays for JsonReader and JsonWriter. encode turns a
 * collection into an ArrayList of normalized elements. decode builds a collection that matches the
 * declared generic type, then decodes each array item with JsonReader.decodeValue, using the first
 * type argument as the element type.
 */
package json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import types.TypeUtils;

public final class CollectionConverter implements ValueReader, ValueWriter {

	@Override
	public final Object encode(Object object) {
		Iterable<Object> objects = (Iterable<Object>) object;
		List<Object> list = new ArrayList<Object>();
		for (Object value : objects) {
			list.add(JsonWriter.normalize(value));
		}
		return list;
	}

	@Override
	public final Object decode(Object o, Type type) {
		// Returning null for anything but a JSONArray lets JsonReader try its next reader.
		if (!o.getClass().equals(org.json.JSONArray.class)) {
			return null;
		}
		Class<?> clazz = TypeUtils.getRawType(type);
		org.json.JSONArray array = (org.json.JSONArray) o;
		Collection<Object> collection = createCollection(clazz, type);
		// Only a parameterized type such as List<String> is decoded; a raw List reaches the throw
		// below.
		if (type instanceof ParameterizedType) {
			type = ((ParameterizedType) type).getActualTypeArguments()[0];
			for (int i = 0; i < array.length(); i++) {
				Object v = JsonReader.decodeValue(array.opt(i), type);
				// Items that no reader can decode are added as null.
				collection.add(v);
			}
			return collection;
		}
		throw new IllegalArgumentException("Does not support the implement for generics.");
	}

	@Override
	public final boolean supports(Class<?> clazz) {
		return Collection.class.isAssignableFrom(clazz);
	}

	/***
	 * according to the class to create Collection instance.
	 */
	private static Collection<Object> createCollection(Class<?> clazz, Type type) {
		Collection<Object> c;
		// The order of checks picks the implementation. AbstractCollection comes first because it
		// is also a supertype of HashSet. Collection and Set give a HashSet, SortedSet gives a
		// TreeSet, and List gives an ArrayList. An unmatched interface such as Queue fails in
		// newInstance and ends in an IllegalArgumentException.
		if (clazz == AbstractCollection.class) {
			c = new ArrayList<Object>();
		} else if (clazz.isAssignableFrom(HashSet.class)) {
			c = new HashSet<Object>();
		} else if (clazz.isAssignableFrom(LinkedHashSet.class)) {
			c = new LinkedHashSet<Object>();
		} else if (clazz.isAssignableFrom(TreeSet.class)) {
			c = new TreeSet<Object>();
		} else if (clazz.isAssignableFrom(ArrayList.class)) {
			c = new ArrayList<Object>();
		} else if (clazz.isAssignableFrom(EnumSet.class)) {
			Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type)
					.getActualTypeArguments()[0] : Object.class;
			c = (Collection<Object>) EnumSet.noneOf((Class) itemType);
		} else {
			try {
				c = (Collection<Object>) clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("create instane error, class " + clazz.getName());
			}
		}
		return c;
	}

}
