/*
 * Stand-in for the application server's collective repository SPI, an artifact of the program's
 * maker that the build does not use: only what the repository wrapper calls. The repository is
 * kept in a local folder.
 */
package com.ibm.wsspi.collective.repository;

import java.io.File;

/**
 * Connects to the collective repository. Here the repository is the folder the system property
 * collective.repository.dir names: the data at a path (e.g. /spss.configuration/analytic.server)
 * is the properties file at that path below the folder, with the extension .properties.
 */
public interface RepositoryConnectionFactory {

    /**
     * @return the repository as this server, a member of the collective, sees it
     */
    static RepositoryMember getRepositoryMember() {
        String dir = System.getProperty("collective.repository.dir"); //$NON-NLS-1$
        return new RepositoryMember(dir == null ? null : new File(dir));
    }
}
