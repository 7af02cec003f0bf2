package com.ibm.spss.afdirectors.jobs.nonequijoin

import scala.collection.JavaConversions._

import com.ibm.spss.afdirectors.jobs.SparkJob
import com.ibm.spss.datarecord.rec.{EagerRecord, SerializableRecordSet}
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.datamodel.DataModel
import org.apache.spark.sql.SQLContext

/**
 * Runs a non-equi join plan on Spark: the map stream runs over the input partitions and hands out
 * the two branches; the smaller branch (the left one when both are as big) is read on the driver
 * and given whole to every reduce task, the larger one is split among the reduce tasks, so every
 * pair of records meets in exactly one task, where the reduce stream evaluates the join.
 */
object NonEquiJoinJob {

  def apply(work: DirectorWork, pluginProvider: PluginProvider)(implicit context: SQLContext): DirectorExecutionResults = {
    val job = new SparkJob(work, pluginProvider, "nonequijoin")
    val plan = work.getExecutionPlan.asInstanceOf[NonEquiJoinPlan]
    val (input, inputDef) = job.inputRecords() match {
      case Some((name, dm, records)) => (job.parallelize(records), Some((name, dm)))
      case None => (context.sparkContext.parallelize(Seq.empty[EagerRecord], 1), None)
    }
    job.setJobProperties(input.getNumPartitions)
    val branches = Option(plan.getBranches).map(_.toList).getOrElse(Nil)
    if (branches.size != 2)
      throw new IllegalArgumentException("A non-equi join joins two branches, the plan of " + work.getModuleId + "/"
        + work.getDirectorId + " names " + branches.size)

    val mapStream = plan.getMapStream
    val mapDef = job.stageDef("map", mapStream, inputDef, input.getNumPartitions)
    val mapOut = job.runStage("map", input, mapDef, job.mapperShared(mapStream))
    val models = job.dataModels("map").toMap
    val List(left, right) = branches
    val leftSize = mapOut.filter(_._1 == left).count()
    val rightSize = mapOut.filter(_._1 == right).count()
    val (small, large) = if (leftSize <= rightSize) (left, right) else (right, left)
    job.log.info("Non-equi join of " + left + " (" + leftSize + ") and " + right + " (" + rightSize + "): " + small + " goes to every task")

    val smallModel = models.getOrElse(small, new DataModel())
    val smallRecords = mapOut.filter(_._1 == small).map(_._2).collect()
    val smallSet = new SerializableRecordSet(smallRecords, smallModel.toXmlString)

    val largeRecords = mapOut.filter(_._1 == large).map(_._2)
    val reducers = job.jobInfo.getReducersnumber
    val reduceInput = if (largeRecords.getNumPartitions > reducers) largeRecords.coalesce(reducers) else largeRecords

    val reduceStream = plan.getReduceStream
    val target = SparkJob.startNode(reduceStream)
    val reduceDef = job.stageDef("reduce", reduceStream, Some((large, models.getOrElse(large, new DataModel()))),
      reduceInput.getNumPartitions, List((target, small, smallSet)))
    val reduceOut = job.runStage("reduce", reduceInput, reduceDef, job.reducerShared(reduceStream), Map.empty,
      skipEmpty = reduceInput.getNumPartitions > 1)
    job.results(job.sideResults("map") ::: job.dataResults("reduce", reduceOut) ::: job.sideResults("reduce"))
  }
}
