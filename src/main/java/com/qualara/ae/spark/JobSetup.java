/*
 * Shared helpers for preparing and checking a map-reduce job run on Spark. Before submission,
 * setExtraProps, loadFileSystemProviders and setKerberosProps write settings into the job's
 * JobProperties, and some into the Hadoop Configuration. toHadoopConf copies every property into a
 * Configuration, so it carries only what was put before it runs. After execution, an accumulator
 * of counters keyed "group/name" is read to check read errors, notify messages and disk quotas,
 * and to record disk usage. Quota checks and usage updates need a current user scope and do
 * nothing without one.
 */
package com.qualara.ae.spark;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.NamedFileSystemProvider;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;
import com.qualara.ae.security.QuotaType;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.security.tokens.KerberosAuthenticationToken;
import com.qualara.ae.storagemetricsdef.StorageMetricsProvider;
import com.qualara.mapreduce.Pair;
import com.qualara.mapreduce.hadoop.ConfigurationAware;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.services.ServiceRegistrar;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;

public abstract class JobSetup {

    private final static Logger log = Logger.getLogger(JobSetup.class);
    private static final String SPARK_CACHE = "spark.cache";
	/**
	 * Returns false only when the accumulator exists, readErrorThreshold is zero or more and the
	 * readErrors counter exceeds it: threshold 5 fails at 6 errors and passes at 5. The default of
	 * -1 turns the check off.
	 */
	protected boolean validateReadErrors(Accumulator<Map<String, Integer>> accumulator, MapReduceJob job){
		boolean bRet = true;
		
		int readErrorThreshold = job.getProperties().getInt("readErrorThreshold", -1);			
		if(accumulator != null && readErrorThreshold > -1){
			Integer errors = accumulator.value().get("Meta Counters/" + "readErrors");				
			if(errors != null){
				if (log.isEnabledFor(Level.DEBUG)){
					log.debug("Monitor read errors: " + errors);						
				}
				if(errors > readErrorThreshold){
					if (log.isEnabledFor(Level.ERROR)){
						log.error("Map reduce read errors is " + errors + " while readErrorThreshold: " + readErrorThreshold);
					}				
					bRet = false;
				}				
			}
		}
		return bRet;
	}	
	
	/**
	 * The accumulator must be non-null here; returns true when the notify-message Exist counter is
	 * positive.
	 */
	protected boolean validateNotifyMessages(Accumulator<Map<String, Integer>> accumulator){
		boolean hasErrMsg = false;
		
		Integer errors = accumulator.value().get("Notify Message/" + "Exist");
		if(errors != null && errors > 0){
			if (log.isEnabledFor(Level.ERROR)){
				log.error("Map reduce read errors is " + errors + " while has notify error messages.");
			}				
			hasErrMsg = true;
		}
		
		return hasErrMsg;
	}
	
	/**
	 * Returns a quota failure as a value instead of throwing it. Returns null when there is no
	 * user scope, no StorageMetricsProvider, no disk activity, or verifyQuotas throws nothing.
	 */
	protected LocException validateQuotas(Accumulator<Map<String, Integer>> counters){
		LocException quotaException = null;
		try{
			if((UserScope.get() == null) || (UserScope.get().getValue() == null)) {
				if (log.isEnabledFor(Level.WARN)){	
					log.warn("The operation is not in the user scope");
				}				
				return null;
			}		
					
			StorageMetricsProvider storageMetricProvider = ServiceRegistrar.get().getServiceOrNull(StorageMetricsProvider.class);
			if(storageMetricProvider != null ){				
				// verify the quotas		
				long mAds = getMetricCounter(counters, QuotaType.DISK_SPACE_USAGE.name());
				// Growth and shrinkage are kept as separate counters, the second named with a
				// leading minus; the amount checked is their difference, so 300 added and 100
				// removed verifies 200.
				long mSubs = getMetricCounter(counters, "-"+QuotaType.DISK_SPACE_USAGE.name());
				
				// Both counters are never negative, so a non-zero sum means some activity; equal
				// additions and removals are still verified, with a net of zero.
				if((mAds + mSubs) != 0){
					storageMetricProvider.verifyQuotas(UserScope.get().getValue().getConsumer().getName(), mAds-mSubs, new QuotaType[]{QuotaType.DISK_SPACE});				
				}	
			}
		}catch(LocException qEx){	
			quotaException = qEx; 
		}
		return quotaException;
	}
	
	/**
	 * Records the net disk usage change for the scope's consumer; does nothing without a user
	 * scope or provider.
	 */
	protected void updateStorageMetrics(Accumulator<Map<String, Integer>> accumulator) {
		
		if((UserScope.get() == null) || (UserScope.get().getValue() == null)) {
			if (log.isEnabledFor(Level.WARN)){	
				log.warn("The operation is not in the user scope");
			}				
			return;
		}
		
		StorageMetricsProvider storageMetricProvider = ServiceRegistrar.get().getServiceOrNull(StorageMetricsProvider.class);
		if(storageMetricProvider != null ){
			long mAds = getMetricCounter(accumulator, QuotaType.DISK_SPACE_USAGE.name());
			long mSubs = getMetricCounter(accumulator, "-"+QuotaType.DISK_SPACE_USAGE.name());
			
			// Same guard and net amount as validateQuotas, so the usage recorded matches the amount
			// checked against the quota.
			if((mAds + mSubs) != 0){
				storageMetricProvider.updateDiskSpaceUsage(UserScope.get().getValue().getConsumer().getName(), mAds-mSubs);
			}	
		}
	}

	/**
	 * Missing, zero, negative or unreadable counters count as 0, including a null accumulator,
	 * whose exception is caught. Callers therefore never get a negative amount.
	 */
	protected long getMetricCounter(Accumulator<Map<String, Integer>> accumulator, String counterName) {
		long ret = 0;
		try{
			Integer metricsCounter = accumulator.value().get("Storage Metrics/" + counterName);	
			ret = (metricsCounter != null && metricsCounter > 0) ? metricsCounter : 0;		
		}catch(Exception ex){
			if (log.isEnabledFor(Level.WARN)){
				log.warn("Metric " + counterName + " is not available");
			}
		}
		return ret;	
	}

	/**
	 * Gives the Hadoop configuration to each named provider that accepts one. The list is
	 * published as name@className entries, together with the primary provider's class name, under
	 * the same keys in both the configuration and the job properties.
	 */
	protected void loadFileSystemProviders(org.apache.hadoop.conf.Configuration configuration, JobProperties props) {
		FileSystemProvider fileSystemProvider = null;
		NamedFileSystemProvider namedFileSystemProvider = ServiceRegistrar.get().getService(NamedFileSystemProvider.class);
		Iterable<String> names = namedFileSystemProvider.getAvailableNames();
		List<String> providers = new ArrayList<String>();
		for (String name : names) { 
			fileSystemProvider = namedFileSystemProvider.byName(name);
			if (fileSystemProvider instanceof ConfigurationAware) {            
				((ConfigurationAware)fileSystemProvider).setConfiguration(configuration);
			}
			providers.add(name + "@" + fileSystemProvider.getClass().getName());
		}
		configuration.setStrings("ae.named.file.systems", providers.toArray(new String[0]));
		props.putArray("ae.named.file.systems", providers.toArray(new String[0]));

		fileSystemProvider = ServiceRegistrar.get().getService(FileSystemProvider.class);
		if (fileSystemProvider instanceof ConfigurationAware) {            
			((ConfigurationAware)fileSystemProvider).setConfiguration(configuration);
		}
		configuration.set("ae.primary.file.system", fileSystemProvider.getClass().getName());
		props.put("ae.primary.file.system", fileSystemProvider.getClass().getName());
	}

	/**
	 * Copies every job property into the Configuration, overwriting same-named keys; properties
	 * added after this call are not copied.
	 */
	protected void toHadoopConf(org.apache.hadoop.conf.Configuration conf, JobProperties props) {
		Iterator<Pair<String, String>> aeIterator = (props).iterator();
		while (aeIterator.hasNext()) {  
			Pair<String, String> property = aeIterator.next();  
			conf.set(property.getKey(), property.getValue());
		}  
	}

	protected void setExtraProps(MapReduceJob aeJob) {
		JobProperties config = aeJob.getProperties();		
		// Mapper and reducer names fall back to an empty string; partitioner and output format are
		// written only when set.
		config.put("ae.map.class", aeJob.getMapperClass() == null ? "" : aeJob.getMapperClass().getName());
		config.put("ae.reduce.class", aeJob.getReducerClass() == null ? "" : aeJob.getReducerClass().getName());
		if (aeJob.getPartitioner() != null) {
			config.put("ae.partitioner.class", aeJob.getPartitioner().getName());
		}
		if (aeJob.getOutputFormat() != null) {
			config.put("ae.outputFormat.class", aeJob.getOutputFormat().getName());
		}
		// Record emission is enabled only when the job can cache results and spark.cache is not
		// false; spark.cache defaults to true.
		if(aeJob.canCacheResults()&&Config.getBoolean(SPARK_CACHE, true))
			config.put("emit.records", true);
		// An existing temporary output directory is kept; otherwise the job's output path is used.
		if (config.get("project.temp.output.dir") == null) {
			config.put("project.temp.output.dir", aeJob.getOutputPath());
		}
		
		// Global settings are copied only when configured, so absent ones leave any existing job
		// values in place.
		final String confEmitter = Config.getString("spark.default.emitter.class");
		if(confEmitter!=null)
			config.put("spark.default.emitter.class", confEmitter);
			  
		final String childFirstPackages = Config.getString("classloader.spark.child.first.packages");
		if ( childFirstPackages != null) {
			config.put("classloader.spark.child.first.packages", childFirstPackages);
		}			
	}
	
	/**
	 * Acts only on Kerberos-secured Hadoop. It logs in with the configured hdfs user and keytab,
	 * then builds a ugi string from the job user's name, a comma and a serialized token made from
	 * the current Subject's Kerberos ticket.
	 */
	protected void setKerberosProps(org.apache.hadoop.conf.Configuration hadoopConf, final MapReduceJob aeJob) {
		if (!HdfsAuthenticator.getInstance().isKerberos(hadoopConf)) {
			return;
		}
		// Update ae properties
		JobProperties config = aeJob.getProperties();
		final User user = aeJob.getUser();

		FileSystemAuth fsa = HdfsAuthenticator.getInstance().getFileSystemAuthenticator(hadoopConf);
		String ugi = fsa.auth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"), new FileSystemAuth.Callback<String>() {
			@Override
			public String call() {
				// Any failure or a missing ticket returns null, which the caller treats as having
				// no ugi.
				try{		
					Subject subject = Subject.getSubject(AccessController.getContext());		
					KerberosTicket ticket = HdfsAuthenticator.getInstance().getKerberosTicket(subject);
					if(ticket != null){
						
						KerberosAuthenticationToken kerberosAuthenticationToken = new KerberosAuthenticationToken(ticket);
						return user.getName() + "," + kerberosAuthenticationToken.getSerializedKerberosAuthenticationToken();								
					}				
				}catch(Exception e){
					if (log.isEnabledFor(Level.ERROR)){
						log.error("Submission of job " + aeJob.getName() + " failed because of kerberos authentication error for user " + user, e);				
					}
					return null;
				}
				
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Job submission failed because null kerberos ticket was returned");				
				}			
				return null;
			}
		});
		
		// Without a ugi, the ugi, user and keytab properties stay unset, but the authentication
		// mode below is still copied.
		if(ugi != null) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("JobSetup.setKerberosProps: setting " +
						"hdfs.user" + " = " + Config.getString("hdfs.user") + ", and "
						+ "hdfs.keytab" + " = " + Config.getString("hdfs.keytab"));
			}
			config.put("hadoop.job.ugi", ugi);
			config.put("hdfs.user", Config.getString("hdfs.user"));
			config.put("hdfs.keytab", Config.getString("hdfs.keytab"));
		}
		String auth = hadoopConf.get("hadoop.security.authentication");
		if (auth != null) {
			config.put("hadoop.security.authentication", auth);
		}
	}
}
