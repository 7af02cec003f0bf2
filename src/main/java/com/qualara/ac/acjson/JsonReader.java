/*
 * Converts JSON4J values into Java objects using type handlers from a JsonTypeFactory, which is
 * built once per reader from the persistence profile and custom types. readJsonArray picks a
 * handler for each element from the declared item class. readJson first settles the concrete
 * class, then instantiates it and fills its setters through mixinProperties.
 */
package com.qualara.ac.acjson;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.annotation.NeedClassSwitch;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acjson.type.AbstractJsonType;
import com.qualara.ac.acjson.type.JsonTypeFactory;
import com.qualara.ac.acjson.utility.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

public class JsonReader {

    private final JsonTypeFactory typeFactory;

    public JsonReader(Persistence.PersistenceProfile persistProfile) {
        this(persistProfile, new ArrayList<AbstractJsonType>());
    }

    public JsonReader(Persistence.PersistenceProfile persistProfile, List<AbstractJsonType> customizedType) {
        this.typeFactory = JsonTypeFactory.make(persistProfile, customizedType);
    }

    /**
     * The handler is looked up again for every element, and each lookup sets its declareType to
     * itemClazz. A null JSON element is passed to that handler unchanged.
     */
    public <T> List<T> readJsonArray(final Class<T> itemClazz, final JSONArray array) {
        List<T> list = new ArrayList<T>(array.size());

        for (int i = 0; i < array.size(); i++) {
            final Object jsonItem = array.get(i);
            final AbstractJsonType type = typeFactory.makeTypeFromDeclareClass(itemClazz);
            list.add((T) type.read(jsonItem));
        }

        return list;
    }

    public void mixinProperties(Object obj, JSONObject json) {
        typeFactory.makeObjectType().mixinProperties(obj, json);
    }

    /**
     * With a NeedClassSwitch annotation, an instance of its implClass inspects the JSON and names
     * the class to build. If it returns null, reading aborts with JSON_PARSE_ERROR. The chosen
     * class is created through ReflectUtil.newInstance before its properties are set from json.
     */
    public <T> T readJson(Class<T> clazz, JSONObject json) {
        if (json == null) {
            return null;
        }
        final NeedClassSwitch needClassSwitch = clazz.getAnnotation(NeedClassSwitch.class);
        if (needClassSwitch != null) {
            final Class<? extends ClassSwitch> implClass = needClassSwitch.implClass();
            clazz = (Class<T>) ((ClassSwitch) ReflectUtil.newInstance(implClass)).caseClass(json);
            if (clazz == null) {
                throw new ACException(ACMessages.JSON_PARSE_ERROR);
            }
        }
        final T obj = ReflectUtil.newInstance(clazz);
        mixinProperties(obj, json);
        return obj;
    }

}
