/*
 * Converts java.util.Date values. Under the summary profile a date becomes text in MEDIUM date and
 * SHORT time style for the locale; under any other profile it becomes epoch milliseconds. read
 * mirrors write, so data must be read under the same profile it was written with.
 */
package com.qualara.ac.acjson.type;

import com.qualara.ac.acjson.annotation.Persistence;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DateType extends AbstractJsonType {

    @Override
    public Object write(Object javaObject) {
        if (persistProfile == Persistence.PersistenceProfile.summary) {
            return getFormatter(locale).format((Date) javaObject);
        }
        return ((Date) javaObject).getTime();
    }

    @Override
    public Object read(Object jsonValue) {
        if (persistProfile == Persistence.PersistenceProfile.summary) {
            try {
                // Without a locale, parsing and formatting both use the JVM default locale.
                return getFormatter(locale).parse((String) jsonValue);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Unsupported date format:" + jsonValue.toString());
            }
        }
        // The cast requires the JSON value to be a Long, which is the form write produces.
        return new Date((Long) jsonValue);
    }

    @Override
    protected boolean matchType(Type parameterClass) {
        // Subclasses of Date also match, but read always returns a plain Date.
        return Date.class.isAssignableFrom((Class<?>) parameterClass);
    }

    /**
     * Unlike getFormatter, this static helper always uses the JVM default locale.
     */
    public static String format(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    private DateFormat getFormatter(Locale locale) {
        if (locale == null) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        } else {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        }
    }

}
