/*
 * Runs a MapReduceJob on one shared Spark context and serves as the Spark JobRunner. run picks a
 * Spark job implementation from the job's class or execution plan, and gets its input RDD from a
 * per-execution cache, a global shared cache or a fresh read. It runs that job under a Spark job
 * group named by the execution id, forces evaluation with count, checks the accumulated counters,
 * and returns stats whose callback can cache the output for later jobs. The static context is
 * created lazily under a lock and recreated when its environment has stopped; teardown happens at
 * once, or after cleanSparkJobRunner on the next getSparkContext call. getSystemInfo and canRun
 * report capacity and which jobs this runner accepts.
 */
package com.qualara.ae.spark;

import com.qualara.ae.client.AnalyticApi;
import com.qualara.ae.client.ApiStub;
import com.qualara.ae.client.exception.ApiException;
import com.qualara.ae.client.meta.ExecutionStatus;
import com.qualara.ae.client.service.LocalClientService;
import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hadoopcommon.ConfigLocator;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;
import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.mapreduce.splitfile.SplitJob;
import com.qualara.ae.mapreduce.union.UnionJob;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceTaskStats;
import com.qualara.ae.spark.caching.CloseableItems;
import com.qualara.ae.spark.caching.CloseableRDD;
import com.qualara.ae.spark.caching.RDDCache;
import com.qualara.ae.spark.functions.PairIdentityFunction;
import com.qualara.ae.spark.jobs.MultiRDDInput;
import com.qualara.ae.spark.jobs.RddBuilder;
import com.qualara.ae.spark.jobs.dataparallel.DataParallelJob;
import com.qualara.ae.spark.jobs.join.SparkJoinJob;
import com.qualara.ae.spark.jobs.join.SparkNonEquiJoinJob;
import com.qualara.ae.spark.jobs.sort.SparkSortJob;
import com.qualara.ae.spark.jobs.split.SparkSplitJob;
import com.qualara.ae.spark.jobs.taskparallel.TaskParallelJob;
import com.qualara.ae.spark.jobs.union.SparkUnionJob;
import com.qualara.ae.spark.utils.SparkJobMonitor;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceRegistrar;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.exceptions.JobException;
import com.qualara.mapreduce.hadoop.HadoopmapreduceMessages;
import com.qualara.mapreduce.hadoop.job.JobInputKeeper;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.mapreduce.job.JobRunnerBuilder;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.utilities.classloading.ClassLoadingUtils;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.env.EnvUtils;
import com.qualara.utilities.functional.Function0;
import com.qualara.utilities.functional.Function0Unit;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.StorageLevels;
import org.apache.spark.broadcast.Broadcast;

/**
 * Class that is responsible to run Spark job.
 * Conversion from {@link MapReduceJob} to Spark is one of responsibility of this class. This is done by delegating to another
 * classes that specialize in representing Spark job on specific operation.
 */
public class SparkJobRunner extends JobSetup implements JobRunner {

    /**
     * Config key that switches RDD caching. It defaults to true, but run and getJobResultsCallback
     * read it only when a "spark" cache provider was found, so with no provider caching is off
     * whatever the key says.
     */
    private static final String SPARK_CACHE = "spark.cache";

    private static final Logger log = Logger.getLogger(SparkJobRunner.class);

    /**
     * One context shared by every runner instance. getSparkContext and the cleanup path assign it
     * while holding lock; getSparkCapacity reads it without the lock, which is why it is volatile.
     */
    private static volatile JavaSparkContext sparkContext;

    /**
     * Together with the cores key below, this is read by getSparkCapacity to work out the task
     * slots the cluster offers.
     */
    private static final String SPARK_EXECUTORS_NO = "spark.executor.instances";

    private static final String SPARK_EXECUTOR_CORES_NO = "spark.executor.cores";

    protected ExecutionPlan plan;

    /**
     * Copied from the "root.execution.id" job property on each run. It keys the per-execution RDD
     * cache and the cancellation check.
     */
    private String rootExecutionId;

    /**
     * Replaced at the start of each run. It receives the SparkJobMonitor progress and, after a
     * successful run, the collection of RDDs to release.
     */
    private ExecutionTracker tracker;

    /**
     * Fetched once per instance from the CacheService "spark" provider. It stays null when no
     * CacheService is registered, and that turns off every cache path in run and makeInputRDD.
     */
    private CacheService.CacheProvider cacheProvider;

    /**
     * Gathers RDDs that are not kept for reuse (uncached outputs and inputs cached only for this
     * execution) so the tracker can release them once run hands the collection over.
     */
    private CloseableItems closeCol = new CloseableItems();

    /**
     * Serializes creating, health-checking and closing the shared context, so two threads cannot
     * both build a context or use one while it is being closed.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Set by doCleanSparkJobRunner(true) in place of closing at once. The next getSparkContext
     * call sees it first, closes the old context and clears it before creating a new one.
     */
    private static volatile boolean waitToClean = false;

    /**
     * Create or returns a Spark context currently used within AE for running Spark jobs.
     * @return Spark context.
     */
    public static JavaSparkContext getSparkContext() {
        lock.lock();
        try {
            // The deferred close runs here, under the same lock, so it cannot overlap with another
            // thread taking the context.
            if (waitToClean) {
                closeSparkContext();
                waitToClean = false;
            }
            // After a close sparkContext is null, so this branch also builds the replacement
            // context after a deferred close.
            if (sparkContext == null) {
                sparkContext = createSparkContext();
            } else if (!isSparkContextAvailable()) {
                if (log.isEnabledFor(Level.FATAL)) {
                    log.fatal("SPARK APPLICATION IS NOT AVAILABLE");
                }
                doCleanSparkJobRunner(false);
                sparkContext = createSparkContext();
            }
            // The scheduler pool is set again on every call because Spark local properties belong
            // to the calling thread. Each caller thread therefore gets the pool of its own
            // consumer.
            return resolvePool(sparkContext);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the context with this class's loader as the thread context loader, inside
     * non-impersonated HDFS authentication with hdfs.user and hdfs.keytab, so Spark resolves
     * classes and credentials as the service user. The master defaults to yarn-client when
     * spark.context.master is unset.
     */
    private static JavaSparkContext createSparkContext() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Create new Spark context app ...");
        }
        return ClassLoadingUtils.executeWithThreadClassLoader(
                new Function0<JavaSparkContext>() {
                    @Override
                    public JavaSparkContext apply() {
                        return HdfsAuthenticator.getInstance().getFileSystemAuthenticator(ConfigUtils.buildConfiguration())
                                .nonImpersonatedAuth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"),
                                        new FileSystemAuth.Callback<JavaSparkContext>() {
                                            @Override
                                            public JavaSparkContext call() {
                                                SparkConf conf = getSparkConf();
                                                JavaSparkContext jsc = new JavaSparkContext(Config.getString("spark.context.master", "yarn-client"), "Analytic-Server", conf);
                                                // The listener singleton is registered before the
                                                // context is returned, so the per-execution monitors
                                                // that run attaches to it receive job events;
                                                // DependencyResolver then loads the HDFS libraries
                                                // into this context.
                                                jsc.sc().addSparkListener(SparkListener.getInstance());
                                                DependencyResolver.loadHdfsLibraries(jsc);
                                                return jsc;
                                            }
                                        });
                    }
                },
                SparkJobRunner.class.getClassLoader()
        );
    }

    /**
     * Clears the caches and resets the resolver now, but only flags the context for closing; the
     * close itself happens in the next getSparkContext.
     */
    static void cleanSparkJobRunner() {
        lock.lock();
        try {
            doCleanSparkJobRunner(true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing when no context exists. It clears the whole "spark" cache provider, which holds
     * RDDs of every execution built on the context being dropped, and resets DependencyResolver so
     * libraries are loaded into the next context. inListener picks a deferred close (true) or an
     * immediate one (false).
     */
    private static void doCleanSparkJobRunner(boolean inListener) {
        if (sparkContext == null) {
            return;
        }
        CacheService cacheService = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
        if (cacheService != null && cacheService.getCacheProvider("spark") != null) {
            cacheService.getCacheProvider("spark").clear();
        }
        DependencyResolver.reset();
        if (!inListener) {
            closeSparkContext();
        } else {
            waitToClean = true;
        }
    }

    /**
     * Stops and closes the context, then blocks on the latch while a helper thread polls
     * isSparkContextAvailable once a second, up to max.spark.close.retries times (default 60).
     * With the default a stuck environment holds the caller about 60 seconds before the warning.
     */
    private static void closeSparkContext() {
        try {
            sparkContext.stop();
            sparkContext.close();
            final CountDownLatch wait = new CountDownLatch(1);
            new Thread() {
                public void run() {
                    try {
                        int retryCount = 0;
                        int maxRetry = Config.getInt("max.spark.close.retries", 60);
                        // An interrupted sleep still counts as a retry, so an interrupt cannot
                        // stretch the wait past maxRetry polls.
                        while (isSparkContextAvailable() && retryCount < maxRetry) {
                            try {
                                Thread.sleep(1000l);
                                retryCount++;
                            } catch (InterruptedException e) {
                                retryCount++;
                            }
                        }
                        if (isSparkContextAvailable() && log.isEnabledFor(Level.WARN)) {
                            log.warn("Unable to close Spark context in " + maxRetry + " retries.");
                        }
                    } finally {
                        // Counting down in finally releases the waiting caller even if the poll
                        // loop throws.
                        wait.countDown();
                    }
                }
            }.start();
            wait.await();
        } catch (Exception e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Failed to close spark context.", e);
            }
        } finally {
            // Cleared even when stop or close throws, so the next getSparkContext always builds a
            // fresh context and never reuses a half-closed one.
            sparkContext = null;
        }
    }

    private static boolean isSparkContextAvailable() {
        return sparkContext != null && sparkContext.env() != null && !sparkContext.env().isStopped();
    }

    /**
     * Builds the configuration in layers, later layers overriding earlier ones: the first Spark
     * config file found, then every Config entry whose key starts with "spark", then event-log and
     * Python adjustments, then the fair scheduler file and YARN queue when resource pools are on.
     */
    private static SparkConf getSparkConf() {
        SparkConf sparkConf = new SparkConf();

        // Try to load predefined Spark configuration file.
        Collection<File> files = ConfigLocator.find(ConfigLocator.Component.SPARK);
        if (files.size() > 0) {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try {
                // Only the first file the locator returns is read; any others are ignored.
                inputStream = new FileInputStream(files.iterator().next());
                properties.load(inputStream);
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    sparkConf.set((String) entry.getKey(), (String) entry.getValue());
                }
            } catch (Throwable t) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Cannot load Spark configuration file.", t);
                }
            } finally {
                IOUtils.close(inputStream);
            }
        } else {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Cannot find Spark configuration file.");
            }
        }

        // Iterate over properties to detect 'spark' specific configuration,
        // which overrides the values from the Spark configuration file.
        Config.filter(new Function1Unit<Tuple2<String, String>>() {
            @Override
            public void apply(Tuple2<String, String> arg) {
                if (arg._1().startsWith("spark")) {
                    sparkConf.set(arg._1(), arg._2());
                }
            }
        });

        modifySparkConfOnCloudera( sparkConf );
        modifySparkConfOnPython(sparkConf);

        // With resource pools on, Spark's fair scheduler reads fairscheduler.xml from
        // config.folder.path. A missing file only logs a warning and Spark keeps its own
        // allocation settings.
        if(Config.getBoolean("resource.pool.enabled", false)) {        
            String root = Config.getString("config.folder.path");
            File fairSchedulerFile = new File(root,"fairscheduler.xml");
            if (fairSchedulerFile.exists()) {
                sparkConf.set("spark.scheduler.allocation.file", fairSchedulerFile.getAbsolutePath());
            } else {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("The fairscheduler.xml not exists!");
                }
            }
            
            // Resolve the cluster this member belongs to, so it can be mapped to a YARN queue.
            String clusterMemberHostName = Config.getString("ae.cluster.member.name");
            // The helper returns "DefaultClusterName" when this member matches no cluster, so the
            // queue lookup below still runs then. It is skipped only for a null or empty name.
            String analayticServerClusterSpec = Config.getString("ae.cluster.name");			
			String clusterName = theClusterNameThisMemberBelongsTo(clusterMemberHostName, analayticServerClusterSpec);
			
			if (clusterName !=null && !clusterName.equals("")) {
             resolveClusterYarnPool( sparkConf, clusterName );
          }
        }

        if (log.isEnabledFor(Level.INFO)) {
            log.info("Using spark settings: " + sparkConf.toDebugString());
        }

        return sparkConf;
    }

    /**
     * spark.yarn.queue is treated as a cluster-to-queue map only when its raw value has a colon;
     * otherwise the plain queue name already copied by the prefix filter stays. The queue is the
     * cluster's entry, else spark.yarn.queue.default, else "default". For example, cluster
     * "Cluster2" missing from the map with no default key gives queue "default".
     */
    private static void resolveClusterYarnPool( SparkConf sparkConf, String clusterName ) {
        String sparkYarnQueueMapping = Config.getString("spark.yarn.queue");
        if ( !StringUtils.isEmpty( sparkYarnQueueMapping ) ) {
            int colonIndex = sparkYarnQueueMapping.indexOf(":");
            if (colonIndex != -1) {
                Map<String, String> mapping = Config.getStringMap("spark.yarn.queue");
                String yarnQueue = mapping.get( clusterName );
                if (yarnQueue == null) {
                    yarnQueue = Config.getString("spark.yarn.queue.default");
                }
                if (yarnQueue == null) {
                    yarnQueue = "default";
                }
                sparkConf.set("spark.yarn.queue", yarnQueue);
            }
        }
    }

    private static void modifySparkConfOnCloudera( SparkConf sparkConf ){
        String clouderProcessDir = Config.getString("cloudera.process.conf.dir");
        if (!StringUtils.isEmpty(clouderProcessDir)) {
            String eventLogir = sparkConf.get("spark.eventLog.dir");
            if(log.isEnabledFor(Level.DEBUG)){log.debug("spark conf  eventLogir value is " + eventLogir);}
            if(!StringUtils.isEmpty(eventLogir) && !eventLogir.startsWith("hdfs://")){                
                Configuration hadoopConf = ConfigUtils.buildConfiguration();
                String defaultFS = hadoopConf.get("fs.defaultFS");
                if(log.isEnabledFor(Level.DEBUG)){log.debug("fs.defaultFS is  " + defaultFS);}
                if(!StringUtils.isEmpty(defaultFS)){
                    // qualify the event log dir with the default file system
                    sparkConf.set("spark.eventLog.dir", defaultFS + eventLogir);
                }
            }
        }
    }

    /**
     * The executor interpreter setting falls back to the driver one. pythonPath.dropLast() is
     * passed to EnvUtils.resolvePath, and a non-null name/value pair it returns is exported to
     * executors as an environment variable; a null result sets nothing.
     */
    private static void modifySparkConfOnPython( SparkConf sparkConf ){
        String pythonExec = Config.getString("spark.executor.python", Config.getString("spark.driver.python"));
        if(!StringUtils.isEmpty(pythonExec)){
            Path pythonPath = new Path(pythonExec);
            Tuple2<String, String> envEntry = EnvUtils.resolvePath(pythonPath.dropLast().asString());
            if(envEntry != null){
                sparkConf.setExecutorEnv(envEntry._1(), envEntry._2());
            }
        }
    }

    /**
     * Serialization hooks read and write nothing, so a deserialized runner starts with default
     * field values and gets its tracker and cache provider on its first run.
     */
    @Override
    public void read(DataInput input) {

    }

    @Override
    public void write(DataOutput output) {

    }

    /**
     * Looks the provider up only while the field is null, so one instance keeps the first provider
     * it finds.
     */
    private void initSparkCacheProvider() {
        CacheService cacheService = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
        if (cacheService != null && cacheProvider == null) {
            cacheProvider = cacheService.getCacheProvider("spark");
        }
    }

    /**
     * Queries the execution API as the job's user with an English locale. An ApiException is
     * logged and returns null, which run treats as not canceled.
     */
    private ExecutionStatus getJobStatus(User user, String executionId) throws ApiException {
        try {
          LocalClientService clientService = ServiceRegistrar.get().getService(LocalClientService.class);
          ApiStub client = clientService.getClient(user, Locale.ENGLISH);
          AnalyticApi api = client.getAnalyticApi();
          ExecutionStatus execStatus = api.getExecutionStatus(executionId);
          if (log.isEnabledFor(Level.INFO)) {
              log.info("Job executionId:" + executionId + " cancellation status: " + execStatus.isCanceled());
          }
          return execStatus;
      } catch (ApiException ex) {
          if (log.isEnabledFor(Level.ERROR)) {
              log.error("ERROR", ex);
          }
          return null;
      }
    }

    @Override
    public MapReduceJobStats run(final MapReduceJob job, ExecutionTracker tracker, final Function0Unit doneFunction) throws JobException {
        // The tracker is stored before anything else, since the monitor and the closeable hand-off
        // inside the callback read it through the outer instance.
        this.tracker = tracker;
        initSparkCacheProvider();
        // This one flag drives the input cache lookup, whether the output is persisted, and
        // whether the broadcast is destroyed afterwards.
        final Boolean cacheEnabled = cacheProvider == null ? false : Config.getBoolean(SPARK_CACHE, true);

        Configuration hadoopConf = ConfigUtils.buildConfiguration();
        setExtraProps(job);
        setKerberosProps(hadoopConf, job);

        final User user = job.getUser();

        final JobProperties props = job.getProperties();
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Job properties " + props);
        }
        loadFileSystemProviders(hadoopConf, props);
        toHadoopConf(hadoopConf, props);
        // execution.id is read only after loadFileSystemProviders and toHadoopConf have filled
        // hadoopConf from the job properties. It names the listener entry, the job group and the
        // input keeper slot.
        final String executionId = hadoopConf.get("execution.id");
        FileSystemAuth fsa = HdfsAuthenticator.getInstance().getFileSystemAuthenticator(hadoopConf);
        try {
            // All Spark work for the job runs inside non-impersonated HDFS authentication as the
            // service user, whoever job.getUser() returns.
            return fsa.nonImpersonatedAuth(Config.getString("hdfs.user"), Config.getString("hdfs.keytab"), new FileSystemAuth.Callback<MapReduceJobStats>() {
                @Override
                public MapReduceJobStats call() {
                    JavaSparkContext sc = getSparkContext();

                    Collection<? extends LocInfo> inputs = job.getInputLocations();
                    // Records the job's input locations under its execution id before any RDD is
                    // built.
                    JobInputKeeper.get().set(executionId, inputs);

                    rootExecutionId = props.get("root.execution.id");

                    // Chosen before the cache lookup because makeInputRDD needs to know whether
                    // the job builds its own RDD or takes several branch inputs.
                    SparkJob sparkJob = selectSparkJob(job, hadoopConf);

                    if (log.isEnabledFor(Level.INFO)) {
                        log.info("Spark job for execution " + executionId + " with parent " + rootExecutionId + ", for user " + user);
                    }

                    // Global sharing is on only when "isShare" equals "true" in any letter case; a
                    // missing value or any error leaves it off.
                    Boolean globalCacheEnabled = false;
                    try {                    
                        String isAttString = props.get("isShare");
                        globalCacheEnabled = isAttString!=null && isAttString.toLowerCase().equals("true")?true:false;
                    } catch (Exception inner) {
                        globalCacheEnabled = false;
                    }

                    // Stop here if the root execution was canceled.
                    ExecutionStatus executeStatus = getJobStatus(user,rootExecutionId);					
					if(executeStatus != null && executeStatus.isCanceled()) {
                           throw new JobException("job " +  rootExecutionId + " canceled.");
                    }

                    // Built after the cancellation check, so a canceled root execution creates and
                    // caches no input RDD.
                    JavaPairRDD<Binary, Binary> rdd = makeInputRDD(job, hadoopConf, inputs, rootExecutionId, sparkJob, cacheEnabled, globalCacheEnabled);

                    // Job properties are sent to executors once as a broadcast. The finally below
                    // keeps it when the output may be persisted, because a persisted RDD
                    // recomputed from lineage reads it again.
                    Broadcast<JobProperties> broadcast = sc.broadcast(props);
                    try {
                        // Counters from all tasks merge into one map through MapAccumulator;
                        // postProcess reads the merged map for quotas, read errors and notify
                        // messages.
                        Accumulator<Map<String, Integer>> accumulator = sc.accumulator(new HashMap<String, Integer>(), new MapAccumulator());
                        final MapReduceSystemInfo systemInfo = getSystemInfo();
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("Spark system info " + systemInfo.toString());
                        }
                        final int numberOfReducers = job.getNumberOfReducers(systemInfo);

                        // The task count only sizes the progress monitor. "legacy" asks
                        // RDDResolver for the input splits; any other value counts input
                        // locations, so three locations give 3 tasks however many partitions they
                        // really have.
                        String taskComputation = Config.getString("ae.taskcomputation", "optimized");
                        final int numberOfTasks;
                        if (taskComputation.equals("legacy")) {
                            if (log.isEnabledFor(Level.DEBUG)) {
                                log.debug("SparkJobRunner.run: Start legacy task number computation");
                            }
                            numberOfTasks = RDDResolver.getSplitsNumber(job, hadoopConf);
                        } else {
                            if (log.isEnabledFor(Level.DEBUG)) {
                                log.debug("SparkJobRunner.run: Start new task number computation");
                            }
                            numberOfTasks = job.getInputLocations().size();
                        }
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("SparkJobRunner.run: End task number computation for " + numberOfTasks + " tasks");
                        }

                        // The monitor is registered under the execution id before any Spark
                        // action, so no job event for this execution is missed.
                        SparkJobMonitor monitor = new SparkJobMonitor(SparkJobRunner.this.tracker, numberOfTasks, numberOfReducers);
                        SparkListener.getInstance().addJobListener(executionId, monitor);
                        // Tagging every Spark job with the execution id lets cancel() stop them as
                        // a group; true asks Spark to interrupt running task threads when
                        // canceled.
                        sc.sc().setJobGroup(executionId, job.getName(), true);

                        long start = System.currentTimeMillis();
                        // setup hands the job its broadcast, accumulator and capacity, then run
                        // returns the output RDD. Nothing runs until the count below.
                        JavaPairRDD<Binary, Binary> out = sparkJob.setup(broadcast, accumulator, systemInfo).run(job, rdd);

                        // Cacheable output is persisted serialized in memory with disk spill, so
                        // getJobResultsCallback can later register this same RDD in the execution
                        // cache.
                        if (job.canCacheResults() && cacheEnabled) {
                            out.persist(StorageLevels.MEMORY_AND_DISK_SER);
                            if (log.isEnabledFor(Level.INFO)) {
                                log.info("Cached result RDD " + out);
                            }
                            if (log.isEnabledFor(Level.INFO)) {
                                log.info("Persist RDD with id " + out.id());
                            }
                        } else {
                            // Uncached output goes to closeCol, so the tracker can release it
                            // later.
                            closeCol.add(new CloseableRDD(out));
                        }

                        // count is the action that executes the whole job and, for persisted
                        // output, fills the cache. monitor.onJobEnd is called only after it
                        // returns.
                        long recCount = out.count();
                        monitor.onJobEnd();
                        if (log.isEnabledFor(Level.INFO)) {
                            log.info("Spark job output : " + recCount + " records");
                        }

                        // postProcess throws when quotas, read errors or notify messages fail.
                        // notifyCloseable below is then skipped, though terminate and the
                        // broadcast cleanup in finally still run.
                        MapReduceJobStats ret = postProcess(job, doneFunction, accumulator, out, start, monitor);
                        SparkJobRunner.this.tracker.notifyCloseable(closeCol);
                        return ret;
                    } finally {
                        sparkJob.terminate();
                        // destroy(false) does not block on executors. The broadcast is kept
                        // exactly when the output was persisted.
                        if (!cacheEnabled || !job.canCacheResults()) {
                            broadcast.destroy(false);
                        }
                    }
                }
            });
        } catch (LocException locEx) {
            // A LocException is rethrown unchanged so its localized message reaches the caller.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Fail to run spark job", locEx);
            }
            throw locEx;
        } catch (Exception e) {
            // Other exceptions are searched down their cause chain; the first LocException found
            // is rethrown, and anything else is wrapped in a JobException.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Fail to run spark job", e);
            }
            // a task's own failure (the cause Spark reports) ends the job with its message
            for (Throwable t = e.getCause(); t != null; t = t.getCause())
                if (t instanceof LocException)
                    throw (LocException) t;
            throw new JobException(e);
        } finally {
            // The monitor is removed in every outcome, so the listener holds no entry for a
            // finished execution.
            SparkListener.getInstance().removeListener(executionId);
        }

    }

    /**
     * Returns the job's input as a pair RDD. With caching off, it is built from scratch:
     * RddBuilder jobs build their own, others get RDDResolver output mapped through
     * PairIdentityFunction. With caching on, the lookup goes to the per-execution cache of
     * rootExecutionId, then the "global" cache. A global hit is used when sharing is on; otherwise
     * the input is rebuilt into the execution cache and removed from the global one. A full miss
     * caches the new RDD globally when sharing is on, else per execution.
     */
    private JavaPairRDD<Binary, Binary> makeInputRDD(MapReduceJob job, Configuration hadoopConf, Collection<? extends LocInfo> inputs, String rootExecutionId, SparkJob sparkJob, boolean cacheEnabled, boolean globalCacheEnabled) {
		JavaPairRDD<Binary, Binary> rdd = null;
		JavaPairRDD<Binary, Binary> cachedRdd = null;

		JavaSparkContext sc = getSparkContext();
		// Without a cache provider, or with spark.cache off, nothing is looked up or stored.
		if (!cacheEnabled) {
			return sparkJob instanceof RddBuilder ? (((RddBuilder) sparkJob).build(job))
					: RDDResolver.resolve(sc, job, hadoopConf).mapToPair(new PairIdentityFunction());
		} else {
			// Each root execution has its own cache, so jobs of one execution reuse each other's
			// inputs and results while other executions do not see them.
			RDDCache rddCache = (RDDCache) cacheProvider.cacheOf(rootExecutionId);
			// Multi-input jobs first receive any cached RDDs for single branches, even when they
			// then build their own input.
			if (sparkJob instanceof MultiRDDInput) {
				notifyJobWithCachedBranches((MultiRDDInput) sparkJob, inputs, rddCache);
			}
			// RddBuilder jobs return their own RDD here, so the lookups below apply only to jobs
			// read through RDDResolver.
			if (sparkJob instanceof RddBuilder) {
				return ((RddBuilder) sparkJob).build(job);
			}

			// The key is the whole input-location collection, the same key getJobResultsCallback
			// uses to store a job's output, so a job reading an earlier job's results finds them
			// here.
			cachedRdd = rddCache.get(inputs);
			rdd = cachedRdd;
			if (cachedRdd == null) {
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Cannot find cached RDD from execution cached.");
				}
				// 从全局共享cache里查找
				RDDCache rddGlobal = (RDDCache) cacheProvider.cacheOf("global");
				// Consulted only on a per-execution miss, so an execution's own cached copy wins
				// over a shared one.
				cachedRdd = rddGlobal.get(inputs);
				rdd = cachedRdd;
				if (cachedRdd == null) {
					if (log.isEnabledFor(Level.INFO)) {
						log.info("Cannot find cached RDD from global cached.");
					}
					// 开启了全局共享才会进行共享,生成新的共享的cache，放到全局缓存
					if (globalCacheEnabled) {
						// The new RDD goes into the global cache and is not added to closeCol, so
						// it outlives this execution for other sharing executions to reuse.
						rdd = rddGlobal
								.cache(inputs,
										sparkJob instanceof RddBuilder ? ((RddBuilder) sparkJob).build(job)
												: RDDResolver.resolve(sc, job, hadoopConf))
								.mapToPair(new PairIdentityFunction());
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Cached new gloabl RDD " + rdd + " for [ " + inputs + " ]");
						}
					} else {
						// 如果没有开启了全局共享,则当前执行直接cache
						rdd = rddCache
								.cache(inputs,
										sparkJob instanceof RddBuilder ? ((RddBuilder) sparkJob).build(job)
												: RDDResolver.resolve(sc, job, hadoopConf))
								.mapToPair(new PairIdentityFunction());
						// Cached only for this execution, so it joins closeCol like an uncached
						// output.
						closeCol.add(new CloseableRDD(rdd));
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Cached new RDD " + rdd + " for [ " + inputs + " ]");
						}
					}
				} else {
					// The shared copy is used as is, without the identity mapping, since it was
					// stored as a pair RDD.
					if (globalCacheEnabled) {
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Using global cached RDD " + rdd + " for [ " + inputs + " ]");
						}
					} else {
						// 如果当前没有开启全局共享,则当前执行直接cache,并从全局缓存里面移除掉
						rdd = rddCache
								.cache(inputs,
										sparkJob instanceof RddBuilder ? ((RddBuilder) sparkJob).build(job)
												: RDDResolver.resolve(sc, job, hadoopConf))
								.mapToPair(new PairIdentityFunction());
						// A non-sharing execution that finds a global copy rebuilds its own,
						// tracks it for release, and drops the global entry so later lookups no
						// longer see it.
						closeCol.add(new CloseableRDD(rdd));
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Cached new RDD " + rdd + " for [ " + inputs + " ]");
						}
						rddGlobal.uncache(inputs);
						cachedRdd = null;
					}
				}
			} else {
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Using cached RDD " + rdd + " for [ " + inputs + " ]");
				}
			}

			return rdd;
		}
	}

    /**
     * For each input location, first tries the cache keyed by all inputs plus that location's
     * branch, then a key of only that location plus branch. For inputs A (branch 0) and B (branch
     * 1) it tries ([A,B],0), then ([A],0), then the same for B. A hit is added as that branch's
     * input; a miss adds nothing for the branch.
     */
    private void notifyJobWithCachedBranches(MultiRDDInput sparkJob, Collection<? extends LocInfo> inputs, RDDCache rddCache) {
        for (LocInfo locInfo : inputs) {
            JavaPairRDD<Binary, Binary> cachedRdd = rddCache.get(inputs, locInfo.getBranch());
            if (cachedRdd != null) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Use cached RDD for the branch " + locInfo.getBranch());
                }
                sparkJob.addInputRDD(locInfo.getBranch(), cachedRdd);
            } else {
                List<LocInfo> locations = new ArrayList<LocInfo>();
                locations.add(locInfo);
                cachedRdd = rddCache.get(locations, locInfo.getBranch());
                if (cachedRdd != null) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("Use cached RDD for the branch " + locInfo.getBranch());
                    }
                    sparkJob.addInputRDD(locInfo.getBranch(), cachedRdd);
                }
            }
        }
    }

    /**
     * Job class is checked before the execution plan, so split, equi-join, non-equi-join and union
     * jobs get their own implementation whatever plan they carry. The two JoinJob types differ
     * only by package. An unknown or null plan falls back to DataParallelJob.
     */
    private SparkJob selectSparkJob(MapReduceJob job, Configuration hadoopConf) {
        if (job instanceof SplitJob)
            return new SparkSplitJob();
        else if (job instanceof JoinJob)
            return new SparkJoinJob(hadoopConf);
        else if (job instanceof com.qualara.ae.mapreduce.join.nonequi.JoinJob)
            return new SparkNonEquiJoinJob(hadoopConf);
        else if (job instanceof UnionJob)
            return new SparkUnionJob(hadoopConf);
        else if (job.getAFExecutionPlan() instanceof SortExecutionPlan)
            return new SparkSortJob();
        else if (job.getAFExecutionPlan() instanceof DataParallelPlan)
            return new DataParallelJob();
        else if (job.getAFExecutionPlan() instanceof TaskParallelPlan)
            return new TaskParallelJob();
        else
            return new DataParallelJob();
    }

    /**
     * Checks run in a fixed order on the merged counters: storage metrics are recorded, then quota
     * errors, the invalid-record threshold and notify messages are checked. A notify message fails
     * every job except SplitJob. doneFunction runs only after all checks pass, and the end time is
     * taken after it.
     */
    private MapReduceJobStats postProcess(MapReduceJob job, Function0Unit doneFunction, Accumulator<Map<String, Integer>> accumulator, JavaPairRDD<Binary, Binary> out, long start, SparkJobMonitor monitor) {
        if (accumulator != null) {
            updateStorageMetrics(accumulator);
            LocException quotasError = validateQuotas(accumulator);
            if (quotasError != null) {
                throw quotasError;
            }
            if (!validateReadErrors(accumulator, job)) {
                LocMsg msg = new LocMsg(HadoopmapreduceMessages.INVALID_RECORD_THRESHOLD, job.getName());
                throw new LocException(msg);
            }
            if (validateNotifyMessages(accumulator)) {
                if (!(job instanceof SplitJob)) {
                    throw new LocException(ApplicationCode.ANALYTIC_EXECUTION_FAILED, (Object[]) null);
                }
            }
        }

        Map<String, Integer> accValue = accumulator != null ? accumulator.value() : null;
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Spark counters: " + accValue);
        }

        if (doneFunction != null) {
            doneFunction.apply();
        }

        long end = System.currentTimeMillis();
        return makeJobStats(job, start, end, accValue, out, monitor);
    }

    /**
     * Widens each counter from int to long and captures start, end, the output RDD and the monitor
     * in an anonymous stats object. Missing counters or a missing monitor give an empty map or
     * empty task lists.
     */
    private MapReduceJobStats makeJobStats(final MapReduceJob job, final long start, final long end, Map<String, Integer> counters, final JavaPairRDD<Binary, Binary> out, final SparkJobMonitor monitor) {
        final Map<String, Long> outCounters = new HashMap<String, Long>();

        if (counters != null) {
            for (Map.Entry<String, Integer> entry : counters.entrySet()) {
                outCounters.put(entry.getKey(), (long) entry.getValue());
            }
        }

        return new MapReduceJobStats() {

            @Override
            public long getStartTime() {
                return start;
            }

            @Override
            public long getEndTime() {
                return end;
            }

            @Override
            public String getJobName() {
                return job.getName();
            }

            @Override
            public String getEnvironmentName() {
                // getSystemInfo is called again on every use, building a fresh info object each
                // time.
                return getSystemInfo().getName();
            }

            @Override
            public Iterable<MapReduceTaskStats> getMapStats() {
                return monitor != null ? monitor.getMapStats() : new ArrayList<MapReduceTaskStats>(0);
            }

            @Override
            public Iterable<MapReduceTaskStats> getReduceStats() {
                return monitor != null ? monitor.getReduceStats() : new ArrayList<MapReduceTaskStats>(0);
            }

            @Override
            public Map<String, Long> getCounters() {
                return outCounters;
            }

            @Override
            public Function1Unit<Collection<? extends LocInfo>> getJobResultsCallback() {
                // The same provider and spark.cache test as in run, so the callback exists exactly
                // when run persisted the output.
                Boolean cacheEnabled = cacheProvider != null ? Config.getBoolean(SPARK_CACHE, true) : false;
                if (!job.canCacheResults() || !cacheEnabled) {
                    return null;
                } else {
                    return new Function1Unit<Collection<? extends LocInfo>>() {
                        @Override
                        public void apply(Collection<? extends LocInfo> locations) {
                            // Stores the persisted output under the root execution's cache, keyed
                            // by the final result locations, so a later job reading those
                            // locations gets the RDD from makeInputRDD instead of from storage.
                            // Each location is tagged "blockNumber" with the partition count: 8
                            // partitions give "8".
                            String executionId = job.getProperties().get("root.execution.id");
                            RDDCache rddCache = (RDDCache) cacheProvider.cacheOf(executionId);
                            rddCache.cache(locations, out);
                            for (LocInfo locInfo : locations) {
                                locInfo.addAttribute("blockNumber", String.valueOf(out.partitions().size()));
                            }
                            if (log.isEnabledFor(Level.INFO)) {
                                log.info("Cahed RDD blocks" + out.partitions().size());
                            }
                            if (log.isEnabledFor(Level.INFO)) {
                                log.info("Cached result RDD " + out + " for [ " + locations + " ]");
                            }
                        }
                    };
                }
            }

            @Override
            public RecordChannel resultAsRecordChannel() {
                return new RDDRecordChannel(out);
            }
        };
    }

    /**
     * Cancels every Spark job tagged with this execution id by setJobGroup in run. getSparkContext
     * may create a new context if none exists.
     */
    @Override
    public void cancel(MapReduceJob job) throws JobException {
        JavaSparkContext sc = getSparkContext();
        final String jobGroup = job.getProperties().get("execution.id");
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Cancel Job group : " + jobGroup);
        }
        sc.sc().cancelJobGroup(jobGroup);
    }

    /**
     * Capacity falls back to the registered "hadoop" runner when Spark settings give none. The
     * hadoop info is built once, when the returned object is created.
     */
    @Override
    public MapReduceSystemInfo getSystemInfo() throws JobException {
        MapReduceRegistrar registrar = ServiceRegistrar.get().getService(MapReduceRegistrar.class);
        final JobRunnerBuilder hadoopRunner = registrar.getMapReduceRunner("hadoop");
        MapReduceSystemInfo ret = new MapReduceSystemInfo() {
            MapReduceSystemInfo hadoopSystemInfo = hadoopRunner != null?hadoopRunner.build().getSystemInfo():null;

            @Override
            public String getName() {
                return "spark";
            }

            @Override
            public String getVersion() {
                return "1.3.0";
            }

            @Override
            public int getMapCapacity() {
                // A positive Spark capacity wins; zero or -1 defers to the hadoop runner or the
                // built-in default.
                int cap = getSparkCapacity();
                if (cap <= 0) {
                    return getDelegateMapCapacity();
                } else {
                    return cap;
                }
            }

            @Override
            public int getReduceCapacity() {
                int cap = getSparkCapacity();
                if (cap <= 0) {
                    return getDelegateReduceCapacity();
                } else {
                    return cap;
                }
            }

            @Override
            public int getTasksCapacity() {
                if (hadoopSystemInfo != null) {
                    return hadoopSystemInfo.getTasksCapacity();
                } else {
                    return 4;
                }
            }

            // With a live context, its actual conf is read through getSparkContext, which takes
            // the lock and may rebuild a dead context; otherwise a conf is built from config
            // without starting Spark. Executors times cores: 4 and 2 give 8. Executors alone give
            // 4. No executor count gives -1, even if cores are set.
            private int getSparkCapacity() {
                SparkConf sparkConf = null;
                if (sparkContext != null) {
                    JavaSparkContext sc = SparkJobRunner.getSparkContext();
                    sparkConf = sc.sc().getConf();
                } else {
                    sparkConf = getSparkConf();
                }
                CharSequence executorsNo = null;
                CharSequence coresNo = null;
                executorsNo = sparkConf.get(SPARK_EXECUTORS_NO, null);
                coresNo = sparkConf.get(SPARK_EXECUTOR_CORES_NO, null);

                int executorNoInt;
                if (executorsNo != null) {
                    executorNoInt = Integer.valueOf(executorsNo.toString());
                    if (coresNo != null) {
                        int coresNoInt;
                        coresNoInt = Integer.valueOf(coresNo.toString());
                        return executorNoInt * coresNoInt;
                    } else {
                        return executorNoInt;
                    }
                }
                return -1;
            }

            private int getDelegateMapCapacity() {
                if (hadoopSystemInfo != null) {
                    return hadoopSystemInfo.getMapCapacity();
                } else {
                    return 4;
                }
            }

            private int getDelegateReduceCapacity() {
              if (hadoopSystemInfo != null) {
                  return hadoopSystemInfo.getReduceCapacity();
              } else {
                  return 2;
              }
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("MapReduceSystemInfo ")
                        .append(getName())
                        .append(" MapCapacity: ")
                        .append(getMapCapacity())
                        .append(" ReduceCapacity: ")
                        .append(getReduceCapacity())
                        .append(" TasksCapacity: ")
                        .append(getTasksCapacity());
                return sb.toString();
            }
        };
        return ret;
    }

    @Override
    public boolean canRun(MapReduceJob job) {
        // A job must pass both the general compatibility check and the plan check.
        boolean isSparkJob = isSparkCompatible(job) && canRunSparkJob(job);
        return isSparkJob;
        
    }

    /**
     * The plan decides first. Join and union plans ask their Spark implementation, the three
     * parallel or sort plans are always accepted, and any other plan is refused. A SplitJob is
     * accepted on its own only when it has no plan; every other plan-less job is refused with a
     * warning.
     */
    private boolean canRunSparkJob(MapReduceJob job) {
        ExecutionPlan plan = job.getAFExecutionPlan();
        if (plan != null) {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("Check if spark can run job " + job.getName() + " - with plan - " + plan.getClass().getName());
            }
            if (plan instanceof JoinExecutionPlan) {
                return SparkJoinJob.canRun(job);
            } else if (plan instanceof NonEquiJoinPlan) {
                return SparkNonEquiJoinJob.canRun(job);
            } else if (plan instanceof UnionExecutionPlan) {
                return SparkUnionJob.canRun(job);
            } else if (plan instanceof DataParallelPlan || plan instanceof SortExecutionPlan || plan instanceof TaskParallelPlan) {
                return true;
            } else {
                return false;
            }
        } else if (job instanceof SplitJob) {
            return true;
        }
        if (log.isEnabledFor(Level.WARN)) {
            log.warn("NULL plan - will not run in spark. Job: " + job.getName());
        }
        return false;
    }

    private boolean isSparkCompatible(MapReduceJob job) {
        return SparkCompatibility.isCompatible(job);
    }

    @Override
    public boolean canProduceFinalResults(MapReduceJob job) {
        return true;
    }

    /**
     * Exposes a result RDD as a record stream. Keys are dropped and only the value is returned as
     * the record.
     */
    public static class RDDRecordChannel implements RecordChannel {
        private JavaPairRDD<Binary, Binary> out;

        public RDDRecordChannel(JavaPairRDD<Binary, Binary> out) {
            this.out = out;
        }

        @Override
        public String getName() {
            return "RDDRecordChannel";
        }

        @Override
        public RecordIterator getRecordIterator() {
            // toLocalIterator brings one partition at a time to the driver, running a Spark job
            // per partition, so each call re-reads the RDD from the start.
            final Iterator<scala.Tuple2<Binary, Binary>> rddIterator = out.toLocalIterator();
            return new RecordIterator() {
                @Override
                public boolean hasNext() {
                    return rddIterator.hasNext();
                }

                @Override
                public Record next() {
                    scala.Tuple2<Binary, Binary> pair = rddIterator.next();
                    // A value that is not a BinRecord comes back as a null record instead of
                    // failing.
                    if (pair._2 instanceof BinRecord) {
                        return (BinRecord) pair._2;
                    } else return null;
                }

                @Override
                public float getProgress() {
                    return 0;
                }
            };
        }

        @Override
        public DataModel getDataModel() {
            return null;
        }
    }

    /**
     * Locks the class monitor, not lock. It resets DependencyResolver and, with or without a
     * context, only logs and returns; the context is left as it is.
     */
    public static synchronized void stop() {
        DependencyResolver.reset();
        if (sparkContext != null) {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("SPARK context found. Stopping it.");
            }
            return;
        } else {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("No SPARK context found. Nothing to stop");
            }
        }
    }

    /**
     * With resource pools on, the calling thread's consumer name is looked up in
     * resource.pool.mapping, falling back to resource.pool.default. A consumer with no entry and
     * no default key gets a null pool.
     */
    private static JavaSparkContext resolvePool(JavaSparkContext sparkContext){
        if(Config.getBoolean("resource.pool.enabled", false)){
            String consumerName = UserScope.get().getValue().getConsumer().getName();
            Map<String, String> mapping = Config.getStringMap("resource.pool.mapping");
            String pool = mapping.get(consumerName);
            if(pool == null){
                pool = Config.getString("resource.pool.default");
            }
            sparkContext.setLocalProperty("spark.scheduler.pool", pool);
        }
        return sparkContext;
    }

    /**
     * Walks the ";"-separated clusters in order, splits each at "=", strips the brackets and
     * splits members at ",". The first cluster listing "*" or the exact server name wins, so an
     * earlier wildcard beats a later exact match. With the example below, "Node5" gives
     * "Cluster2", an unlisted server reaches "Cluster3=*", and without any wildcard it gets
     * "DefaultClusterName".
     */
    private static String theClusterNameThisMemberBelongsTo(String serverName, String clusterDefinition) {
		final String DEFAULT_CLUSTER_NAME = "DefaultClusterName";
		// Parse the cluster definition and find the cluster this server belongs to.
		// E.g. ClusterName=[MyAnalyticServer1,Node2,Node3];Cluster2=[Node1,Node5,Node6];Cluster3=*

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("AnalyticClusterConfigurationHelper.theClusterNameThisMemberBelongsTo: serverName=" + serverName
					+ ", clusterDefinition=" + clusterDefinition);
		}
		String[] clusters = clusterDefinition.split(";");
		for (String cluster : clusters) {
			String[] clusterNameAndMembers = cluster.split("=");
			String clusterName = clusterNameAndMembers[0];
			String clusterMembers = clusterNameAndMembers[1];
			String clusterMembersWithLeftSquareBracketRemoved = clusterMembers.replace("[", "");
			String clusterMembersWithBothSquareBracketRemoved = clusterMembersWithLeftSquareBracketRemoved.replace("]",
					"");
			String[] splitClusterMembers = clusterMembersWithBothSquareBracketRemoved.split(",");
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("AnalyticClusterConfigurationHelper.theClusterNameThisMemberBelongsTo: There are "
						+ clusters.length + " defined in this configuration.");
			}
			for (String clusterMember : splitClusterMembers) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("AnalyticClusterConfigurationHelper.theClusterNameThisMemberBelongsTo: processing clusterMember "
							+ clusterMember + ", from cluster " + clusterName);
				}
				if (clusterMember.equals("*") || clusterMember.equals(serverName)) {
					return clusterName;
				}
			}
		}
		return DEFAULT_CLUSTER_NAME;
	}
    
}
