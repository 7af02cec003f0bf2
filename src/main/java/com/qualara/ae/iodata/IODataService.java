package com.qualara.ae.iodata;

import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;

import java.util.Collection;
import java.util.Set;

/**
 * Registry of the data parsers and writers the engine knows. Parser and writer modules register
 * their class under a name and under each MIME type (or plain extension such as "csv") they
 * handle; callers look a class up by either and create instances of it.
 * <p>
 * A lookup key is first matched against the registered names, then against the MIME types.
 * When two classes claim the same MIME type, the one registered last wins.
 */
public interface IODataService {

    /**
     * Registers a parser class under a name and its MIME types, replacing an earlier
     * registration under the same name.
     */
    void registerParser(String name, Collection<String> mimeTypes, Class<? extends Parser> parserClass);

    /**
     * Removes the parser registered under the name, and the MIME types that still point at its
     * class. Unknown names are ignored.
     */
    void unregisterParser(String name);

    /**
     * @param nameOrMimeType a parser name ("delimited_parser") or a MIME type ("text/csv", "csv")
     * @return the parser class or null when none is registered for the key
     */
    Class<? extends Parser> getParserClass(String nameOrMimeType);

    /**
     * Creates a new, uninitialised parser.
     *
     * @param nameOrMimeType a parser name or MIME type
     * @throws IllegalArgumentException when no parser is registered for the key or it cannot be
     *         instantiated
     */
    Parser createParser(String nameOrMimeType);

    /**
     * @return the names of the registered parsers
     */
    Set<String> getParserNames();

    /**
     * Registers a writer class under a name and its MIME types, replacing an earlier registration
     * under the same name.
     */
    void registerWriter(String name, Collection<String> mimeTypes, Class<? extends Writer> writerClass);

    /**
     * Removes the writer registered under the name, and the MIME types that still point at its
     * class. Unknown names are ignored.
     */
    void unregisterWriter(String name);

    /**
     * @param nameOrMimeType a writer name ("csv") or a MIME type ("text/csv")
     * @return the writer class or null when none is registered for the key
     */
    Class<? extends Writer> getWriterClass(String nameOrMimeType);

    /**
     * Creates a new, uninitialised writer.
     *
     * @param nameOrMimeType a writer name or MIME type
     * @throws IllegalArgumentException when no writer is registered for the key or it cannot be
     *         instantiated
     */
    Writer createWriter(String nameOrMimeType);

    /**
     * @return the names of the registered writers
     */
    Set<String> getWriterNames();
}
