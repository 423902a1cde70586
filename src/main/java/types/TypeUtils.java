package types;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public final class TypeUtils {

	private static final List<Class<?>> SIMPLE_TYPES = Arrays.<Class<?>>asList(String.class, Boolean.class,
			Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

	/**
	 * The class behind a type: List for List<String>, String[] for T[] with T = String. Type
	 * variables and wildcards give Object.
	 */
	public static Class<?> getRawType(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		} else if (type instanceof GenericArrayType) {
			Class<?> component = getRawType(((GenericArrayType) type).getGenericComponentType());
			return Array.newInstance(component, 0).getClass();
		}
		return Object.class;
	}

	/**
	 * Primitives, their wrappers and String.
	 */
	public static boolean isSimpleType(Class<?> clazz) {
		return clazz.isPrimitive() || SIMPLE_TYPES.contains(clazz);
	}
}
