package com.qualara.ae.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a file of a {@link FileSystemProvider} that can jump to a position.
 */
public abstract class FsInputStream extends InputStream {

    /**
     * Moves to the byte position (counted from the start of the file).
     */
    public abstract void seek(long position) throws IOException;

    /**
     * @return the current byte position in the file
     */
    public abstract long getPos() throws IOException;

    /**
     * @return the position of the last byte of the file (its length - 1)
     */
    public abstract long getEndPos() throws IOException;
}
