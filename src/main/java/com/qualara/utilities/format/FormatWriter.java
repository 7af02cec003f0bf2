package com.qualara.utilities.format;

import javax.xml.stream.XMLStreamException;

/**
 * Something that writes its own state to a target of type T: an XMLStreamWriter for XML forms
 * (the data model, parameters), a DataOutput for binary settings (job runners).
 *
 * @param <T>
 *            the kind of target
 */
public interface FormatWriter<T> {

    /**
     * Writes the state at the target's current position.
     *
     * @throws XMLStreamException
     *             when an XML target fails; writers to other targets report their failures
     *             unchecked
     */
    void write(T output) throws XMLStreamException;
}
