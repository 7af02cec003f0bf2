package com.ibm.spss.afdirectors.jobs.taskparallel

import com.ibm.spss.afdirectors.jobs.SparkJob
import com.ibm.spss.datarecord.rec.EagerRecord
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import org.apache.spark.sql.SQLContext

/**
 * Runs a task-parallel plan on Spark: one task per mapper instruction (MappersShareDataSource),
 * else as many as the plan's mapper hint (else one); each runs the map stream without input
 * records, with its instruction and the shared data. The reduce stream, when there is one, reads
 * the map output as in a data-parallel plan.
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
    val input = context.sparkContext.parallelize(Seq.empty[EagerRecord], tasks)
    job.mapReduce(mapStream, plan.getReduceStream, input, None, perTask)
  }
}
