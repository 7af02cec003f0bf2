/*
 * Stand-in for the application server's collective repository SPI, see
 * RepositoryConnectionFactory.
 */
package com.ibm.wsspi.collective.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * The repository as one member of the collective sees it.
 */
public class RepositoryMember {
    private final File root;

    RepositoryMember(File root) {
        this.root = root;
    }

    /**
     * @return the data stored at the path, as properties
     * @throws IllegalArgumentException when the path does not start with /
     * @throws IllegalStateException when there is no repository
     * @throws NoSuchElementException when nothing is stored at the path
     */
    public Object getData(String path) throws IOException {
        if (path == null || !path.startsWith("/")) { //$NON-NLS-1$
            throw new IllegalArgumentException("Not a repository path: " + path); //$NON-NLS-1$
        }
        if (root == null || !root.isDirectory()) {
            throw new IllegalStateException("No repository: set collective.repository.dir"); //$NON-NLS-1$
        }
        File file = new File(root, path.substring(1) + ".properties"); //$NON-NLS-1$
        if (!file.isFile()) {
            throw new NoSuchElementException("Nothing stored at " + path); //$NON-NLS-1$
        }
        Properties data = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        return data;
    }
}
