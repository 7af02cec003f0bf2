/*
 * Streams the records of an input channel into a table whose database, table and write-context
 * path come from the destination map. The constructor binds the channel's iterator, data model and
 * settings. compute() then picks a file-system login and runs a callback under it. The callback
 * stores the table schema in the shared destination map and feeds converted records to the record
 * consumer until the input runs out or cancel() is called. getProgress() and cancel() may be
 * called while compute() runs.
 */
package com.qualara.ac.hcatalogwrite;

import com.qualara.ac.hcatalogwrite.i18n.Messages;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hcatalogcommon.HCatRecordProvider;
import com.qualara.ae.hcatalogcommon.HCatalogAuthenticator;
import com.qualara.ae.hcatalogcommon.HCatalogProperty;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.ae.hcatalogcommon.HCatalogService;
import com.qualara.ae.hcatalogcommon.HCatalogUtils;
import com.qualara.ae.hcatalogcommon.HCatalogWriterContext;
import com.qualara.ae.hcatalogmetastore.HCatalogMetaData;
import com.qualara.ae.hcatalogrecord.HCatRecordContext;
import com.qualara.ae.hcatalogrecord.HCatRecordConverter;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.sharedobjectmodel.services.DatabaseMetaService;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HCatalogWriter implements Progressable, Cancelable {

    private static Logger log = Logger.getLogger(HCatalogWriteComponent.class);
    /**
     * Taken from the channel once in the constructor; the callback's iterator reads this same
     * instance, so records are consumed only once.
     */
    RecordIterator recordTraversable;
    /**
     * Both the converter context and the writer context return this same map, so the "hcatSchema"
     * entry put in the callback is seen through both.
     */
    Map<String, String> dataDestinationParam;
    /**
     * Stays null when the iterator does not report progress.
     */
    private Progressable progress;
    private RecordChannel recordChannel;
    private static final HCatalogService hCatalogService = new HCatalogService();
    private Properties configuration = null;
    private DataModel dataModel = null;
    private HCatalogSchema hCatSchema = null;
    private String strDataBaseName = null;
    private String strTableName = null;
    /**
     * Volatile so that a cancel() from another thread is seen by the hasNext() check in the
     * consuming loop.
     */
    private volatile boolean isCanceled = false;
    private User user = null;
    HCatRecordConverter catRecordConverter;

    public HCatalogWriter(RecordChannel inputRecordChanel, Map<String, String> targetParams, Properties propertiesInput,
            User user) {
        recordChannel = inputRecordChanel;
        recordTraversable = inputRecordChanel.getRecordIterator();
        if (recordTraversable instanceof Progressable) {
            progress = (Progressable) recordTraversable;
        }
        dataModel = inputRecordChanel.getDataModel();
        dataDestinationParam = targetParams;
        configuration = propertiesInput;
        this.user = user;
        // The anonymous context returns the fields themselves, not copies taken at construction
        // time.
        catRecordConverter = new HCatRecordConverter(new HCatRecordContext() {
            @Override
            public Map<String, String> getConfiguration() {
                return dataDestinationParam;
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }
        });
    }

    public void cancel() {
        // Stops the write at the next hasNext() check; a record already handed to next() is still
        // converted.
        isCanceled = true;
    }

    @Override
    public float getProgress() {
        // Reports 0 when no progress source was found in the constructor.
        return progress == null ? 0 : progress.getProgress();
    }

    /**
     * Must run after construction. Catches only LocException and rethrows it through
     * determineRootCauseException with a ComponentException built from its message.
     */
    public void compute() {
        try {
            HCatalogAuthenticator hCatalogAuthenticator = HCatalogAuthenticator.getInstance();
            HCatalogAuthenticator.UsernameToken usernameToken = hCatalogAuthenticator.getUsernameToken(configuration);
            // Sets the authentication property before getFileSystemAuthenticator reads the
            // configuration. It is "kerberos" when a FileSystemAuth service is registered,
            // otherwise an empty string.
            configuration.put(HCatalogProperty.HADOOP_AUTHENTICATION.getPropertyName(),
                    (ServiceRegistrar.get().getServiceOrNull(FileSystemAuth.class) == null) ? "" : "kerberos");
            FileSystemAuth fileSystemAuth = hCatalogAuthenticator.getFileSystemAuthenticator(configuration);
            // The login user comes from the current UserScope, not from the constructor argument.
            User user = (User) UserScope.get().getValue();
            if (user != null) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("HCatalogWriter.compute: user not null case, user=" + user);
                }
                fileSystemAuth.nonImpersonatedAuth(user, getFileSystemAuthCallback());
            } else {
                String username = usernameToken.getUsername();
                String password = usernameToken.getPassword();
                // Both values must be non-empty. A username with an empty password falls through
                // to the null-user login below.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("HCatalogWriter.compute: user null case, username=" + username);
                    }
                    fileSystemAuth.nonImpersonatedAuth(username, password, getFileSystemAuthCallback());
                } else {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("HCatalogWriter.compute: user null case, no userName provided");
                    }
                    fileSystemAuth.nonImpersonatedAuth(null, getFileSystemAuthCallback());
                }
            }
        } catch (LocException e) {
            throw HCatalogUtils.determineRootCauseException(e, new ComponentException(e.getLocMsg(), e));
        }
    }

    /**
     * The returned callback does all reading and writing, so that work runs inside whichever login
     * compute() chose.
     */
    private FileSystemAuth.Callback<Boolean> getFileSystemAuthCallback() {
        return new FileSystemAuth.Callback<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    HCatalogMetaData hcmeta = (HCatalogMetaData) ServiceRegistrar.get()
                            .getService(DatabaseMetaService.class)
                            .getMetaBuilder("hcatalog");
                    // The schema is fetched with the scope's user, a null argument and the
                    // "hcatWriteCtxPath" entry turned into a Path.
                    String meta = hcmeta.getHCatSchema(dataDestinationParam.get("databaseName"), dataDestinationParam.get("tableName"),
                             (User)UserScope.get().getValue(),  null,
                            new Path(dataDestinationParam.get("hcatWriteCtxPath")));
                    // Stored before consumption starts, so the writer context sees it through the
                    // shared map.
                    dataDestinationParam.put("hcatSchema", meta);
                    final HCatalogWriterContext context = new HCatalogWriterContext() {
                        @Override
                        public Map<String, String> getConfiguration() {
                            return dataDestinationParam;
                        }

                        @Override
                        public DataModel getDataModel() {
                            return dataModel;
                        }
                    };

                    hCatalogService.getHCatalogRecordConsumer().consumeRecords(new Iterator<HCatRecordProvider>() {
                        @Override
                        public boolean hasNext() {
                            // Checks the input before the cancel flag, and cancelling ends the
                            // iteration as if the input were exhausted, without an error.
                            return recordTraversable.hasNext() && !isCanceled;
                        }

                        @Override
                        public HCatRecordProvider next() {
                            // Every element from the channel iterator is assumed to be a Record.
                            return catRecordConverter.createRecord((Record) recordTraversable.next());
                        }

                        @Override
                        public void remove() {
                            /* no implementation needed */
                        }
                    }, context);
                    // Reached only after consumeRecords returns, which includes the canceled case.
                    return true;
                } catch (Exception e) {
                    // Any failure, including a ComponentException from the consumer, is wrapped in
                    // a FAILURE_WRITING message carrying the cause's message.
                    throw new ComponentException(new LocMsg(Messages.FAILURE_WRITING, e.getMessage()), e);
                }
            }
        };
    }


    /**
     * Releases nothing; the channel and iterator are left untouched.
     */
    public void release() {
    }
}
