/*
 * Tests the HDFS file system module as the engine boots it. Boot registers a FileSystemProvider
 * with the ServiceRegistrar and a health MBean with the platform MBean server, and release removes
 * both. The provider is exercised on absolute local paths under a JUnit temporary directory:
 * create, list, full and ranged reads, metadata, error codes, rename and delete. Boot is also
 * shown to replace an "{aes}"-prefixed hdfs.password in Config with its decrypted value while
 * leaving a plain value unchanged. Finally, the SASL retry wrapper is tested: it calls the wrapped
 * provider a second time when the failure's cause is a SaslException, and only once otherwise.
 */
package com.qualara.ae.filesystem.hdfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.filesystem.hdfs.impl.HdfsFileSystemProvider;
import com.qualara.ae.filesystem.hdfs.impl.HdfsSaslExceptionRetriableProvider;
import com.qualara.ae.filesystem.hdfs.monitoring.HadoopDistributedFileSystemHealthStatusMonitor;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.management.ObjectName;
import javax.security.sasl.SaslException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HDFS module booted as the engine boots it, its provider used on Hadoop's local file system.
 */
class HdfsFileSystemModuleTest {

    @TempDir
    File tmp;

    @Test
    void filesAreWrittenListedReadAndDeletedThroughTheRegisteredProvider() throws Exception {
        HdfsFileSystemModule module = new HdfsFileSystemModule();
        module.boot();
        try {
            // The registered service hands out the provider through getInstance(); every call in
            // this test goes through that one instance.
            FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance();
            // An absolute local path, so what the provider writes can be checked on the local disk
            // with java.io.File.
            Path dir = new Path(tmp.getAbsolutePath()).appendPart("data");
            fs.createFolder(dir, false);
            OutputStream out = fs.createFile(dir.appendPart("a.txt"), false);
            out.write("0123456789".getBytes(StandardCharsets.UTF_8));
            // Closing the stream completes the write before the folder is listed and the file is
            // read.
            out.close();
            // The InputStream overload writes the six bytes of "second" as b.txt.
            fs.createFile(new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)), dir.appendPart("b.txt"), false);

            // sortedNames sorts the listed names, so the check does not depend on the order
            // readFolder returns.
            assertEquals(Arrays.asList("a.txt", "b.txt"), sortedNames(fs, dir));
            assertEquals("0123456789", read(fs.readFile(dir.appendPart("a.txt"))));
            // offset 3, length 4
            assertEquals("3456", read(fs.readFile(dir.appendPart("a.txt"), 3, 4)));
            // "0123456789" is ten bytes.
            assertEquals(10, fs.getMetaData(dir.appendPart("a.txt")).getSize());
            assertTrue(fs.getMetaData(dir).isDir());
            // The folder size is the sum of its files: 10 bytes for a.txt plus 6 for b.txt gives
            // 16.
            assertEquals(16, fs.getMetaData(dir).getFolderSize());
            assertTrue(new File(tmp, "data/a.txt").isFile(), "the file is on the local disk");

            // Creating a.txt again with false as the last argument fails, and the error is
            // identified by its ApplicationCode rather than its message.
            FileSystemException exists = assertThrows(FileSystemException.class,
                    () -> fs.createFile(new ByteArrayInputStream(new byte[1]), dir.appendPart("a.txt"), false));
            assertEquals(ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS.getCode(), exists.getLocMsg().getCode());
            FileSystemException missing = assertThrows(FileSystemException.class, () -> fs.readFile(dir.appendPart("none.txt")));
            assertEquals(ApplicationCode.FILESYSTEM_FILE_NOT_FOUND.getCode(), missing.getLocMsg().getCode());

            // rename takes only the new last name, and the file stays in the same folder.
            assertTrue(fs.rename(dir.appendPart("b.txt"), "c.txt", false));
            assertEquals(Arrays.asList("a.txt", "c.txt"), sortedNames(fs, dir));
            // Deleting the folder removes it together with its two files; the returned collection
            // is empty here.
            assertTrue(fs.delete(dir).isEmpty());
            assertFalse(fs.exists(dir));
        } finally {
            module.release();
        }
        // Once released, the registrar holds no FileSystemProvider at all.
        assertNull(ServiceRegistrar.get().getServiceOrNull(FileSystemProvider.class));
    }

    @Test
    void aRangeReadByteByByteEndsAtTheRequestedLength() throws Exception {
        HdfsFileSystemModule module = new HdfsFileSystemModule();
        module.boot();
        try {
            FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance();
            Path file = new Path(tmp.getAbsolutePath()).appendPart("digits.txt");
            fs.createFile(new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)), file, false);
            // offset 3, length 4, one byte at a time
            InputStream in = fs.readFile(file, 3, 4);
            StringBuilder read = new StringBuilder();
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    read.append((char) b);
                }
            } finally {
                in.close();
            }
            assertEquals("3456", read.toString());
        } finally {
            module.release();
        }
    }

    @Test
    void bootPublishesTheHealthMBeanAndReleaseTakesItAway() throws Exception {
        // The MBean is looked up by the module's published object name constant.
        ObjectName name = new ObjectName(HadoopDistributedFileSystemHealthStatusMonitor.OBJECT_NAME);
        HdfsFileSystemModule module = new HdfsFileSystemModule();
        module.boot();
        try {
            assertEquals("OK", ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Status"));
            assertEquals("file:///", ManagementFactory.getPlatformMBeanServer().getAttribute(name, "FileSystemUri"));
        } finally {
            module.release();
        }
        // Release unregisters the MBean; it is no longer present under that name.
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }

    @Test
    void bootDecryptsAnEncryptedHdfsPassword() throws Exception {
        Properties settings = new Properties();
        // encryptKeystorePassword below needs the master secret loaded into Config first.
        settings.setProperty(EncryptKeystorePassword.MASTER_SECRET, "test-master-secret");
        Config.load(settings);
        String encrypted = EncryptKeystorePassword.encryptKeystorePassword("s3cret");
        // Encrypted values carry the "{aes}" prefix, which boot looks for.
        assertTrue(encrypted.startsWith("{aes}"));
        settings = new Properties();
        settings.setProperty("hdfs.password", encrypted);
        Config.load(settings);
        HdfsFileSystemModule module = new HdfsFileSystemModule();
        module.boot();
        module.release();
        // After boot, Config holds the decrypted value in place of the encrypted one.
        assertEquals("s3cret", Config.getString("hdfs.password"));

        // A plain value is kept as it is.
        settings.setProperty("hdfs.password", "plain");
        Config.load(settings);
        module = new HdfsFileSystemModule();
        module.boot();
        module.release();
        assertEquals("plain", Config.getString("hdfs.password"));
    }

    @Test
    void aSaslFailureIsRetriedOnceAndOtherFailuresAreNot() {
        // A one-element array lets the anonymous providers increment a counter that the test reads
        // afterwards.
        final int[] calls = { 0 };
        HdfsFileSystemProvider failingOnce = new HdfsFileSystemProvider() {
            @Override
            public boolean exists(Path path) {
                calls[0]++;
                // Only the first call fails, with a FileSystemException whose cause is a
                // SaslException; the retry then returns true.
                if (calls[0] == 1) {
                    throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, new SaslException("ticket expired"));
                }
                return true;
            }

            // Returning itself lets the test check that the wrapper's getInstance(null) wraps this
            // same provider.
            @Override
            public FileSystemProvider getInstance(com.qualara.ae.security.User user) {
                return this;
            }
        };
        HdfsSaslExceptionRetriableProvider retrying = new HdfsSaslExceptionRetriableProvider(failingOnce);
        assertTrue(retrying.exists(new Path("/x")));
        // Two calls: the failing one plus a single retry.
        assertEquals(2, calls[0]);
        assertSame(failingOnce, ((HdfsSaslExceptionRetriableProvider) retrying.getInstance(null)).getProvider());

        HdfsFileSystemProvider failingOtherwise = new HdfsFileSystemProvider() {
            @Override
            public boolean exists(Path path) {
                calls[0]++;
                throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED);
            }
        };
        // Reset so that the second provider's calls are counted from zero.
        calls[0] = 0;
        assertThrows(FileSystemException.class, () -> new HdfsSaslExceptionRetriableProvider(failingOtherwise).exists(new Path("/x")));
        // A failure with no SaslException cause is thrown after a single call, with no retry.
        assertEquals(1, calls[0]);
    }

    /**
     * Collects the last path part of each entry and sorts the names, so listing order does not
     * matter.
     */
    private static java.util.List<String> sortedNames(FileSystemProvider fs, Path dir) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Path p : fs.readFolder(dir)) {
            names.add(p.lastPart());
        }
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails.
     */
    private static String read(InputStream in) throws Exception {
        try {
            return new String(IOUtils.toRawBytes(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @SuppressWarnings("unused")
    private static void assertBytes(byte[] expected, byte[] actual) {
        assertArrayEquals(expected, actual);
    }
}
