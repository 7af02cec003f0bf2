/*
 * Applies a configured map Task to every record of one Spark partition and returns what it emits.
 * call takes the first record to read its task id for init, pushes it back, and then runPushMapper
 * passes each record to Task.map with the integer part of the key dropped. Emitted pairs are
 * buffered in a ListEmitter and returned after the mapper has been released.
 */
package com.qualara.ae.spark.functions;

import com.qualara.ae.spark.ListEmitter;
import com.qualara.ae.spark.utils.SparkTaskContext;
import com.qualara.ae.spark.utils.SparkUtils;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.JobBuilder;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Task;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.collections.PushBackIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Given a Task configured by JobProperties. Feed each input record to a Task instance. Note that the Task
 * is initted one per Spark Task.
 */
public class TaskParallelMapper
	implements PairFlatMapFunction<Iterator<Tuple2< Tuple2<Integer, Binary>, Binary>>, Binary, Binary>
{
	private static final long			serialVersionUID	= 1L;
	private static Logger				log					= Logger.getLogger(TaskParallelMapper.class);

	private boolean						initted;
	private Broadcast<JobProperties>	props;
	
	/**
	 * Built by init from ae.map.class; stays null when that property is null or empty, and then no
	 * records are mapped.
	 */
	protected Task	aeMapper	= null;
	private Accumulator<Map<String,Integer>> accumulator;

	public TaskParallelMapper(Broadcast<JobProperties> props, Accumulator<Map<String,Integer>> accumulator)
	{
		this.props = props;
		this.accumulator = accumulator;
	}

	public Iterator<Tuple2<Binary, Binary>> call(Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it) throws Exception
	{
		final ListEmitter emitter = SparkUtils.getDefaultEmitter(props.value());
		if (!it.hasNext())
		{
			// An empty partition returns the fresh emitter's contents without creating a mapper.
			return emitter.iterable().iterator();
		}
		// Despite its name this record is kept: its task id, e.g. 7 from ((7, k), v), is used for
		// init, and it is then pushed back so the mapper sees it first.
		Tuple2<Tuple2<Integer, Binary>, Binary> ignore = it.next();
		if (!initted)
		{
			init(ignore._1._1());
		}
		List<Tuple2<Tuple2<Integer, Binary>, Binary>> prepend = new ArrayList<Tuple2<Tuple2<Integer, Binary>, Binary>>();
		prepend.add(ignore);
		it = new PushBackIterator<Tuple2<Tuple2<Integer, Binary>, Binary>>(it, prepend);
		try
		{
			runPushMapper(it, emitter);
		}
		finally
		{
			try
			{
				// Release runs even when map throws; a failure in release is only logged, so any
				// map exception still propagates.
				if (aeMapper != null)
				{
					aeMapper.release();
				}
			}
			catch (Exception ex)
			{
				if (log.isEnabledFor(Level.WARN))
				{
					log.warn("Exception on release " + aeMapper, ex);
				}
			}
		}
		return emitter.iterable().iterator();
	}

	protected void runPushMapper(Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it, ListEmitter emitter)
	{
		@SuppressWarnings("unchecked")
		com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary> mapper = (com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary>) aeMapper;
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("runPushMapper ");
		}
		// A null mapper, from an empty ae.map.class, ends the loop at once and nothing is emitted.
		while (it.hasNext() && mapper != null)
		{
			Tuple2<Tuple2<Integer, Binary>, Binary> kv = it.next();
			Binary key = kv._1._2();
			Binary value = kv._2();

			if (log.isEnabledFor(Level.DEBUG))
			{
				log.debug(" map " + key + " with value " + value);
			}

			// The mapper writes zero or more pairs per record into the shared emitter, which call
			// returns after the loop.
			mapper.map(key, value, emitter);
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug(" endrunPushMapper ");
		}

	}

	private void init(int taskId)
	{
		JobProperties config = props.getValue();

		String mapperClassName = config.get("ae.map.class");
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("Using the real mapper: " + mapperClassName +" for taskId " + taskId);
		}
		if (mapperClassName == null || mapperClassName.isEmpty())
		{
			if (log.isEnabledFor(Level.INFO))
			{
				log.info("Empty ae.map.class");
			}
			return;
		}
		aeMapper = JobBuilder.makeInstance(mapperClassName, Task.class);
		aeMapper.init(buildTaskContext(taskId));
	}

	private TaskContext buildTaskContext(int taskId) {
		return new SparkTaskContext(accumulator,taskId,props.getValue());
	}

}
