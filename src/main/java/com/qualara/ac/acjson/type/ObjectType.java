/*
 * Maps a bean to and from a JSON object through its getter and setter methods. Property names come
 * from PersistenceUtility for the class and persistence profile. For each name, the getX or setX
 * method is found by capitalizing the first letter, and the value passes through the handler for
 * that method's generic return or parameter type. Nested beans come back to this class through the
 * factory. read can replace the declared class with one chosen by a NeedClassSwitch
 * implementation.
 */
package com.qualara.ac.acjson.type;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.ClassSwitch;
import com.qualara.ac.acjson.annotation.NeedClassSwitch;
import com.qualara.ac.acjson.utility.PersistenceUtility;
import com.qualara.ac.acjson.utility.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectType extends AbstractJsonType {

    private static final Logger log = Logger.getLogger(ObjectType.class);

    @Override
    public Object write(Object javaObject) {
        // OrderedJSONObject keeps the properties in the order PersistenceUtility returns them.
        OrderedJSONObject ret = new OrderedJSONObject();

        List<String> props = PersistenceUtility.getPersistenceProperties(javaObject.getClass(), persistProfile);
        // A null result tells callers such as JsonWriter.write that there is nothing to write.
        if (props.size() == 0) {
            return null;
        }

        Map<String, Method> methodMap = ReflectUtil.toMethodMap(ReflectUtil.getGetMethodsOfClass(
                javaObject.getClass(), Locale.class));
        for (String prop : props) {
            // Example: property "name" looks for "getName". A property without a matching getter
            // is skipped.
            String methodName = "get" + (prop.charAt(0) + "").toUpperCase() + prop.substring(1);
            Method method = methodMap.get(methodName);
            if (method == null) {
                continue;
            }

            Object result;
            // A getter with one parameter is called with the writer's locale, so its value can
            // depend on that locale.
            if (method.getParameterTypes().length == 1) {
                result = ReflectUtil.invokeMethod(method, javaObject, locale);
            } else {
                result = ReflectUtil.invokeMethod(method, javaObject);
            }
            Object processValue = null;
            if (result != null) {
                final Type type = method.getReturnType();
                final Type genericType = method.getGenericReturnType();
                // The generic return type keeps type arguments, so a List<Date> property reaches
                // ListType and then DateType.
                final Type classType = (genericType != null) ? genericType : type;
                final AbstractJsonType jsonType = makeTypeFromDeclareClass(classType);

                processValue = jsonType.write(result);
            }

            // Null getter results, and values that their handler writes as null, are left out of
            // the JSON.
            if (processValue != null) {
                ret.put(prop, processValue);
            }
        }

        return ret;
    }

    @Override
    public Object read(Object json) {
        // declareType is set by the factory lookup. makeObjectType leaves it unset, so this path
        // serves handlers returned by makeTypeFromDeclareClass.
        Class<?> clazz = (Class<?>) declareType;
        final NeedClassSwitch needClassSwitch = clazz.getAnnotation(NeedClassSwitch.class);

        if (needClassSwitch != null) {
            final Class<? extends ClassSwitch> implClass = needClassSwitch.implClass();
            // When the class has NeedClassSwitch, the cast requires json to be a JSONObject.
            clazz = ((ClassSwitch) ReflectUtil.newInstance(implClass)).caseClass((JSONObject) json);
            if (clazz == null) {
                throw new ACException(ACMessages.JSON_PARSE_ERROR);
            }
        }

        final Object obj = ReflectUtil.newInstance(clazz);

        // a non-object JSON value yields a fresh instance without properties
        if (!(json instanceof JSONObject)) {
            return obj;
        }

        mixinProperties(obj, (JSONObject) json);
        return obj;
    }

    public void mixinProperties(Object obj, JSONObject json) {
        Class<?> clazz = obj.getClass();
        // Setters are collected on every call and found by name, for example "active" maps to
        // "setActive".
        final Map<String, Method> methodMap = ReflectUtil.toMethodMap(ReflectUtil.getSetMethodsOfClass(clazz));
        List<String> props = PersistenceUtility.getPersistenceProperties(clazz, persistProfile);
        if (props.size() == 0) {
            return;
        }

        for (String prop : props) {
            String methodName = "set" + (prop.charAt(0) + "").toUpperCase() + prop.substring(1);
            Method method = methodMap.get(methodName);
            if (method == null) {
                continue;
            }

            Object processValue = null;
            // A property missing from json and a property present as null both give null here.
            Object value = json.get(prop);

            final Class<?> parameterClass = method.getParameterTypes()[0];
            final Type[] genericType = method.getGenericParameterTypes();
            // The generic parameter type keeps type arguments such as Map<String,Integer>, so
            // MapType can be chosen.
            final Type paramType = ((genericType != null) && (genericType.length == 1)) ? genericType[0]
                    : parameterClass;

            // A missing value stays null for every parameter type except primitive double. That
            // null is still passed to the setter.
            if (value != null) {
                final AbstractJsonType type = makeTypeFromDeclareClass(paramType);
                processValue = type.read(value);
            } else if (paramType == double.class) {
                // a missing value becomes Double.NaN for a primitive double parameter
                processValue = Double.NaN;
            }

            // invoke method, maybe exception will be thrown
            // if the property can not be read correctly
            try {
                // Any exception from the setter is only logged at debug level, so the remaining
                // properties are still processed.
                ReflectUtil.invokeMethod(method, obj, processValue);
            } catch (Exception e) {
                log.debug("Error when invoke method " + obj.getClass() + "." + method.getName()
                        + " with parameter: " + processValue);
            }
        }
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        // Matches every type. Being last in the factory's list makes it the fallback for plain
        // classes.
        return true;
    }
}
