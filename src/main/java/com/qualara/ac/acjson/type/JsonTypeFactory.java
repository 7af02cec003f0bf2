/*
 * Chooses and configures the handler for a declared Java type. Each lookup builds a candidate list
 * in a fixed order: enum, primitive, raw JSON, date, list and map, then this factory's custom
 * types, then types registered for all factories, and finally ObjectType. The first handler that
 * matches is returned. Because ObjectType accepts any plain class, lookups for plain classes end
 * there instead of failing.
 */
package com.qualara.ac.acjson.type;

import com.qualara.ac.acjson.annotation.Persistence;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JsonTypeFactory {

    // custom types shared by all factories
    private static final List<AbstractJsonType> customizedStaticJsonType = new ArrayList<AbstractJsonType>();

    /**
     * The static list is read on every lookup, so a type registered here affects every factory,
     * including factories that already exist.
     */
    public static void registerStaticJsonType(AbstractJsonType type) {
        customizedStaticJsonType.add(type);
    }

    // custom type registered by code
    private List<AbstractJsonType> customizedJsonType;

    private final Persistence.PersistenceProfile persistProfile;

    private final Locale locale;

    public static JsonTypeFactory make(Persistence.PersistenceProfile persistProfile,
            List<AbstractJsonType> customizedJsonTypes) {
        return make(persistProfile, customizedJsonTypes, null);
    }

    public static JsonTypeFactory make(Persistence.PersistenceProfile persistProfile,
            List<AbstractJsonType> customizedJsonTypes, Locale locale) {
        return new JsonTypeFactory(persistProfile, customizedJsonTypes, locale);
    }

    private JsonTypeFactory(Persistence.PersistenceProfile persistProfile, List<AbstractJsonType> customizedJsonType,
            Locale locale) {
        this.customizedJsonType = customizedJsonType;
        this.persistProfile = persistProfile;
        this.locale = locale;
    }

    /**
     * Handlers that implement GenericType are tried only for a ParameterizedType, and all others
     * only for a plain Class. So List<String> reaches ListType, while a raw List.class skips it
     * and ends in ObjectType. A wildcard, a type variable, or a parameterized type no generic
     * handler accepts throws UnsupportedOperationException.
     */
    public AbstractJsonType makeTypeFromDeclareClass(Type declareClass) {
        List<AbstractJsonType> typeList = makeTypeList();

        for (AbstractJsonType type : typeList) {
            if (type instanceof GenericType) {
                if (!(declareClass instanceof ParameterizedType)) {
                    continue;
                }
            } else {
                if (!(declareClass instanceof Class<?>)) {
                    continue;
                }
            }

            if (type.matchType(declareClass)) {
                // Built-in handlers are created fresh for each lookup. Custom handler instances
                // are reused, so these fields are overwritten every time one of them matches.
                type.typeFactory = this;
                type.persistProfile = persistProfile;
                type.declareType = declareClass;
                type.locale = locale;
                return type;
            }
        }

        throw new UnsupportedOperationException("Unsupported class: " + declareClass);
    }

    /**
     * declareType stays unset here. This instance suits write and mixinProperties, which work from
     * the object's own class.
     */
    public ObjectType makeObjectType() {
        final ObjectType objectType = new ObjectType();
        objectType.typeFactory = this;
        objectType.persistProfile = persistProfile;
        objectType.locale = locale;
        return objectType;
    }

    private List<AbstractJsonType> makeTypeList() {
        List<AbstractJsonType> typeList = new ArrayList<AbstractJsonType>();
        typeList.add(new EnumType());
        typeList.add(new PrimitiveType());
        typeList.add(new JSONType());
        typeList.add(new DateType());
        typeList.add(new ListType());
        typeList.add(new MapType());
        if (customizedJsonType != null) {
            typeList.addAll(customizedJsonType);
        }
        typeList.addAll(customizedStaticJsonType);
        typeList.add(new ObjectType());
        return typeList;
    }

    /**
     * Creates the list on first use if the factory was made with null. Otherwise it appends to the
     * list that was passed to make.
     */
    public void addCustomizedType(AbstractJsonType type) {
        if (customizedJsonType == null) {
            customizedJsonType = new ArrayList<AbstractJsonType>();
        }
        customizedJsonType.add(type);
    }
}
