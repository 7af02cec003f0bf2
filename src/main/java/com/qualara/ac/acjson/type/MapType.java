/*
 * Handles Map<K,V> types in two layouts. If the map is empty or its first key is a String, the map
 * becomes a JSON object keyed directly. Otherwise it becomes an object flagged with
 * __complicateMap__ that holds parallel "key" and "value" arrays of written keys and values. read
 * checks that flag to pick the layout and always returns a HashMap.
 */
package com.qualara.ac.acjson.type;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapType extends AbstractJsonType implements GenericType {

    /**
     * The flag's presence with the value true tells read to use the parallel-array layout.
     */
    private static final String COMPLICATE_MAP = "__complicateMap__";

    @Override
    public Object write(Object javaObject) {
        Map<?, ?> result = (Map<?, ?>) javaObject;

        Type keyClass = AbstractJsonType.getActualTypeForGenericType(declareType)[0];
        Type valueClass = AbstractJsonType.getActualTypeForGenericType(declareType)[1];

        AbstractJsonType keyJsonType = makeTypeFromDeclareClass(keyClass);
        AbstractJsonType valueJsonType = makeTypeFromDeclareClass(valueClass);

        JSONObject json = new JSONObject();
        // Example: {"a"->1} writes {"a":1}, while {1->"x", 2->"y"} as Map<Integer,String> writes
        // {"__complicateMap__":true,"key":[1,2],"value":["x","y"]}.
        if (isSimpleMap(result)) {
            for (Object key : result.keySet()) {
                Object value = result.get(key);
                Object jsonValue = valueJsonType.write(value);
                // An entry whose value writes to null is left out, so it is missing after reading
                // back.
                if (jsonValue != null) {
                    json.put(key, jsonValue);
                }
            }
            return json;
        } else {
            JSONArray keys = new JSONArray();
            JSONArray values = new JSONArray();
            for (Object key : result.keySet()) {
                Object value = result.get(key);
                Object keyJson = keyJsonType.write(key);
                Object valueJson = valueJsonType.write(value);
                // A pair is kept only when both key and value write non-null, which keeps the two
                // arrays the same length.
                if (keyJson != null && valueJson != null) {
                    keys.add(keyJson);
                    values.add(valueJson);
                }
            }
            json.put(COMPLICATE_MAP, true);
            json.put("key", keys);
            json.put("value", values);
            return json;
        }
    }

    @Override
    public Object read(Object jsonValue) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        JSONObject mapJson = (JSONObject) jsonValue;
        Type keyClass = AbstractJsonType.getActualTypeForGenericType(declareType)[0];
        Type valueClass = AbstractJsonType.getActualTypeForGenericType(declareType)[1];

        Object complicateKey = mapJson.get(COMPLICATE_MAP);
        if (complicateKey != null && (Boolean) complicateKey) {
            JSONArray mapKeys = (JSONArray) mapJson.get("key");
            JSONArray mapValues = (JSONArray) mapJson.get("value");
            // Index i of the key array pairs with index i of the value array.
            for (int i = 0; i < mapKeys.size(); i++) {
                AbstractJsonType keyJsonType = makeTypeFromDeclareClass(keyClass);
                AbstractJsonType valueJsonType = makeTypeFromDeclareClass(valueClass);

                Object keyObject = keyJsonType.read(mapKeys.get(i));
                Object valueObject = valueJsonType.read(mapValues.get(i));
                // A key that reads as null is skipped with its value.
                if (keyObject != null) {
                    map.put(keyObject, valueObject);
                }
            }
            return map;
        } else {
            // JSON keys go into the map as they are, without passing through the key type's
            // handler.
            for (Object key : ((Map<Object, Object>) mapJson).keySet()) {
                Object value = mapJson.get(key);
                AbstractJsonType valueJsonType = makeTypeFromDeclareClass(valueClass);
                Object valueObject = valueJsonType.read(value);
                map.put(key, valueObject);
            }
            return map;
        }
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        // This cast holds because the factory offers this handler only ParameterizedType values.
        ParameterizedType pType = (ParameterizedType) parameterClass;
        Class<?> ownerType = (Class<?>) pType.getRawType();
        if (Map.class.isAssignableFrom(ownerType) //
                && pType.getActualTypeArguments().length == 2) {
            return true;
        }
        return false;
    }

    /**
     * Only the first key in iteration order is checked, so a map with mixed key types is judged by
     * whichever key comes first.
     */
    private boolean isSimpleMap(Map<?, ?> map) {
        Set<?> keySet = map.keySet();
        if (keySet.size() == 0) {
            return true;
        }
        return keySet.iterator().next() instanceof String;
    }
}
