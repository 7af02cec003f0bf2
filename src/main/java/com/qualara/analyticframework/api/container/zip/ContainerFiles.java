package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Moves containers between files and the framework: a zip container file is read as it is, any
 * other file (a PMML or StatXML document, a data model XML, JSON, CSV ...) is wrapped as a
 * container with one entry holding the file, and a container is stored as a zip file that
 * {@link #readContainer(File)} reads back - so one run's output container can be the next run's
 * input.
 */
public final class ContainerFiles {

    /** Mime type of XML documents that are neither PMML, StatXML nor a data model. */
    public static final String APPLICATION_XML = "application/xml"; //$NON-NLS-1$

    /**
     * The name of the entry that holds a data model in the program's containers.
     */
    public static final String DATA_MODEL_ENTRY = "DataModel.xml"; //$NON-NLS-1$

    private static final int SNIFF_BYTES = 4096;

    private ContainerFiles() {
    }

    /**
     * @return true when the file starts like a zip file (a local entry header, or the end record
     *         of an empty zip)
     */
    public static boolean isZipFile(File file) {
        byte[] head = readHead(file, 4);
        return head.length == 4 && head[0] == 'P' && head[1] == 'K'
                && ((head[2] == 3 && head[3] == 4) || (head[2] == 5 && head[3] == 6));
    }

    /**
     * A zip file is read as a container as it is; any other file becomes a one-entry container
     * (see {@link #wrapFile(File, String)}) whose entry mime type is guessed from the content
     * (see {@link #guessMimeType(File)}).
     */
    public static ReadableContainer readContainer(File file) {
        return readContainer(file, null);
    }

    /**
     * Like {@link #readContainer(File)}, but a file that is not a zip container is wrapped with
     * the given entry mime type (null: guessed).
     */
    public static ReadableContainer readContainer(File file, String mimeType) {
        if (!file.isFile())
            throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, "no such file: " + file); //$NON-NLS-1$
        if (isZipFile(file))
            return new ZipReadContainer(file.getAbsolutePath());
        return wrapFile(file, mimeType == null ? guessMimeType(file) : mimeType);
    }

    /**
     * Wraps a plain file as an in-memory container with one entry: the entry is named like the
     * file and has the attribute "mime-type"; the container is named like the file without its
     * extension and carries the same "mime-type". For example model.xml holding PMML gives the
     * container "model" with the entry "model.xml" of mime type
     * MimeType.APPLICATION_VND_SPSS_PMML_XML. A data model's entry is named DATA_MODEL_ENTRY, as
     * in the containers the program writes, whatever the file is called.
     */
    public static ReadableContainer wrapFile(File file, String mimeType) {
        String entryName = entryName(file.getName(), mimeType);
        String containerName = stripExtension(file.getName());
        MetaData attrs = new MetaData(new Tuple2<String, String>(ContainerMetaData.MIME_TYPE, mimeType));
        ZipMemoryWriteContainer container = new ZipMemoryWriteContainer(containerName, attrs);
        InputStream in = null;
        try {
            container.open();
            OutputStream os = container.createEntry(new ContainerEntry(entryName, attrs));
            in = new BufferedInputStream(new FileInputStream(file));
            copy(in, os);
            os.close();
            container.close();
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_CONTAINER, file.getPath(), e);
        } finally {
            closeQuietly(in);
        }
        return container.asReadableContainer();
    }

    /**
     * Guesses the mime type of a plain file from its first bytes: an XML document whose root
     * element is PMML, StatXML or DataModel gives the PMML, StatXML or data model mime type, other
     * XML gives "application/xml", a document starting with '{' or '[' gives JSON, a ".csv" file
     * gives TEXT_CSV and anything else APPLICATION_VND_SPSS_DATA_BIN.
     */
    public static String guessMimeType(File file) {
        String head = new String(readHead(file, SNIFF_BYTES), java.nio.charset.StandardCharsets.UTF_8);
        String text = head.startsWith("\uFEFF") ? head.substring(1) : head; //$NON-NLS-1$
        String trimmed = text.trim();
        if (trimmed.startsWith("<")) { //$NON-NLS-1$
            String root = rootElement(trimmed);
            if (root != null) {
                String local = root.contains(":") ? root.substring(root.indexOf(':') + 1) : root; //$NON-NLS-1$
                if (local.equals("PMML")) //$NON-NLS-1$
                    return MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType();
                if (local.equalsIgnoreCase("StatXML")) //$NON-NLS-1$
                    return MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType();
                if (local.equalsIgnoreCase("DataModel")) //$NON-NLS-1$
                    return MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType();
            }
            return APPLICATION_XML;
        }
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) //$NON-NLS-1$ //$NON-NLS-2$
            return MimeType.APPLICATION_JSON.getMimeType();
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".csv")) //$NON-NLS-1$
            return MimeType.TEXT_CSV.getMimeType();
        return MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType();
    }

    /**
     * Stores the container (its asInputStream bytes) as the file, replacing an existing one and
     * creating missing parent folders.
     */
    public static void writeContainer(ReadableContainer container, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
                throw new IOException("Cannot create folder " + parent); //$NON-NLS-1$
            in = container.asInputStream();
            out = new BufferedOutputStream(new FileOutputStream(file));
            copy(in, out);
            out.close();
            out = null;
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_CLOSE_CONTAINER, file.getPath(), e);
        } finally {
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the failure that got us here is reported
                }
            }
        }
    }

    /**
     * Writes every entry of the container as a file under folder (entry names may contain
     * folders; names that would leave folder, e.g. through "..", are refused). Folder entries
     * (names ending in "/") become folders.
     *
     * @return the files written
     */
    public static List<File> extractEntries(ReadableContainer container, File folder) {
        List<File> written = new ArrayList<File>();
        container.open();
        try {
            for (String name : container.getEntriesSet()) {
                for (String part : name.split("[/\\\\]")) { //$NON-NLS-1$
                    if ("..".equals(part)) //$NON-NLS-1$
                        throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY,
                                "entry outside of the target folder: " + name); //$NON-NLS-1$
                }
                File target = new File(folder, name);
                if (name.endsWith("/")) { //$NON-NLS-1$
                    target.mkdirs();
                    continue;
                }
                ContainerReadEntry entry = container.getEntry(name);
                if (entry == null)
                    continue;
                File parent = target.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                InputStream in = entry.getData();
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(target));
                    copy(in, out);
                } catch (IOException e) {
                    throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY, name, e);
                } finally {
                    closeQuietly(in);
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY, name, e);
                        }
                    }
                }
                written.add(target);
            }
        } finally {
            container.close();
        }
        return written;
    }

    private static String rootElement(String xml) {
        int pos = 0;
        while (true) {
            int lt = xml.indexOf('<', pos);
            if (lt < 0 || lt + 1 >= xml.length())
                return null;
            char c = xml.charAt(lt + 1);
            if (c == '?') {
                int end = xml.indexOf("?>", lt); //$NON-NLS-1$
                if (end < 0)
                    return null;
                pos = end + 2;
            } else if (xml.startsWith("<!--", lt)) { //$NON-NLS-1$
                int end = xml.indexOf("-->", lt); //$NON-NLS-1$
                if (end < 0)
                    return null;
                pos = end + 3;
            } else if (c == '!') {
                int end = xml.indexOf('>', lt);
                if (end < 0)
                    return null;
                pos = end + 1;
            } else {
                int end = lt + 1;
                while (end < xml.length() && !Character.isWhitespace(xml.charAt(end)) && xml.charAt(end) != '>'
                        && xml.charAt(end) != '/')
                    end++;
                return xml.substring(lt + 1, end);
            }
        }
    }

    /**
     * The entry name for a plain file of the given mime type: DATA_MODEL_ENTRY for a data model,
     * else name.
     */
    public static String entryName(String name, String mimeType) {
        return MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType().equals(mimeType) ? DATA_MODEL_ENTRY : name;
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static byte[] readHead(File file, int max) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[max];
            int total = 0;
            int read;
            while (total < max && (read = in.read(buf, total, max - total)) > -1)
                total += read;
            byte[] head = new byte[total];
            System.arraycopy(buf, 0, head, 0, total);
            return head;
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, file.getPath(), e);
        } finally {
            closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = in.read(buffer)) > -1)
            out.write(buffer, 0, read);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }
}
