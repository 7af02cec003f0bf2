/*
 * makeTypeFromDeclareClass picks a handler by trying ValueType, then ListType, then ObjectType,
 * and the first whose matchType accepts the type wins. Handlers are created per call and inherit
 * locale and persistProfile from the handler that made them. ListType recurses through
 * makeTypeFromDeclareClass for each element, using the list's generic argument as the element
 * type. ValueType.read converts JSON numbers to the declared numeric width, because the JSON value
 * may be any Number.
 */
package com.qualara.ac.output.util.jsonalization.type;

import com.ibm.json.java.JSONArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Writes values of a declared Java type to JSON and reads them back. Plain values (numbers,
 * strings, booleans, enums) and lists are handled here; any other type is an object written
 * through the getters of its @Persistence properties.
 */
public abstract class AbstractJsonType {
	/**
	 * Set by makeTypeFromDeclareClass; if left null, rawClass yields Object.class, so
	 * ValueType.read returns its input unchanged and ListType treats elements as Object.
	 */
	protected Type declareType;
	protected Locale locale = Locale.getDefault();
	protected String persistProfile;

	public abstract Object write(Object javaObject);

	public abstract Object read(Object json);

	protected abstract boolean matchType(Type type);

	/**
	 * The handler for values of the type, sharing this one's locale and profile.
	 */
	protected AbstractJsonType makeTypeFromDeclareClass(Type type) {
		// ObjectType comes last, so it is reached only for types the first two reject.
		AbstractJsonType[] candidates = { new ValueType(), new ListType(), new ObjectType() };
		for (AbstractJsonType candidate : candidates) {
			if (candidate.matchType(type)) {
				candidate.declareType = type;
				candidate.locale = locale;
				candidate.persistProfile = persistProfile;
				return candidate;
			}
		}
		throw new IllegalArgumentException("No JSON type for " + type);
	}

	/**
	 * List<Double> gives List, a plain class gives itself, and a wildcard, type variable or
	 * generic array gives Object.class.
	 */
	private static Class<?> rawClass(Type type) {
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		return Object.class;
	}

	/**
	 * Numbers, strings, booleans and enums.
	 */
	static class ValueType extends AbstractJsonType {
		@Override
		protected boolean matchType(Type type) {
			Class<?> c = rawClass(type);
			// Boxed numbers match through Number, so BigDecimal or AtomicInteger also count as
			// values.
			return c.isPrimitive() || c.isEnum() || Number.class.isAssignableFrom(c) || c == String.class
					|| c == Boolean.class || c == Character.class;
		}

		@Override
		public Object write(Object javaObject) {
			// Enums go out by constant name and come back through Enum.valueOf on that name.
			return javaObject instanceof Enum ? ((Enum<?>) javaObject).name() : javaObject;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object read(Object json) {
			Class<?> c = rawClass(declareType);
			if (c.isEnum())
				return Enum.valueOf((Class<Enum>) c, json.toString());
			if (c == String.class)
				return json.toString();
			// Example: a Long 3 for a declared double comes back as 3.0; short, byte and
			// non-number JSON pass through unchanged.
			if (json instanceof Number) {
				Number n = (Number) json;
				if (c == int.class || c == Integer.class)
					return n.intValue();
				if (c == long.class || c == Long.class)
					return n.longValue();
				if (c == float.class || c == Float.class)
					return n.floatValue();
				if (c == double.class || c == Double.class)
					return n.doubleValue();
			}
			return json;
		}
	}

	/**
	 * Lists and other collections, as JSON arrays.
	 */
	static class ListType extends AbstractJsonType {
		@Override
		protected boolean matchType(Type type) {
			return Collection.class.isAssignableFrom(rawClass(type));
		}

		private Type elementType() {
			if (declareType instanceof ParameterizedType)
				return ((ParameterizedType) declareType).getActualTypeArguments()[0];
			return Object.class;
		}

		@Override
		public Object write(Object javaObject) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) javaObject)
				array.add(item == null ? null : makeTypeFromDeclareClass(elementType()).write(item));
			return array;
		}

		@Override
		public Object read(Object json) {
			List<Object> list = new ArrayList<Object>();
			// The JSON must be a JSONArray, or this cast throws ClassCastException; the result is
			// always an ArrayList, whatever collection type was declared.
			for (Object item : (JSONArray) json)
				list.add(item == null ? null : makeTypeFromDeclareClass(elementType()).read(item));
			return list;
		}
	}
}
