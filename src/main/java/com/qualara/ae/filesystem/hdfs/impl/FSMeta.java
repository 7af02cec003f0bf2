/*
 * Answers metadata queries for one HDFS path by asking the Hadoop FileSystem on every call, so
 * nothing is cached and each getter sees the file's current state. FileNotFoundException becomes a
 * FILESYSTEM_FILE_NOT_FOUND FileSystemException carrying the path, and any other IOException
 * becomes UNKNOWN_ERROR. getCanonicalPath differs: it falls back to the unresolved path instead of
 * throwing.
 */
package com.qualara.ae.filesystem.hdfs.impl;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.exception.FileSystemException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FSMeta implements FileSystemMeta {

	private static final Logger log = Logger.getLogger(FSMeta.class);
	
	/**
	 * Both fields are set once in the constructor and never reassigned; nothing here checks them
	 * for null.
	 */
	private FileSystem fs;
	private Path path;

	public FSMeta(FileSystem fs, Path path) {
		this.fs = fs;
		this.path = path;
	}

	public long getLastModified() {
		try {
			return fs.getFileStatus(path).getModificationTime();
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw new FileSystemException(
						ApplicationCode.FILESYSTEM_FILE_NOT_FOUND,
						path.toString());
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}
	}

	public String getName() {
		return path.getName();
	}

	/**
	 * Returns fs.getFileStatus(path).getLen() for non-directory.
	 * 
	 * For directory, it return 0 which is different from
	 * fs.getContentSummary(path).getLength();
	 */
	@Override
	public long getSize() {
		try {
			// isDir throws FileSystemException rather than IOException, so its failures pass
			// through this catch unchanged; a file removed between the two status calls surfaces
			// from the second call as FILESYSTEM_FILE_NOT_FOUND.
			if (isDir()) {
				// directories report a size of 0
				return 0;
			}
			return fs.getFileStatus(path).getLen();
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw new FileSystemException(
						ApplicationCode.FILESYSTEM_FILE_NOT_FOUND,
						path.toString());
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}
	}

	/**
	 * Get the size of the folder recursively
	 */
	public long getFolderSize() {
		return getFolderSize(path);
	}

	private long getFolderSize(Path folderPath) {
		try {
			// The content summary totals the lengths of all files under the path, so for a plain
			// file it equals the file length, and for a folder it is the recursive sum that
			// getSize does not return.
			return fs.getContentSummary(folderPath).getLength();
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw new FileSystemException(
						ApplicationCode.FILESYSTEM_FILE_NOT_FOUND,
						path.toString());
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}
	}

	public boolean isDir() {
		try {
			return fs.getFileStatus(path).isDir();
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				// Only isDir logs the missing path, at trace level with the stack trace, before
				// converting it.
				if (log.isEnabledFor(Level.TRACE)) {
					log.trace("File path not found: " + path, e);
				}

				throw new FileSystemException(
						ApplicationCode.FILESYSTEM_FILE_NOT_FOUND,
						path.toString());
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}
	}

	public Map<String, String> getAttributes() {
		Map<String, String> fileAttributes = new HashMap<String, String>();

		try {
			// The block size is the only attribute; a new map is built on each call, so callers
			// can change it without affecting later calls.
			fileAttributes.put("dfs.block.size", String.valueOf(fs
					.getFileStatus(path).getBlockSize()));
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw new FileSystemException(
						ApplicationCode.FILESYSTEM_FILE_NOT_FOUND,
						path.toString());
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}

		return fileAttributes;
	}

	public com.qualara.utilities.path.Path getCanonicalPath() {
		com.qualara.utilities.path.Path aePath;
		try {
			Path hdfsResolvedPath = fs.getFileStatus(path).getPath();
			// Only the URI's path part is kept, dropping scheme and authority, so a resolved URI
			// whose path is /a/b yields /a/b.
			String resolvedPath = hdfsResolvedPath.toUri().getPath();
			aePath = new com.qualara.utilities.path.Path(resolvedPath);
		} catch (IOException e) {
			// A missing path is treated as expected and not logged; other I/O failures are logged,
			// yet both fall back to the given path, so this method does not throw for I/O errors.
			if (!(e instanceof FileNotFoundException)){
				if (log.isEnabledFor(Level.WARN)) {
					log.warn("Unexpected exception creating canonical path for "	+ path.toString() + ". Cause: " + e.toString());
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug(e.toString(), e);
				}
			}
			
			// Default to the non-aware path of the provided path
			aePath = new com.qualara.utilities.path.Path(path.toUri().getPath());
		}

		// Both branches end here, so the result is always made absolute.
		return aePath.asAbsolute();
	}

}
