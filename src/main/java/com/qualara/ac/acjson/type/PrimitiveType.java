/*
 * Passes strings, booleans and numbers through unchanged on write. On read, it converts a JSON
 * number to the declared numeric type for the pairs listed below. Any other value or pairing is
 * returned unchanged, such as a String, or a Long declared as Float.
 */
package com.qualara.ac.acjson.type;

import java.lang.reflect.Type;

public class PrimitiveType extends AbstractJsonType {

    @Override
    public Object write(Object javaObject) {
        return javaObject;
    }

    @Override
    public Object read(Object json) {
        // Example: a JSON 5 arriving as a Long returns Integer 5 for an int property and 5.0 for a
        // double property. For a Short or Float declaration the Long is returned unchanged.
        if (json instanceof Long) {
            final Long obj = (Long) json;
            if (declareType.equals(Integer.class) || declareType.equals(int.class)) {
                return obj.intValue();
            } else if (declareType.equals(Number.class) //
                    || declareType.equals(long.class) || declareType.equals(Long.class)) {
                return obj.longValue();
            } else if (declareType.equals(Double.class) || declareType.equals(double.class)) {
                return obj.doubleValue();
            }
        } else if (json instanceof Double) {
            final Double obj = (Double) json;
            if (declareType.equals(Double.class) || declareType.equals(double.class) || declareType.equals(Number.class)) {
                return obj.doubleValue();
            }
        } else if (json instanceof Float) {
            // A Float widens to a double for a Double, double or Number declaration.
            final Float obj = (Float) json;
            if (declareType.equals(Double.class) || declareType.equals(double.class) || declareType.equals(Number.class)) {
                return obj.doubleValue();
            }
        }
        return json;
    }

    @Override
    protected boolean matchType(Type declareClass) {
        // This cast holds because the factory offers non-generic handlers only plain Class values.
        final Class<?> cls = (Class<?>) declareClass;

        // The Number check also accepts Short, BigDecimal and other Number subclasses.
        // isAssignableFrom on a primitive class matches only that same primitive.
        if (String.class.isAssignableFrom(cls) //

                || boolean.class.isAssignableFrom(cls) //
                || Boolean.class.isAssignableFrom(cls) //

                || int.class.isAssignableFrom(cls) //
                || Integer.class.isAssignableFrom(cls) //

                || long.class.isAssignableFrom(cls) //
                || Long.class.isAssignableFrom(cls) //

                || double.class.isAssignableFrom(cls) //
                || Double.class.isAssignableFrom(cls) //

                || float.class.isAssignableFrom(cls) //
                || Float.class.isAssignableFrom(cls) //

                || Number.class.isAssignableFrom(cls)) {
            return true;
        }
        return false;
    }
}
