/*
 * Builds Java objects from com.ibm JSONObject trees by reflection. processObject instantiates the
 * target class, asks ReflectUtil for its one-argument set methods, and picks each setter's JSON
 * value either by key (getNameForSetMethod) or by walking a path (jsonPathEval). The value is then
 * converted according to the setter's parameter type: lists go to processArray, maps to
 * processMap, types whose canonical name contains "com.qualara" recurse into processObject or
 * processSelfDefined, and all other types go to processItem's scalar conversion. A null conversion
 * result leaves the setter uncalled. All methods are static and share no state.
 */
package com.qualara.ac.output.common.json.parser;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parser {

	private Parser() {
	}

	/**
	 * Key resolution order is the JSONPathAnnotation path, then the CamelCaseAnnotation dashCase,
	 * then the method name after "set" with its first letter lowercased, e.g. setMaxValue gives
	 * "maxValue". The fallback needs a name of at least four characters.
	 */
	public static String getNameForSetMethod(Method m) {
		if (null != m.getAnnotation(JSONPathAnnotation.class)) {
			return m.getAnnotation(JSONPathAnnotation.class).path();
		}
		if (null != m.getAnnotation(CamelCaseAnnotation.class)) {
			return m.getAnnotation(CamelCaseAnnotation.class).dashCase();
		}
		String methodName = m.getName();
		return methodName.substring(3, 4).toLowerCase()
				+ methodName.substring(4);
	}

	public static Boolean isIterations(Method m) {
		return null != m.getAnnotation(IterationsAnnotation.class);
	}

	// get data according to the jsonpath
	public static Object jsonPathEval(JSONObject object, Method m) {
		// For the path "a.b", the loop reads object.get("a").get("b"). It returns null as soon as
		// a step is missing, is null, or is not a JSONObject, while the final value may be of any
		// JSON type. Methods without a path fall back to a single key lookup.
		if (null != m.getAnnotation(JSONPathAnnotation.class)) {
			Object tmpObject = object;
			String path = m.getAnnotation(JSONPathAnnotation.class).path();
			for (String item : path.split("\\.")) {
				if (tmpObject == null)
					return null;
				if (!(tmpObject instanceof JSONObject))
					return null;
				if (!((JSONObject) tmpObject).containsKey(item))
					return null;
				tmpObject = ((JSONObject) tmpObject).get(item);
			}
			return tmpObject;
		} else {
			return object.get(getNameForSetMethod(m));
		}
	}

	// this function handles all objects except for List, Map, primitive ones
	public static <T> T processObject(Class<T> clazz, JSONObject object)
			throws JSONParseException {
		if (null == object) {
			return null;
		}

		T result = null;
		try {
			// The class needs a no-argument constructor that reflection can reach; any
			// instantiation failure is rethrown as JSONParseException.
			result = clazz.getDeclaredConstructor().newInstance();
		} catch (IllegalAccessException | InvocationTargetException
				| NoSuchMethodException | InstantiationException e) {
			throw new JSONParseException(e);
		}

		// self defined parse for special class
		if (null != clazz.getAnnotation(SelfDefinedParse.class)) {
			// Classes annotated SelfDefinedParse skip setter mapping entirely: the whole
			// JSONObject goes to their parse method, and the class must implement
			// SelfDefinedParseInterface or the cast fails.
			SelfDefinedParseInterface p = (SelfDefinedParseInterface) result;
			p.parse(object);
			return result;
		}

		// Setters come from the class and all its superclasses in getDeclaredMethods order, so the
		// order of invocation is not fixed.
		List<Method> methods = ReflectUtil.getSetMethodsOfClass(clazz);
		if (methods.size() == 0) {
			return result;
		}

		for (Method m : methods) {
			// Dispatch uses the raw parameter class. Only the exact java.util.List and
			// java.util.Map interfaces reach the collection branches, so a setter taking ArrayList
			// falls through to processItem, which yields null.
			Class<?> type = ReflectUtil.getParameterType(m);
			String typeName = type.getCanonicalName();
			Object param = null;
			if (typeName.equals("java.util.List")) {
				// With IterationsAnnotation, the key's value must be an object holding the array,
				// e.g. {"runs":{"iterations":[...]}}. List and map keys come from
				// getNameForSetMethod, so a JSONPathAnnotation path is used as one literal key
				// here and is not walked.
				if (isIterations(m)
						&& object.containsKey(getNameForSetMethod(m))) {
					param = processArray(
							m,
							(JSONArray) (((JSONObject) object
									.get(getNameForSetMethod(m)))
									.get("iterations")));
				} else {
					param = processArray(m,
							(JSONArray) object.get(getNameForSetMethod(m)));
				}
			} else if (typeName.equals("java.util.Map")) {
				param = processMap(m,
						(JSONObject) object.get(getNameForSetMethod(m)));
			} else if (typeName.contains("com.qualara")) {
				if (null != type.getAnnotation(SelfDefinedParse.class)) {
					param = processSelfDefined(type, jsonPathEval(object, m));
				} else {
					param = processObject(type,
							(JSONObject) jsonPathEval(object, m));
				}
			} else {
				// Scalars and Strings are converted here. Any other type, such as an enum, yields
				// null and its setter is skipped.
				param = processItem(typeName, jsonPathEval(object, m));
			}
			// Null covers both a missing key and a failed conversion; in either case the field
			// keeps whatever the constructor set.
			if (param == null) {
				// default is null, ignore this param
				continue;
			}
			try {
				m.invoke(result, param);
			} catch (InvocationTargetException e) {
				throw new JSONParseException(e);
			} catch (IllegalAccessException e) {
				throw new JSONParseException(e);
			} catch (IllegalArgumentException e) {
				throw new JSONParseException(e);
			} 
		}

		return result;
	}

	public static List<Object> processArray(Method m, JSONArray array)
			throws JSONParseException {
		// The element type is read before the null check, so the setter must declare a
		// parameterized List such as List<Foo>; a raw List fails on the ParameterizedType cast.
		Type type = ((ParameterizedType) m.getGenericParameterTypes()[0])
				.getActualTypeArguments()[0];
		if (array == null) {
			return null;
		}

		List<Object> result = new ArrayList<Object>(array.size());// store Object
																	// value,
																	// it can
																	// not
																	// support
																	// primitive

		if (type.getTypeName().startsWith("java.util.List")) {
			// list
			String typeName = type.getTypeName().substring(15,
					type.getTypeName().length() - 1);
			// For List<List<Integer>>, the type name "java.util.List<java.lang.Integer>" loses its
			// 15-character "java.util.List<" prefix and its trailing ">", leaving
			// "java.lang.Integer". Inner elements only pass through processItem, so a bean element
			// type gives null entries.
			for (int i = 0; i < array.size(); i++) {
				List<Object> values = new ArrayList<Object>();
				for (Object obj : (JSONArray) array.get(i)) {
					values.add(processItem(typeName, obj));
				}
				result.add(values);// add one list item which will store more
									// object
			}
		} else {
			// This cast requires a plain class element type; a parameterized type other than List,
			// such as Map<..>, fails here.
			Class<?> classType = (Class<?>) type;

			for (int i = 0; i < array.size(); i++) {
				String typeName = classType.getCanonicalName();
				Object param = null;
				Object object = array.get(i);
				if (typeName.contains("com.qualara")) {
					if (null != classType.getAnnotation(SelfDefinedParse.class)) {
						param = processSelfDefined(classType, object);
					} else {
						param = processObject(classType, (JSONObject) object);
					}
				} else {
					param = processItem(typeName, object);
				}
				// Null results are kept, unlike in processObject, so list positions match the JSON
				// array's indices.
				result.add(param);
			}
		}

		return result;
	}

	// handle the self defined type, such as DateTime
	public static <T> T processSelfDefined(Class<T> clazz, Object object)
			throws JSONParseException {
		if (null == object) {
			return null;
		}

		T result = null;
		try {
			// This mirrors the SelfDefinedParse branch of processObject but accepts any JSON
			// value, not only an object, so a string or number can reach parse.
			result = clazz.getDeclaredConstructor().newInstance();
		} catch (IllegalAccessException | InvocationTargetException
				| NoSuchMethodException | InstantiationException e) {
			throw new JSONParseException(e);
		}

		// self defined parse for special class
		SelfDefinedParseInterface p = (SelfDefinedParseInterface) result;
		p.parse(object);
		return result;
	}

	public static Map<String, Object> processMap(Method m, JSONObject object)
			throws JSONParseException {
		// Index 1 selects the map's value type. Keys are cast to String from the JSONObject key
		// set.
		Type type = ((ParameterizedType) m.getGenericParameterTypes()[0])
				.getActualTypeArguments()[1];
		if (object == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<String, Object>();

		if (type.getTypeName().startsWith("java.util.List")) {
			// list
			String typeName = type.getTypeName().substring(15,
					type.getTypeName().length() - 1);
			// List values are handled like processArray's nested lists: the same 15-character
			// prefix strip, with each element converted by processItem.
			for (Object k : object.keySet()) {
				String key = (String) k;
				List<Object> values = new ArrayList<Object>();
				for (Object obj : (JSONArray) object.get(key)) {
					values.add(processItem(typeName, obj));
				}
				result.put(key, values);
			}
		} else {
			Class<?> classType = (Class<?>) type;// todo: for self defined, such
													// as DateTime, add .parse
													// support
			String typeName = classType.getCanonicalName();
			for (Object k : object.keySet()) {
				String key = (String) k;
				Object param = null;
				if (typeName.contains("com.qualara")) {
					// Bean values must be JSON objects. processObject still applies its own
					// SelfDefinedParse branch, but only to JSONObject values.
					param = processObject(classType, (JSONObject) object.get(key));
				} else {
					param = processItem(typeName, object.get(key));
				}
				// Null conversions are stored as null entries instead of being dropped.
				result.put(key, param);
			}
		}

		return result;
	}

	/**
	 * Failures give null rather than an exception. Integers parse through Double and truncate, so
	 * "3.9" gives 3 and "1e2" gives 100, while longs use parseLong, so "3.0" gives null.
	 * parseBoolean never throws: any text except case-insensitive "true" gives false. Floats are
	 * parsed as double and then narrowed.
	 */
	public static Object processItem(String typeName, Object value) {
		if (value == null)
			return null;

		if (typeName.equals("boolean") || typeName.equals("java.lang.Boolean")) {
			try {
				return Boolean.parseBoolean(value.toString());
			} catch (Exception e) {
				return null;
			}
		} else if (typeName.equals("int") || typeName.equals("java.lang.Integer")) {
			try {
				return Double.valueOf(value.toString()).intValue();
			} catch (Exception e) {
				return null;
			}
		} else if (typeName.equals("long") || typeName.equals("java.lang.Long")) {
			try {
				return Long.parseLong(value.toString());
			} catch (Exception e) {
				return null;
			}
		} else if (typeName.equals("double")
				|| typeName.equals("java.lang.Double")
				|| typeName.equals("float") || typeName.equals("java.lang.Float")) {
			try {
				double d = Double.parseDouble(value.toString());
				if (typeName.equals("float") || typeName.equals("java.lang.Float"))
					return (float) d;
				return d;
			} catch (Exception e) {
				return null;
			}
		} else if (typeName.equals("java.lang.String")) {
			return value.toString();
		}

		// todo add more type support
		return null;
	}
}
