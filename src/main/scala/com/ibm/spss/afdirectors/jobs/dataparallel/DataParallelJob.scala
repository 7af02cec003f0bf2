package com.ibm.spss.afdirectors.jobs.dataparallel

import com.ibm.spss.afdirectors.jobs.SparkJob
import com.ibm.spss.datarecord.rec.EagerRecord
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import org.apache.spark.sql.SQLContext

/**
 * Runs a data-parallel plan on Spark: the work's input records become an RDD of about one
 * partition per mapper, the map stream runs over each partition (one PartitionTask each), and the
 * reduce stream, when there is one, over each partition of the sorted and grouped map output.
 */
object DataParallelJob {

  def apply(work: DirectorWork, pluginProvider: PluginProvider)(implicit context: SQLContext): DirectorExecutionResults = {
    val job = new SparkJob(work, pluginProvider, "dataparallel")
    val plan = work.getExecutionPlan.asInstanceOf[DataParallelPlan]
    val (input, inputDef) = job.inputRecords() match {
      case Some((name, dm, records)) => (job.parallelize(records), Some((name, dm)))
      case None => (context.sparkContext.parallelize(Seq.empty[EagerRecord], 1), None)
    }
    job.setJobProperties(input.getNumPartitions)
    job.mapReduce(plan.getMapStream, plan.getReduceStream, input, inputDef, Map.empty)
  }
}
