package com.qualara.ae.objectstore.impl;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsStoreFolder;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.objectstore.ObjectStore;
import com.qualara.ae.security.User;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.List;

/**
 * An object store partitioned by user: the objects of a user live in their own folder,
 * "&lt;objectstore.folder&gt;/&lt;consumer&gt;/&lt;user&gt;" ("_engine" for no user, "_default"
 * for the default consumer; names encoded as in FsStoreFolder), so no user sees another's objects.
 * objectstore.folder defaults to "&lt;root.folder.path&gt;/objectstore" (the analytic root
 * defaults to "~/analytic-root"). Each object is a file "&lt;key&gt;.obj" holding its Java
 * serialization, written through the user's instance of the registered FileSystemProvider.
 */
public class PartitionedObjectStore implements ObjectStore {

    public static final String FOLDER_KEY = "objectstore.folder"; //$NON-NLS-1$

    private static final String SUFFIX = ".obj"; //$NON-NLS-1$

    private final FsStoreFolder folder;

    public PartitionedObjectStore(final User user) {
        String root = Config.getString("root.folder.path", System.getProperty("user.home") + "/analytic-root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Path base = new Path(Config.getString(FOLDER_KEY, root + "/objectstore")); //$NON-NLS-1$
        String consumer = user == null || user.getConsumer().getName() == null ? "_default" : user.getConsumer().getName(); //$NON-NLS-1$
        String name = user == null || user.getName() == null ? "_engine" : user.getName(); //$NON-NLS-1$
        Path partition = base.appendPart(partitionName(consumer)).appendPart(partitionName(name));
        folder = new FsStoreFolder(new FsStoreFolder.ProviderSupplier() {
            public FileSystemProvider get() {
                return ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(user);
            }
        }, partition, SUFFIX);
    }

    @Override
    public void put(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
        } catch (IOException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        }
        folder.put(key, bytes.toByteArray());
    }

    @Override
    public Object get(String key) {
        byte[] content = folder.get(key);
        if (content == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    if (loader != null) {
                        try {
                            return Class.forName(desc.getName(), false, loader);
                        } catch (ClassNotFoundException e) {
                            // fall back to the default resolution below
                        }
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        } catch (ClassNotFoundException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        }
    }

    @Override
    public List<String> keys() {
        return folder.keys();
    }

    @Override
    public boolean delete(String key) {
        return folder.delete(key);
    }

    private static String partitionName(String name) {
        // A user or consumer name becomes one folder name, whatever characters it holds.
        return FsStoreFolder.encode(name);
    }
}
