package com.qualara.utilities.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Stream helpers: quiet closing, copying, reading whole streams, writing files and unpacking zip
 * files.
 */
public final class IOUtils {

    private static final Logger log = Logger.getLogger(IOUtils.class);

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /**
     * Closes the argument, if not null. A failure to close is logged (debug) and swallowed, so
     * this can be called from finally blocks.
     */
    public static void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Failure closing " + closeable, e); //$NON-NLS-1$
        }
    }

    /**
     * Closes every argument in order, skipping nulls; a failure to close one does not stop the
     * others.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null)
            return;
        for (Closeable closeable : closeables)
            close(closeable);
    }

    /**
     * Copies everything from in to out through a buffer of bufSize bytes and flushes out.
     *
     * @param close when true both streams are closed afterwards, also when the copy fails
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, int bufSize, boolean close) throws IOException {
        try {
            byte[] buffer = new byte[bufSize > 0 ? bufSize : DEFAULT_BUFFER_SIZE];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) > -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            out.flush();
            return total;
        } finally {
            if (close) {
                close(in);
                if (out != null)
                    out.close();
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String stringify(InputStream in) throws IOException {
        return new String(toRawBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] toRawBytes(InputStream in) throws IOException {
        return toRawBytes(in, DEFAULT_BUFFER_SIZE, true);
    }

    /**
     * Reads the stream to its end through a buffer of bufSize bytes.
     *
     * @param close whether to close the stream afterwards (also when reading fails)
     */
    public static byte[] toRawBytes(InputStream in, int bufSize, boolean close) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufSize > 0 ? bufSize : DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > -1)
                baos.write(buffer, 0, read);
            return baos.toByteArray();
        } finally {
            if (close)
                close(in);
        }
    }

    /**
     * Writes the bytes as the file, replacing its content.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the stream's content as the file, replacing its content, and closes the stream.
     */
    public static void writeFile(File file, InputStream in) throws IOException {
        OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            close(in);
            throw e;
        }
        copyStream(in, out, DEFAULT_BUFFER_SIZE, true);
    }

    /**
     * Unpacks the zip file into targetFolder (created when missing), keeping the folder structure
     * of the entries. Entries whose path would leave targetFolder (e.g. "../x") are refused with
     * an IOException.
     */
    public static void unzip(File zipFile, File targetFolder) throws IOException {
        if (!targetFolder.isDirectory() && !targetFolder.mkdirs())
            throw new IOException("Cannot create folder " + targetFolder); //$NON-NLS-1$
        String root = targetFolder.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(targetFolder, entry.getName());
                String canonical = target.getCanonicalPath();
                if (!(canonical + File.separator).startsWith(root))
                    throw new IOException("Zip entry outside of the target folder: " + entry.getName()); //$NON-NLS-1$
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs())
                        throw new IOException("Cannot create folder " + target); //$NON-NLS-1$
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create folder " + parent); //$NON-NLS-1$
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int read;
                    while ((read = zis.read(buffer)) > -1)
                        out.write(buffer, 0, read);
                } finally {
                    out.close();
                }
                if (entry.getTime() != -1)
                    target.setLastModified(entry.getTime());
            }
        } finally {
            zis.close();
        }
    }
}
