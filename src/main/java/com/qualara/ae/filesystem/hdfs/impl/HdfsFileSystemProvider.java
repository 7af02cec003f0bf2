/*
 * Adapts the application's file-system provider interface to Hadoop's FileSystem API, choosing a
 * Hadoop FileSystem handle on each call. When hadoop.security.authentication is "kerberos", paths
 * under root.folder.path that do not contain ".users" go through one static shared handle, and
 * other paths go through handles authenticated per user and cached in a static map keyed by user
 * name. Without kerberos, the instance's own handle is used, or the shared one for a service-user
 * instance. Public operations call checkInitted first, which authenticates and opens the instance
 * handle once. Folder and file creation under "/user/as_user" then copies owner and permissions
 * from an existing ancestor onto the new entries through the shared handle.
 */
package com.qualara.ae.filesystem.hdfs.impl;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.security.tokens.KerberosAuthenticationToken;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.sasl.SaslException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.client.HdfsAdmin;
import org.apache.hadoop.hdfs.protocol.EncryptionZone;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * HDFS FileSystem Provider - used to interact with the HDFS FileSystem API
 */
public class HdfsFileSystemProvider implements FileSystemProvider {

	/**
	 * Every kerberos branch in the class compares this exact, case-sensitive string with the
	 * hadoop.security.authentication entry of hadoopConfig.
	 */
	public static final String KERBEROS_SECURITY_AUTHENTICATION = "kerberos";

	public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";

	private static final Logger log = Logger.getLogger(HdfsFileSystemProvider.class);
	/**
	 * Static, so one handle serves every instance. getSharedFS creates it on first use, and
	 * updateWithUser recreates it under kerberos; nothing in the class synchronizes access to it.
	 */
	private static FileSystem sharedFs = null;
	/**
	 * Set by the Configuration constructor, by checkInitted, or assigned directly by
	 * doGetFileSystem on the providers it caches per user.
	 */
	private FileSystem fs = null;
	private User user = null;
	/**
	 * Once true, checkInitted skips authentication for this instance; it is set only after a
	 * non-null handle was obtained, so a failed attempt is retried on the next call.
	 */
	private volatile boolean initted = false;
	/**
	 * Set only by the Configuration constructor. When true, getInstance always returns this
	 * instance and updateWithUser does not rebuild the shared handle.
	 */
	private boolean runInMapRed = false;

	// Cache of per-user file system providers, keyed by user name
	// this is a thread-safe map
	private static final Map<String, HdfsFileSystemProvider> userFileSystems = new ConcurrentHashMap<String, HdfsFileSystemProvider>();
	/**
	 * Built once when the class loads and shared by all instances; the Configuration constructor
	 * may add entries to it, which then affects later FileSystem.get calls and every kerberos
	 * check.
	 */
	private static final Configuration hadoopConfig = ConfigUtils.buildConfiguration();

	/**
	 * Set by the (User, boolean) constructor and read only in the non-kerberos branch of
	 * getFileSystem, where true returns the static sharedFs field directly, without going through
	 * getSharedFS.
	 */
	private boolean ivIsServiceUserFS = false;
	/**
	 * Used when operation within the container on HDFS will run under a privileged account based on the username provided in hdfs.user
	 */
	private boolean ivIsPriviledgedInstance = false;

	/**
	 * Constructor using a Configuration instance. If root.folder.path is not configured, the entries of the given
	 * configuration are loaded into Config and into the shared hadoop configuration.
	 * 
	 * @param config
	 * @throws FileSystemException
	 */
	public HdfsFileSystemProvider(Configuration config) throws FileSystemException {

		// ConnectException is caught below before IOException, its superclass, so a refused
		// connection becomes FILESYSTEM_CONNECTION_REFUSED and any other I/O failure becomes
		// UNKNOWN_ERROR.
		try {
			// Marking the instance initted means checkInitted never authenticates it again, and
			// runInMapRed makes getInstance hand back this instance instead of a cached per-user
			// one.
			this.fs = FileSystem.get(config);
			this.initted = true;
			this.runInMapRed = true;
			// The user comes from the ae.consumer and ae.user.name entries of the given
			// configuration, not from Config.
			this.user = new User(new Consumer(config.get("ae.consumer")), config.get("ae.user.name"));
			// config needs to be loaded into Config object if root folder
			// path is not available
			String rootFolderPath = Config.getString("root.folder.path");

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.<Configuration>: With config = " + config + ", user = "
						+ this.user + ", and rootFolderPath = " + rootFolderPath);
			}
			// With no root folder configured, every entry of the given configuration is copied
			// into a Properties object that is loaded into Config, and also into the static
			// hadoopConfig, so later reads from either source see these settings.
			if (rootFolderPath == null || rootFolderPath.length() == 0) {
				Properties configProperties = new Properties();
				Iterator<Map.Entry<String, String>> jobProps = config.iterator();
				while (jobProps.hasNext()) {
					Map.Entry<String, String> item = jobProps.next();
					configProperties.put(item.getKey(), item.getValue());
					hadoopConfig.set(item.getKey(), item.getValue());
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("HdfsFileSystemProvider.<Configuration>: setting configProperties and hadoopConfig item = "
								+ item.toString());
					}
				}

				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("HdfsFileSystemProvider.<Configuration>: loading config -> " + configProperties);
				}
				// load config into Config object
				Config.load(configProperties);
			}
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (IOException e) {
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}

	}

	/**
	 * Leaves fs null and initted false; the first checkInitted call then authenticates through
	 * FileSystemAuth.auth with a null user, since the privileged flag stays false.
	 */
	public HdfsFileSystemProvider() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.<>: Default");
	}

	/**
	 * Constructor that constructs a service-level HdfsFileSystemProvider
	 * 
	 * @param isPriviledgedInstance
	 *            - specifies whether or not an HdfsFileSystemProvider should be privileged, meaning that it can perform
	 *            actions on HDFS using a service account.
	 */
	public HdfsFileSystemProvider(boolean isPriviledgedInstance) {
		// Only stores the flag. The handle is opened later by checkInitted using non-impersonated
		// authentication with hdfs.user and hdfs.keytab. getSpecialCaseFileSystem always limits
		// such instances to analytic server owned paths, and getFileSystem does so only under
		// kerberos.
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.<boolean>: PriviledgedInstance=" + isPriviledgedInstance);
		this.ivIsPriviledgedInstance = isPriviledgedInstance;
	}

	/**
	 * Constructor that initializes the file system for the given user
	 * 
	 * @param userName
	 * @param isSharedFS
	 */
	public HdfsFileSystemProvider(User userName, boolean isSharedFS) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.<User>: userName.getName=" + userName.getName() + ", userName.getConsumer="
					+ userName.getConsumer().getName());
		// checkInitted runs inside the constructor, before ivIsServiceUserFS is set, so
		// authentication as this user happens right away and a failure throws FileSystemException
		// from the constructor.
		this.user = userName;
		checkInitted();
		this.ivIsServiceUserFS = isSharedFS;
	}

	/**
	 * Get instance for provider configuration
	 */
	public FileSystemProvider getProvider() {
		return this;
	}

	/**
	 * Constructs a User object from the Config hdfs.user property. Instantiates a consumer from the ae.consumer property so the user is
	 * not anonymous
	 * 
	 * @return a User object representative of the default HDFS user specified in config
	 */
	private static User makeUser(Configuration configuration) {
		// Takes the consumer from the given Configuration but the user name from Config's
		// hdfs.user entry.
		return new User(new Consumer(configuration.get("ae.consumer")), Config.getString("hdfs.user"));
	}

	/**
	 * Creates the shared filesystem used by this class
	 */
	private void createSharedFS() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.createSharedFS: Entry");
		}
		// Under kerberos, credentials come from hadoop.job.ugi when StringUtils.getStrings splits
		// it at commas into exactly two strings. For example, "svc,abc" gives name "svc" and
		// second value "abc"; a value with no comma gives one element and falls back to hdfs.user
		// and hdfs.keytab.
		if (KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
			String[] users = StringUtils.getStrings(Config.getString("hadoop.job.ugi"));
			if (users == null || users.length != 2) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("HdfsFileSystemProvider.createSharedFS: No serialized hadoop.job.ugi ticket found, config -> " + Config.stringify());
				}
				users = new String[] { Config.getString("hdfs.user"), Config.getString("hdfs.keytab") };
			}
			// doGetFileSystem with a null provider returns the cached handle for users[0] if one
			// exists, otherwise it authenticates and caches one. The shared handle is therefore
			// also registered in the per-user map under that name. This branch reassigns sharedFs
			// on every call.
			sharedFs = doGetFileSystem(null, users[0], users[1]);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.createSharedFS: setting sharedFs= " + sharedFs + " for kerberos enabled fs");
			}
		} else {
			try {
				// Without kerberos the shared handle is created only once; later calls keep the
				// existing one.
				if (sharedFs == null) {
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("HdfsFileSystem.createSharedFS: for user = " + this.user);
					sharedFs = FileSystem.get(hadoopConfig);
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("HdfsFileSystemProvider.createSharedFS: setting sharedFs= " + sharedFs + " for non-kerberos enabled fs");
					}
					// This FileSystemException is caught by the Exception handler below and
					// rethrown as FILESYSTEM_CONNECTION_REFUSED.
					if (null == sharedFs)
						throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
				}
			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Fail to access filesystem", e);
				}
				throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
			}
		}
	}

	/**
	 * Constructs a priviledged HdfsFileSystemProvider instance to call instance methods within the container on HDFS
	 * 
	 * @return a priviledged fileSystem provider instance. Pass operations on HDFS that should be performed by the service through this file system
	 */
	public FileSystemProvider getPriviledgedInstance() {

		// Returns a new, uncached instance each time; it carries no user, and its handle is opened
		// on its first checkInitted call.
		return new HdfsFileSystemProvider(true);
	}

	/**
	 * Get File System Provider for current thread local security user Provider will be stored in map with user name as key and will be reused for the same
	 * user
	 */
	public FileSystemProvider getInstance() {
		// Uses the user held in the current thread's UserScope.
		return getInstance(UserScope.get().getValue());
	}

	/**
	 * Get File System Provider for the given user. Provider will be stored in map with user name as key and will be reused for the same
	 * user
	 */
	public FileSystemProvider getInstance(final User user) {
		if (user == null) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("HdfsFileSystemProvider.getInstance Entry with user = " + (User) null);
		}
		else {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("HdfsFileSystemProvider.getInstance Entry with user = " + user.getName());
		}
		// Returns this uncached instance when there is no user name, when the instance was built
		// from a job Configuration, or when security is not kerberos.
		final String userName = user == null ? null : user.getName();
		if (userName == null || runInMapRed || !KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
			return this;
		}

		// For a cached provider, checkInitted runs first. Then the classpath folder from
		// getHDFSClassFolderPath must exist through that provider's handle. If it is missing, or
		// the check fails, the entry is evicted and an exception thrown, so the next call for this
		// user builds a fresh provider.
		HdfsFileSystemProvider hdfs = userFileSystems.get(userName);
		if (hdfs != null) {

			hdfs.checkInitted();
			String hdfsRootPath = getHDFSClassFolderPath();
			Path analyticRootPath = new Path(hdfsRootPath);

			try {
				if ((!hdfs.fs.exists(new org.apache.hadoop.fs.Path(analyticRootPath.asString())))) {
					userFileSystems.remove(userName);
					hdfs = null;
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("HdfsFileSystemProvider.getInstance: No analytic-root in hdfs");
					// FileSystemException is unchecked (exists calls checkInitted without
					// declaring it) and is not an IOException, so this leaves the method directly
					// rather than reaching the handler below.
					throw new FileSystemException(ApplicationCode.FILESYSTEM_PATH_NOT_FOUND);
				}
			} catch (IOException e) {
				userFileSystems.remove(userName);
				hdfs = null;
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("HdfsFileSystemProvider.getInstance: Unexpected exception=", e);
				throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
			}

		} else {
			// The new provider's constructor authenticates immediately, so the entry is cached
			// only after a handle was opened; put replaces any entry already stored under that
			// name.
			hdfs = new HdfsFileSystemProvider(user, false);
			userFileSystems.put(user.getName(), hdfs);
		}
		return hdfs;
	}

	/**
	 * Update the provider with user information
	 * 
	 * @param user
	 */
	protected FileSystemProvider updateWithUser(final User user) {
		// Only a null check is made on the user. Under kerberos the per-user cache is emptied for
		// every user, and, unless runInMapRed is set, createSharedFS then replaces the static
		// shared handle.
		if (user == null || !KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
			return this;
		}
		// clear all cached user file systems
		userFileSystems.clear();
		// Make sure we have reinitted shared file system
		if (!runInMapRed)
			createSharedFS();
		return this;
	}

	/**
	 * Obtain user associated with this instance ticket
	 * 
	 * @return
	 */
	public User getUser() {
		return this.user;
	}

	/**
	 * Creates a provider for the same user as the given parent
	 * 
	 * @param parent
	 */
	private HdfsFileSystemProvider(HdfsFileSystemProvider parent) throws FileSystemException {
		// Copies only the user. fs is assigned by doGetFileSystem after construction. initted
		// stays false, so a later checkInitted on this instance, for example the one getInstance
		// makes on cached entries, authenticates again as the parent's user and replaces fs.
		this.user = parent.user;
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.<User, HdfsFileSystemProvider>: With user = " + this.user);
	}

	/**
	 * Get a file system to perform file level operations on HDFS. If the hadoop security authentication setting is kerberos, then a user-specific HDFS
	 * filesystem, or the shared filesystem for analytic server owned data, is returned. Otherwise, the filesystem of this instance (or the shared one for
	 * a service user instance) is returned.
	 * 
	 * @param fileSpec
	 * 
	 * @return a user specific HDFS filesystem, or a priviledged HDFS filesystem performed using a service account
	 */
	private FileSystem getFileSystem(String fileSpec) throws FileSystemException {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.getFileSystem: Entry with fileSpec=" + fileSpec);
		}
		Path path = new Path(fileSpec);
		// Without kerberos no path routing happens: service-user instances get the static field,
		// and others make sure their own handle is open.
		if (!KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getFileSystem: returning non-auth fs");
			}
			if (ivIsServiceUserFS)
				return sharedFs;
			checkInitted();
			return fs;
		}
		// Analytic server owned means under root.folder.path and not containing ".users"; a
		// privileged instance asking for any other path fails here.
		if (ivIsPriviledgedInstance && !pathIsForAnalyticServerOwnedData(path)) {
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
		} else if (pathIsForAnalyticServerOwnedData(path)) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getFileSystem: for AS-MetaData path, fullPath=" + path.asString() + ", isPriviledgedInstance="
						+ ivIsPriviledgedInstance);
			}
			/*
			 * Methods such as copyFile and createFile and delete call getSpecialCaseFileSystem, which determines if
			 * shared FS should be used or not. There are some methods, such as readFile, that do not call that method
			 * directly, and in those methods, we expect the shared FS to be returned because we're accessing data
			 * owned by the analytic server.
			 */
			return getSharedFS();
		} else if (this.user == null) {
			// With no user on this instance, the thread-local user's cached handle is used, so
			// UserScope must hold a user at this point.
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getFileSystem for null user outside AS-MetaData, fullPath=" + path.asString());
			}
			return getFileSystemForThreadLocalUser();
		}

		FileSystemAuth fsa = ServiceRegistrar.get().getService(FileSystemAuth.class);
		// Same hadoop.job.ugi parse as createSharedFS. When it is absent, the name is this
		// instance's user and the second value is the whole string from
		// getSerializedKerberosToken, which is "hdfs.user value,token" or null.
		String[] users = StringUtils.getStrings(Config.getString("hadoop.job.ugi"));

		if (users == null || users.length != 2) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getFileSystem: No serialized hadoop.job.ugi ticket found, config -> " + Config.stringify());
			}
			users = new String[] { this.user.getName(), getSerializedKerberosToken(fsa) };
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			// The second credential is printed as "***" or "null" so its value never reaches the
			// log.
			log.debug("HdfsFileSystemProvider.getFileSystem: Authenticate HDFS with user0 : " + users[0] + ", and user1 : "
					+ (users[1] == null ? "null" : "***") + " - from hadoop.job.ugi");
		}
		// A cached provider under users[0] makes doGetFileSystem return its handle without
		// authenticating; when none is cached, doGetFileSystem looks again and otherwise
		// authenticates and caches.
		HdfsFileSystemProvider userFileSystemProvider = userFileSystems.get(users[0]);
		return doGetFileSystem(userFileSystemProvider, users[0], users[1]);

	}

	/**
	 * Checks if a path given by the input param is for AS-Meta-Data. AS-Meta-Data is data owned by the analytic server
	 * 
	 * @param path
	 *            - Hdfs absolute path
	 * @return true if path is for a path AS-Meta-Data owns. false otherwise
	 */
	private boolean pathIsForAnalyticServerOwnedData(Path path) {

		String hdfsRootPath = Config.getString("root.folder.path");
		Path analyticRootPath = new Path(hdfsRootPath);
		// A plain string prefix test with no separator check after the root: with root "/r", both
		// "/r/x" and "/rx" pass. ".users" anywhere in the string excludes the path.
		if (path.asString().startsWith(analyticRootPath.asString()) && (!path.asString().contains(".users"))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if a path given by the input param is for AS-Meta-Data that user owns. User owned data is within
	 * the analytic root and contains ".users"
	 * 
	 * @param path
	 *            - Hdfs fully qualified path
	 * @return true if path is for AS-Meta-Data under a user-directory. false otherwise
	 */
	private boolean pathIsForUserOwnedDataWithinASRoot(Path path) {

		String hdfsRootPath = Config.getString("root.folder.path");
		Path analyticRootPath = new Path(hdfsRootPath);
		// The complement of pathIsForAnalyticServerOwnedData within the root, so any path under
		// the root falls into exactly one of the two groups.
		if (path.asString().startsWith(analyticRootPath.asString()) && (path.asString().contains(".users"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the file system for the thread local user.
	 * 
	 * Note that calling this method assumes that the thread local copy of User already refers to a user. In other
	 * words, this method should be called assuming that UserScope.get().getValue() does NOT return null.
	 * 
	 * @return filesystem for a user retrieved from the thread local. If the fileSystem cannot be retrieved, then it's
	 *         created.
	 */
	private FileSystem getFileSystemForThreadLocalUser() {
		// user.getName dereferences the thread-local user directly, so a null UserScope value
		// fails here with a NullPointerException.
		final User user = UserScope.get().getValue();
		String userName = user.getName();
		HdfsFileSystemProvider usersFileSystemProvider = userFileSystems.get(userName);
		if (usersFileSystemProvider == null) {
			// No cached file system for the currently logged in user
			usersFileSystemProvider = (HdfsFileSystemProvider) getInstance(UserScope.get().getValue());
		}
		// Either the cached provider's handle, or the one from getInstance, which caches a new
		// provider whose constructor already opened its handle, or returns this instance in the
		// cases listed there.
		return usersFileSystemProvider.fs;
	}

	/**
	 * Runs the callback under FileSystemAuth.auth with hdfs.user and hdfs.keytab, and returns a
	 * comma-joined pair of the hdfs.user value and the serialized ticket, or null when no ticket
	 * is found or anything throws.
	 */
	private String getSerializedKerberosToken(FileSystemAuth fsa) {
		@SuppressWarnings("unchecked")
		String serializedKerberosToken = fsa.auth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"),
				new FileSystemAuth.Callback<String>() {
					public String call() {

						try {
							// Reads the Subject bound to the calling access-control context, from
							// which HdfsAuthenticator extracts the Kerberos ticket.
							Subject subject = Subject.getSubject(AccessController.getContext());
							KerberosTicket ticket = HdfsAuthenticator.getInstance().getKerberosTicket(subject);
							if (ticket != null) {
								KerberosAuthenticationToken kerberosAuthenticationToken = new KerberosAuthenticationToken(ticket);
								return Config.getString("hdfs.user") + "," + kerberosAuthenticationToken.getSerializedKerberosAuthenticationToken();
							}
						} catch (Exception e) {
							if (log.isEnabledFor(Level.ERROR)) {
								log.error("HdfsFileSystemProvider.getSerializedKerberosToken", e);
							}
							return null;
						}

						if (log.isEnabledFor(Level.ERROR)) {
							log.error("Job submission failed because null kerberos ticket was returned");
						}
						// Reached only when no ticket was found; an exception returns null earlier
						// after logging.
						return null;
					}

				});
		return serializedKerberosToken;
	}

	/**
	 * Resolves a handle for userName in three steps: a non-null given provider's handle, else a
	 * cached one under userName, else a newly authenticated one that is cached. serviceKeyTab is
	 * passed unchanged to FileSystemAuth.auth and masked in logs.
	 */
	private FileSystem doGetFileSystem(HdfsFileSystemProvider userFileSystemProvider, String userName, String serviceKeyTab) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.doGetFileSystem: Entry with userName=" + userName + ", keyTab="
					+ (serviceKeyTab == null ? "null" : "***"));
		}
		if (userFileSystemProvider == null) {
			HdfsFileSystemProvider cachedFsp = userFileSystems.get(userName);
			if (cachedFsp != null) {
				return cachedFsp.fs;
			}

			FileSystemAuth fsa = ServiceRegistrar.get().getService(FileSystemAuth.class);
			final FileSystem userFileSystem = fsa.auth(userName, serviceKeyTab, new FileSystemAuth.Callback<FileSystem>() {
				public FileSystem call() {
					try {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("HdfsFileSystemProvider.doGetFileSystem: Using Kerberos Authentication to access HDFS");
						}
						// FileSystem.get runs inside the callback, so whatever identity fsa.auth
						// sets up is in effect when Hadoop creates the handle.
						FileSystem fileSystem = FileSystem.get(hadoopConfig);
						if (null == fileSystem)
							throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
						return fileSystem;
					} catch (Exception e) {
						// Both the null check above and any other failure reach the caller as
						// FILESYSTEM_CANNOT_INITIALIZE.
						throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
					}
				}
			});
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.doGetFileSystem: Create HdfsFileSystemProvider with user=" + userName);
			}
			// The new provider takes this instance's user, not userName; its handle is set
			// directly and it is cached under userName.
			HdfsFileSystemProvider hdfs = new HdfsFileSystemProvider(this);
			hdfs.fs = userFileSystem;
			userFileSystems.put(userName, hdfs);
			userFileSystemProvider = hdfs;
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.doGetFileSystem: returning new user-authenticated fs for user = " + userName);
		}

		return userFileSystemProvider.fs;
	}

	/**
	 * This function should be called first at every API call to make sure that the file system is initialized
	 */
	private void checkInitted() throws FileSystemException {
		// Any exception here, including FILESYSTEM_CANNOT_INITIALIZE from the callbacks and a null
		// handle, is logged and rethrown as FILESYSTEM_CONNECTION_REFUSED, so callers see that
		// code for every initialization failure.
		try {
			if (!this.initted) {
				// FileSystemAuth comes from HdfsAuthenticator here, whereas other methods look it
				// up through ServiceRegistrar.
				FileSystemAuth fsa = HdfsAuthenticator.getInstance().getFileSystemAuthenticator(hadoopConfig);

				// Privileged instances log in as hdfs.user with hdfs.keytab without impersonation;
				// all others authenticate as this.user, which may be null for default-constructed
				// instances.
				if (ivIsPriviledgedInstance) {
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("HdfsFileSystem.checkInitted: for priviledged user.");
					fs = fsa.nonImpersonatedAuth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"),
							new FileSystemAuth.Callback<FileSystem>() {
								public FileSystem call() throws FileSystemException {
									try {
										return FileSystem.get(hadoopConfig);
									} catch (IOException e) {
										throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
									}
								}
							});
				} else {
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("HdfsFileSystem.checkInitted: for user = " + this.user);
					fs = fsa.auth(this.user, new FileSystemAuth.Callback<FileSystem>() {
						public FileSystem call() throws FileSystemException {
							try {
								return FileSystem.get(hadoopConfig);
							} catch (IOException e) {
								throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
							}
						}
					});
				}

				if (null == fs)
					throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);

				// Set only after a non-null handle was obtained, so a failed attempt leaves the
				// flag false and the next call retries.
				this.initted = true;
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		}
	}

	/**
	 * Rules are checked in order and the first that fails throws: a file source needs the
	 * destination's parent folder; a folder cannot go into its own subtree; a file onto an
	 * existing file, or a folder onto an existing folder, needs overwrite. A missing source makes
	 * getFileStatus throw FileNotFoundException, which ends as UNKNOWN_ERROR.
	 */
	private void validate(Path source, Path destination, org.apache.hadoop.fs.Path sPath, org.apache.hadoop.fs.Path dPath, boolean overwrite)
			throws FileSystemException {
		try {
			FileSystem sFileSystem = getFileSystem(sPath.toString());
			FileSystem dFileSystem = getFileSystem(dPath.toString());
			if (!sFileSystem.getFileStatus(sPath).isDir() && !exists(destination.dropLast()))
				throw new FileSystemException(ApplicationCode.FILESYSTEM_DESTINATION_NOT_FOUND);
			if (sFileSystem.getFileStatus(sPath).isDir() && destination.startsWith(source))
				throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_COPY_MOVE_DIRECTORY_TO_ITS_SUBDIRECTORY);
			if (!sFileSystem.getFileStatus(sPath).isDir() && exists(destination) && !dFileSystem.getFileStatus(dPath).isDir() && overwrite != true)
				throw new FileSystemException(ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS);
			if (sFileSystem.getFileStatus(sPath).isDir() && exists(destination) && dFileSystem.getFileStatus(dPath).isDir() && overwrite != true)
				throw new FileSystemException(ApplicationCode.FILESYSTEM_FOLDER_ALREADY_EXISTS);
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to access filesystem", e);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Validation failed in hdfs: ", e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	/**
	 * Builds the hdfs classpath folder path from config: the parent folder of root.folder.path, followed by
	 * analytic.root.executable.root (or "ae.hdfs.subpath.element" if that is not set) and "/classpath".
	 * 
	 * @return
	 */
	private String getHDFSClassFolderPath() {
		// Example: root "/a/b/ar" with analytic.root.executable.root "exe" gives
		// "/a/b/exe/classpath"; with that unset and ae.hdfs.subpath.element "sp" it gives
		// "/a/b/sp/classpath"; with both unset, "/a/b/classpath".
		String analyticRoot = Config.getString("root.folder.path", "/user/hdpadmin/analytic-root");
		// lastIndexOf must be above 0, so a root with a single level such as "/x" is kept whole
		// and yields "/x/classpath" when no executable root is set.
		if (analyticRoot != null && analyticRoot.lastIndexOf("/") > 0) {
			analyticRoot = analyticRoot.substring(0, analyticRoot.lastIndexOf("/"));
		}
		String executableRoot = Config.getString("analytic.root.executable.root");
		if (executableRoot == null) {
			executableRoot = Config.getString("ae.hdfs.subpath.element") == null ? "" : "/"
					+ Config.getString("ae.hdfs.subpath.element");
		} else {
			executableRoot = "/" + executableRoot;
		}
		return analyticRoot + executableRoot + "/classpath";
	}

	public void copy(Path source, Path destination, boolean overwrite) throws FileSystemException {
		checkInitted();
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.copy: Entry with source path=" + source.asString() + ", destination path=" + destination.asString());
		}
		try {

			org.apache.hadoop.fs.Path sPath = new org.apache.hadoop.fs.Path(source.asString());
			org.apache.hadoop.fs.Path dPath = new org.apache.hadoop.fs.Path(destination.asString());

			// The source is read through getFileSystem, but the destination handle comes from
			// getSpecialCaseFileSystem, so a ".users" destination under the root is written with
			// the shared handle.
			FileSystem sFileSystem = getFileSystem(source.asString());
			FileSystem dFileSystem = getSpecialCaseFileSystem(destination);

			// Copying a folder onto an existing file is rejected before validate runs.
			if (sFileSystem.getFileStatus(sPath).isDir() && exists(destination) && !dFileSystem.getFileStatus(dPath).isDir())
				throw new FileSystemException(ApplicationCode.FILESYSTEM_INVALID_PATH);

			// A file copied onto an existing folder lands inside it: copying "/a/f.txt" to folder
			// "/b" makes the destination "/b/f.txt", and validate checks that path.
			if (!sFileSystem.getFileStatus(sPath).isDir() && exists(destination) && dFileSystem.getFileStatus(dPath).isDir()) {
				destination = destination.appendPart(source.lastPart());
				dPath = new org.apache.hadoop.fs.Path(destination.asString());
			}

			validate(source, destination, sPath, dPath, overwrite);

			// Hadoop's FileUtil.copy places a folder source inside an existing destination folder
			// and refuses to overwrite an existing folder there, so with overwrite the target
			// "destination/sourceName" is removed first.
			Path resultDestinationlPath = destination.appendPart(source.lastPart());
			if (sFileSystem.getFileStatus(sPath).isDir() && overwrite && exists(resultDestinationlPath)) {
				delete(resultDestinationlPath);
			}
			// false keeps the source; the destination handle's own configuration is passed to the
			// copy.
			FileUtil.copy(sFileSystem, sPath, dFileSystem, dPath, false, overwrite, dFileSystem.getConf());

			// After copying, the copied entry takes the owner of its destination's parent folder
			// when they differ. This runs only under kerberos, through the shared handle, with a
			// null group. Any failure here is logged at debug level and otherwise ignored.
			Path destinationFolderPath = destination.dropLast();
			FileSystem fs = getSpecialCaseFileSystem(destinationFolderPath);
			String folderOwner = fs.getFileStatus(new org.apache.hadoop.fs.Path(destinationFolderPath.asString())).getOwner();
			String fileOwner = fs.getFileStatus(dPath).getOwner();

			if (!fileOwner.equals(folderOwner)) {
				try {
					if (isKerberosEnabled()) {
						getSharedFS().setOwner(dPath, folderOwner, null);
					}
				} catch (Exception e) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("HdfsFileSystemProvider.createFile-2: Unable to change owner for destination=" + dPath);
					}
				}
			}

		} catch (AccessControlException ace) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to copy file: " + source + " to " + destination, ace);
			throw wrapException(ace);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to copy file: " + source + " to " + destination, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileSystemException ex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to copy file: " + source + " to " + destination, ex);
			}
			throw ex;
		} catch (Throwable e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to copy file: " + source + " to " + destination, e);
			}

			// FileNotFoundException becomes FILESYSTEM_PATH_NOT_FOUND without a cause; every other
			// unexpected throwable becomes UNKNOWN_ERROR with its cause.
			if (e instanceof FileNotFoundException) {
				throw new FileSystemException(ApplicationCode.FILESYSTEM_PATH_NOT_FOUND);
			} else {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}
	}

	/**
	 * Prefers the localized message and falls back to getMessage; the result, possibly null,
	 * becomes the single argument of UNKNOWN_ERROR_WITH_REASON, and the original exception is kept
	 * as the cause.
	 */
	private FileSystemException wrapException(Exception e) {
		String bestAvailableReason = e.getLocalizedMessage();
		if (bestAvailableReason == null || bestAvailableReason.length() == 0) {
			bestAvailableReason = e.getMessage();
		}
		return new FileSystemException(new LocMsg(ApplicationCode.UNKNOWN_ERROR_WITH_REASON, new Object[] { bestAvailableReason }), e);
	}

	public void createFile(InputStream source, Path filepath, boolean overwrite) throws FileSystemException {
		// -1 makes the block-size overload use Hadoop's default create, since only positive sizes
		// take the explicit-parameter path.
		createFile(source, filepath, overwrite, -1);
	}

	public void createFile(InputStream source, Path filePath, boolean overwrite, long blockSize) throws FileSystemException {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.createFile-1: Entry with path=" + filePath.asString());
		}

		checkInitted();
		FsOutputStream out = null;

		// Existence is checked through exists, which routes with getFileSystem, before any stream
		// is opened; create below still receives the overwrite flag as well.
		if (overwrite == false && this.exists(new Path(filePath.asString())) == true) {
			throw new FileSystemException(ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS);
		}

		// The wrapper is closed in finally together with the output stream, so the caller's source
		// stream is closed too.
		BufferedInputStream bStream = new BufferedInputStream(source);
		try {
			out = createFile(filePath, overwrite, blockSize);
			// Copy buffer size comes from read.buffer.size, 32768 bytes by default.
			byte[] buffer = new byte[Config.getInt("read.buffer.size", 32768)];

			int read = 0;
			// Stops only at -1; a read of zero bytes simply loops again.
			while ((read = bStream.read(buffer)) > -1) {
				out.write(buffer, 0, read);
			}
		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + filePath, e);
			throw wrapException(e);
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + filePath, e);
			// Re-wrapping puts the original FileSystemException's message into
			// UNKNOWN_ERROR_WITH_REASON, so its own code is replaced.
			throw wrapException(e);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("IOFail to create file: " + filePath, e);
			throw wrapException(e);
		} finally {
			IOUtils.close(new Closeable[] { out, bStream });
		}
	}

	public FsOutputStream createFile(Path filePath, boolean overwrite) throws FileSystemException {
		return createFile(filePath, overwrite, -1);
	}

	public FsOutputStream createFile(Path filePath, boolean overwrite, long blockSize) throws FileSystemException {

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.createFile-2: Entry with path=" + filePath.asString());

		checkInitted();
		try {
			List<Path> paths = getPaths(filePath);
			// getPaths returns every ancestor plus the path itself; dropping the last leaves the
			// parent at the end. For "/a/b/f.txt" the list becomes ["/a", "/a/b"]. The parent is
			// created silently when missing, which also applies ownership inheritance.
			paths.remove(paths.size() - 1); // We dont attempt to create to
			// file.
			if (!exists(paths.get(paths.size() - 1))) {
				// create the parent folder of the file
				createFolder(paths.get(paths.size() - 1), true);
			}

			FSDataOutputStream out = null;
			String pStr = filePath.asString();
			org.apache.hadoop.fs.Path hadoopPath = new org.apache.hadoop.fs.Path(pStr);

			// The handle is chosen per path, so ".users" paths under the root are written through
			// the shared handle.
			FileSystem fs = getSpecialCaseFileSystem(filePath);
			// With a positive block size, buffer size and replication come from write.buffer.size
			// (32768) and dfs.replication (3) in Config, and replication is narrowed to short.
			if (blockSize > 0) {
				int bufferSize = Config.getInt("write.buffer.size", 32768);
				int replication = Config.getInt("dfs.replication", 3);
				out = fs.create(hadoopPath, overwrite, bufferSize, (short) replication, blockSize);
			}
			else {
				out = fs.create(hadoopPath, overwrite);
			}

			// Only "/user/as_user" paths get this check. When the new file's owner differs from
			// its parent folder's owner, the file is reassigned through the shared handle under
			// kerberos. A null group leaves the group unchanged, and any failure is logged and
			// ignored.
			if (pathIsInheritanceEligible(filePath)) {
				String folderOwner = fs.getFileStatus(new org.apache.hadoop.fs.Path(paths.get(paths.size() - 1).asString())).getOwner();

				String fileOwner = fs.getFileStatus(hadoopPath).getOwner();
				// The super-user group is only logged; it plays no part in the decision.
				String superGroup = hadoopConfig.get("dfs.permissions.superusergroup");
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("HdfsFileSystemProvider.createFile-2: checking file ownership, folderOwner=" + folderOwner + ", fileOwner=" + fileOwner
							+ ", superGroup=" + superGroup);
				}

				if (!fileOwner.equals(folderOwner)) {
					try {
						if (isKerberosEnabled()) {
							getSharedFS().setOwner(hadoopPath, folderOwner, null);
						}
					} catch (Exception e) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("HdfsFileSystemProvider.createFile-2: Unable to change owner for file=" + pStr);
						}
					}
				}
			}
			// The caller owns the returned stream and must close it to finish the file.
			return new FsOutputStream(new BufferedOutputStream(out));
		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + filePath, e);
			throw wrapException(e);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + filePath, e);
			throw wrapException(e);
		} catch (FileNotFoundException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + filePath, e);
			throw wrapException(e);
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("IO Fail to create file: " + filePath, e);
			throw wrapException(e);
		}
	}

	public void createFolder(Path pathToCreate, boolean silent) throws FileSystemException {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.createFolder: Entry with path=" + pathToCreate.asString());
		}
		checkInitted();

		try {
			// The same handle is used for every existence, status, mkdirs and inheritance step
			// below.
			FileSystem fileSystem = getSpecialCaseFileSystem(pathToCreate);
			org.apache.hadoop.fs.Path p = new org.apache.hadoop.fs.Path(pathToCreate.asString());
			Boolean exists = fileSystem.exists(p);

			// An existing folder is an error only when not silent; in silent mode the method
			// carries on to mkdirs and inheritance.
			if (exists && !silent)
				throw new FileSystemException(ApplicationCode.FILESYSTEM_FOLDER_ALREADY_EXISTS);

			List<Path> pathsToCheckForExistence = getPaths(pathToCreate);
			Path preExistingPath = null;

			// Defaults come from the top-level ancestor, for example "/a" for "/a/b/c". If that
			// folder is missing, getFileStatus throws FileNotFoundException, which the IOException
			// handler swallows in silent mode.
			String folderOwnerToUseForInheritance = fileSystem.getFileStatus(
					new org.apache.hadoop.fs.Path(pathsToCheckForExistence.get(0).asString())).getOwner();
			short permissionToUseForInheritance = fileSystem.getFileStatus(new org.apache.hadoop.fs.Path(pathsToCheckForExistence.get(0).asString()))
					.getPermission().toShort();

			// Walks ancestors from the top and stops at the first missing one. For "/a/b/c/d" with
			// "/a" and "/a/b" present, owner and permission come from "/a/b", which becomes
			// preExistingPath. If the whole path exists, preExistingPath is the path itself.
			for (Path pathToCheckForExistence : pathsToCheckForExistence) {
				org.apache.hadoop.fs.Path hadoopPath = new org.apache.hadoop.fs.Path(pathToCheckForExistence.asString());
				if (!fileSystem.exists(hadoopPath)) {
					break;
				} else {
					permissionToUseForInheritance = fileSystem.getFileStatus(hadoopPath).getPermission().toShort();
					folderOwnerToUseForInheritance = fileSystem.getFileStatus(hadoopPath).getOwner();
					preExistingPath = pathToCheckForExistence;
				}
			}
			// mkdirs creates every missing level in one call.
			boolean created = fileSystem.mkdirs(p);

			// if any part of the path exists, then owner and permissions may need updating
			if (preExistingPath != null && KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
				// Inheritance runs only under kerberos and only when some level of the path
				// already existed.
				updateOwnershipAndPermissionsViaInheritance(folderOwnerToUseForInheritance, permissionToUseForInheritance, pathToCreate, preExistingPath);
			}

			if (!silent && !created)
				throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_CREATE_FOLDER);

		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create file: " + pathToCreate, e);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create folder: " + pathToCreate, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to create folder: " + pathToCreate, e);
			throw e;
		} catch (IOException e) {
			// In silent mode any other I/O failure is swallowed and the method returns normally.
			if (!silent) {
				if (log.isEnabledFor(Level.ERROR))
					log.error("IO Fail to create folder: " + pathToCreate, e);
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
		}

	}

	/**
	 * Used for operations on HDFS that take disparate user actions on paths
	 * 
	 * A priviledged instance may only access analytic server owned data. If the path is for user-owned data within
	 * the analytic root, or the instance is priviledged, the shared file system is used.
	 * 
	 * Otherwise, the file system returned by getFileSystem for the path is used
	 * 
	 * @param path
	 *            the path utilized to determine which file system to return
	 * @return
	 */
	private FileSystem getSpecialCaseFileSystem(Path path) {

		// Unlike getFileSystem, which applies the privileged-path check only under kerberos, this
		// method applies it in every security mode.
		FileSystem fileSystem = null;

		if (ivIsPriviledgedInstance && !pathIsForAnalyticServerOwnedData(path)) {
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
		}

		// With root "/r": "/r/.users/u1/x" uses the shared handle; "/r/models" goes to
		// getFileSystem, which under kerberos also routes it to the shared handle; "/other" gets
		// the per-user handle.
		if (!pathIsForUserOwnedDataWithinASRoot(path) && !ivIsPriviledgedInstance) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getSpecialCaseFileSystem: using user filesystem");
			}
			fileSystem = getFileSystem(path.asString());
		} else {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.getSpecialCaseFileSystem: using shared filesystem, ivIsPriviledgedInstance="
						+ ivIsPriviledgedInstance);
			}
			fileSystem = getSharedFS();
		}

		return fileSystem;
	}

	private boolean pathIsInheritanceEligible(Path path) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.pathIsInheritanceEligible: Entry with path=" + path.asString());
		}
		// only paths in user-space are eligible for inheritance
		if (path.asString().startsWith("/user/as_user")) {
			// A literal string prefix test, so "/user/as_user" itself and anything beginning with
			// those characters are eligible.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Function executes based on eligibility of path for inheritance. See
	 * pathIsInheritanceEligible(com.qualara.utilities.path.Path) for details on eligibility. For eligible paths,
	 * desired owner and permission are inherited from the specified folder
	 * 
	 * @param folderOwnerToUseForInheritance
	 * @param permissionToUseForInheritance
	 * @param pathJustCreated
	 *            - may be one or more folders from the root
	 * @param preExistingPath
	 *            - The last observed existing path component (should correspond to inheritanceEligible Path)
	 * @throws FileSystemException
	 * 
	 */
	private void updateOwnershipAndPermissionsViaInheritance(String folderOwnerToUseForInheritance, short permissionToUseForInheritance,
			Path pathJustCreated, Path preExistingPath) throws FileSystemException {

		// getPaths includes the top-level folder first; removing it means, for
		// "/user/as_user/p/q", the list is ["/user/as_user", "/user/as_user/p",
		// "/user/as_user/p/q"]. Eligibility is judged only on that first remaining entry. A
		// single-level path leaves an empty list, which the isEmpty check stops.
		List<Path> pathsJustCreatedMinusRoot = getPaths(pathJustCreated);
		pathsJustCreatedMinusRoot.remove(0); // Don't want to change the owner or permissions on root

		if (!pathsJustCreatedMinusRoot.isEmpty() && pathIsInheritanceEligible(pathsJustCreatedMinusRoot.get(0))) {
			// Owners are set before permissions; each walk swallows its own I/O failures, so a
			// failure in one does not stop the other.
			setOwnersViaInheritance(folderOwnerToUseForInheritance, pathsJustCreatedMinusRoot, preExistingPath);
			setPermissionsViaInheritance(permissionToUseForInheritance, pathsJustCreatedMinusRoot, preExistingPath);
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.updateOwnershipAndPermissionsViaInheritance: returning");
		}
	}

	/**
	 * Sets owners based on whether or not a directory path is eligible for inheritance. See
	 * pathIsInheritanceEligible(com.qualara.utilities.path.Path) for details on eligibility criteria. Once a previously
	 * existing path is encountered, a match is established, and all subsequent, non-existing paths can be inherited
	 * 
	 * @param folderOwnerToUseForInheritance
	 * @param pathsJustCreatedMinusRoot
	 * @param preExistingPath
	 * @throws FileSystemException
	 */
	private void setOwnersViaInheritance(String folderOwnerToUseForInheritance, List<Path> pathsJustCreatedMinusRoot,
			Path preExistingPath) throws FileSystemException {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.setOwnersViaInheritance: Entry with paths=" + pathsJustCreatedMinusRoot.toString() + ", preExistingPath="
					+ preExistingPath + ", folderOwnerToUseForInheritance=" + folderOwnerToUseForInheritance);
		}
		org.apache.hadoop.fs.Path hadoopPath;

		// Changes start at the first entry if it equals preExistingPath, including that entry.
		// Otherwise the matching entry only turns the flag on and entries after it change. With
		// list ["/user/as_user", "/user/as_user/p", "/user/as_user/p/q"] and preExistingPath
		// "/user/as_user/p", only the last entry changes. If no entry matches, nothing changes.
		boolean pathIsEligibleForInheritance = pathsJustCreatedMinusRoot.get(0).equals(preExistingPath);
		try {
			for (Path pathElement : pathsJustCreatedMinusRoot) {
				if (pathIsEligibleForInheritance) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("HdfsFileSystemProvider.setOwnersViaInheritance: setting new owner=" + folderOwnerToUseForInheritance + " on path="
								+ pathElement);
					}
					hadoopPath = new org.apache.hadoop.fs.Path(pathElement.asString());
					// The shared handle makes the change, so it does not depend on the calling
					// user's rights; a null group keeps the group.
					getSharedFS().setOwner(hadoopPath, folderOwnerToUseForInheritance, null);
				} else {
					if (pathElement.equals(preExistingPath))
						pathIsEligibleForInheritance = true;
				}
			}
		} catch (IOException e) {
			// The first I/O failure stops the walk and is logged only at debug level; entries
			// already changed keep their new owner.
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.fixPermissionInheritance: unexpected exception ", e);
			}
		}

	}

	/**
	 * Returns an opened file system to the HdfsFileSystemProvider class that was used when creating files for the
	 * analytic server. Do not close this file system as it can cause issues with other threads.
	 * 
	 * @return shared fs
	 */
	private FileSystem getSharedFS() {
		// Returns the static handle, creating it only on first use; recreation under kerberos
		// happens only through updateWithUser.
		if (sharedFs != null)
			return sharedFs;
		createSharedFS();

		return sharedFs;
	}

	/**
	 * Sets permissions based on whether or not a directory path is eligible for permission inheritance. See
	 * pathIsInheritanceEligible(com.qualara.utilities.path.Path) for details on eligibility criteria. Once a previously
	 * existing path is encountered, a match is established, and all subsequent, non-existing paths can be inherited
	 * 
	 * @param permissionToUseForInheritance
	 * @param pathsJustCreatedMinusRoot
	 * @param preExistingPath
	 * @throws FileSystemException
	 */
	private void setPermissionsViaInheritance(short permissionToUseForInheritance, List<Path> pathsJustCreatedMinusRoot, Path preExistingPath)
			throws FileSystemException {
		FsPermission permission;
		org.apache.hadoop.fs.Path hadoopPath;

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.fixPermissionInheritance: Entry with paths=" + pathsJustCreatedMinusRoot.toString() + ", preExistingPath="
					+ preExistingPath + ", and permissionToUseForInheritance=" + permissionToUseForInheritance);
		}

		// Same walk rule as setOwnersViaInheritance; the short is the mode as read from an
		// ancestor, for example 0750 octal is 488.
		boolean pathIsEligibleForInheritance = pathsJustCreatedMinusRoot.get(0).equals(preExistingPath);
		try {
			for (Path pathElement : pathsJustCreatedMinusRoot) {
				if (pathIsEligibleForInheritance) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("HdfsFileSystemProvider.fixPermissionInheritance: setting new permission=" + permissionToUseForInheritance
								+ " on path=" + pathElement);
					}
					// A new FsPermission is built per entry from the same short value.
					permission = new FsPermission(permissionToUseForInheritance);
					hadoopPath = new org.apache.hadoop.fs.Path(pathElement.asString());
					getSharedFS().setPermission(hadoopPath, permission);
				} else {
					if (pathElement.equals(preExistingPath))
						pathIsEligibleForInheritance = true;
				}

			}
		} catch (IOException e) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.setPermissionsViaInheritance: unexpected exception ", e);
			}
		}

	}

	/*
	 * list of directories to try to create
	 */
	private List<Path> getPaths(Path pathUsedForMkdir) {

		// For parts [a, b, c] the result is ["/a", "/a/b", "/a/b/c"]: each ancestor's full path,
		// then the path itself. Zero parts give an empty list.
		List<String> pathParts = pathUsedForMkdir.getParts();
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.getPaths: Entry with pathParts=" + pathParts.toString());
		}
		List<Path> tempPathConstructions = new ArrayList<Path>(pathParts.size());
		List<Path> pathConstructions = new ArrayList<Path>(pathParts.size());
		Path pathConstruction;
		Path tempPath;
		int pathConstructionIndex = 0;

		// Round k appends part k to every slot from k onward, so slot i ends as parts 0 to i
		// concatenated. Rounds for [a, b, c]: [a, a, a], then [a, a/b, a/b], then [a, a/b, a/b/c].
		for (String pathPart : pathParts) {
			pathConstruction = new Path(pathPart);
			// build up the full path of every ancestor folder
			for (int i = pathConstructionIndex; i < pathParts.size(); i++) {
				// In round 0, add at index i appends in order because the list grows by one per
				// step; later rounds replace slots in place.
				if (pathConstructionIndex == 0)
					tempPathConstructions.add(i, pathConstruction);
				else {
					Path pathElement = tempPathConstructions.get(i);
					tempPathConstructions.set(i, pathElement.concat(pathConstruction));
				}
			}
			pathConstructionIndex++;
		}

		for (int index = 0; index < pathParts.size(); index++) {
			// The slash prefix and absolute form turn each relative concatenation into an absolute
			// HDFS path.
			tempPath = tempPathConstructions.get(index).withPrefixSlash().asAbsolute();
			pathConstructions.add(index, tempPath);
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("HdfsFileSystemProvider.getPaths: Returning pathConstructions=" + pathConstructions + ", processed paths=" + pathConstructionIndex
					+ ", pathConstructions.size=" + pathConstructions.size());
		}
		return pathConstructions;

	}

	/**
	 * Returns the paths that could not be removed; an empty list means everything was deleted.
	 * Children are deleted first, each through its own recursive call, so each child goes through
	 * checkInitted and handle selection again. A ".users" child may therefore be removed through a
	 * different handle from its parent.
	 */
	public List<Path> delete(Path path) throws FileSystemException {
		checkInitted();
		String pStr = path.asString();
		List<Path> failedPaths = new ArrayList<Path>();
		try {
			org.apache.hadoop.fs.Path dPath = new org.apache.hadoop.fs.Path(pStr);
			FileSystem fileSystem = getSpecialCaseFileSystem(path);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("HdfsFileSystemProvider.delete HDFS path=" + pStr);
			FileStatus fileStatus = fileSystem.getFileStatus(dPath);
			if (fileStatus.isDir()) {
				FileStatus[] status = fileSystem.listStatus(dPath);
				for (int i = 0; i < status.length; i++) {
					org.apache.hadoop.fs.Path hdfsPath = status[i].getPath();
					// Hadoop child paths carry scheme and authority; only the URI path part is
					// kept for the recursive call.
					failedPaths.addAll(delete(new Path(hdfsPath.toUri().getPath())));
				}
			}
			// Recursive delete of whatever remains; a false return records the path as failed
			// rather than throwing.
			if (!fileSystem.delete(dPath, true)) {
				failedPaths.add(new Path(dPath.toUri().getPath()));
			}

		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("The user does not have required permissions to delete: " + path);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to delete file: " + path, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileNotFoundException e) {
			// A missing path is reported in the returned list, not as an exception.
			if (log.isEnabledFor(Level.TRACE))
				log.trace("The path for delete was not found: " + path);
			failedPaths.add(path);
		} catch (IOException e) {
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.delete: returning from delete HDFS path=" + pStr + ", failedPaths=" + failedPaths);
		return failedPaths;
	}

	public boolean exists(Path path) {
		// Runs before the null check, so even a null path first makes sure the instance handle is
		// open.
		checkInitted();

		try {
			// A null path or one whose toString is empty counts as missing.
			if (path == null || path.toString().length() <= 0)
				return false;

			FileSystem fileSystem = getFileSystem(path.toString());

			return fileSystem.exists(new org.apache.hadoop.fs.Path(path.asString()));
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.WARN)) {
				log.warn("IO Error checking file existence (could be because path no longer exists in hdfs)" + path);
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.exists: IOException during exists check, path=" + path, e);
			}
			// A SaslException cause means authentication failed, so it is thrown instead of being
			// reported as a missing path; any other I/O failure returns false.
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof SaslException) {
				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
			}
			return false;
		}
	}

	public FileSystemMeta getMetaData(Path path) throws FileSystemException {

		checkInitted();

		// Uses getFileSystem, not the special-case routing, so ".users" paths go through the
		// per-user handle here.
		FileSystem fileSystem = getFileSystem(path.toString());
		org.apache.hadoop.fs.Path dPath = new org.apache.hadoop.fs.Path(path.asString());

		return new FSMeta(fileSystem, dPath);
	}

	public boolean move(Path source, Path destination, boolean overwrite) throws FileSystemException {
		checkInitted();

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.move: source=" + source + ", destination=" + destination);

		try {
			String strSource = source.asString();
			String strDest = destination.asString();

			org.apache.hadoop.fs.Path sPath = new org.apache.hadoop.fs.Path(strSource);
			org.apache.hadoop.fs.Path dPath = new org.apache.hadoop.fs.Path(strDest);

			FileSystem sFileSystem = getFileSystem(strSource);
			FileSystem dFileSystem = getSpecialCaseFileSystem(destination);

			// Same rule as copy: a file moved onto an existing folder goes inside it under its own
			// name.
			if (!sFileSystem.getFileStatus(sPath).isDir() && exists(destination) && dFileSystem.getFileStatus(dPath).isDir()) {
				destination = destination.appendPart(source.lastPart());
				dPath = new org.apache.hadoop.fs.Path(destination.asString());
			}

			validate(source, destination, sPath, dPath, overwrite);

			// delete reports failures in its returned list rather than throwing, and that list is
			// not checked here.
			if (overwrite && exists(destination)) {
				delete(destination);
			}

			boolean result = false;
			try {
				// rename reports ordinary failure by returning false, which is returned as is;
				// only an exception triggers the copy-and-delete fallback.
				result = dFileSystem.rename(sPath, dPath);
			} catch (Exception e) {
				// rename failed - try copying and deleting
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("HdfsFileSystemProvider.move: caught exception during dfs.rename, doing explicit copy");
				}
				result = FileUtil.copy(sFileSystem, sPath, dFileSystem, dPath, false, overwrite, dFileSystem.getConf());
				// In the fallback, the source is deleted only after a successful copy. The result
				// then reflects whether the source was fully deleted.
				if (result) {
					List<Path> failedDelPaths = delete(source);
					result = failedDelPaths.isEmpty();
				}
			}

			return result;
		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to move " + source + " to " + destination, e);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to move file: " + source, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to move " + source + " to " + destination, e);
			throw e;
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to move " + source + " to " + destination, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	/**
	 * length -1 means no limit; offset and length are checked against the size reported by
	 * getMetaData.
	 */
	private FsInputStream read(Path path, final long offset, final long length) throws FileSystemException {
		checkInitted();

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("HdfsFileSystemProvider.read: path=" + path);

		FSDataInputStream in = null;

		// Uses getFileSystem, so, as the comment in getFileSystem notes, analytic server owned
		// files are read through the shared handle.
		FileSystem fileSystem = getFileSystem(path.toString());
		org.apache.hadoop.fs.Path hdfsPath = new org.apache.hadoop.fs.Path(path.asString());

		try {
			// Directories and missing paths both give FILESYSTEM_FILE_NOT_FOUND with the path as
			// detail.
			if (!fileSystem.isFile(hdfsPath) || !fileSystem.exists(hdfsPath)) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Cannot find file: " + path.asString());
				throw new FileSystemException(ApplicationCode.FILESYSTEM_FILE_NOT_FOUND, path.asString());
			}
		} catch (ConnectException ce) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Cannot read file: " + path.asString(), ce);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, ce);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Cannot find file: " + path.asString(), e);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_FILE_NOT_FOUND, path.asString(), e);
		} catch (Throwable t) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Problem accessing HDFS: " + t.getMessage(), t);
			}
			// The FileSystemException thrown just above is unchecked, so it reaches this handler,
			// is logged, and is rethrown unchanged.
			if (t instanceof FileSystemException) {
				throw (FileSystemException) t;
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, t);
		}

		try {
			// Stream the content.
			in = fileSystem.open(hdfsPath);

			FileSystemMeta meta = getMetaData(path);
			final long metaLength = meta.getSize();
			// With a size of 100, offset 100 is rejected and 99 accepted. A size of 0 skips the
			// end check. Negative offsets and a zero length are always rejected.
			if ((metaLength > 0 && offset >= metaLength) || offset < 0 || length == 0) {
				// The stream is closed here because the caller never receives it on this path.
				IOUtils.close(new Closeable[] { in });
				throw new FileSystemException(ApplicationCode.FILESYSTEM_INVALID_OFFSETS);
			} else if (offset != 0) {
				in.seek(offset);
			}
			final FSDataInputStream temp = in;

			return new FsInputStream() {

				// -1 means nothing has been read yet; afterwards it counts bytes delivered against
				// length.
				int bytesread = -1;

				@Override
				public void seek(long position) throws IOException {
					// Seeking does not reset the counter, so length limits the number of bytes
					// read, not the end position.
					temp.seek(position);
				}

				@Override
				public int read() throws IOException {
					// Once the count reaches length, -1 is returned without touching the stream;
					// the count is bumped before the underlying read.
					if ((bytesread >= length && length != -1))
						return -1;
					bytesread = bytesread > -1 ? bytesread + 1 : 1;
					return temp.read();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (length != -1) {
						// Clamps the request to what remains: length 10, already read 8, len 4
						// gives len 2. Before the first read, len 20 is clamped to 10. With
						// nothing left len becomes 0, and -1 is returned without reading.
						if (bytesread != -1 && bytesread + len > length)
							len = (int) (length - bytesread);
						else if (bytesread == -1 && len > length)
							len = (int) length;
					}
					int p = -1;
					if (len != 0) {
						p = temp.read(b, off, len);
						// The counter adds whatever the underlying read returned, starting from
						// that value on the first read.
						bytesread = bytesread > -1 ? bytesread + p : p;
					}
					return p;
				}

				@Override
				public long getPos() throws IOException {
					return temp.getPos();
				}

				@Override
				public long getEndPos() throws IOException {
					// The last byte index from the metadata size, for example 99 for a 100-byte
					// file and -1 for an empty one, whatever offset and length were given.
					return metaLength - 1;
				}

				@Override
				public void close() throws IOException {
					// The caller owns the stream; closing it closes the Hadoop stream.
					temp.close();
				}
			};
		} catch (AccessControlException ace) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to read " + path + " offsets: [ " + offset + ";" + (offset + length) + "]", ace);
			throw wrapException(ace);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to read : " + path, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to read " + path + " offsets: [ " + offset + ";" + (offset + length) + "]", e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	public List<Path> readFolder(Path path) throws FileSystemException {
		checkInitted();

		FileSystem fileSystem = getFileSystem(path.toString());

		try {

			// A missing folder makes getFileStatus throw FileNotFoundException, which becomes
			// FILESYSTEM_OBJECT_NOT_FOUND; an existing file gives FILESYSTEM_FOLDER_NOT_FOUND.
			if (!fileSystem.getFileStatus(new org.apache.hadoop.fs.Path(path.asString())).isDir()) {
				throw new FileSystemException(ApplicationCode.FILESYSTEM_FOLDER_NOT_FOUND);
			}

			List<Path> list = new ArrayList<Path>();
			FileStatus[] statuses = fileSystem.listStatus(new org.apache.hadoop.fs.Path(path.asString()));

			if (statuses != null) {
				for (FileStatus fileStatus : statuses) {

					// Only each child's last name component is returned, not its full path.
					list.add(new Path(fileStatus.getPath().getName()));
				}
			}

			return list;

		} catch (AccessControlException ace) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail reading folder: " + path, ace);
			throw wrapException(ace);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail to read: " + path, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail reading folder: " + path, e);
			throw e;
		} catch (FileNotFoundException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Folder not found: " + path, e);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail reading folder: " + path, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	public void appendToFile(InputStream source, Path filepath) throws FileSystemException {
		checkInitted();
		FSDataOutputStream out = null;

		try {

			// Uses getFileSystem's routing and Hadoop's append; the source is read unbuffered.
			out = getFileSystem(filepath.asString()).append(new org.apache.hadoop.fs.Path(filepath.asString()));

			byte[] buffer = new byte[Config.getInt("read.buffer.size", 32768)];

			int read = 0;
			while ((read = source.read(buffer)) > -1) {
				out.write(buffer, 0, read);
			}

		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);
			throw e;
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileNotFoundException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);

			throw new FileSystemException(ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		} finally {
			// Both the caller's source and the append stream are closed on every path, success or
			// failure.
			IOUtils.close(new Closeable[] { source });
			IOUtils.close(new Closeable[] { out });
		}

	}

	public FsOutputStream appendToFile(Path filepath) throws FileSystemException {
		checkInitted();

		FileSystem fs = null;
		try {
			String pStr = filepath.asString();
			fs = getFileSystem(pStr);

			// The append buffer size is taken from read.buffer.size, 32768 by default.
			FSDataOutputStream out = fs.append(new org.apache.hadoop.fs.Path(pStr),
					(int) Config.getInt("read.buffer.size", Integer.valueOf(32768)));

			return new FsOutputStream(new BufferedOutputStream(out));

		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);
			throw e;
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileNotFoundException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND);
		} catch (IOException e) {
			String msg = e.getMessage();
			// A message mentioning dfs.support.append switches to startAppendByCopy on the same
			// handle; fs is non-null whenever append itself threw.
			if (fs != null && msg != null && msg.contains("dfs.support.append")) {
				if (log.isEnabledFor(Level.INFO)) {
					log.info("HDFS does not support append. Append will be initiated using a copy. IOException is: " + e.toString());
				}
				FsOutputStream out = startAppendByCopy(fs, filepath);
				return out;
			}
			if (log.isEnabledFor(Level.ERROR))
				log.error("Appending fail: " + filepath, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	public FileSystem getHdfs(String fileName) {
		// Exposes the same per-path handle routing used internally.
		return getFileSystem(fileName);
	}

	public void close() throws FileSystemException {
		try {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Closing HDFS filesystem API...");
			// Closes only this instance's handle, not the shared or cached ones. Hadoop's
			// FileSystem.get caches instances by scheme, authority and user, so the same object
			// may be held by other providers. A null handle ends as UNKNOWN_ERROR.
			fs.close();
		} catch (ConnectException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Fail to access filesystem", e);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, e);
		} catch (Exception e) {
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	public String getName() {
		return "HDFS";
	}

	public FsInputStream readFile(Path path, long offset, long length) throws FileSystemException {
		return read(path, offset, length);
	}

	/**
	 * Offset 0 and length -1 read the whole file without a limit.
	 */
	public FsInputStream readFile(Path path) throws FileSystemException {
		return read(path, 0, -1);
	}

	public boolean rename(Path source, String name, boolean overwrite) throws FileSystemException {
		checkInitted();

		// The new path keeps the source's parent folder: renaming "/a/f.txt" to "g.txt" targets
		// "/a/g.txt".
		Path newPath = source.dropLast().appendPart(name);
		// Without overwrite an existing target gives false rather than an exception.
		if (overwrite == false && exists(newPath)) {
			return false;
		}
		String sourcePath = source.asString();
		String destPath = newPath.asString();

		try {
			org.apache.hadoop.fs.Path sPath = new org.apache.hadoop.fs.Path(sourcePath);
			org.apache.hadoop.fs.Path dPath = new org.apache.hadoop.fs.Path(destPath);
			// The handle is chosen from the destination path and used for both the delete and the
			// rename.
			FileSystem filesystem = getFileSystem(dPath.toString());

			// With overwrite, the existing target is deleted recursively before renaming.
			if (overwrite == true && filesystem.exists(dPath)) {

				filesystem.delete(dPath, true);
			}

			boolean result = filesystem.rename(sPath, dPath);

			return result;

		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Rename fail: " + source + " to " + name, e);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Rename fail: " + source, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (FileSystemException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Rename fail: " + source + " to " + name, e);
			throw e;
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Rename fail: " + source + " to " + name, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
	}

	public boolean setPermission(Path source, short mode) throws FileSystemException {
		checkInitted();
		String sourcePath = source.asString();

		try {
			org.apache.hadoop.fs.Path sPath = new org.apache.hadoop.fs.Path(sourcePath);

			// mode is a permission bit mask, for example 0644 octal, which is 420.
			FsPermission permission = new FsPermission(mode);
			getSpecialCaseFileSystem(source).setPermission(sPath, permission);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("HdfsFileSystemProvider.setPermission: path=" + source.asString() + ", mode=" + mode);

			}
		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Permission set fail: " + source + " to " + mode, e);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Permission set fail: " + source, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Permission set fail: " + source + " to " + mode, e);
			}
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}

		// Always true on return; every failure is thrown instead.
		return true;
	}

	public boolean setOwner(Path source, User user) throws FileSystemException {
		checkInitted();
		String sourcePath = source.asString();

		try {
			org.apache.hadoop.fs.Path sPath = new org.apache.hadoop.fs.Path(sourcePath);
			String ownerName = user.getName();
			// A null group leaves the entry's group unchanged; only the owner changes.
			String groupName = null;
			getSpecialCaseFileSystem(source).setOwner(sPath, ownerName, groupName);
		} catch (AccessControlException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Owner set fail: " + source + " for user " + user, e);
			throw wrapException(e);
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Owner set fail: " + source, cex);
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Owner set fail: " + source + " for user" + user, e);
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}

		return true;
	}

	/**
	 * Emulates append: the file is renamed to "<path>.tmp", recreated with the old replication and
	 * block size, and the old bytes are copied in. The temp file is then deleted, and the
	 * still-open stream is returned so that further writes land after the copied content. The
	 * caller owns and must close it.
	 */
	private FsOutputStream startAppendByCopy(FileSystem fs, Path filepath) throws FileSystemException {

		String pStr = filepath.asString();
		org.apache.hadoop.fs.Path tempPath = new org.apache.hadoop.fs.Path(pStr + ".tmp");
		org.apache.hadoop.fs.Path targetPath = new org.apache.hadoop.fs.Path(pStr);
		try {
			// Both handles come from getFileSystem routing, while the copy steps below use the
			// handle passed in.
			FileSystem tempFilesystem = getFileSystem(tempPath.toString());
			FileSystem targetFilesystem = getFileSystem(targetPath.toString());

			// if the temp file already exists -- delete it.
			if (tempFilesystem.exists(tempPath)) {
				// A leftover temp file is removed non-recursively so that the rename below can
				// take its name.
				tempFilesystem.delete(tempPath, false);
			}

			// rename the target file to the temp file.
			boolean renamed = targetFilesystem.rename(targetPath, tempPath);

			// did the rename succeed?
			if (!renamed) {
				// A failed rename leaves the original file in place and ends as UNKNOWN_ERROR.
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Unable to rename " + targetPath.toString() + " to " + tempPath);
				}

				throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR);
			}
		} catch (ConnectException cex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unable to rename " + targetPath.toString(), cex);
			}
			throw new FileSystemException(ApplicationCode.FILESYSTEM_CONNECTION_REFUSED, cex);
		} catch (IOException e) {
			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}
		InputStream tempIn = null;
		FsOutputStream out = null;
		try {
			// Status is read from the renamed file so that the new file keeps its replication and
			// block size.
			FileStatus targetStatus = fs.getFileStatus(tempPath);

			int bufferSize = Config.getInt("write.buffer.size", 32768);

			// create the input stream that will be copied.
			tempIn = fs.open(tempPath);

			// create the output stream which will receive the copy.
			out = new FsOutputStream(fs.create(targetPath, false, bufferSize, targetStatus.getReplication(), targetStatus.getBlockSize()));

			// copy the file and close the temp file input stream
			IOUtils.copyStream(tempIn, out, bufferSize, true);

		} catch (Exception e) {
			// Reset: close both streams, delete the partly written target if its stream had been
			// created, and rename the temp file back. Errors during the reset are only logged, and
			// the original failure is thrown.
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Start append by copy failed. Attempting to reset: " + "path=" + filepath, e);
			}

			IOUtils.close(new Closeable[] { tempIn, out });
			try {
				// if we were creating the target file -- delete it
				if (out != null && fs.exists(targetPath)) {
					fs.delete(targetPath, false);
				}

				// rename the temp file back to the original.
				boolean renamed = fs.rename(tempPath, targetPath);
				if (!renamed) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("Unable to rename " + tempPath.toString() + " back to original " + targetPath);
					}
				}
			} catch (IOException e2) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error " +
							" resetting a failed start append by copy. Original error will bubble up and new error ignored.", e);
				}
			}

			throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
		}

		try {
			// if we successfully wrote out a new file then delete the temp file.
			boolean wasDeleted = fs.delete(tempPath, false);
			// A leftover temp file is only logged; the returned stream is still valid, and a later
			// call deletes the leftover before renaming.
			if (!wasDeleted) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Deleting temporary file failed. Error will be ignored." + " file=" + tempPath.toString());
				}
			}
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error " +
						" while cleaning up temporary file. The temp file will be ignored." + " file=" + tempPath.toString(), e);
			}
		}

		return out;
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isKerberosEnabled() {
		if (KERBEROS_SECURITY_AUTHENTICATION.equals(hadoopConfig.get(HADOOP_SECURITY_AUTHENTICATION))) {
			return true;
		} else
			return false;
	}

	/**
	 * Built once per instance, then reused, so zone changes made later are not seen. Zone paths
	 * are lowercased as keys. When write.checkencryption is not true on the first call, an empty
	 * map is cached, and an I/O failure while listing discards any partial results.
	 */
	private HashMap<String, String> getEncryptionZonesList() {
		if (_innerEncryptionZonesList == null) {
			_innerEncryptionZonesList = new HashMap<String, String>();
			Boolean needCheckEncryption = Config.getBoolean("write.checkencryption");
			if (needCheckEncryption != null && needCheckEncryption.booleanValue()) {
				try {
					HdfsAdmin admin = new HdfsAdmin(FileSystem.getDefaultUri(hadoopConfig), hadoopConfig);
					RemoteIterator<EncryptionZone> it = admin.listEncryptionZones();
					while (it.hasNext()) {
						EncryptionZone ez = it.next();
						_innerEncryptionZonesList.put(ez.getPath().toLowerCase(), ez.getKeyName());
					}
				} catch (IOException e) {
					_innerEncryptionZonesList = new HashMap<String, String>();
				}
			}
		}
		return _innerEncryptionZonesList;
	}

	private HashMap<String, String> _innerEncryptionZonesList = null;

	/**
	 * Looks for the nearest enclosing zone by walking up parents, comparing lowercased URI path
	 * parts. With zones {"/secure": "k1"}, "/secure/a/b.txt" misses, then "/secure/a" misses, then
	 * "/secure" returns "k1". Reaching the root without a match, a disabled check, or any error
	 * gives "".
	 */
	public String getEncryptionZone(String pathUri) {
		Boolean needCheckEncryption = Config.getBoolean("write.checkencryption");
		if (needCheckEncryption != null && needCheckEncryption.booleanValue()) {
			String encryptionKey = "";
			try {
				org.apache.hadoop.fs.Path p = new org.apache.hadoop.fs.Path(pathUri);
				// check if this path is in an encryption zone or not
				HashMap<String, String> allEncryptionZones = getEncryptionZonesList();
				// only look up the path when the system has encryption zones
				if (allEncryptionZones != null && allEncryptionZones.size() > 0) {
					// Scheme and authority are dropped, and lowercasing makes "/Secure" and
					// "/secure" match the same zone.
					String pathFull = p.toUri().getPath().toLowerCase();
					if (allEncryptionZones.containsKey(pathFull)) {
						encryptionKey = allEncryptionZones.get(pathFull);
					} else if (p.getParent() != null) {
						// get parents recursively ..
						encryptionKey = getEncryptionZone(p.getParent().toUri().getPath().toLowerCase());
					}
				}
			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Cannot get file : " + pathUri, e);
				}
				encryptionKey = "";
			}
			return encryptionKey;
		} else {
			if (log.isEnabledFor(Level.INFO)) {
				log.info("Config [write.checkencryption] value is false, so it is no need to check HDFS encryption. Return empty string to ignore the encryption checking logic.");
			}
			return "";
		}

	}

}
