/*
 * Boots and releases the HDFS file system service for the module framework. boot registers one
 * SASL-retrying provider, wrapped around an HDFS provider, as the FileSystemProvider service. It
 * replaces an encrypted hdfs.password config value with its plain text when decryption succeeds,
 * and registers the same provider under the name "mapreduce" once a NamedFileSystemProvider
 * service is available. When health tracking is on, boot also registers a monitoring MBean.
 * release removes the service and unregisters the MBean, using the monitor field that boot set,
 * which is the only state the two methods share.
 */
package com.qualara.ae.filesystem.hdfs;

import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.NamedFileSystemProvider;
import com.qualara.ae.filesystem.hdfs.impl.HdfsFileSystemProvider;
import com.qualara.ae.filesystem.hdfs.impl.HdfsSaslExceptionRetriableProvider;
import com.qualara.ae.filesystem.hdfs.monitoring.HadoopDistributedFileSystemHealthStatusMonitor;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.monitoring.Monitoring;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HdfsFileSystemModule implements ReleasableModule {
    private static final Logger log = Logger.getLogger(HdfsFileSystemModule.class);

    private final static String TRACK_HADOOP_HEALTH = "com.qualara.ae.hadoop.track.health";
    /**
     * Read once per instance, at construction, with a default of "true" when the system property
     * is absent; the match ignores case, so "TRUE" keeps tracking on while "yes" or "1" turns it
     * off.
     */
    private String trackHadoopHealthStr =  System.getProperty(TRACK_HADOOP_HEALTH, "true");
    private boolean trackHadoopHealth = "true".equalsIgnoreCase(trackHadoopHealthStr);
    /**
     * Set only by boot when tracking is on, so a null here at release means boot never ran or
     * tracking was off.
     */
    private HadoopDistributedFileSystemHealthStatusMonitor myMonitor = null;
    private final static String HDFS_PASSWORD = "hdfs.password";
    /**
     * @see com.qualara.ae.module.ReleasableModule#release()
     */
    public void release() {
        ServiceRegistrar.get().removeService(FileSystemProvider.class);
        if (trackHadoopHealth) {
            // Guards a release without a prior boot, when no MBean was registered and there is no
            // object name to unregister.
            if (myMonitor != null) {
                Monitoring.get().unregisterMBean(myMonitor.getObjectName());
            }
        }
    }

    /**
     * @see com.qualara.ae.module.ReleasableModule#getModuleDescriptor()
     */
    public ModuleDescriptor getModuleDescriptor() {
        return new ModuleDescriptor() {
            public String getModuleName() {
                return "hdfsfilesystem";
            }

            public String getVendor() {
                return "Example Corp";
            }

            public String getVersion() {
                return "3.1.2.0";
            }

            public String getBuild() {
                return "93";
            }

            public String getCopyright() {
                return "(c) Copyright Example Corp. 2011, 2012";
            }

        };
    }

    /**
     * @see com.qualara.ae.module.ReleasableModule#boot()
     */
    public void boot() {

        
        // register the FileSystem
        FileSystemProvider hspf = new HdfsSaslExceptionRetriableProvider(new HdfsFileSystemProvider());
        // The same wrapped instance hspf is later registered under "mapreduce", so both lookups
        // share one provider and its SASL retry.
        ServiceRegistrar.get().registerService(FileSystemProvider.class, hspf);
        
        //we need to decrypt hdfs.password 
		String passwordValue = Config.getString(HDFS_PASSWORD);
		// don't want to fail startup if we cannot decrypt 
		if (passwordValue != null && !passwordValue.isEmpty()) {
			String plainText = null;
			// If decryption throws, plainText stays null, nothing is reloaded and startup
			// continues, so the stored value is used as it is, as a plain-text password.
			try {
				plainText = EncryptKeystorePassword
						.decryptKeystorePassword(passwordValue);
			} catch (Exception e) {
				if (log.isEnabledFor(Level.WARN)) {
					log.warn("Decrypting hdfs.password failed with exception, attempting to use value as a plain text password.");
				}
 			}
			if (plainText != null) {
				// update the value
				Properties newProp = new Properties();
				newProp.put(HDFS_PASSWORD, plainText);
			    // Loads a one-entry Properties under the same key so later reads of hdfs.password
			    // get the decrypted text.
			    Config.load(newProp );
			}
		}


        // register to the named FileSystemProvider service when available
        ServiceRegistrar.get().onService(NamedFileSystemProvider.class, new ServiceRegistrar.ServiceListener() {
            // Captures hspf from boot, so the provider registered under the name is the one
            // already registered as the FileSystemProvider service.
            public void available() {
                // register the File system provider under the name "mapreduce"
                ServiceRegistrar.get().getService(NamedFileSystemProvider.class).registerFileSystem("mapreduce", hspf);
            }
        });

        if (trackHadoopHealth) {
            //register activated mbeans
            myMonitor = new HadoopDistributedFileSystemHealthStatusMonitor();
            // release unregisters with this same monitor's object name, which is why the monitor
            // is kept in a field.
            Monitoring.get().registerMBean(myMonitor.getObjectName(), myMonitor.getMBean());
        }
    }
}
