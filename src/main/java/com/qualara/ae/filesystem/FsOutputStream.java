package com.qualara.ae.filesystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream into a file of a {@link FileSystemProvider}. Writes, flush and close go to the
 * file system's own stream.
 */
public class FsOutputStream extends OutputStream {

    private final OutputStream out;

    public FsOutputStream(OutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("FsOutputStream needs a stream"); //$NON-NLS-1$
        }
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
