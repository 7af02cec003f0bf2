/*
 * Boots the file system and object store modules with the store folder set in configuration. It
 * takes stores for two users of one consumer from the registered ObjectStoreProvider. Objects are
 * put, read, listed and deleted per user. The test checks that each user's objects are kept apart,
 * that a new store for an equal user sees the same data, and that an object is a file under
 * folder, consumer and user.
 */
package com.qualara.ae.objectstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule;
import com.qualara.ae.objectstore.impl.PartitionedObjectStore;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object store booted as the engine boots it: each user's objects in a partition of their
 * own.
 */
class ObjectStoreModuleTest {

    @TempDir
    File tmp;

    @Test
    void eachUserKeepsListsAndDeletesOwnObjects() {
        Properties settings = new Properties();
        settings.setProperty(PartitionedObjectStore.FOLDER_KEY, new File(tmp, "objects").getAbsolutePath());
        Config.load(settings);
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        ObjectStoreModule module = new ObjectStoreModule();
        fs.boot();
        module.boot();
        try {
            ObjectStoreProvider provider = ServiceRegistrar.get().getService(ObjectStoreProvider.class);
            User ann = new User(new Consumer("acme"), "ann");
            User bob = new User(new Consumer("acme"), "bob");
            ObjectStore anns = provider.getObjectStore(ann);
            ObjectStore bobs = provider.getObjectStore(bob);

            // The list is read back and compared by equality, not identity.
            ArrayList<Integer> numbers = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
            anns.put("numbers", numbers);
            anns.put("greeting", "hello");
            bobs.put("greeting", "hi");

            // keys come back sorted by name: greeting before numbers, though numbers was put
            // first.
            assertEquals(Arrays.asList("greeting", "numbers"), anns.keys());
            assertEquals(Arrays.asList("greeting"), bobs.keys());
            assertEquals(numbers, anns.get("numbers"));
            assertEquals("hello", anns.get("greeting"));
            assertEquals("hi", bobs.get("greeting"));
            // Another store of the same user (e.g. after a restart) sees the same objects.
            assertEquals("hello", provider.getObjectStore(new User(new Consumer("acme"), "ann")).get("greeting"));
            // The file path is the folder, then the consumer, the user and the key with .obj
            // added.
            assertTrue(new File(tmp, "objects/acme/ann/greeting.obj").isFile());

            // delete answers true while the key exists and false once it is gone. After that, get
            // returns null.
            assertTrue(anns.delete("greeting"));
            assertFalse(anns.delete("greeting"));
            assertNull(anns.get("greeting"));
            // Removing ann's greeting leaves bob's object of the same name untouched.
            assertEquals("hi", bobs.get("greeting"));
            // A null user gets a store that lists no keys.
            assertEquals(Collections.emptyList(), provider.getObjectStore(null).keys());
        } finally {
            module.release();
            fs.release();
        }
    }
}
