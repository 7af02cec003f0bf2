package com.qualara.ae.dataconverterstore;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsStoreFolder;
import com.qualara.ae.persistence.DataConverterStore;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps each data converter as a UTF-8 file "&lt;name&gt;.conv" (name encoded, see FsStoreFolder)
 * in a folder of the engine's file system (the registered FileSystemProvider service): the
 * setting dataconverter.store.folder, by default "&lt;root.folder.path&gt;/dataconverters" (the
 * analytic root defaults to "~/analytic-root").
 */
public class FileSystemDataConverterStore implements DataConverterStore {

    public static final String FOLDER_KEY = "dataconverter.store.folder"; //$NON-NLS-1$

    private static final String SUFFIX = ".conv"; //$NON-NLS-1$

    private final FsStoreFolder folder;

    public FileSystemDataConverterStore() {
        String root = Config.getString("root.folder.path", System.getProperty("user.home") + "/analytic-root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Path path = new Path(Config.getString(FOLDER_KEY, root + "/dataconverters")); //$NON-NLS-1$
        folder = new FsStoreFolder(new FsStoreFolder.ProviderSupplier() {
            public FileSystemProvider get() {
                return ServiceRegistrar.get().getService(FileSystemProvider.class);
            }
        }, path, SUFFIX);
    }

    @Override
    public void put(String name, String definition) {
        if (definition == null) {
            throw new IllegalArgumentException("Data converter " + name + " has no definition"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        folder.put(name, definition.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String get(String name) {
        byte[] content = folder.get(name);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public List<String> list() {
        return folder.keys();
    }

    @Override
    public boolean delete(String name) {
        return folder.delete(name);
    }
}
