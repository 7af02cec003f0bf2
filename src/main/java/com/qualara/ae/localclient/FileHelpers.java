package com.qualara.ae.localclient;

import com.qualara.utilities.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * File helpers of the engine's local client.
 */
public final class FileHelpers {

    private FileHelpers() {
    }

    /**
     * Writes the container read from in to the local file path; closes in.
     */
    public static void copyContainerToLocal(InputStream in, String path) {
        try {
            IOUtils.copyStream(in, new FileOutputStream(path), 32 * 1024, true);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot copy the container to " + path, e);
        } finally {
            IOUtils.close(in);
        }
    }
}
