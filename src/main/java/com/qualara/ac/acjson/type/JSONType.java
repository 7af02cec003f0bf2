/*
 * Passes JSONObject and JSONArray values through unchanged in both directions. A property that
 * already holds raw JSON4J data is embedded as the same reference.
 */
package com.qualara.ac.acjson.type;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Type;

public class JSONType extends AbstractJsonType {

    @Override
    public Object write(Object javaObject) {
        return javaObject;
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        if (JSONObject.class.isAssignableFrom((Class<?>) parameterClass) //
                || JSONArray.class.isAssignableFrom((Class<?>) parameterClass)) {
            return true;
        }
        return false;
    }

    @Override
    public Object read(Object jsonValue) {
        return jsonValue;
    }
}
