package com.qualara.ae.filesystem;

import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;

/**
 * Runs file system work as a user. {@code auth} acts for the user (impersonation: the service
 * acts on the user's behalf); {@code nonImpersonatedAuth} logs in as the given account itself
 * (e.g. the service account from hdfs.user / hdfs.keytab). With a null user the work runs as
 * the process user.
 */
public interface FileSystemAuth {

    /**
     * Work to run as a user.
     */
    interface Callback<T> {
        T call() throws FileSystemException;
    }

    /**
     * Runs the callback on behalf of the user.
     */
    <T> T auth(User user, Callback<T> callback) throws FileSystemException;

    /**
     * Runs the callback on behalf of the named user; the password is the user's credential (a
     * keytab file or a serialized ticket under Kerberos, unused otherwise).
     */
    <T> T auth(String username, String password, Callback<T> callback) throws FileSystemException;

    /**
     * Runs the callback as the user's own login, without impersonation.
     */
    <T> T nonImpersonatedAuth(User user, Callback<T> callback) throws FileSystemException;

    /**
     * Runs the callback logged in as the named account with its credential.
     */
    <T> T nonImpersonatedAuth(String username, String password, Callback<T> callback)
            throws FileSystemException;
}
