/*
 * Reads HCatalog records and turns them into framework records through a single record channel.
 * The constructor fixes the record converter, the start offset and the record limit. It also
 * installs a DNS JNDI context factory when none is set; close writes back a factory that was
 * already present. Each record iterator connects lazily: on its first hasNext or next it
 * authenticates and fetches input splits for the configured database, table, filter and region. It
 * then chains one lazy reader per split under the captured security subject, and records are
 * converted one at a time as next is called.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.ac.hcatalogread.i18n.Messages;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hcatalogcommon.HCatalogAuthenticator;
import com.qualara.ae.hcatalogcommon.HCatalogInputSplitProviderContext;
import com.qualara.ae.hcatalogcommon.HCatalogInputSplitsResult;
import com.qualara.ae.hcatalogcommon.HCatalogRecord;
import com.qualara.ae.hcatalogcommon.HCatalogRecordProviderContext;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.ae.hcatalogcommon.HCatalogService;
import com.qualara.ae.hcatalogcommon.HCatalogUtils;
import com.qualara.ae.hcatalogrecord.HCatalogRecordContext;
import com.qualara.ae.hcatalogrecord.HCatalogRecordConverter;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.collections.FlatIterable;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.strings.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads HCatalog schema and records
 */
public class HCatalogReadRecordChannel implements RecordChannel, Closeable
{
    /**
     * System property key for the JNDI initial context factory, read in the constructor and
     * written back in close.
     */
    private static final String INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial"; //$NON-NLS-1$
    /**
     * Factory installed when the JVM has no initial context factory configured.
     */
    private static final String DNS_CONTEXT_FACTORY_NAME = "com.sun.jndi.dns.DnsContextFactory"; //$NON-NLS-1$

    /** HCatalog service. */
    static final HCatalogService hCatalogService = new HCatalogService();

    /** Configuration of the node. */
    Properties configuration = null;

    /** Data model. */
    private DataModel dataModel = null;

    /** HCatalog record converter. */
    HCatalogRecordConverter hCatalogRecordConverter = null;

    /** Maximum number of records to retrieve. */
    long maxRecordsCount = -1;

    /** Start record (to read). */
    long startRecord = 0;

    /** The HCatalog schema. */
    private HCatalogSchema hCatSchema = null;

    /** JNDI initial context factory (used to override). */
    private String jndiInitialContext = null;

    static Logger log = Logger.getLogger(HCatalogReadRecordChannel.class);

    /**
     * Properties used by this module.
     */
    public enum Property
    {
        /**
         * Keys under which each setting is looked up in the configuration; the constructor reads
         * the last two as numbers, and the record iterator reads the first four as strings.
         */
        DATABASE("com.ibm.spss.ae.hcatalog.database"), TABLENAME("com.ibm.spss.ae.hcatalog.tablename"), //$NON-NLS-1$ //$NON-NLS-2$
        REGION("com.ibm.spss.ae.hcatalog.region"), FILTER("com.ibm.spss.ae.hcatalog.filter"), //$NON-NLS-1$ //$NON-NLS-2$
        START_RECORD("startRecord"), MAX_RECORDS_COUNT("maxRecordsCount"); //$NON-NLS-1$ //$NON-NLS-2$

        private String value;

        Property(String value)
        {
            this.value = value;
        }

        /**
         * Obtain properties value.
         *
         * @param properties
         *            the properties or null
         *
         * @return property value
         */
        @SuppressWarnings("unchecked")
        public <T> T from(Properties properties)
        {
            // Null properties or a missing key give null; an empty string is also turned into
            // null, while non-string values are returned unchanged.
            Object result = properties == null ? null : properties.get(value);
            if (result instanceof String)
            {
                result = StringUtils.isEmpty((String) result) ? null : result;
            }
            // The cast is unchecked, so the stored value's runtime type must match what the caller
            // casts to: Number for START_RECORD and MAX_RECORDS_COUNT, String for the other four.
            return (T) result;
        }

        @Override
        public String toString()
        {
            // Returns the raw key, so a constant can be used wherever the key string is expected.
            return value;
        }
    }

    /**
     * Ctor.
     */
    public HCatalogReadRecordChannel(Properties configuration, DataModel dataModel, HCatalogSchema hCatSchema)
    {
        if (log.isEnabledFor(Level.DEBUG))
        {
            // only the keys are logged, the values may hold credentials
            log.debug("HCatalogReadRecordChannel.<init>: configuration keys=" //$NON-NLS-1$
                    + (configuration == null ? null : configuration.keySet()));
        }

        // The fields are set before the converter is created because the converter's context reads
        // them through this instance.
        this.configuration = configuration;
        this.dataModel = dataModel;
        this.hCatSchema = hCatSchema;

        hCatalogRecordConverter = createHCatalogRecordConverter();

        // An absent or empty maxRecordsCount leaves -1, and an absent startRecord leaves 0; an
        // Integer 500, for example, becomes 500L. Both values are passed unchanged to FlatIterable
        // in every record iterator.
        Number maxRecordsCount = (Number) Property.MAX_RECORDS_COUNT.from(configuration);
        this.maxRecordsCount = (maxRecordsCount != null) ? maxRecordsCount.longValue() : -1;

        Number startRecord = (Number) Property.START_RECORD.from(configuration);
        this.startRecord = (startRecord != null) ? startRecord.longValue() : 0;

        // Check and set JNDI Intial Context Factory if needed
        jndiInitialContext = getSystemProperty(INITIAL_CONTEXT_FACTORY);
        // The previous value is kept in jndiInitialContext so close can write it back; it is null
        // exactly when this branch installs the DNS factory.
        if (jndiInitialContext == null)
        {
            setSystemProperty(INITIAL_CONTEXT_FACTORY, DNS_CONTEXT_FACTORY_NAME);
        }
    }

    /**
     * Restores the JNDI initial context factory.
     */
    @Override
    public void close() throws IOException
    {
        // restore JNDI Intial Context Factory if needed
        if (jndiInitialContext != null)
        {
            // Writes back the value seen at construction, which replaces any change made to this
            // JVM-wide property since then.
            setSystemProperty(INITIAL_CONTEXT_FACTORY, jndiInitialContext);
        }
    }

    /**
     * Gets the data model from the record converter.
     * 
     * @return the data model
     */
    @Override
    public DataModel getDataModel()
    {
        // Delegates to the converter instead of returning the stored dataModel field, so the
        // reported model is whatever the converter supplies.
        return hCatalogRecordConverter.getDataModel();
    }

    /**
     * Protected system property to work in OSGI container.
     * 
     * @param name
     *            property name
     *            
     * @return property
     */
    public String getSystemProperty(final String name)
    {
        // Runs the read inside a privileged block, so when a security manager is active, callers
        // further up the stack need no property permission.
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            @Override
            public String run()
            {
                return System.getProperty(name);
            }
        });
    }

    /**
     * Protected set system property to work in OSGI container.
     * 
     * @param name
     *            property name
     * 
     * @param value
     *            property value
     *            
     * @return old value
     */
    public String setSystemProperty(final String name, final String value)
    {
        // Returns the previous value from System.setProperty; both the constructor and close
        // ignore it.
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            @Override
            public String run()
            {
                return System.setProperty(name, value);
            }
        });
    }

    /**
     * Creates the HCatalog record converter
     * 
     * @return the instance
     */
    private HCatalogRecordConverter createHCatalogRecordConverter()
    {
        try
        {
            // The context reads the fields on every call rather than copying them, so it sees the
            // values assigned in the constructor just before this point.
            return new HCatalogRecordConverter(new HCatalogRecordContext()
            {
                @Override
                public HCatalogSchema getHCatSchema()
                {
                    return hCatSchema;
                }

                @Override
                public DataModel getDataModel()
                {
                    return dataModel;
                }

                @Override
                public Properties getProperties()
                {
                    return configuration;
                }
            });
        }
        catch (LocException e)
        {
            // Localized failures from building the converter are rethrown as a ComponentException
            // with the same message, so the constructor itself fails.
            throw new ComponentException(e.getLocMsg(), e);
        }
    }

    @Override
    public String getName()
    {
        return "HCatalogRead"; //$NON-NLS-1$
    }

    /**
     * Gets the record iterator.
     */
    @Override
    public RecordIterator getRecordIterator()
    {
        // Each call returns an independent iterator with its own connection state; nothing is
        // opened until that iterator's first hasNext or next.
        return new RecordIterator()
        {
            // Null until getIterator first succeeds; after that it holds the chained split
            // iterator for the rest of this iterator's life.
            private Iterator<HCatalogRecord> iterator = null;

            @Override
            public boolean hasNext()
            {
                // The first hasNext performs the whole authentication and split lookup, so it can
                // throw a ComponentException.
                return getIterator().hasNext();
            }

            @Override
            public Record next()
            {
                return nextRecord();
            }

            @Override
            public float getProgress()
            {
                // Progress is not tracked; this always reports 0.
                return 0.0f;
            }

            /**
             * Creates configuration
             * 
             * @return the configuration
             */
            final Map<String, String> createConfiguration()
            {
                // Only non-empty string values are copied; for example, {database=sales,
                // filter='', maxRecordsCount=100 as a Number} yields {database=sales}. Each key is
                // cast to String, so every key must be a string.
                Map<String, String> configuration = new HashMap<String, String>();

                if (HCatalogReadRecordChannel.this.configuration != null)
                {
                    for (Map.Entry<Object, Object> entry : HCatalogReadRecordChannel.this.configuration.entrySet())
                    {
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof String && !StringUtils.isEmpty((String) value))
                        {
                            configuration.put(key, (String) value);
                        }
                    }
                }

                return configuration;
            }

            /**
             * Gets the callback that reads the records.
             * 
             * @return the callback
             */
            private FileSystemAuth.Callback<Iterator<HCatalogRecord>> getFileSystemAuthCallback()
            {
                return new FileSystemAuth.Callback<Iterator<HCatalogRecord>>()
                {
                    @Override
                    public Iterator<HCatalogRecord> call()
                    {
                        try
                        {
                            // The string-only copy goes to the split provider, while database,
                            // table, filter and region are read from the original properties
                            // through Property.from.
                            final Map<String, String> configuration = createConfiguration();
                            HCatalogInputSplitsResult result = hCatalogService.getHCatalogInputSplitProvider()
                                    .getInputSplits(new HCatalogInputSplitProviderContext()
                            {
                                @Override
                                public Map<String, String> getConfiguration()
                                {
                                    return configuration;
                                }

                                @Override
                                public String getDatabase()
                                {
                                    return (String) Property.DATABASE.from(HCatalogReadRecordChannel.this.configuration);
                                }

                                @Override
                                public String getTableName()
                                {
                                    return (String) Property.TABLENAME.from(HCatalogReadRecordChannel.this.configuration);
                                }

                                @Override
                                public String getFilter()
                                {
                                    return (String) Property.FILTER.from(HCatalogReadRecordChannel.this.configuration);
                                }

                                @Override
                                public String getRegion()
                                {
                                    return (String) Property.REGION.from(HCatalogReadRecordChannel.this.configuration);
                                }
                            });

                            // Captures the subject of the access-control context in which this
                            // callback runs, or uses an empty Subject when there is none; each
                            // split later opens its reader as that subject.
                            final Subject subject = Subject.getSubject(AccessController.getContext());
                            final Subject _subject = subject == null ? new Subject() : subject;
                            final List<Iterable<HCatalogRecord>> readers = new ArrayList<Iterable<HCatalogRecord>>();
                            final List<InputSplit> inputSplits = result.getInputSplits();
                            // Record readers use the configuration returned with the splits, not
                            // the copy sent to the split provider.
                            final Map<String, String> splitConfiguration = result.getConfiguration();

                            // One lazy Iterable is added per split, in split order; no reader is
                            // opened inside this loop.
                            for (final InputSplit inputSplit : inputSplits)
                            {
                                readers.add(new Iterable<HCatalogRecord>()
                                {
                                    // Copies the loop variable into a field of this Iterable,
                                    // which binds each reader to its own split.
                                    private InputSplit _inputSplit = inputSplit;

                                    @Override
                                    public Iterator<HCatalogRecord> iterator()
                                    {
                                        // The record provider is opened only when iterator() is
                                        // called, inside Subject.doAs, so reads run as the
                                        // captured subject even when FlatIterable opens the split
                                        // after this callback has returned.
                                        return Subject.doAs(_subject, new PrivilegedAction<Iterator<HCatalogRecord>>()
                                        {
                                            @Override
                                            public Iterator<HCatalogRecord> run()
                                            {
                                                try
                                                {
                                                    return hCatalogService.getHCatalogRecordProvider().iterator(
                                                            _inputSplit, new HCatalogRecordProviderContext()
                                                            {
                                                                @Override
                                                                public Map<String, String> getConfiguration()
                                                                {
                                                                    return splitConfiguration;
                                                                }
                                                            });
                                                }
                                                catch (Exception e)
                                                {
                                                    // A failure opening a split's reader is thrown from
                                                    // iterator(), and so reaches whichever FlatIterable
                                                    // call asks for that split's records.
                                                    throw new ComponentException(
                                                            new LocMsg(Messages.CANNOT_ACCESS_HCATALOG), e);
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            // FlatIterable chains the per-split readers and receives startRecord
                            // and maxRecordsCount as they were read in the constructor.
                            return new FlatIterable<HCatalogRecord>(readers, startRecord, maxRecordsCount).iterator();
                        }
                        catch (Exception e)
                        {
                            // A failure while fetching splits is passed to
                            // HCatalogUtils.determineRootCauseException together with a wrapping
                            // ComponentException, and whatever that returns is thrown.
                            throw HCatalogUtils.determineRootCauseException(e, new ComponentException(new LocMsg(
                                    Messages.CANNOT_ACCESS_HCATALOG), e));
                        }
                    }
                };
            }

            /**
             * Gets iterator.
             * 
             * @return the iterator
             */
            private Iterator<HCatalogRecord> getIterator()
            {
                // The connection is set up once and the iterator is cached; if setup throws,
                // iterator stays null and the next call tries again.
                if (iterator == null)
                {
                    try
                    {
                        // The username token and the file system authenticator are both derived
                        // from the same configuration.
                        final HCatalogAuthenticator hCatalogAuthenticator = HCatalogAuthenticator.getInstance();
                        final HCatalogAuthenticator.UsernameToken usernameToken = hCatalogAuthenticator
                                .getUsernameToken(configuration);
                        final FileSystemAuth fileSystemAuth = hCatalogAuthenticator
                                .getFileSystemAuthenticator(configuration);

                        // The identity is chosen in this order: a user from the current UserScope,
                        // then a configured username and password if both are non-empty, then no
                        // credentials. For example, with no scope user, username etl and an empty
                        // password, the last branch is taken.
                        User user = UserScope.get().getValue();

                        if (user != null)
                        {
                            if (log.isEnabledFor(Level.DEBUG))
                            {
                                log.debug("HCatalogReadRecordChannel.getIterator: user not null case, user=" + user); //$NON-NLS-1$
                            }
                            // All three branches run the same callback through
                            // nonImpersonatedAuth; they differ only in the identity passed to it.
                            iterator = fileSystemAuth.nonImpersonatedAuth(user, getFileSystemAuthCallback());
                        }
                        else
                        {
                            String username = usernameToken.getUsername();
                            String password = usernameToken.getPassword();

                            if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password))
                            {
                                if (log.isEnabledFor(Level.DEBUG))
                                {
                                    log.debug("HCatalogReadRecordChannel.getIterator: user null case, username=" //$NON-NLS-1$
                                            + username);
                                }
                                iterator = fileSystemAuth.nonImpersonatedAuth(username, password,
                                        getFileSystemAuthCallback());
                            }
                            else
                            {
                                if (log.isEnabledFor(Level.DEBUG))
                                {
                                    log.debug("HCatalogReadRecordChannel.getIterator: user null case, no userName provided"); //$NON-NLS-1$
                                }
                                // The callback still runs through the file system authenticator
                                // here, with a null user and no password.
                                iterator = fileSystemAuth.nonImpersonatedAuth(null, getFileSystemAuthCallback());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Setup failures are handled the same way as in the callback:
                        // determineRootCauseException chooses what is thrown.
                        throw HCatalogUtils.determineRootCauseException(e, new ComponentException(new LocMsg(
                                Messages.CANNOT_ACCESS_HCATALOG), e));
                    }
                }

                return iterator;
            }

            /**
             * Gets the next record.
             * 
             * @return the record
             */
            private Record nextRecord()
            {
                // Calls getIterator so that next works without a prior hasNext; each HCatalog
                // record is converted to a framework record only when it is taken.
                return hCatalogRecordConverter.createRecord(getIterator().next());
            }
        };
    }
}
