/*
 * Reflection helpers that collect setters and getters up a class hierarchy, convert text values
 * into typed setter arguments, and invoke methods while turning reflection failures into null or
 * false. tryInvokeOrdinaryMethod reads the setter's parameter type through getParameterType and
 * parses the text to match, calling makeEnum for enum types. getAttributeValue flattens SAX
 * Attributes through toMap and looks up the property name taken from a method name. Every method
 * is static and no state is shared.
 */
package com.qualara.ac.acjson.utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ReflectUtil {

    /**
     * Walks from clazz up to, but not including, Object, taking declared methods of any
     * visibility; a setter overridden in a subclass appears once per declaring class, subclass
     * first.
     */
    public static List<Method> getSetMethodsOfClass(Class<?> clazz) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = clazz; c != java.lang.Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String name = m.getName();
                if (name.startsWith("set")) {
                    Class[] parameterTypes = m.getParameterTypes();
                    if (parameterTypes.length == 1) {
                        methods.add(m);
                    }
                }
            }
        }
        return methods;
    }

    /**
     * Accepts names of at least four characters starting with "get" that take either no parameter
     * or exactly one parameter whose type equals allowedParameter.
     */
    public static List<Method> getGetMethodsOfClass(Class<?> clazz, Class<?> allowedParameter) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = clazz; c != java.lang.Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String name = m.getName();
                if (name.startsWith("get") && name.length() >= 4) {
                    if (m.getReturnType() != null && (m.getParameterTypes().length <= 1)) {
                        if (m.getParameterTypes().length != 1 || (allowedParameter.equals(m.getParameterTypes()[0]))) {
                            methods.add(m);
                        }
                    }
                }
            }
        }
        return methods;
    }

    /**
     * Later entries replace earlier ones of the same name, so overloads collapse and, with the
     * subclass-first lists above, a superclass declaration wins.
     */
    public static Map<String, Method> toMethodMap(List<Method> methods) {
        Map<String, Method> map = new HashMap<String, Method>();
        for (Method m : methods) {
            map.put(m.getName(), m);
        }
        return map;
    }

    /**
     * Returns null when the class has no accessible no-argument constructor or cannot be
     * instantiated, such as an abstract class.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            T newInstance = clazz.newInstance();
            return newInstance;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        }
    }

    /**
     * Precondition: m takes at least one parameter, otherwise indexing throws.
     */
    public static Class<?> getParameterType(Method m) {
        Class<?> parameterClass = m.getParameterTypes()[0];
        return parameterClass;
    }

    /**
     * The first parameter must be declared with a concrete type argument, e.g. setItems(List<Foo>)
     * gives Foo; a raw List or a type variable makes a cast throw ClassCastException.
     */
    public static Class<?> getListParameterGenericType(Method m) {
        ParameterizedType listType = (ParameterizedType) (m.getGenericParameterTypes()[0]);
        Class<?> listClass = (Class<?>) listType.getActualTypeArguments()[0];
        return listClass;
    }

    /**
     * Counts String plus boolean, int, long, double and float and their wrappers; char, short,
     * byte and arrays are not included.
     */
    public static boolean isPrimitiveType(Class<?> type) {
        String typeName = type.getCanonicalName();
        if (typeName.endsWith("java.lang.String") || typeName.equals("boolean") || typeName.equals("java.lang.Boolean")
                || typeName.equals("int") || typeName.equals("java.lang.Integer") || typeName.equals("long")
                || typeName.equals("java.lang.Long") || typeName.equals("double") || typeName.equals("java.lang.Double")
                || typeName.equals("float") || typeName.equals("java.lang.Float")) {
            return true;
        }
        return false;
    }

    public static boolean isEnum(Class<?> type) {
        return type.isEnum();
    }

    public static boolean isList(Class<?> type) {
        return List.class.isAssignableFrom(type);
    }

    public static boolean isMap(Class<?> type) {
        return Map.class.isAssignableFrom(type);
    }

    /**
     * Returns true on a null value without calling the setter. Returns false for an unsupported
     * parameter type or when parsing or invocation throws, e.g. "abc" for an int setter fails in
     * parseInt. parseBoolean never throws: any text other than "true", ignoring case, becomes
     * false.
     */
    public static boolean tryInvokeOrdinaryMethod(Method m, Object obj, Object attributeValue) {
        Class<?> type = getParameterType(m);
        String typeName = type.getCanonicalName();
        boolean success = false;
        try {
            // The single-pass loop lets each matched branch break out to the shared success
            // assignment, while the fall-through returns false.
            do {
                if (attributeValue == null) {
                    success = true;
                    break;
                }
                if (type.isEnum()) {
                    m.invoke(obj, ReflectUtil.makeEnum(type, attributeValue.toString(), true));
                    break;
                }
                if (typeName.equals("boolean") || typeName.equals("java.lang.Boolean")) {
                    m.invoke(obj, Boolean.parseBoolean(attributeValue.toString()));
                    break;
                }
                if (typeName.equals("int") || typeName.equals("java.lang.Integer")) {
                    m.invoke(obj, Integer.parseInt(attributeValue.toString()));
                    break;
                }
                if (typeName.equals("long") || typeName.equals("java.lang.Long")) {
                    m.invoke(obj, Long.parseLong(attributeValue.toString()));
                    break;
                }
                if (typeName.equals("double") || typeName.equals("java.lang.Double")) {
                    m.invoke(obj, Double.parseDouble(attributeValue.toString()));
                    break;
                }
                if (typeName.equals("float") || typeName.equals("java.lang.Float")) {
                    m.invoke(obj, Float.parseFloat(attributeValue.toString()));
                    break;
                }
                if (typeName.equals("java.lang.String")) {
                    // The value is passed unconverted; a non-String object makes invoke throw,
                    // which the catch turns into false.
                    m.invoke(obj, attributeValue);
                    break;
                }
                // unsupported parameter type
                return false;
            } while (false);
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * A null result can mean a null param, a reflection failure, a thrown target exception or a
     * genuinely null return; other runtime exceptions from invoke are not caught.
     */
    public static Object invokeMethod(Method m, Object o, Object param) {
        try {
            if (param == null) {
                return null;
            }
            Object result = m.invoke(o, param);
            return result;

        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Same failure mapping as the one-argument overload, for methods taking no arguments.
     */
    public static Object invokeMethod(Method m, Object o) {
        try {
            Object result = m.invoke(o);
            return result;

        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Matching is case-sensitive: first the exact constant name, then the name with a leading
     * underscore, e.g. "1-day" with dash replacement becomes "1_day" and then matches "_1_day". A
     * null value returns null before the enum check; no match throws IllegalArgumentException.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Enum makeEnum(Class enumClass, String value, boolean needDashReplacement) {
        if (value == null) {
            return null;
        }

        if (!enumClass.isEnum()) {
            throw new IllegalArgumentException("The given class must be an enum.");
        }

        if (needDashReplacement) {
            value = value.replace("-", "_");
        }
        for (Object e : enumClass.getEnumConstants()) {
            if (value.equals(((Enum) e).name())) {
                return (Enum) e;
            }
        }
        for (Object e : enumClass.getEnumConstants()) {
            if (("_" + value).equals(((Enum) e).name())) {
                return (Enum) e;
            }
        }
        throw new IllegalArgumentException(value + " is not one of value of " + enumClass.getName());
    }

    public static String getAttributeValue(String methodName, Attributes atts) {
        Map<String, String> map = toMap(atts);
        List<String> names = new ArrayList<String>();
        // Drops the three-character prefix and tries the decapitalized name first, then the name
        // as written: "setFirstName" tries "firstName", then "FirstName". Names shorter than four
        // characters throw.
        names.add(methodName.substring(3, 4).toLowerCase() + methodName.substring(4));
        names.add(methodName.substring(3));
        for (String n : names) {
            String value = map.get(n);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static String getAttributeNameFromSetMethod(String setMethodName) {
        return setMethodName.substring(3, 4).toLowerCase() + setMethodName.substring(4);
    }

    /**
     * Keys by local name, so attributes sharing a local name across namespaces collapse and the
     * later one wins.
     */
    public static Map<String, String> toMap(Attributes atts) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < atts.getLength(); i++) {
            map.put(atts.getLocalName(i), atts.getValue(i));
        }
        return map;
    }
}
