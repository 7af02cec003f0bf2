package com.qualara.utilities.format;

import javax.xml.stream.XMLStreamException;

/**
 * Something that reads its own state from a source of type T, the counterpart of
 * {@link FormatWriter}: what write put out, read takes back in.
 *
 * @param <T>
 *            the kind of source
 */
public interface FormatReader<T> {

    /**
     * Replaces the state with what the source holds at its current position.
     *
     * @throws XMLStreamException
     *             when an XML source fails or holds something else; readers of other sources
     *             report their failures unchecked
     */
    void read(T input) throws XMLStreamException;
}
