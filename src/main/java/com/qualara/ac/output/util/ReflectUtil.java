package com.qualara.ac.output.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reflection helpers of the JSON parser, with the getters that take one of the given
 * parameter types as well.
 */
public class ReflectUtil extends com.qualara.ac.output.common.json.parser.ReflectUtil {

	/**
	 * The getters of the class: those without parameters, and those whose one parameter is of a
	 * listed type.
	 */
	public static List<Method> getGetMethodsOfClass(Class<?> clazz, Class<?>... parameterTypes) {
		List<Method> methods = new ArrayList<Method>(getGetMethodsOfClass(clazz));
		List<Class<?>> allowed = Arrays.asList(parameterTypes);
		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().startsWith("get") && m.getParameterTypes().length == 1
						&& allowed.contains(m.getParameterTypes()[0]))
					methods.add(m);
			}
		}
		return methods;
	}

	/**
	 * The methods by name; of two with one name, the first listed stays.
	 */
	public static Map<String, Method> toMethodMap(List<Method> methods) {
		Map<String, Method> map = new HashMap<String, Method>();
		for (Method m : methods)
			map.putIfAbsent(m.getName(), m);
		return map;
	}

	public static Object invokeMethod(Method method, Object obj, Object... args) {
		try {
			method.setAccessible(true);
			return method.invoke(obj, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot invoke " + method.getName(), e);
		}
	}
}
