/*
 * Routes Spark scheduler events to per-execution SparkJobMonitor instances and logs application
 * and executor lifecycle events. One shared instance keeps two concurrent maps: execution id to
 * monitor, filled by addJobListener, and stage id to execution id, filled when a job starts whose
 * spark.jobGroup.id names a registered monitor. Task start and end events are matched by stage id
 * through the second map, so a monitor must be registered before its job starts or its tasks are
 * never forwarded. removeListener drops both kinds of entry for an execution.
 */
package com.qualara.ae.spark;

import com.qualara.ae.spark.utils.SparkJobMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;

import scala.collection.Iterator;

public class SparkListener extends org.apache.spark.scheduler.SparkListener {
	private static final Logger log = Logger.getLogger(SparkListener.class);
	/**
	 * Eager singleton handed out by getInstance; the protected constructor keeps other code going
	 * through it.
	 */
	private static final SparkListener THIS = new SparkListener();
	
	private Map<String, SparkJobMonitor> monitors = new ConcurrentHashMap<String, SparkJobMonitor>();
	private Map<Integer, String> executionStages = new ConcurrentHashMap<Integer, String>();

	protected SparkListener() {}
	
	public static SparkListener getInstance() {
		return THIS;
	}
	
	public void addJobListener(String executionId, SparkJobMonitor monitor) {
		monitors.put(executionId, monitor);
	}
	
	@Override
	public void onJobStart(SparkListenerJobStart jobStart) {
		super.onJobStart(jobStart);
		
		// The job group id serves as the execution id; a job started without a group, or whose
		// group has no monitor, is ignored and its stages are not mapped.
		String executionId = jobStart.properties().getProperty("spark.jobGroup.id");
		if (executionId != null) {
			SparkJobMonitor monitor = monitors.get(executionId);
			if (monitor != null) {
				Iterator<Object> stages = jobStart.stageIds().iterator();
				while (stages.hasNext()) {
					Object st = stages.next();
					// stageIds is a Scala collection of boxed values seen from Java as Object,
					// hence the iteration over Object and the type check.
					if (st instanceof Integer) {
						if(log.isEnabledFor(Level.DEBUG)) {
							log.debug("Mapping stage " + st + " to execution " + executionId);
						}
						executionStages.put((Integer) st, executionId);
					}
				}
				monitor.onJobStart(jobStart);
			}
		}
	}
	
	@Override
	public void onTaskEnd(SparkListenerTaskEnd taskEnd) {
		int stageId = taskEnd.stageId();
		String executionId = executionStages.get(stageId);
		if (executionId != null) {
			SparkJobMonitor monitor = monitors.get(executionId);
			if (monitor != null) {
				monitor.onTaskEnd(taskEnd);
			}
		}
		super.onTaskEnd(taskEnd);
	}
	
	@Override
	public void onTaskStart(SparkListenerTaskStart taskStart) {
		int stageId = taskStart.stageId();
		String executionId = executionStages.get(stageId);
		if (executionId != null) {
			SparkJobMonitor monitor = monitors.get(executionId);
			if (monitor != null) {
				monitor.onTaskStart(taskStart);
			}
		}
		super.onTaskStart(taskStart);
	}
	
	public void removeListener(String executionId) {
		try {
			monitors.remove(executionId);
			// Removing entries while iterating is allowed because ConcurrentHashMap iterators are
			// weakly consistent and do not throw ConcurrentModificationException.
			for (Map.Entry<Integer, String> item : executionStages.entrySet()) {
				if (item.getValue().equals(executionId)) {
					executionStages.remove(item.getKey());
				}
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Fail cleaning spark monitor for execution " + executionId, e);
		}
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void onApplicationStart(SparkListenerApplicationStart applicationStart) {
		super.onApplicationStart(applicationStart);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AS Application Start:" + applicationStart);
		}
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void onApplicationEnd(SparkListenerApplicationEnd applicationEnd) {
		super.onApplicationEnd(applicationEnd);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AS Application End:" + applicationEnd);
		}
		// Ending the Spark application also hands off to SparkJobRunner.cleanSparkJobRunner.
		SparkJobRunner.cleanSparkJobRunner();
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void onExecutorAdded(SparkListenerExecutorAdded executorAdded) {
		super.onExecutorAdded(executorAdded);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AS Executor Added:" + executorAdded);
		}
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void onExecutorRemoved(SparkListenerExecutorRemoved executorRemoved) {
		super.onExecutorRemoved(executorRemoved);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AS Executor Removed:" + executorRemoved);
		}
	}
}
