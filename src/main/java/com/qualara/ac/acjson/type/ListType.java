/*
 * Handles parameterized List types such as List<Integer>. write passes each element through the
 * handler for the type argument, and read turns a JSONArray back into an ArrayList. Null elements
 * keep their positions in both directions, so sizes and indexes match.
 */
package com.qualara.ac.acjson.type;

import com.ibm.json.java.JSONArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ListType extends AbstractJsonType implements GenericType {

    public Object write(Object javaObject) {
        final List<?> list = (List<?>) javaObject;
        // For List<Date> this is Date.class. For List<?> it is a WildcardType that no handler
        // accepts, so the first non-null element makes the lookup throw
        // UnsupportedOperationException.
        final Type actualType = AbstractJsonType.getActualTypeForGenericType(declareType)[0];

        final JSONArray array = new JSONArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            final Object o = list.get(i);
            if (o == null) { // Make list can hold null values.
                array.add(o);
            } else {
                final AbstractJsonType type = makeTypeFromDeclareClass(actualType);
                array.add(type.write(o));
            }
        }
        return array;
    }

    public Object read(Object jsonValue) {
        final JSONArray array = (JSONArray) jsonValue;
        // Always builds an ArrayList, whatever List subtype was declared.
        final List<Object> list = new ArrayList<Object>(array.size());

        for (int i = 0; i < array.size(); i++) {
            final Object object = array.get(i);
            if (object == null) { // Make list can hold null values.
                list.add(object);
            } else {
                final Type enclosingType = AbstractJsonType.getActualTypeForGenericType(declareType)[0];
                final Object processValue = makeTypeFromDeclareClass(enclosingType).read(object);
                list.add(processValue);
            }
        }

        return list;
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        // The factory offers this handler only ParameterizedType values, so the plain Class branch
        // is reached only when matchType is called directly.
        if (parameterClass instanceof Class<?>)
            return List.class.isAssignableFrom((Class<?>) parameterClass);
        else if (parameterClass instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) parameterClass;
            Class<?> ownerType = (Class<?>) pType.getRawType();
            if (List.class.isAssignableFrom(ownerType)) {
                return true;
            }
        }

        return false;
    }

}
