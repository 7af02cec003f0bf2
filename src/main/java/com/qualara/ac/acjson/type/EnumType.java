/*
 * Stores an enum constant by its name() and restores it with Enum.valueOf on the declared enum
 * class. A null value passes through unchanged in both directions.
 */
package com.qualara.ac.acjson.type;

import com.qualara.ac.acjson.utility.ReflectUtil;

import java.lang.reflect.Type;

public class EnumType extends AbstractJsonType {

    @Override
    public Object write(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        return ((Enum<?>) javaObject).name();
    }

    @Override
    public Object read(Object jsonValue) {
        if (jsonValue == null) {
            return null;
        }
        // A name that matches no constant makes valueOf throw IllegalArgumentException, for
        // example "RED" read into an enum without RED.
        return Enum.valueOf((Class) declareType, jsonValue.toString());
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        return ReflectUtil.isEnum((Class<?>) parameterClass);
    }

}
