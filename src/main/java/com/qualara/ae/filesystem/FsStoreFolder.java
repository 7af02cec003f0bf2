package com.qualara.ae.filesystem;

import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder of the engine's file system holding entries by key, one file per entry: the common
 * core of the engine's file system stores (data converters, history, objects). A key may hold any
 * characters: the file name is the key with every character but letters, digits, '_' and '-'
 * written as %XX (its UTF-8 bytes), followed by the store's suffix, e.g. key "sales 2024" with
 * suffix ".conv" is the file "sales%202024.conv".
 * <p>
 * The file system is looked up through the supplier at each operation, so a store works as soon
 * as a FileSystemProvider service is registered.
 */
public class FsStoreFolder {

    /**
     * Gives the file system provider to use.
     */
    public interface ProviderSupplier {
        FileSystemProvider get();
    }

    private final ProviderSupplier provider;
    private final Path folder;
    private final String suffix;

    /**
     * @param provider gives the file system provider for each operation
     * @param folder the folder the entries are kept in (created on the first put)
     * @param suffix the file name suffix of the entries, e.g. ".conv"
     */
    public FsStoreFolder(ProviderSupplier provider, Path folder, String suffix) {
        this.provider = provider;
        this.folder = folder;
        this.suffix = suffix == null ? "" : suffix; //$NON-NLS-1$
    }

    /**
     * Keeps the entry, replacing an entry of the same key.
     */
    public void put(String key, byte[] content) throws FileSystemException {
        FileSystemProvider fs = provider.get();
        fs.createFolder(folder, true);
        fs.createFile(new ByteArrayInputStream(content), pathOf(key), true);
    }

    /**
     * @return the entry's content, or null when there is no entry of the key
     */
    public byte[] get(String key) throws FileSystemException {
        FileSystemProvider fs = provider.get();
        Path path = pathOf(key);
        if (!fs.exists(path)) {
            return null;
        }
        InputStream in = fs.readFile(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IOUtils.copyStream(in, bytes, 8192, false);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new FileSystemException(com.qualara.ae.codes.ApplicationCode.UNKNOWN_ERROR, e);
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * @return the keys of all entries, sorted; empty when the folder does not exist yet
     */
    public List<String> keys() throws FileSystemException {
        FileSystemProvider fs = provider.get();
        List<String> keys = new ArrayList<String>();
        if (!fs.exists(folder)) {
            return keys;
        }
        for (Path name : fs.readFolder(folder)) {
            String fileName = name.lastPart();
            if (fileName.endsWith(suffix) && fileName.length() > suffix.length()) {
                String key = decode(fileName.substring(0, fileName.length() - suffix.length()));
                if (key != null) {
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys);
        return keys;
    }

    /**
     * @return when the entry was last kept, millis since 1970, or -1 when there is none
     */
    public long lastModified(String key) throws FileSystemException {
        FileSystemProvider fs = provider.get();
        Path path = pathOf(key);
        if (!fs.exists(path)) {
            return -1;
        }
        return fs.getMetaData(path).getLastModified();
    }

    /**
     * Deletes the entry.
     *
     * @return true when an entry was there and is gone
     */
    public boolean delete(String key) throws FileSystemException {
        FileSystemProvider fs = provider.get();
        Path path = pathOf(key);
        if (!fs.exists(path)) {
            return false;
        }
        return fs.delete(path).isEmpty();
    }

    /**
     * @return the file of the key's entry
     */
    public Path pathOf(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A store entry needs a key"); //$NON-NLS-1$
        }
        return folder.appendPart(encode(key) + suffix);
    }

    /**
     * @return the key as a file name: letters, digits, '_' and '-' kept, every other byte %XX
     */
    public static String encode(String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * @return the key of a file name, or null when the name is no encoded key
     */
    static String decode(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%') {
                if (i + 2 >= name.length()) {
                    return null;
                }
                int hi = Character.digit(name.charAt(i + 1), 16);
                int lo = Character.digit(name.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                bytes.write((hi << 4) | lo);
                i += 2;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                bytes.write(c);
            } else {
                return null;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
