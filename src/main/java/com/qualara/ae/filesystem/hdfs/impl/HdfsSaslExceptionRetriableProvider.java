/*
 * Decorates an HdfsFileSystemProvider so that an operation failing with a FileSystemException
 * whose cause chain holds a SaslException is retried once, after the wrapped provider's
 * credentials are refreshed for the current user. Each operation calls the wrapped provider first;
 * on FileSystemException it passes the exception and a callback repeating the same call to
 * handleException, which either retries or rethrows the original. Factory methods wrap the
 * providers they get back, so derived providers keep the retry. Writes that consume a source
 * stream track whether it was read, because a retry reuses that same stream.
 */
package com.qualara.ae.filesystem.hdfs.impl;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.utilities.path.Path;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.security.sasl.SaslException;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HdfsSaslExceptionRetriableProvider implements FileSystemProvider {
	private static final Logger log = Logger.getLogger(HdfsSaslExceptionRetriableProvider.class);

	/**
	 * Every operation delegates here, and handleException calls updateWithUser on this object
	 * before retrying.
	 */
	protected HdfsFileSystemProvider hdfs = null;

	public HdfsSaslExceptionRetriableProvider() {

		hdfs = new HdfsFileSystemProvider();
	}

	public HdfsSaslExceptionRetriableProvider(Configuration config) {

		hdfs = new HdfsFileSystemProvider(config);
	}

	public HdfsSaslExceptionRetriableProvider(HdfsFileSystemProvider hdfs) {

		this.hdfs = hdfs;
	}

	public boolean isKerberosEnabled() {
		return hdfs.isKerberosEnabled();
	}

	public FileSystemProvider getInstance(final User user) {

		try {
			// The cast requires the wrapped provider's getInstance to return an
			// HdfsFileSystemProvider; the result is wrapped so that per-user providers also retry
			// on SASL failures.
			return new HdfsSaslExceptionRetriableProvider(
					(HdfsFileSystemProvider) hdfs.getInstance(user));
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FileSystemProvider>() {
				public FileSystemProvider apply() throws FileSystemException {
					return new HdfsSaslExceptionRetriableProvider(
							(HdfsFileSystemProvider) hdfs.getInstance(user));
				}
			});
		}

	}

	public FileSystemProvider getInstance() {

		try {
			return new HdfsSaslExceptionRetriableProvider(
					(HdfsFileSystemProvider) hdfs.getInstance());
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FileSystemProvider>() {
				public FileSystemProvider apply() throws FileSystemException {
					return new HdfsSaslExceptionRetriableProvider(
							(HdfsFileSystemProvider) hdfs.getInstance());
				}
			});
		}
	}

	/**
	 * Returns the unwrapped provider, so calls made through it get no SASL retry.
	 */
	public FileSystemProvider getProvider() {
		return hdfs;
	}

	public User getUser() {
		return hdfs.getUser();
	}

	public FsInputStream readFile(final Path path, final long offset, final long length)
			throws FileSystemException {
		try {
			// Only opening the stream is retried; failures while reading the returned stream later
			// reach the caller directly.
			return hdfs.readFile(path, offset, length);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FsInputStream>() {
				public FsInputStream apply() throws FileSystemException {
					return hdfs.readFile(path, offset, length);
				}
			});
		}
	}

	public FsInputStream readFile(final Path path) throws FileSystemException {

		try {
			return hdfs.readFile(path);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FsInputStream>() {
				public FsInputStream apply() throws FileSystemException {
					return hdfs.readFile(path);
				}
			});
		}
	}

	/**
	 * readFolder and exists declare no checked exception yet catch and rethrow
	 * FileSystemException, so that exception type must be unchecked.
	 */
	public List<Path> readFolder(final Path path) {

		try {
			return hdfs.readFolder(path);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<List<Path>>() {
				public List<Path> apply() throws FileSystemException {
					return hdfs.readFolder(path);
				}
			});
		}
	}

	public void createFile(final InputStream source, final Path filepath,
			final boolean overwrite) throws FileSystemException {

		// The wrapper is in place before the first attempt, so its flag records any read made by
		// that attempt.
		final ReadTrackingStream tracked = new ReadTrackingStream(source);
		try {
			// The retry passes the same source stream, so it runs only when nothing was read from
			// it yet; otherwise the first failure is thrown.
			hdfs.createFile(tracked, filepath, overwrite);
		} catch (FileSystemException fse) {
			if (tracked.started) {
				throw fse;
			}
			// If the retry itself fails, its new exception reaches the caller rather than fse.
			handleException(fse, new HandlerCallback<Void>() {
				public Void apply() throws FileSystemException {
					hdfs.createFile(tracked, filepath, overwrite);
					return null;
				}
			});
		}
	}

	public FsOutputStream createFile(final Path filePath,
			final boolean overwrite, final long blockSize)
			throws FileSystemException {

		try {
			return hdfs.createFile(filePath, overwrite, blockSize);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FsOutputStream>() {
				public FsOutputStream apply() throws FileSystemException {
					return hdfs.createFile(filePath, overwrite, blockSize);
				}
			});
		}
	}

	public void createFile(final InputStream source, final Path filepath,
			final boolean overwrite, final long blocksize)
			throws FileSystemException {

		final ReadTrackingStream tracked = new ReadTrackingStream(source);
		try {
			// Same rule as the three-argument createFile: the retry happens only when the first
			// attempt read nothing from the source.
			hdfs.createFile(tracked, filepath, overwrite, blocksize);
		} catch (FileSystemException fse) {
			if (tracked.started) {
				throw fse;
			}
			handleException(fse, new HandlerCallback<Void>() {
				public Void apply() throws FileSystemException {
					hdfs.createFile(tracked, filepath, overwrite, blocksize);
					return null;
				}
			});
		}
	}

	@Override
	public FsOutputStream createFile(final Path filePath,
			final boolean overwrite) throws FileSystemException {
		try {
			return hdfs.createFile(filePath, overwrite);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FsOutputStream>() {
				public FsOutputStream apply() throws FileSystemException {
					return hdfs.createFile(filePath, overwrite);
				}
			});
		}
	}

	public void appendToFile(final InputStream source, final Path filepath)
			throws FileSystemException {
		// The retry appends from the same stream, so it is possible only if the failed attempt
		// read nothing, for example a failure raised before the first read.
		final ReadTrackingStream tracked = new ReadTrackingStream(source);
		try {
			hdfs.appendToFile(tracked, filepath);
		} catch (FileSystemException fse) {
			if (tracked.started) {
				throw fse;
			}
			handleException(fse, new HandlerCallback<Void>() {
				public Void apply() throws FileSystemException {
					hdfs.appendToFile(tracked, filepath);
					return null;
				}
			});
		}
	}

	public FsOutputStream appendToFile(final Path filepath)
			throws FileSystemException {
		try {
			return hdfs.appendToFile(filepath);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FsOutputStream>() {
				public FsOutputStream apply() throws FileSystemException {
					return hdfs.appendToFile(filepath);
				}
			});
		}
	}

	@Override
	public void createFolder(final Path path, final boolean silent)
			throws FileSystemException {
		try {
			hdfs.createFolder(path, silent);
		} catch (FileSystemException fse) {
			try {
				// Without a SaslException, handleException rethrows fse, which is caught just
				// below like a failed retry.
				handleException(fse, new HandlerCallback<Void>() {
					public Void apply() throws FileSystemException {
						hdfs.createFolder(path, silent);
						return null;
					}
				});
			} catch (FileSystemException fse2) {
				// In silent mode every failure is swallowed, whether first attempt or retry;
				// otherwise the first exception fse is rethrown, even when the retry failed
				// differently.
				if (!silent) {
					throw fse;
				}
			}
		}
	}

	/**
	 * move files from one path to another
	 * @param source 		a folder
	 * @param destination	target folder
	 *
	 */
	public boolean move(final Path source, final Path destination,
			final boolean overwrite) throws FileSystemException {
		try {
			return hdfs.move(source, destination, overwrite);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<Boolean>() {
				public Boolean apply() throws FileSystemException {
					return hdfs.move(source, destination, overwrite);
				}
			});
		}
	}

	public void copy(final Path source, final Path destination,
			final boolean overwrite) throws FileSystemException {
		try {
			hdfs.copy(source, destination, overwrite);
		} catch (FileSystemException fse) {
			handleException(fse, new HandlerCallback<Void>() {
				public Void apply() throws FileSystemException {
					hdfs.copy(source, destination, overwrite);
					return null;
				}
			});
		}
	}

	/**
	 * delete files from one path
	 * @param path 		a file or folder or a file pattern
	 *
	 */
	@Override
	public List<Path> delete(final Path path) throws FileSystemException {
		try {
			return hdfs.delete(path);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<List<Path>>() {
				public List<Path> apply() throws FileSystemException {
					return hdfs.delete(path);
				}
			});
		}
	}

	public FileSystemMeta getMetaData(final Path path)
			throws FileSystemException {
		try {
			return hdfs.getMetaData(path);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FileSystemMeta>() {
				public FileSystemMeta apply() throws FileSystemException {
					return hdfs.getMetaData(path);
				}
			});
		}
	}

	/**
	 * Tests if a path exists.
	 * 
	 * @param path
	 *            The path to test.
	 * @return True if the path exists, false otherwise.
	 */
	@Override
	public boolean exists(final Path path) {
		try {
			// The Boolean returned by the callback is unboxed here; it comes from hdfs.exists,
			// which returns a primitive, so it cannot be null.
			return hdfs.exists(path);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<Boolean>() {
				public Boolean apply() throws FileSystemException {
					return hdfs.exists(path);
				}
			});
		}
	}

	public String getName() {
		return hdfs.getName();
	}

	/**
	 * rename source file
	 */
	public boolean rename(final Path source, final String name, final boolean overwrite)
			throws FileSystemException {
		try {
			return hdfs.rename(source, name, overwrite);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<Boolean>() {
				public Boolean apply() throws FileSystemException {
					return hdfs.rename(source, name, overwrite);
				}
			});
		}
	}

	/**
	 * chmod
	 * 
	 */
	public boolean setPermission(final Path source, final short mode) throws FileSystemException {
		try {
			return hdfs.setPermission(source, mode);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<Boolean>() {
				public Boolean apply() throws FileSystemException {
					return hdfs.setPermission(source, mode);
				}
			});
		}
	}

	/**
	 * chown
	 * @param source - file path
	 */
	public boolean setOwner(final Path source, final User user) throws FileSystemException {
		try {
			return hdfs.setOwner(source, user);
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<Boolean>() {
				public Boolean apply() throws FileSystemException {
					return hdfs.setOwner(source, user);
				}
			});
		}
	}

	public boolean isLocal() {
		return hdfs.isLocal();
	}

	/**
	 * Notes whether anything was read from the source, as a retry cannot read it again.
	 */
	private static class ReadTrackingStream extends FilterInputStream {
		/**
		 * Set before delegating, so a read that throws still counts as started and blocks the
		 * retry.
		 */
		private boolean started = false;

		ReadTrackingStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			started = true;
			return super.read();
		}

		/**
		 * FilterInputStream.read(byte[]) routes through this overload, so single-byte, array and
		 * ranged reads all set the flag.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			started = true;
			return super.read(b, off, len);
		}
	}

	/**
	 * Each operation supplies a callback that repeats its own delegated call with the same
	 * arguments, letting handleException retry for any return type; void operations use Void and
	 * return null.
	 */
	interface HandlerCallback<T> {
		public T apply() throws FileSystemException;
	}

	/**
	 * Walks fse and its causes, at most 20 links, looking for a SaslException. When one is found,
	 * the user is the wrapped provider's own user or, if that is null, the current UserScope
	 * value; a non-null user refreshes the wrapped provider, and the callback then runs exactly
	 * once. Without a match the original fse is rethrown.
	 */
	protected <T> T handleException(FileSystemException fse, HandlerCallback<T> cb) throws FileSystemException {
		Throwable t = fse;
		final int MAX_CALL_CHAIN_DEPTH = 20 ;//some large number
		int depth = 0;
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Unexpected execption from HdfsFileSystemProvider ", fse);
		}
		// Example: a FileSystemException caused by an IOException caused by a SaslException
		// matches on the third pass, with depth 2; a chain with more causes left after 20 steps
		// stops with t still non-null.
		do {
			if (t instanceof SaslException) {
				User user = getUser();					
				//user is null when it is a common Hdfs provider
				if (user == null) {
					user = UserScope.get().getValue();
				}
				String userName = user == null? null : user.getName();
				
				if(log.isEnabledFor(Level.INFO)) {
					log.info("Ticket for HDFS may expired. Update ticket for user " + userName);
				}
				// With no user found, the retry still runs, just without refreshing credentials.
				if (user != null) {
					hdfs.updateWithUser(user);
				}
				// A second SaslException from the callback propagates directly; there is no
				// further retry.
				return cb.apply();
			}
			t = t.getCause();
			depth ++ ;
		} while ( t != null && depth < MAX_CALL_CHAIN_DEPTH);
	
		// Logs only when the depth limit ended the walk, not when the chain simply ran out of
		// causes.
		if (t != null && log.isEnabledFor(Level.DEBUG)) {
			log.debug("SaslException not found after retries "+depth);
		}
		throw fse;
	}

	public FileSystemProvider getPriviledgedInstance() {
		try {
			// The privileged provider is wrapped like the others, so it also retries on SASL
			// failures.
			return new HdfsSaslExceptionRetriableProvider(
					(HdfsFileSystemProvider) hdfs.getPriviledgedInstance());
		} catch (FileSystemException fse) {
			return handleException(fse, new HandlerCallback<FileSystemProvider>() {
				public FileSystemProvider apply() throws FileSystemException {
					return new HdfsSaslExceptionRetriableProvider(
							(HdfsFileSystemProvider) hdfs.getPriviledgedInstance());
				}
			});
		}
	}

	
}
