/*
 * Holds a job's string settings in a Properties table and offers typed reads with defaults,
 * comma-separated arrays, iteration as key/value pairs, and Externalizable serialization. Writes
 * through the put methods skip null keys and values, while the constructors and putAll pass
 * entries directly to the table.
 */
package com.qualara.mapreduce.job;

import com.qualara.mapreduce.Pair;
import com.qualara.utilities.strings.StringUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class JobProperties implements Iterable<Pair<String, String>>, Externalizable
{
    protected Properties props;

    public JobProperties()
    {
        props = new Properties();
    }

    /**
     * Pairs go straight into the Properties table, which as a Hashtable rejects null keys or
     * values with a NullPointerException.
     */
    @SafeVarargs
    public JobProperties(Pair<String, String>... props)
    {
        this.props = new Properties();
        for (Pair<String, String> pair : props)
        {
            this.props.put(pair.getKey(), pair.getValue());
        }
    }

    public JobProperties(Iterator<Map.Entry<String, String>> props)
    {
        this.props = new Properties();

        while (props.hasNext())
        {
            Map.Entry<String, String> entry = props.next();
            this.props.put(entry.getKey(), entry.getValue());
        }
    }

    public JobProperties(Collection<Pair<String, String>> props)
    {
        this.props = new Properties();
        for (Pair<String, String> pair : props)
        {
            this.props.put(pair.getKey(), pair.getValue());
        }
    }

    public String get(String name)
    {
        return props.getProperty(name);
    }

    public String get(String name, String defaultValue)
    {
        // A missing key returns defaultValue; a present key returns its stored value, even an
        // empty one.
        return props.getProperty(name) == null ? defaultValue : props.getProperty(name);
    }

    public String[] array(String name)
    {
        return array(name, null);
    }

    public String[] array(final String name, final String[] defaultValue)
    {
        final String value = get(name);
        if (value != null)
        {
            // Splits on commas and drops whitespace around them, so "a, b ,c" gives ["a","b","c"].
            return value.split("\\s*,\\s*");
        }
        return defaultValue;
    }

    public int getInt(String name, int defaultValue)
    {
        // A present but non-numeric value throws NumberFormatException rather than falling back to
        // the default.
        return props.getProperty(name) == null ? defaultValue : Integer.valueOf(props.getProperty(name));
    }

    public long getLong(String name, long defaultValue)
    {
        return props.getProperty(name) == null ? defaultValue : Long.valueOf(props.getProperty(name));
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        // Boolean.valueOf returns true only for "true" ignoring case; any other present value
        // gives false, not the default.
        return props.getProperty(name) == null ? defaultValue : Boolean.valueOf(props.getProperty(name));
    }

    @Override
    public Iterator<Pair<String, String>> iterator()
    {
        return new Iterator<Pair<String, String>>()
        {

            // Keys come in Properties table order, not insertion order.
            Iterator<Object> keys = props.keySet().iterator();

            public boolean hasNext()
            {
                return keys.hasNext();
            }

            public Pair<String, String> next()
            {
                Object next = keys.next();
                String key = next.toString();

                // The value is looked up when next() is called, so a change made during iteration
                // is seen.
                return new Pair<String, String>(key, JobProperties.this.get(key));
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void put(Pair<String, String>... props)
    {
        if (props != null)
        {
            for (Pair<String, String> pair : props)
            {
                put(pair.getKey(), pair.getValue());
            }
        }
    }

    public void put(String key, String value)
    {
        // Null keys or values are skipped silently instead of reaching the table.
        if (key != null && value != null)
        {
            props.put(key, value);
        }
    }

    public void put(String key, long value)
    {
        if (key != null)
        {
            props.put(key, String.valueOf(value));
        }
    }

    public void put(String key, boolean value)
    {
        if (key != null)
        {
            props.put(key, String.valueOf(value));
        }
    }

    public void putAll(Map<String, String> props)
    {
        this.props.putAll(props);
    }

    public void putArray(String key, String[] value)
    {
        if (key != null && value != null)
        {
            // Stored as the joined string with a comma separator, which array() splits back apart.
            props.put(key, StringUtils.arrayToString(value, ","));
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[");

        Iterator<Object> keys = props.keySet().iterator();

        while (keys.hasNext())
        {
            Object next = keys.next();
            String key = next.toString();

            // Produces text such as [["k","v"]["k2","v2"]], with no escaping of quotes inside keys
            // or values.
            sb.append("[\"").append(key).append("\",\"").append(get(key)).append("\"]");
        }

        sb.append("]");

        return sb.toString();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The format is a count followed by UTF key/value pairs, which readExternal reads back in
        // the same order.
        out.writeInt(props.size());

        Iterator<Object> keys = props.keySet().iterator();

        while (keys.hasNext())
        {
            Object next = keys.next();

            String key = next.toString();

            out.writeUTF(key);
            out.writeUTF(props.getProperty(key));
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int size = in.readInt();

        // A new table replaces the old one, so entries held before the read are discarded.
        props = new Properties();

        for (int i = 0; i < size; i++)
        {
            String key = in.readUTF();
            String value = in.readUTF();

            props.setProperty(key, value);
        }
    }

}
