package com.ibm.spss.afdirectors.jobs.taskparallel

import com.ibm.spss.afdirectors.jobs.SparkJob
import com.ibm.spss.datarecord.rec.EagerRecord
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import org.apache.spark.sql.SQLContext

/**
 * Runs a task-parallel plan on Spark: one task per mapper instruction (MappersShareDataSource),
 * else as many as the plan's mapper hint (else one); each runs the map stream with its instruction
 * and the shared data, over the whole input when the mappers share the data source, else without
 * input records. The reduce stream, when there is one, reads the map output as in a data-parallel
 * plan.
 */
object TaskParallelJob {

  def apply(work: DirectorWork, pluginProvider: PluginProvider)(implicit context: SQLContext): DirectorExecutionResults = {
    val job = new SparkJob(work, pluginProvider, "taskparallel")
    val plan = work.getExecutionPlan.asInstanceOf[TaskParallelPlan]
    // A JobAware plan may build its streams and instructions from the job properties.
    val hinted = job.plan match {
      case d: com.qualara.analyticframework.directorapi.plans.mixins.JobDimension if d.getNumMappersHint != null =>
        math.max(1, d.getNumMappersHint.intValue)
      case _ => 1
    }
    job.setJobProperties(hinted)
    val mapStream = plan.getMapStream
    val instructions = job.mapperInstructions(mapStream)
    val tasks = instructions.map(i => math.max(1, i.size)).getOrElse(hinted)
    val perTask = instructions.map(_.zipWithIndex.map { case (ins, i) => i -> List(ins) }.toMap).getOrElse(Map.empty)
    // Mappers that share the data source each read the whole input with their instruction, as in process.
    val shared = plan match {
      case _: MappersShareDataSource => job.inputRecords()
      case _ => None
    }
    val input = shared match {
      case Some((_, _, records)) => context.sparkContext.parallelize(0 until tasks, tasks).flatMap(_ => records)
      case None => context.sparkContext.parallelize(Seq.empty[EagerRecord], tasks)
    }
    job.mapReduce(mapStream, plan.getReduceStream, input, shared.map { case (name, dm, _) => (name, dm) }, perTask)
  }
}
