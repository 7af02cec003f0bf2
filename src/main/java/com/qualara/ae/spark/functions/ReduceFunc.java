/*
 * Base Spark partition function for reduce stages: it receives ((task id, key), value) records,
 * creates the reduce Task named in the broadcast JobProperties, and returns the pairs that Task
 * emits. call reads the first record to learn the task id, runs init, and puts that record back in
 * front of the iterator before subclasses see it. The subclass supplies getReduceExec, which call
 * runs under a user scope carrying the execution id, inside a Kerberos login when
 * hadoop.security.authentication is kerberos. Output is buffered in a ListEmitter and returned
 * after the reducer finishes.
 */
package com.qualara.ae.spark.functions;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.NamedFileSystemProvider;
import com.qualara.ae.hdfs.auth.impl.HdfsAuth;
import com.qualara.ae.orchestrator.engine.impl.NamedFileSystemProviderImpl;
import com.qualara.ae.security.UserScope;
import com.qualara.ae.spark.ListEmitter;
import com.qualara.ae.spark.utils.SparkTaskContext;
import com.qualara.ae.spark.utils.SparkUtils;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.JobBuilder;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Task;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.classloading.ClassLoadingUtils;
import com.qualara.utilities.collections.PushBackIterator;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.thread.ThreadScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.util.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * T is the value type of the input records; PoolReduceFunc fixes it to Binary.
 */
public abstract class ReduceFunc<T>
        implements PairFlatMapFunction<Iterator<Tuple2<Tuple2<Integer, Binary>, T>>, Binary, Binary> {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ReduceFunc.class);
	public static final String KERBEROS_SECURITY_AUTHENTICATION = "kerberos";
	public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";
	private boolean initted;
	protected Broadcast<JobProperties> props;

	/**
	 * Created by init from ae.reduce.class; stays null when that property is empty or the class
	 * cannot be made, so subclasses must handle null.
	 */
	protected Task aeReducer = null;
	private Accumulator<Map<String, Integer>> accumulator;
	/**
	 * -1 until call reads the first record; then holds the integer half of that record's key,
	 * which goes into the task context.
	 */
	protected int taskId = -1;

	public ReduceFunc(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
		this.props = props;
		this.accumulator = accumulator;
	}

	@Override
	public Iterator<Tuple2<Binary, Binary>> call(Iterator<Tuple2<Tuple2<Integer, Binary>, T>> in) throws Exception {
		// An empty partition returns an empty result without creating or initializing a reducer.
		if (!in.hasNext()) {
			return new ArrayList<Tuple2<Binary, Binary>>(0).iterator();
		}
		if (!initted) {
			// The task id travels in each record's key, so one record must be consumed to learn
			// it; PushBackIterator replays it first so the reducer still sees every record.
			Tuple2<Tuple2<Integer, Binary>, T> next = in.next();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("First record is " + next._1._2());
			taskId = next._1()._1();
			init(taskId);
			List<Tuple2<Tuple2<Integer, Binary>, T>> l = new ArrayList<Tuple2<Tuple2<Integer, Binary>, T>>();
			l.add(next);
			in = new PushBackIterator<Tuple2<Tuple2<Integer, Binary>, T>>(in, l);
		}

		// The anonymous callback can capture only effectively final locals, and in may have been
		// reassigned above, hence this copy.
		final Iterator<Tuple2<Tuple2<Integer, Binary>, T>> newIn = in;
		final JobProperties config = props.getValue();
		final String executionId = config.get("root.execution.id", "");
		final ListEmitter emitter = SparkUtils.getDefaultEmitter(props.value());

		Iterable<Tuple2<Binary, Binary>> retValue = null;
		// A one-element array lets the callback pass its caught throwable out to this method,
		// since the callback cannot assign a local.
		final Throwable[] failure = new Throwable[1];
		// Check to see if this is Kerberized cluster and perform the Kerberos
		// authentication if needed.
		if (KERBEROS_SECURITY_AUTHENTICATION.equals(config.get(HADOOP_SECURITY_AUTHENTICATION))) {
			// hadoop.job.ugi is split on commas; the first entry is used as the user and the
			// second as the group, e.g. "user1,group1".
			String[] userAndGroup = StringUtils.getStrings(config.get("hadoop.job.ugi"));
			FileSystemAuth fsa = ServiceRegistrar.get().getService(FileSystemAuth.class);
			retValue = fsa.auth(userAndGroup[0], userAndGroup[1],
					new FileSystemAuth.Callback<Iterable<Tuple2<Binary, Binary>>>() {
						@Override
						public Iterable<Tuple2<Binary, Binary>> call() {
							try {

								UserScope.get().doWith(SparkUtils.makeUser(config).withExecutionId(executionId),
										getReduceExec(newIn, emitter));

								return emitter.iterable();
							} catch (Throwable e) {
								// Any failure inside the callback, including one from the reducer,
								// becomes null here. It then surfaces as the cause of the exception
								// below.
								failure[0] = e;
								// The catch swallows the interrupt, so the thread's interrupt flag
								// is set again for code further up.
								if (e instanceof InterruptedException) {
									Thread.currentThread().interrupt();
								}
								return null;
							}
						}
					});
		} else {// not Kerberos authentication
			// Without Kerberos, exceptions from the scope propagate straight out of call instead
			// of going through failure.
			UserScope.get().doWith(SparkUtils.makeUser(config).withExecutionId(executionId),
					getReduceExec(in, emitter));
			retValue = emitter.iterable();
		}

		// A null result arises when the authenticated callback failed; failure[0] then carries its
		// throwable as the cause.
		if (retValue == null) {
			if (log.isEnabledFor(Level.WARN)) {
				log.warn("Unable to execute reduce function for executionId = " + executionId);
			}
			throw new Exception("Unable to execute reduce function", failure[0]);
		}

		return retValue.iterator();

	}

	protected abstract ThreadScope.ScopeEx2<Void, IOException, InterruptedException> getReduceExec(
			final Iterator<Tuple2<Tuple2<Integer, Binary>, T>> fin, final ListEmitter emitter);

	/**
	 * Runs before any record reaches the reducer; setupFileSystem comes first, so the services it
	 * registers exist when the reducer's Task.init runs.
	 */
	protected void init(int taskId) {
		JobProperties config = props.getValue();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Job Properies " + config);

		String reducerClassName = config.get("ae.reduce.class");
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Using the real reducer: " + reducerClassName);
		if (reducerClassName == null || reducerClassName.isEmpty()) {
			if (log.isEnabledFor(Level.INFO))
				log.info("Empty ae.reduce.class");
			return;
		}
		setupFileSystem(config);
		aeReducer = JobBuilder.makeInstance(reducerClassName, Task.class);
		// A null from makeInstance leaves aeReducer null and is logged, not thrown.
		if(aeReducer!=null)
			aeReducer.init(buildTaskContext(config, taskId));
		else
			if (log.isEnabledFor(Level.WARN)) {
				log.warn("Unknown reduce class " + reducerClassName);
			}
	}

	/**
	 * Initialize the {@link FileSystemProvider} and register it as a service
	 */

	public static void setupFileSystem(final JobProperties configuration) {
		// HdfsAuth, NamedFileSystemProvider and the primary provider are registered only when
		// missing, so earlier registrations in this process are kept.
		ServiceRegistrar serviceRegistrar = ServiceRegistrar.get();
		if (KERBEROS_SECURITY_AUTHENTICATION.equals(configuration.get(HADOOP_SECURITY_AUTHENTICATION))) {
			if (null == serviceRegistrar.getServiceOrNull(FileSystemAuth.class)) {
				serviceRegistrar.registerService(FileSystemAuth.class, new HdfsAuth());
			}
		}
		serviceRegistrar.registerServiceIfMissing(NamedFileSystemProvider.class, new NamedFileSystemProviderImpl());
		String provider = configuration.get("ae.named.file.systems");
		FileSystemProvider fileSystemProvider = null;
		if (provider != null) {
			String[] split = provider.split("@");
			String providerName = split[0];
			String providerClass = split[1];
			try {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Try to initialize filesystem " + providerName + " from class " + providerClass);
				}

				fileSystemProvider = ClassLoadingUtils.makeInstance(FileSystemProvider.class, providerClass);
				serviceRegistrar.getService(NamedFileSystemProvider.class).registerFileSystem(providerName,
						fileSystemProvider);
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Instantiated a named file system provider: " + providerName + "->" + providerClass);
				}

			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Cannot instantiate a named file system provider: " + providerName + "->" + providerClass,
							e);
				}

			}
		}
		String primaryProvider = configuration.get("ae.primary.file.system");
		try {
			fileSystemProvider = ClassLoadingUtils.makeInstance(FileSystemProvider.class, primaryProvider);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Instantiated primary file system provider: " + primaryProvider);
			}

			serviceRegistrar.registerServiceIfMissing(FileSystemProvider.class, fileSystemProvider);
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Cannot instantiate primary file system provider: " + primaryProvider, e);
			}

		}

	}

	private TaskContext buildTaskContext(JobProperties config, int taskId) {
		return new SparkTaskContext(accumulator, taskId, config);
	}

}
