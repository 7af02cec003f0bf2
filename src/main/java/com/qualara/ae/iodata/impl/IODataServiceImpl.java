/*
 * Keeps parser classes and writer classes in two separate registries, and each public method hands
 * its call to the matching one. A registry holds two maps: one by exact name and one by trimmed,
 * lower-cased MIME type. Both can point at the same class. Registering a name first removes what
 * that name held, then maps each usable MIME type, so the last class to claim a MIME type wins.
 * Lookups try the name before the MIME type. Creating an instance looks the class up and calls its
 * public no-argument constructor.
 */
package com.qualara.ae.iodata.impl;

import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * In-memory IODataService: one table for parsers and one for writers, each keeping the classes by
 * name and by MIME type. MIME types are matched without regard to case; names exactly.
 */
public class IODataServiceImpl implements IODataService {

    /**
     * Parsers and writers have separate tables, so a parser and a writer may share a name such as
     * "csv" without clashing.
     */
    private final Registry<Parser> parsers = new Registry<Parser>(Parser.class, "parser"); //$NON-NLS-1$

    private final Registry<Writer> writers = new Registry<Writer>(Writer.class, "writer"); //$NON-NLS-1$

    @Override
    public void registerParser(String name, Collection<String> mimeTypes, Class<? extends Parser> parserClass) {
        parsers.register(name, mimeTypes, parserClass);
    }

    @Override
    public void unregisterParser(String name) {
        parsers.unregister(name);
    }

    @Override
    public Class<? extends Parser> getParserClass(String nameOrMimeType) {
        return parsers.lookup(nameOrMimeType);
    }

    @Override
    public Parser createParser(String nameOrMimeType) {
        return parsers.create(nameOrMimeType);
    }

    @Override
    public Set<String> getParserNames() {
        return parsers.names();
    }

    @Override
    public void registerWriter(String name, Collection<String> mimeTypes, Class<? extends Writer> writerClass) {
        writers.register(name, mimeTypes, writerClass);
    }

    @Override
    public void unregisterWriter(String name) {
        writers.unregister(name);
    }

    @Override
    public Class<? extends Writer> getWriterClass(String nameOrMimeType) {
        return writers.lookup(nameOrMimeType);
    }

    @Override
    public Writer createWriter(String nameOrMimeType) {
        return writers.create(nameOrMimeType);
    }

    @Override
    public Set<String> getWriterNames() {
        return writers.names();
    }

    /**
     * Classes of one kind (parsers or writers) by name and by MIME type.
     */
    private static final class Registry<T> {
        private final Class<T> kind;
        private final String label;
        /**
         * Several names and several MIME types may map to one class; the keys of byMimeType are
         * always stored normalized.
         */
        private final Map<String, Class<? extends T>> byName = new HashMap<String, Class<? extends T>>();
        private final Map<String, Class<? extends T>> byMimeType = new HashMap<String, Class<? extends T>>();

        Registry(Class<T> kind, String label) {
            this.kind = kind;
            this.label = label;
        }

        /**
         * Both checks run before anything changes, so a rejected call leaves the table as it was.
         * Null and empty MIME types are skipped; for example [" Text/CSV ", "", null] maps only
         * "text/csv".
         */
        synchronized void register(String name, Collection<String> mimeTypes, Class<? extends T> cls) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A " + label + " needs a name"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (cls == null || !kind.isAssignableFrom(cls)) {
                throw new IllegalArgumentException("Cannot register " + label + " '" + name //$NON-NLS-1$ //$NON-NLS-2$
                        + "': " + cls + " is not a " + kind.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Clearing the old entry first removes the MIME types of the class this name held
            // before, unless another name still holds that class. Re-registering with fewer types
            // therefore leaves no stale ones behind.
            unregister(name);
            byName.put(name, cls);
            if (mimeTypes != null) {
                for (String mimeType : mimeTypes) {
                    if (mimeType != null && !mimeType.isEmpty()) {
                        byMimeType.put(normalize(mimeType), cls);
                    }
                }
            }
        }

        synchronized void unregister(String name) {
            Class<? extends T> cls = byName.remove(name);
            if (cls == null) {
                return;
            }
            // The class may still be registered under another name; its MIME types then stay.
            if (byName.containsValue(cls)) {
                return;
            }
            // Classes are compared by identity, and every MIME entry still pointing at the removed
            // class is dropped, whichever registration added it.
            for (Iterator<Map.Entry<String, Class<? extends T>>> it = byMimeType.entrySet().iterator(); it.hasNext();) {
                if (it.next().getValue() == cls) {
                    it.remove();
                }
            }
        }

        /**
         * The name wins: for a key that is both a name and a MIME type, the class under the name
         * is returned. Names match exactly, so "CSV" can only find a MIME entry.
         */
        synchronized Class<? extends T> lookup(String key) {
            if (key == null) {
                return null;
            }
            Class<? extends T> cls = byName.get(key);
            if (cls == null) {
                cls = byMimeType.get(normalize(key));
            }
            return cls;
        }

        /**
         * Not synchronized itself: only the lookup holds the lock. A class unregistered between
         * the lookup and the constructor call is still instantiated.
         */
        T create(String key) {
            Class<? extends T> cls = lookup(key);
            if (cls == null) {
                throw new IllegalArgumentException("No " + label + " registered for '" + key + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            try {
                return cls.getConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("Cannot create " + label + " " + cls.getName() //$NON-NLS-1$ //$NON-NLS-2$
                        + ": " + e.getCause(), e.getCause()); //$NON-NLS-1$
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + label + " " + cls.getName() //$NON-NLS-1$ //$NON-NLS-2$
                        + ": " + e, e); //$NON-NLS-1$
            }
        }

        synchronized Set<String> names() {
            // A sorted copy, so callers get a snapshot in alphabetical order that later
            // registrations do not change and that they cannot modify.
            return Collections.unmodifiableSet(new TreeSet<String>(byName.keySet()));
        }

        private static String normalize(String mimeType) {
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            return mimeType.trim().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
