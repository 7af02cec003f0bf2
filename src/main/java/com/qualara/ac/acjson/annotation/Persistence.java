package com.qualara.ac.acjson.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the bean properties of a class that the JSON reader and writer persist. Each name is a
 * property with a getter and setter pair ("value" means getValue/setValue). A class lists only its
 * own properties; PersistenceUtility adds those of annotated superclasses in front of them.
 * <p>
 * The storage profile uses {@link #props()}. The summary and detail profiles use their own lists;
 * a list that holds just "." (the default) falls back to props.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistence {

    /**
     * The views under which an object can be written and read.
     */
    public enum PersistenceProfile {
        /** Everything needed to rebuild the object. */
        storage,
        /** A short form for display; dates are written as text. */
        summary,
        /** The long form for display. */
        detail
    }

    /** Properties persisted by the storage profile (and by the others when they list "."). */
    String[] props();

    /** Properties of the summary profile; "." means the storage list. */
    String[] summary() default { "." };

    /** Properties of the detail profile; "." means the storage list. */
    String[] detail() default { "." };
}
