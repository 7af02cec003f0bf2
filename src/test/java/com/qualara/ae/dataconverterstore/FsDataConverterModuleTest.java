/*
 * Checks the file-system data converter store, whose folder is set through Config before boot. The
 * store lists, stores, replaces and deletes converter texts by name and keeps one .conv file per
 * name. A store booted again over the same folder still sees what was kept. The file-system module
 * boots first and the store module after it, and both are released in reverse order in a finally
 * block.
 */
package com.qualara.ae.dataconverterstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule;
import com.qualara.ae.persistence.DataConverterStore;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data converter store booted as the engine boots it, keeping its entries in a folder of the
 * engine's file system.
 */
class FsDataConverterModuleTest {

    @TempDir
    File tmp;

    @Test
    void storeKeepsListsReplacesAndDeletesConverters() {
        Properties settings = new Properties();
        settings.setProperty(FileSystemDataConverterStore.FOLDER_KEY, new File(tmp, "converters").getAbsolutePath());
        // Loaded before the modules boot, so the store picks up the folder under the test's
        // temporary directory.
        Config.load(settings);
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        FsDataConverterModule module = new FsDataConverterModule();
        fs.boot();
        module.boot();
        try {
            DataConverterStore store = ServiceRegistrar.get().getService(DataConverterStore.class);
            assertEquals(Collections.emptyList(), store.list());
            store.put("sales 2024/eu", "{\"age\":\"int\"}");
            store.put("b", "<convert/>");
            // The names come back as b then sales 2024/eu, not in the order they were put.
            assertEquals(Arrays.asList("b", "sales 2024/eu"), store.list());
            assertEquals("{\"age\":\"int\"}", store.get("sales 2024/eu"));
            // Putting an existing name replaces its text rather than adding a second entry.
            store.put("b", "<convert field=\"x\"/>");
            assertEquals("<convert field=\"x\"/>", store.get("b"));
            // Two files rather than three confirm the replace; the name with a slash and spaces
            // still maps to one file in the folder.
            assertEquals(2, new File(tmp, "converters").list((d, n) -> n.endsWith(".conv")).length,
                    "one file per converter, a name with '/' and ' ' included");

            assertTrue(store.delete("sales 2024/eu"));
            // A second delete of the same name returns false instead of failing.
            assertFalse(store.delete("sales 2024/eu"));
            assertNull(store.get("sales 2024/eu"));
            assertEquals(Arrays.asList("b"), store.list());

            // A new store (e.g. after a restart) sees what was kept.
            module.release();
            // Booting again registers a new store over the same folder.
            module.boot();
            assertEquals("<convert field=\"x\"/>", ServiceRegistrar.get().getService(DataConverterStore.class).get("b"));
        } finally {
            module.release();
            fs.release();
        }
        // This check runs only if the body passed; by then the store is no longer registered.
        assertNull(ServiceRegistrar.get().getServiceOrNull(DataConverterStore.class));
    }
}
