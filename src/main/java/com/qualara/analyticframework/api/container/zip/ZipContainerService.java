package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.container.exceptions.ContainerException;

import java.io.File;
import java.io.IOException;

/**
 * The ContainerService the framework hands to components and directors. Containers are zip
 * containers (see {@link ZipWriteContainer}), buffered either in memory
 * ({@link ZipMemoryWriteContainer}, the default) or, when a temp folder is given, in a temp file in
 * that folder (deleted when the JVM exits). Either way they are readable afterwards through
 * asReadableContainer, and ReadableContainer.asInputStream gives the bytes to store as a file.
 */
public class ZipContainerService implements ContainerService {

    private final File tempFolder;

    /**
     * Containers are kept in memory.
     */
    public ZipContainerService() {
        this.tempFolder = null;
    }

    /**
     * Containers are written to temp files in tempFolder (created when missing); null keeps them
     * in memory.
     */
    public ZipContainerService(File tempFolder) {
        this.tempFolder = tempFolder;
    }

    /**
     * @return the temp folder, null when containers are kept in memory
     */
    public File getTempFolder() {
        return tempFolder;
    }

    @Override
    public WritableContainer buildContainer(String name, MetaData metaData) {
        if (tempFolder == null)
            return new ZipMemoryWriteContainer(name, metaData);
        try {
            if (!tempFolder.isDirectory() && !tempFolder.mkdirs() && !tempFolder.isDirectory())
                throw new IOException("Cannot create folder " + tempFolder); //$NON-NLS-1$
            File file = File.createTempFile("container-" + safePrefix(name) + "-", ".zip", tempFolder); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            file.deleteOnExit();
            return new ZipWriteContainer(name, file.getAbsolutePath(), metaData);
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_CONTAINER, String.valueOf(name), e);
        }
    }

    private static String safePrefix(String name) {
        if (name == null || name.isEmpty())
            return "unnamed"; //$NON-NLS-1$
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        return s.length() > 40 ? s.substring(0, 40) : s;
    }
}
