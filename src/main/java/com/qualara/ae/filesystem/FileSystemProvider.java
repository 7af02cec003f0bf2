package com.qualara.ae.filesystem;

import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

import java.io.InputStream;
import java.util.List;

/**
 * The engine's file system: the service modules register (e.g. the HDFS module) and every part
 * of the engine reads and writes its files through. Paths are engine paths ('/'-separated, e.g.
 * "/user/me/data.csv"). A provider may be bound to a user: {@link #getInstance(User)} gives the
 * provider that acts for that user.
 * <p>
 * Failures are reported as the unchecked {@link FileSystemException}, whose message id tells what
 * went wrong (file not found, folder exists, connection refused ...).
 */
public interface FileSystemProvider {

    /**
     * @return the provider acting for the user bound to the current thread (UserScope)
     */
    FileSystemProvider getInstance();

    /**
     * @return the provider acting for the given user (null: the process user)
     */
    FileSystemProvider getInstance(User user);

    /**
     * @return a provider acting with the service's own credentials, for data the engine owns
     */
    FileSystemProvider getPriviledgedInstance();

    /**
     * @return the provider that does the work (this one, or the one a wrapper delegates to)
     */
    FileSystemProvider getProvider();

    /**
     * @return the user this provider acts for, or null for the process user
     */
    User getUser();

    /**
     * @return the name of the file system, e.g. "HDFS"
     */
    String getName();

    /**
     * @return true when the provider works on the local disk of this machine only
     */
    boolean isLocal();

    /**
     * @return true when the file system requires Kerberos authentication
     */
    boolean isKerberosEnabled();

    /**
     * Opens a file for reading.
     *
     * @throws FileSystemException FILESYSTEM_FILE_NOT_FOUND when the path is no file
     */
    FsInputStream readFile(Path path) throws FileSystemException;

    /**
     * Opens a file for reading length bytes from offset (length -1: up to the end).
     */
    FsInputStream readFile(Path path, long offset, long length) throws FileSystemException;

    /**
     * @return the names of the entries of a folder
     */
    List<Path> readFolder(Path path) throws FileSystemException;

    /**
     * Writes the source stream into a new file and closes the stream.
     */
    void createFile(InputStream source, Path filepath, boolean overwrite) throws FileSystemException;

    /**
     * Writes the source stream into a new file of the given block size (-1: the default) and
     * closes the stream.
     */
    void createFile(InputStream source, Path filepath, boolean overwrite, long blocksize)
            throws FileSystemException;

    /**
     * Creates a file (and its missing parent folders); the caller writes it and closes the stream.
     */
    FsOutputStream createFile(Path filePath, boolean overwrite) throws FileSystemException;

    /**
     * As {@link #createFile(Path, boolean)} with a block size (-1: the default).
     */
    FsOutputStream createFile(Path filePath, boolean overwrite, long blockSize) throws FileSystemException;

    /**
     * Appends the source stream to an existing file and closes the stream.
     */
    void appendToFile(InputStream source, Path filepath) throws FileSystemException;

    /**
     * Opens an existing file for appending.
     */
    FsOutputStream appendToFile(Path filepath) throws FileSystemException;

    /**
     * Creates a folder and its missing parents. Unless silent, an existing folder is an error.
     */
    void createFolder(Path path, boolean silent) throws FileSystemException;

    /**
     * Moves a file or folder; a file moved onto a folder lands inside it.
     *
     * @return whether the move succeeded
     */
    boolean move(Path source, Path destination, boolean overwrite) throws FileSystemException;

    /**
     * Copies a file or folder; a file copied onto a folder lands inside it.
     */
    void copy(Path source, Path destination, boolean overwrite) throws FileSystemException;

    /**
     * Deletes a file or a folder with everything in it.
     *
     * @return the paths that could not be deleted; empty when everything went
     */
    List<Path> delete(Path path) throws FileSystemException;

    /**
     * @return size, time and kind of a path, read from the file system when asked
     */
    FileSystemMeta getMetaData(Path path) throws FileSystemException;

    /**
     * @return whether the path exists
     */
    boolean exists(Path path);

    /**
     * Renames a file or folder within its folder.
     *
     * @return false when the target exists and overwrite is off, else the file system's answer
     */
    boolean rename(Path source, String name, boolean overwrite) throws FileSystemException;

    /**
     * Sets the permission bits (e.g. 0755) of a path.
     */
    boolean setPermission(Path source, short mode) throws FileSystemException;

    /**
     * Gives a path to the user.
     */
    boolean setOwner(Path source, User user) throws FileSystemException;
}
