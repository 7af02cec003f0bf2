/*
 * Reads Hive metastore metadata and exposes it as DatabaseMetaService databases and tables, as
 * well as per-table metadata and a serialized HCatalog schema. Each instance resolves its
 * connection settings once into a HiveConf, either from a supplied map or from Config and the Hive
 * configuration loader. Every path that talks to the metastore opens its own HiveMetaStoreClient
 * inside a FileSystemAuth callback and closes it in a finally block. build creates a fresh
 * instance per call and returns Database objects whose tables are fetched lazily, filtered by
 * HiveAuthorizer and classified by serde class through TableType and PROCESSORS. getHCatSchema
 * first writes a serialized WriterContext to a file, then returns the table's encoded schema.
 */
package com.qualara.ae.hcatalogmetastore;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.ae.hadoopcommon.ConfigLocator;
import com.qualara.ae.hcatalogcommon.HCatalogAuthenticator;
import com.qualara.ae.hcatalogcommon.HCatalogProperty;
import com.qualara.ae.hcatalogcommon.HCatalogUtils;
import com.qualara.ae.hcatalogmetastore.authorization.HiveAuthorizer;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.sharedobjectmodel.services.DatabaseMetaService;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;
import com.qualara.utilities.thread.ThreadScope;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchemaUtils;
import org.apache.hive.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hive.hcatalog.data.transfer.HCatWriter;
import org.apache.hive.hcatalog.data.transfer.WriteEntity;
import org.apache.hive.hcatalog.data.transfer.WriterContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A class to extract HCatalog metadata using the HCatalog server.
 */
public class HCatalogMetaData implements DatabaseMetaService.MetaBuilder {
    private static final Logger log = Logger.getLogger(HCatalogMetaData.class);

    /**
     * The different types of tables that we understand
     */
    public enum TableType {
        /**
         * getTableType checks the constants in declaration order and takes the first whose accept
         * matches. unknown is also the default when nothing matches.
         */
        unknown("__UNKNOWN__"),
        xml("com.ibm.spss.hive.serde2.xml.XmlSerDe"),
        hbase("org.apache.hadoop.hive.hbase.HBaseSerDe"),
        /**
         * Some types accept more than one serde class name. For example, a table whose
         * serialization library is either of the two accumulo names resolves to accumulo.
         */
        accumulo("org.apache.accumulo.storagehandler.AccumuloSerde", "org.apache.hadoop.hive.accumulo.serde.AccumuloSerDe"),
        oracle("com.ibm.spss.hcatalog.oracle.kv.OracleKVSerDe", "org.vilcek.hive.kv.KVHiveSerDe"),
        mongo("com.mongodb.hadoop.hive.BSONSerDe"),
        cassandra("org.apache.hadoop.hive.cassandra.serde.cql.CqlSerDe", "org.apache.hadoop.hive.cassandra.serde.CassandraColumnSerDe");

        /**
         * Holds the exact, case-sensitive serde class names that identify this type.
         */
        private Set<String> serDes = new HashSet<String>();

        TableType(String... serDes) {
            for (String serDe : serDes) {
                this.serDes.add(serDe);
            }
        }

        /**
         * Uses an exact string match only. A serde class that merely shares a prefix with a listed
         * name is not accepted.
         */
        boolean accept(String serDe) {
            return serDes.contains(serDe);
        }
    }

    /**
     * Holds one entry for each of the seven TableType constants, so the lookup in getTables never
     * returns null for a type that getTableType produced. Adding a constant without adding an
     * entry here would make that lookup fail.
     */
    private static final Map<TableType, TableParameterProcessor> PROCESSORS = new HashMap<TableType, TableParameterProcessor>();

    static {
        PROCESSORS.put(TableType.unknown,   new UnknownParameterProcessor());
        PROCESSORS.put(TableType.hbase, new UnknownParameterProcessor());
        PROCESSORS.put(TableType.accumulo, new UnknownParameterProcessor());
        PROCESSORS.put(TableType.oracle, new UnknownParameterProcessor());
        PROCESSORS.put(TableType.mongo, new UnknownParameterProcessor());
        PROCESSORS.put(TableType.cassandra, new UnknownParameterProcessor());
        PROCESSORS.put(TableType.xml, new UnknownParameterProcessor());
    }

    /**
     * Built once per instance. setHiveConf writes the connection settings into it, and every
     * metastore client, authorizer and writer created later reads it.
     */
    private HiveConf hiveConf = new HiveConf();
    /**
     * Set only by build from hive.simple.meta. When true, tables carry only name, type and
     * kv.parent.key instead of every processor property.
     */
    private boolean simple = false;

    /**
     * To create HiveMetaData using config.properties
     */
    public HCatalogMetaData() {
        // For each known HCatalog property, Config.getString is consulted first and the Hive
        // configuration loader second. A value is kept only when it is non-empty. For example, if
        // Config has no URIS but the loader does, the loader's URIS is used.
        Map<String, String> props = new HashMap<String, String>();
        Map<String, String> configuration = ConfigurationLoader.load(ConfigLocator.Component.HIVE);
        for (String param : HCatalogProperty.getPropertyNames()) {
            String value = props.get(param);       // check if the user set it using properties
            if (StringUtils.isEmpty(value)) {
                value = Config.getString(param);   // check if user added to config as separate field
                if (!StringUtils.isEmpty(value)) {
                    props.put(param, value);
                } else {
                    value = configuration.get(param);  // check in config loader
                    if (!StringUtils.isEmpty(value)) {
                        props.put(param, value);
                    }
                }
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("HCatalogMetaData<init>: HiveConfiguration => " + props);
        }
        // The same setHiveConf path used by the Properties constructor applies the collected
        // values.
        setHiveConf(toProperties(props));
    }

    /**
     * Forces a remote metastore by turning the local flag off, then copies only the URIS, SASL and
     * Kerberos principal settings into hiveConf. Any other supplied property is ignored here.
     */
    private void setHiveConf(Properties properties) {
        HCatalogProperty.LOCAL.setBoolean(hiveConf, false);
        String uris = HCatalogProperty.URIS.getString(properties);
        String sasl = HCatalogProperty.SASL_ENABLED.getString(properties);
        String principal = HCatalogProperty.KERBEROS_PRINCIPAL.getString(properties);
        HCatalogProperty.URIS.setStrings(hiveConf, uris);
        HCatalogProperty.SASL_ENABLED.setBoolean(hiveConf, sasl);
        HCatalogProperty.KERBEROS_PRINCIPAL.setStrings(hiveConf, principal);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("HCatalogMetaData.setHiveConf: principal=" + principal + ", uris=" + uris + ", sasl=" + sasl);
        }
    }

    /**
     * Create a HiveMetaData extractor using supplied properties.
     * @param properties    The Hive configuration properties.
     */
    public HCatalogMetaData(Properties properties) {
        setHiveConf(properties);
    }

    /**
     * Create a HiveMetaData extractor using supplied properties.
     * @param map   The Hive configuration properties.
     */
    public HCatalogMetaData(Map<String, String> map) {
        this(toProperties(map));
    }

    /**
     * A null map yields an empty Properties, so the constructors proceed with no settings rather
     * than failing at this step.
     */
    private static Properties toProperties(Map<String, String> map) {
        Properties properties = new Properties();
        if (map != null) {
            properties.putAll(map);
        }
        return properties;
    }

    /**
     * Ensure that we can connect to Hadoop and get basic db information.
     *
     * @throws LocException     When something goes wrong
     */
    public void ping()  {
        // Authenticates with the service identity from the hdfs.user and hdfs.keytab config
        // entries rather than a caller. Any failure, including Errors, becomes a
        // CANNOT_ACCESS_HCATALOG LocException.
        HiveMetaStoreClient hiveMetastoreClient = null;
        try {
            hiveMetastoreClient = getHiveMetaStoreClient_Internal();
            // Fetching the default database is enough to prove that the connection and
            // authentication work. The result itself is discarded.
            hiveMetastoreClient.getDatabase("default");
        } catch (Throwable e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Cannot fetch database information:", e);
            }
            throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
        } finally {
            // close tolerates null, so this is also reached when creating the client threw before
            // assignment.
            close(hiveMetastoreClient);
        }
    }

    /**
     * return the Databases which the user can access to
     *
     * @param user      The user
     * @return The list of datebases in HCatalog Server info
     */
    private Collection<DatabaseMetaService.Database> databasesInfo(final User user) {
        // The client opened here only lists databases and is closed before any table is read. Each
        // lazy getTables call therefore opens its own client as the user captured by the closure.
        HiveMetaStoreClient hiveMetastoreClient = null;
        try {
            final List<DatabaseMetaService.Database> res = new ArrayList<DatabaseMetaService.Database>();
            hiveMetastoreClient = getHiveMetaStoreClient(user);
            // Created once per databasesInfo call and shared by every Database built in the loop,
            // so all table checks use the same user and hiveConf.
            final HiveAuthorizer authorizer = new HiveAuthorizer(hiveConf, user);

            final List<String> databases = getAllDatabases(hiveMetastoreClient, user);
            for (String db : databases) {
                final Map<String, String> dp = new HashMap<String, String>();
                // getDBName reads the database name back from this key, so the table lookups
                // follow whatever is stored under "name".
                dp.put("name", db);
                // Tables are loaded lazily on the first getTables call and cached in tlist, so
                // later calls do not go back to the metastore. Each first getTables call opens its
                // own metastore client and closes it once the tables are loaded.
                DatabaseMetaService.Database databaseObj = new DatabaseMetaService.Database() {
                    // null means the tables have not been loaded yet. After the first call the
                    // list is returned as is, including an empty list from a failed load.
                    private List<DatabaseMetaService.Table> tlist = null;

                    public Map<String, String> getProperties() {
                        return dp;
                    }
                        
                    private String getDBName() {
                        return dp.get("name"); 
                    }

                    public Collection<DatabaseMetaService.Table> getTables() {
                        if(tlist == null) {
                            String databaseName = getDBName();

                            List<String> tables = null;
                            HiveMetaStoreClient client = null;
                            // If opening the client or listing tables fails, the table list
                            // becomes empty and that empty result is cached. The database then
                            // reports no tables until a new Database object is built.
                            try {
                                client = getHiveMetaStoreClient(user);
                                tables = client.getAllTables(databaseName);
                            } catch (Exception e) {
                                tables = new ArrayList<String>();
                            }
                            // A final copy is needed so the anonymous callback below can use the
                            // client. It may be null when opening failed, in which case the loop
                            // runs over an empty list.
                            final HiveMetaStoreClient hiveMetastoreClient = client;

                            tlist = new ArrayList<DatabaseMetaService.Table>();
                            try {
					        for (String table : tables) {
                                try {
                                    if (log.isEnabledFor(Level.DEBUG)) {
                                        log.debug("HCatalogMeta.getTables: databaseName=" + databaseName + ", table=" + table + ", user=" + user);
                                    }
                                    final Map<String, String> TableProp = new HashMap<String, String>();

                                    FileSystemAuth fileSystemAuth  = HCatalogAuthenticator.getInstance().getFileSystemAuthenticator(hiveConf);

                                    // Runs the table lookup under the user's non-impersonated
                                    // authentication. A lookup error is logged and turned into
                                    // null, so one missing or unreadable table is skipped instead
                                    // of aborting the list.
                                    final Table tableMetadata = fileSystemAuth.nonImpersonatedAuth(user, new FileSystemAuth.Callback<Table>() {
                                        @Override
                                        public Table call() {
                                            try {
                                                return hiveMetastoreClient.getTable(databaseName, table);
                                            } catch (Exception e) {
                                                if (log.isEnabledFor(Level.INFO)) {
                                                    log.info("Cannot access Hive table metadata for database.table " + databaseName + "." + table + ": " + e.getMessage(), e);
                                                }
                                                return null;
                                            }
                                        }
                                    });

                                   if (tableMetadata != null) {
                                        if (log.isEnabledFor(Level.DEBUG)) {
                                            log.debug("HCatalogMeta.getTables: owner=" + tableMetadata.getOwner());
                                        }
                                        // Only tables that the authorizer accepts for this user
                                        // are added. Rejected tables are left out and logged at
                                        // debug level only.
                                        if (authorizer.authorize(tableMetadata) == true) {
                                            TableProp.put("name", table);
                                            StorageDescriptor storageDescriptor = tableMetadata.getSd();
                                            SerDeInfo serdeInfo = storageDescriptor.getSerdeInfo();
                                            TableType tableType = getTableType(serdeInfo);
                                            TableProp.put("type", tableType.toString());

                                            // props comes from the processor registered for the
                                            // resolved type.
                                            Map<String, String> props = PROCESSORS.get(tableType).extractProperties(tableMetadata);
                                            // Example: when the processor returns
                                            // {kv.parent.key=a, x=y} in simple mode, the table
                                            // gets name, type and kv.parent.key=a, and x is
                                            // dropped.
                                            if (simple == true) {
                                                String parentKey = "kv.parent.key";
                                                String key = props.get(parentKey);
                                                if (key != null) {
                                                    TableProp.put(parentKey, key);
                                                }
                                            } else {
                                                // Processor properties are added after name and
                                                // type, so a processor key named "name" or "type"
                                                // would replace those values.
                                                TableProp.putAll(props);
                                            }
                                            tlist.add(new DatabaseMetaService.Table() {
                                                public Map<String, String> getProperties() {
                                                    return TableProp;
                                                }
                                            });
                                        } else {
                                            if (log.isEnabledFor(Level.DEBUG)) {
                                                log.debug("HCatalogMeta.getTables: authorizer not allowing access to " + getDBName() + "."  + table + " by user " + user);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    if (log.isEnabledFor(Level.INFO)) {
                                        log.info("Cannot access Hive table " + getDBName() + "."  + table + ": " + e.getMessage(), e);
                                    }
                                }
                            }
                            } finally {
                                // Closes the per-call client whether or not the loop completed,
                                // because nothing else holds a reference to it.
                                HCatalogMetaData.this.close(hiveMetastoreClient);
                            }
                        }
					    return tlist;
                    }
                };
                res.add(databaseObj);
            }
		    return res;
        } catch (Throwable e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Cannot fetch database information:", e);
            }
            throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
        } finally {
            close(hiveMetastoreClient);
        }
    }

    /**
     * Treats the instance as configured exactly when hiveConf holds a metastore URIS value. It
     * does not check that the metastore can be reached.
     */
    private boolean isConfigured() {
        return HCatalogProperty.URIS.getString(hiveConf) != null;
    }

    private void close(HiveMetaStoreClient hiveMetastoreClient) {
        if (hiveMetastoreClient != null) {
            hiveMetastoreClient.close();
        }
    }

    /**
     * Unravel the HCatalog serde params and storage handler to come up with the table type information.
     *
     * @param serDeInfo   The HCatalog serde information.
     * @return  A table type based on the serde info.
     */
    private TableType getTableType(SerDeInfo serDeInfo) {
        // Example: a serialization library of org.apache.hadoop.hive.hbase.HBaseSerDe resolves to
        // hbase. A null serDeInfo, an empty library name or an unlisted class resolves to unknown.
        TableType tableType = TableType.unknown;
        if (serDeInfo != null) {
            String serializationLib = serDeInfo.getSerializationLib();
            if (!StringUtils.isEmpty(serializationLib)) {
                for (TableType value : TableType.values()) {
                    if (value.accept(serializationLib)) {
                        tableType = value;
                        break;
                    }
                }
            }
        }
        return tableType;
    }

    /**
     * Gets the meta data on the specified table.
     *
     * @param databaseName  The name of the Hive database.
     * @param tableName The name of the Hive table.
     * @return The table metadata.
     */
    public TableMetaData getTableMetaData(String databaseName, String tableName, User user) {
        HiveMetaStoreClient hiveMetastoreClient = null;
        try {
            // An empty database name is replaced by default before the lookup, and also before the
            // error message below is built.
            if (StringUtils.isEmpty(databaseName)) {
                databaseName = "default";
            }
            hiveMetastoreClient = getHiveMetaStoreClient(user);
            Table table = hiveMetastoreClient.getTable(databaseName, tableName);
            StorageDescriptor storageDescriptor = table.getSd();
            SerDeInfo serdeInfo = storageDescriptor.getSerdeInfo();
            String location = storageDescriptor.getLocation();
            Map<String, String> serDeParameters = serdeInfo.getParameters();
            Map<String, String> tableParameters = table.getParameters();
            TableType tableType = getTableType(serdeInfo);

            // The schema comes from a separate metastore call, while the partition keys come from
            // the Table already fetched. Both calls use the same open client.
            List<FieldSchema> schema = hiveMetastoreClient.getSchema(databaseName, tableName);
            List<FieldSchema> partitions = table.getPartitionKeys();
            return new TableMetaData()
                    .withTableParameters(tableParameters)
                    .withSerDeParameters(serDeParameters)
                    .withSchema(schema)
                    .withPartitions(partitions)
                    .withTableType(tableType)
                    .withLocation(location)
                    .withTable(table);
        } catch(NoSuchObjectException e) {
            // A missing table gets its own message naming database.table. Every other failure is
            // reported as a generic access error.
            throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_FIND_HCATALOG_TABLE, getCanonicalTableName(databaseName, tableName)), e);
        } catch (Exception e) {
            throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
        } finally {
            close(hiveMetastoreClient);
        }
    }

    /**
     * Creates the client inside the user's non-impersonated authentication, so the connection is
     * set up under that user. A MetaException on creation becomes a LocException.
     */
    private HiveMetaStoreClient getHiveMetaStoreClient(User user) {
        final HiveConf conf = hiveConf;
        FileSystemAuth fileSystemAuth  = HCatalogAuthenticator.getInstance().getFileSystemAuthenticator(hiveConf);
        HiveMetaStoreClient hiveMetaStoreClient = fileSystemAuth.nonImpersonatedAuth(user, new FileSystemAuth.Callback<HiveMetaStoreClient>() {
            @Override
            public HiveMetaStoreClient call() {
                try {
                    return new HiveMetaStoreClient(conf);
                } catch (MetaException e) {
                    throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
                }
            }
        });
        return hiveMetaStoreClient;
    }

    /**
     * Same as getHiveMetaStoreClient, except that it authenticates with the configured hdfs.user
     * and hdfs.keytab. Only ping uses it.
     */
    private HiveMetaStoreClient getHiveMetaStoreClient_Internal() {
        final HiveConf conf = hiveConf;
        FileSystemAuth fileSystemAuth  = HCatalogAuthenticator.getInstance().getFileSystemAuthenticator(hiveConf);
        HiveMetaStoreClient hiveMetaStoreClient = fileSystemAuth.nonImpersonatedAuth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"), new FileSystemAuth.Callback<HiveMetaStoreClient>() {
            @Override
            public HiveMetaStoreClient call() {
                try {
                    return new HiveMetaStoreClient(conf);
                } catch (MetaException e) {
                    throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
                }
            }
        });
        return hiveMetaStoreClient;
    }

    private List<String> getAllDatabases(HiveMetaStoreClient hiveMetastoreClient, User user) {
        final HiveMetaStoreClient db = hiveMetastoreClient;
        FileSystemAuth fileSystemAuth  = HCatalogAuthenticator.getInstance().getFileSystemAuthenticator(hiveConf);
        // Lists databases under the same user authentication used to open the client.
        // MetaException is wrapped so that callers see only LocException.
        List<String> hiveDBs = fileSystemAuth.nonImpersonatedAuth(user, new FileSystemAuth.Callback<List<String>>() {
            @Override
            public List<String> call() {
                try {
                    return db.getAllDatabases();
                } catch (MetaException e) {
                    throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
                }
            }
        });
        return hiveDBs;
    }

    /**
     * Example: (null, "t") gives default.t, and (sales, "t") gives sales.t.
     */
    private static String getCanonicalTableName(String database, String table) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringUtils.isEmpty(database) ? "default" : database);
        stringBuilder.append('.');
        stringBuilder.append(table);
        return stringBuilder.toString();
    }

    /**
     * Returns metadata from HCatalog according to the constructed instance
     * @param props    Properties to create and populate the meta for the constructed instance
     *
     * @return metadata from HCatalog
     */
    public Collection<DatabaseMetaService.Database> build(Map<String, String> props, User user) {
        final HCatalogMetaData meta;
        // The supplied props configure the new instance only when they contain the URIS key.
        // Otherwise connection settings come entirely from Config and the Hive configuration
        // loader. In both cases this instance's own settings are not used.
        if (props != null && props.get(HCatalogProperty.URIS.getPropertyName()) != null) {
            meta = new HCatalogMetaData(props);
        } else {
            meta = new HCatalogMetaData();
        }

        // The flag is read from props even when the URIS key is absent. It is matched
        // case-insensitively, so TRUE also enables simple mode.
        String simple = props != null ? props.get("hive.simple.meta") : null;
        if (simple != null && simple.equalsIgnoreCase("true")) {
            meta.simple = true;
        }

        return meta.databasesInfo(user);
    }

    /**
     * Returns true if minimum required properties to build HCatalogMetaData are configured
     *
     * @param props Properties to check whether any publishers metaStore configured
     * @return true if HCatalog is configured.
     */
	public boolean isConfigured(Map<String, String> props) {
        final HCatalogMetaData meta;
	    // Unlike build, any non-empty props are used as they are, even without URIS, and the
	    // Config fallback is skipped. That case reports not configured unless URIS is present.
	    if(props == null || props.isEmpty()) {
            meta = new HCatalogMetaData();
        } else {
            meta = new HCatalogMetaData(props);
        }

        return meta.isConfigured();
    }

    /**
     * Prepares and saves the write context for the table, then returns the table's HCatalog schema.
     *
     * @param databaseName      database of table
     * @param tableName         Table name to get its schema
     * @param user              the user who is invoking the method
     * @param partitionValues   partition values
     * @param wrieCxtPath       path to save the writeContext
     * @return                  encoded hcatalog schema string
     */
    public String getHCatSchema(final String databaseName, final String tableName, final User user, final Map<String, String> partitionValues, final Path wrieCxtPath) {
        // Runs the whole body as the given user through UserScope. Any failure, including one in
        // prepareWriteContext, is rethrown as CANNOT_ACCESS_HCATALOG.
        return UserScope.get().doWith(user, new ThreadScope.Scope<String>() {
            @Override
            public String apply() {
                try {
                    // The write context is saved before the schema is read. If saving fails, no
                    // schema is returned.
                    prepareWriteContext(databaseName, tableName, user, partitionValues, wrieCxtPath);
                    TableMetaData tableMetaData = getTableMetaData(databaseName, tableName, user);
                    HCatSchema hCatSchema = HCatSchemaUtils.getHCatSchema(tableMetaData.getSchema());
                    // The schema is returned as HCatUtil's serialized string form, not as an
                    // object.
                    return HCatUtil.serialize(hCatSchema);
                } catch (Exception e) {
                    throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
                }
            }
        });
    }

    /**
     * Create and save WriteContext to HDFS, unless it already exists
     *
     * @param databaseName      database of table
     * @param tableName         Table name to get its schema
     * @param user              the user who is invoking the method
     * @param partitionValues   partition values
     * @param wrieCxtPath       HDFS path to save the writeContext
     */
    private void prepareWriteContext(String databaseName, String tableName, User user, Map<String, String> partitionValues, Path wrieCxtPath) {
        FileSystemProvider provider = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(user);
        FsOutputStream fos = null;
        try {
            // An existing file is kept as it is and nothing is rewritten. Database, table and
            // partition values are not compared with what the file holds.
            if(provider.exists(wrieCxtPath) == true)
                return;

            WriteEntity.Builder builder = new WriteEntity.Builder();
            WriteEntity entity = builder.withDatabase(databaseName).withTable(tableName).withPartition(partitionValues).build();

            Map<String, String> config = new HashMap<String, String>();
            // Copies hiveConf settings into the map passed to the writer, so it targets the same
            // metastore as the metadata calls.
            HCatalogUtils.mergeConfiguration(hiveConf, config);
            HCatWriter writer = DataTransferFactory.getHCatWriter(entity, config);
            WriterContext ctx = writer.prepareWrite();
            fos = provider.createFile(wrieCxtPath, true);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Stored with Java serialization, so whatever reads this path must deserialize a
            // WriterContext with ObjectInputStream.
            oos.writeObject(ctx);
            // Flushing pushes the object stream's buffered bytes into fos before fos is closed.
            oos.flush();
            fos.close();
        } catch (Exception e) {
            throw new LocException(new LocMsg(HCatalogMetastoreMessages.CANNOT_ACCESS_HCATALOG), e);
        } finally {
            // Closes fos on failure paths. On success it runs after the explicit close above.
            IOUtils.close(fos);
        }

    }
}
