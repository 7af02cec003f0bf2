package com.qualara.ac.acbase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes its output (a JSON or binary document, say) to a stream, for example
 * into a container entry.
 */
public interface StreamExportor {

    /**
     * Writes the output to os; os is not closed.
     */
    void export(OutputStream os) throws IOException;
}
