/*
 * Persists one properties record per execution id as a file in a folder of the engine's file
 * system, leaving naming, reading, listing and deleting to FsStoreFolder. put serializes the
 * record to bytes before writing and get parses them back. list orders ids by file modification
 * time, and HistoryCleaner relies on that order to stop at the first record within its limits.
 */
package com.qualara.ae.historystore;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsStoreFolder;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.orchestrator.history.HistoryStore;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps each execution's record as a properties file "&lt;id&gt;.history" (id encoded, see
 * FsStoreFolder) in a folder of the engine's file system (the registered FileSystemProvider
 * service): the setting history.store.folder, by default "&lt;root.folder.path&gt;/history"
 * (the analytic root defaults to "~/analytic-root").
 */
public class FileSystemHistoryStore implements HistoryStore {

    public static final String FOLDER_KEY = "history.store.folder"; //$NON-NLS-1$

    private static final String SUFFIX = ".history"; //$NON-NLS-1$

    private final FsStoreFolder folder;

    public FileSystemHistoryStore() {
        // The analytic root only builds the default; an explicitly set history.store.folder is
        // used as it is.
        String root = Config.getString("root.folder.path", System.getProperty("user.home") + "/analytic-root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Path path = new Path(Config.getString(FOLDER_KEY, root + "/history")); //$NON-NLS-1$
        // The FileSystemProvider service is handed over as a supplier, not looked up in the
        // constructor.
        folder = new FsStoreFolder(new FsStoreFolder.ProviderSupplier() {
            public FileSystemProvider get() {
                return ServiceRegistrar.get().getService(FileSystemProvider.class);
            }
        }, path, SUFFIX);
    }

    @Override
    public void put(String executionId, Properties record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null record is stored as an empty properties file; Properties.store writes the header
        // naming the execution id and a date comment line.
        try {
            (record == null ? new Properties() : record).store(bytes, "history of execution " + executionId); //$NON-NLS-1$
        } catch (IOException e) {
            // A ByteArrayOutputStream never fails on write, but store declares IOException, so it
            // is rethrown unchecked.
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        }
        folder.put(executionId, bytes.toByteArray());
    }

    @Override
    public Properties get(String executionId) {
        byte[] content = folder.get(executionId);
        // When the folder has no content for the id, the caller gets null rather than an
        // exception.
        if (content == null) {
            return null;
        }
        Properties record = new Properties();
        try {
            record.load(new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        }
        return record;
    }

    @Override
    public List<String> list() {
        List<String> ids = new ArrayList<String>(folder.keys());
        // Times are fetched once per id before sorting, so the comparator makes no file system
        // calls and sees consistent values.
        final Map<String, Long> times = new HashMap<String, Long>();
        for (String id : ids) {
            times.put(id, Long.valueOf(folder.lastModified(id)));
        }
        // Oldest first; ids kept at the same time stay in key order (the sort is stable).
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return times.get(a).compareTo(times.get(b));
            }
        });
        return ids;
    }

    @Override
    public long getLastModified(String executionId) {
        return folder.lastModified(executionId);
    }

    @Override
    public boolean delete(String executionId) {
        return folder.delete(executionId);
    }
}
