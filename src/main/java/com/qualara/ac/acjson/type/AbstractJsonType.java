/*
 * Base class for every type handler: write turns one Java value into a JSON4J value, read turns it
 * back, and matchType decides which declared types the handler serves. The factory fills in the
 * profile, the declared type, the locale and itself before handing out a handler. Nested values
 * are resolved back through that factory.
 */
package com.qualara.ac.acjson.type;

import com.qualara.ac.acjson.annotation.Persistence;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

public abstract class AbstractJsonType {

    protected Persistence.PersistenceProfile persistProfile;
    JsonTypeFactory typeFactory;
    protected Type declareType;

    protected Locale locale;

    public abstract Object write(Object javaObject);

    /**
     * Returns the runtime class name, so javaObject must not be null.
     */
    public Object getMeta(Object javaObject) {
        return javaObject.getClass().getName();
    }

    public abstract Object read(Object jsonValue);

    protected abstract boolean matchType(Type parameterClass);

    /**
     * For List<String> this returns {String.class}. A plain class makes it throw
     * IllegalArgumentException.
     */
    protected static Type[] getActualTypeForGenericType(final Type type) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments();
        } else {
            throw new IllegalArgumentException("Cannot get actual type for non-generic type: " + type);
        }
    }

    protected AbstractJsonType makeTypeFromDeclareClass(Type declareClass) {
        return typeFactory.makeTypeFromDeclareClass(declareClass);
    }

}
