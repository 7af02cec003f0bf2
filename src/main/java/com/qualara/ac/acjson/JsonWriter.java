/*
 * Turns Java objects into JSON4J values using handlers from a JsonTypeFactory that holds the
 * persistence profile, the custom types and an optional locale. Whole objects go through the
 * factory's ObjectType, and lists are converted element by element. write sends one object's JSON
 * text to a Writer. Types added through addCustomizedType join the factory's list and are
 * consulted by every later lookup.
 */
package com.qualara.ac.acjson;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acjson.type.AbstractJsonType;
import com.qualara.ac.acjson.type.JsonTypeFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JsonWriter {

    private final JsonTypeFactory typeFactory;

    public JsonWriter(Persistence.PersistenceProfile persistProfile) {
        this(persistProfile, new ArrayList<AbstractJsonType>());
    }

    public JsonWriter(Persistence.PersistenceProfile persistProfile, List<AbstractJsonType> customizedType) {
        this(persistProfile, customizedType, null);
    }

    public JsonWriter(Persistence.PersistenceProfile persistProfile, Locale locale) {
        this(persistProfile, new ArrayList<AbstractJsonType>(), locale);
    }

    public JsonWriter(Persistence.PersistenceProfile persistProfile, List<AbstractJsonType> customizedType,
            Locale locale) {
        typeFactory = JsonTypeFactory.make(persistProfile, customizedType, locale);
    }

    public void addCustomizedType(AbstractJsonType type) {
        typeFactory.addCustomizedType(type);
    }

    public <T> JSONArray toJsonArray(List<T> list) {
        return toJsonArray(list, false);
    }

    /**
     * When entityArray is true, every non-null item is written as a whole object via toJson.
     * Otherwise the handler is chosen from the item's runtime class, so a String stays a plain
     * value and a Date goes to DateType. Null items stay null in their positions, so indexes match
     * the list. A null or empty list yields an empty array.
     */
    public <T> JSONArray toJsonArray(List<T> list, boolean entityArray) {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0) {
            return array;
        }

        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (item == null) {
                array.add(null);
            } else {
                if (entityArray) {
                    array.add(toJson(item));
                } else {
                    // getClass() returns a plain Class, so the factory skips the generic List and
                    // Map handlers here. A collection item therefore falls through to a custom
                    // type or to ObjectType.
                    final AbstractJsonType type = typeFactory.makeTypeFromDeclareClass(item.getClass());
                    array.add(type.write(item));
                }
            }
        }

        return array;
    }

    public JSONObject toJson(Object o) {
        if (o == null) {
            return null;
        }

        // ObjectType.write returns null for a class with no persistent properties, and that null
        // is passed on to the caller.
        return (JSONObject) typeFactory.makeObjectType().write(o);
    }

    /**
     * A null object, or one whose class has no persistent properties, writes nothing.
     */
    public void write(final Writer out, final Object o) throws IOException {
        if (o == null) {
            return;
        }

        final JSONObject json = toJson(o);
        if (json == null) {
            return;
        }
        out.write(json.toString());
    }

}
