/*
 * Converts between Java objects and ordered JSON objects by reflection over the property list that
 * PersistenceUtility gives for the class and persistProfile. write calls each property's get
 * method, passing the locale field to one-argument getters, and hands each non-null result to a
 * nested type chosen from the getter's generic return type. read creates the declared class, or
 * the class a ClassSwitch picks from the JSON, and mixinProperties then fills it through set
 * methods in the same way. matchType accepts every type.
 */
package com.qualara.ac.output.util.jsonalization.type;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.qualara.ac.output.util.ReflectUtil;
import com.qualara.ac.output.util.jsonalization.ClassSwitch;
import com.qualara.ac.output.util.jsonalization.PersistenceUtility;
import com.qualara.ac.output.util.jsonalization.annotation.NeedClassSwitch;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObjectType extends AbstractJsonType {

	/**
	 * construct java object to json data
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object write(Object javaObject) {
		OrderedJSONObject ret = new OrderedJSONObject();

		List<String> props = PersistenceUtility.getPersistenceProperties(
				javaObject.getClass(), persistProfile);
		if( props.size() == 0 ) {
			return null;
		}
		Map<String, Method> methodMap = ReflectUtil.toMethodMap(ReflectUtil
				.getGetMethodsOfClass(javaObject.getClass(), Locale.class));

		for (String prop : props) {
			// A property name is capitalised to find its getter, e.g. "name" becomes "getName";
			// properties with no such getter are skipped.
			String methodName = "get"
					+ (prop.charAt(0) + "").toUpperCase() + prop.substring(1);
			Method method = methodMap.get(methodName);

			if (null == method) {
				continue;
			}

			Object result;
			if (method.getParameterTypes().length == 1) {
				result = ReflectUtil.invokeMethod(method, javaObject, locale);
			} else {
				result = ReflectUtil.invokeMethod(method, javaObject);
			}

			Object processValue = null;
			if (null != result) {
				Type type = method.getReturnType();
				Type genericType = method.getGenericReturnType();

				// The generic type is preferred so that, for example, a List<String> getter still
				// tells the nested type its element type.
				if( genericType != null ) {
					type = genericType;
				}

				AbstractJsonType jsonType = makeTypeFromDeclareClass(type);
				processValue = jsonType.write(result);
			}

			// Null getter results and nested values that write as null are left out, so the key is
			// absent rather than present as JSON null.
			if (null != processValue) {
				ret.put(prop, processValue);
			}
		}

		return ret;
	}

	/**
	 * construct json data to java Object
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object read(Object json) {
		Class<?> clazz = (Class) declareType;
		try {
			NeedClassSwitch needClassSwitch = clazz
					.getAnnotation(NeedClassSwitch.class);

			// The ClassSwitch reads the JSON to choose a concrete class, so json must be a
			// JSONObject on this path.
			if (null != needClassSwitch) {
				Class<? extends ClassSwitch> implClass = needClassSwitch
						.implClass();
				clazz = ((ClassSwitch) ReflectUtil.newInstance(implClass))
						.caseClass((JSONObject) json);

				if (null == clazz) {
					throw new IllegalStateException(
							"Cannot case a class when de-serialize class "
									+ declareType + " from json "
									+ ((JSONObject) json).serialize());
				}
			}

			Object obj = ReflectUtil.newInstance(clazz);

			// Non-object JSON gives a fresh instance with no properties set.
			if (!(json instanceof JSONObject)) {
				return obj;
			}

			mixinProperties(obj, (JSONObject) json);
			return obj;
		} catch (IOException e) {
			return null;
		}
	}

	public void mixinProperties(Object obj, JSONObject json) {

		// The runtime class is used, so setters and persisted properties of a subclass apply.
		Class<? extends Object> clazz = obj.getClass();

		Map<String, Method> methodMap = ReflectUtil.toMethodMap(ReflectUtil
				.getSetMethodsOfClass(clazz));

		List<String> props = PersistenceUtility.getPersistenceProperties(clazz,persistProfile);
		if( props.size() == 0 ) {
			return;
		}

		for (String prop : props) {
			String methodName = "set" + (prop.charAt(0) + "").toUpperCase()
					+ prop.substring(1);

			Method method = methodMap.get(methodName);
			if (null == method) {
				continue;
			}

			Object processValue = null;

			Object value = json.get(prop);

			// Only the first setter parameter is read, and its generic form replaces the raw class
			// when there is exactly one.
			Class<?> parameterClass = method.getParameterTypes()[0];

			Type[] genericType = method.getGenericParameterTypes();

			Type paramType = parameterClass;

			if( genericType != null && genericType.length == 1 ) {
				paramType = genericType[0];
			}

			if( null != value ) { // 有值情况通过子类型处理属性
				AbstractJsonType type = makeTypeFromDeclareClass(paramType);
				processValue = type.read(value);
			} else if(paramType == double.class) { // 没有值得时候要防止原始类型空指针产生
			    // Other setters get null when the key is missing.
			    processValue = Double.NaN;
			}

			// A failing setter is ignored, so one bad property does not stop the rest from being
			// filled.
			try {
                ReflectUtil.invokeMethod(method, obj, processValue);
            } catch (Exception e) {
                // do nothing.
            }
		}
	}

	@Override
	protected boolean matchType(Type parameterClass) {
		return true;
	}

}
