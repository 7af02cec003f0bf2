/*
 * Resolves an HCatalog table schema on demand, running the metastore lookup inside a file-system
 * auth callback chosen by who is calling. getHCatSchema picks the identity: the scoped User if one
 * is set, otherwise the configured username and password when both are non-empty, otherwise null;
 * every path hands the same callback to nonImpersonatedAuth. The callback calls
 * doGetHCatalogSchema, which reads the database, table and filter from the shared Properties and
 * caches the result in hCatSchema so later calls skip the lookup. Lookup failures become localized
 * ComponentExceptions, and getHCatSchema rethrows any error through determineRootCauseException.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.ac.hcatalogread.HCatalogReadRecordChannel.Property;
import com.qualara.ac.hcatalogread.i18n.Messages;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hcatalogcommon.HCatalogAuthenticator;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.ae.hcatalogcommon.HCatalogSchemaProviderContext;
import com.qualara.ae.hcatalogcommon.HCatalogService;
import com.qualara.ae.hcatalogcommon.HCatalogUtils;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.strings.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wrapper around HCatalogSchema that lazily provides the actual HCatalogSchema when requested.
 * This is in order to execute any calls requiring auth that need to be run under a sepcific
 * user, in a given doAs callback, after the user scope has been resolved.
 */
class HCatalogSchemaProducer {

	/**
	 * Stays null until a lookup succeeds; a failed lookup leaves it null, so the next call tries
	 * again.
	 */
	private HCatalogSchema hCatSchema = null;
	private Properties configuration = null;
	
	/**
	 * Static, so one service instance is shared by every producer.
	 */
	private static final HCatalogService hCatalogService = new HCatalogService();
	
	private static Logger logger = Logger.getLogger(HCatalogSchemaProducer.class);
	
	
	HCatalogSchemaProducer (Properties configuration) {
		this.configuration = configuration;
	}

	/**
	 * Get the HCatalogSchema instance, authenticating as the scoped user, the configured user
	 * or no user.
	 * @return HCatalogSchema
	 */
	HCatalogSchema getHCatSchema () {
    	HCatalogAuthenticator hCatalogAuthenticator = HCatalogAuthenticator.getInstance();
    	HCatalogAuthenticator.UsernameToken usernameToken = hCatalogAuthenticator.getUsernameToken(configuration);
    	FileSystemAuth fileSystemAuth = hCatalogAuthenticator.getFileSystemAuthenticator(configuration);
    	
    	try {
    		// A user from the current scope takes precedence over any credentials in the
    		// configuration.
    		User user = UserScope.get().getValue();
			if (user != null) {
				// no impersonation
				if (logger.isEnabledFor(Level.DEBUG)) {
					logger.debug("HCatalogSchemaProducer.getHCatSchema: user not null case, user="+user);
				}
				return fileSystemAuth.nonImpersonatedAuth(user, getFileSystemAuthCallback());
			} else {
				String userName = usernameToken.getUsername();
				String password = usernameToken.getPassword();
				// Both values must be non-empty; a username without a password falls through to
				// the null-user branch.
				if ( !StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
					if (logger.isEnabledFor(Level.DEBUG)) {
						logger.debug("HCatalogSchemaProducer.getHCatSchema: user null case, username="+userName);
					}
					return fileSystemAuth.nonImpersonatedAuth(userName, password, getFileSystemAuthCallback());
				} else {
					if (logger.isEnabledFor(Level.DEBUG)) {
						logger.debug("HCatalogSchemaProducer.getHCatSchema: user null case, no userName provided");
					}
					return fileSystemAuth.nonImpersonatedAuth(null, getFileSystemAuthCallback());
				}
			}
    	} catch (Exception e) {
			// Every failure, including the ComponentExceptions thrown by the callback, passes
			// through here, with a generic access message as the fallback.
			throw HCatalogUtils.determineRootCauseException(e, new ComponentException(new LocMsg(Messages.CANNOT_ACCESS_HCATALOG), e));
		}
	}

	private FileSystemAuth.Callback<HCatalogSchema> getFileSystemAuthCallback() {
		return new FileSystemAuth.Callback<HCatalogSchema>() {
			@Override
			public HCatalogSchema call() {
				return doGetHCatalogSchema();
			}			
		};
	}
	
	/**
	 * Ensure we have the hCatSchema object and return it.
	 * Note: make sure that all methods calling this are run under a user scope
	 * @return the cached or newly loaded HCatalogSchema
	 */
	private HCatalogSchema doGetHCatalogSchema() {
		String database = null;
		String tableName = null;
		// The metastore is queried only while nothing is cached; once set, the same schema object
		// is returned without checking the configuration again.
		if (hCatSchema == null) {
			try {
				database = Property.DATABASE.from(configuration);
				tableName = Property.TABLENAME.from(configuration);
				// Only the table name is required; a null database is passed on and shown as
				// "default" in error messages.
				if (tableName == null) {
					throw new ComponentException(new LocMsg(Messages.HCATALOG_TABLE_NOT_SPECIFIED));
				}
				hCatSchema = hCatalogService.getHCatalogSchemaProvider().getHCatalogSchema( new HCatalogSchemaProviderContext(){

					@Override
					public Map<String, String> getConfiguration() {
						// Copies only entries whose key and value are both Strings; other entries
						// are dropped, and a null configuration gives an empty map.
						Map<String, String> _configuration = new HashMap<String, String>();
						if( configuration != null ) {
							for( Map.Entry<Object, Object> entry : configuration.entrySet() ) {
								if( entry.getKey() instanceof String && entry.getValue() instanceof String ) {
									_configuration.put( (String)entry.getKey(), (String) entry.getValue() );
								}
							}
						}
						return _configuration;
					}

					@Override
					public String getDatabase() {
						// These getters read the configuration on each call rather than reusing
						// the local database and tableName values.
						return Property.DATABASE.from(configuration);
					}

					@Override
					public String getTableName() {
						return Property.TABLENAME.from(configuration);
					}

					@Override
					public String getFilter() {
						return Property.FILTER.from(configuration);
					}
					
				});
	        	// wrap IOException with ComponentException specifying that the HCatalog table is missing
			} catch (IOException io) {
				String message = io.getMessage();
				// Matching is by message text, and a missing table is checked before an invalid
				// filter, so a message containing both is reported as a missing table.
				if (isTableMissing(message)) {
					throw new ComponentException(new LocMsg(Messages.CANNOT_FIND_HCATALOG_TABLE, getCanonicalTableName(database, tableName)), io);
				} else if (isFilterInvalid(message)) {
					throw new ComponentException(new LocMsg(Messages.INVALID_PARTITION_FILTER, getCanonicalTableName(database, tableName)), io);
				} else {
					throw new ComponentException(new LocMsg(Messages.CANNOT_ACCESS_HCATALOG), io);
				}
			} catch (Exception e) {
				throw new ComponentException(new LocMsg(Messages.CANNOT_ACCESS_HCATALOG), e);
			}
		}
		return hCatSchema;
	}

	private static boolean isTableMissing(String message) {
		return !StringUtils.isEmpty(message) && message.contains("NoSuchObjectException");
	}
	
	private static boolean isFilterInvalid(String message) {
		return !StringUtils.isEmpty(message) &&
				(message.contains("Error parsing partition filter") || 
						message.contains("Partition spec is incorrect") ||
						message.contains("is not a partitioning key for the table"));
	}

    /**
     * For example, a null or empty database with table "sales" gives "default.sales".
     */
    private String getCanonicalTableName(String database, String tableName) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringUtils.isEmpty(database) ? "default" : database);
        stringBuilder.append('.');
        stringBuilder.append(tableName);
        return stringBuilder.toString();
    }
}
