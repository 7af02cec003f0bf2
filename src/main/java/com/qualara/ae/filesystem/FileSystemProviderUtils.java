/*
 * Static helpers that return a FileSystemProvider instance by looking up the FileSystemProvider
 * service in the ServiceRegistrar on every call, either with no argument or for a given user,
 * logging entry at debug level first.
 */
package com.qualara.ae.filesystem;

import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class FileSystemProviderUtils
{
	/**
	 * One logger shared by all three lookups.
	 */
	private static final Logger log = Logger.getLogger( FileSystemProviderUtils.class );
	
	public static FileSystemProvider 
		getFileSystemProviderForWrite(	Path fullPath,
										FileSystemProvider fspInstanceForRead )
	{
		// The level check skips building the message, including the fullPath.asString() call, when
		// debug is off; with debug on, a null fullPath throws NullPointerException.
		if( log.isEnabledFor(Level.DEBUG))
		{
			log.debug("FileSystemProviderUtils.getFileSystemProviderForWrite: Entry with fullPath="+
						fullPath.asString()+", fspInstanceForRead="+fspInstanceForRead);
		}
		
		// Asks the registered service for an instance without passing a user.
		FileSystemProvider fspUser = 
			ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance();
		
		return fspUser;
		
	}

	public static FileSystemProvider 
		getFileSystemProviderForWrite(	Path fullPath,
										User user )
	{
		if( log.isEnabledFor(Level.DEBUG))
		{
			log.debug("FileSystemProviderUtils.getFileSystemProviderForWrite: Entry with fullPath="+
						fullPath.asString()+", and user="+user);
		}
		
		// Same lookup as getFileSystemProviderForRead, so a user's write and read providers come
		// from the same getInstance(user) call.
		FileSystemProvider fspUser = 
			ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(user);
	
		return fspUser;
		
	}

	public static FileSystemProvider 
		getFileSystemProviderForRead(	User user )
	{
		if( log.isEnabledFor(Level.DEBUG))
		{
			log.debug("FileSystemProviderUtils.getFileSystemProviderForRead: Entry with user="+user);
		}
		
		FileSystemProvider fspUser = 
			ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(user);
	
		return fspUser;
		
	}

}
