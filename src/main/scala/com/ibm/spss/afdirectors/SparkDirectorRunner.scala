package com.ibm.spss.afdirectors

import scala.collection.JavaConversions._

import com.qualara.analyticframework.api.ExecutionContext
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result
import com.qualara.analyticframework.directorapi.plans.{DataParallelPlan, JoinExecutionPlan, NonEquiJoinPlan, ParallelExecutionPlan, TaskParallelPlan}
import com.qualara.analyticframework.directorrunner.{DirectorRunner, PluginProvider}
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.utilities.functional.Function1
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{SQLContext, SparkSession}

/**
 * A director runner whose directors run through AFController on Spark: data-parallel,
 * task-parallel, join and non-equi-join plans run as Spark jobs, the parts of a parallel plan
 * each as its plan type says, and other plans (delegation) in this process as DirectorRunner runs
 * them. Components run on their own stay in this process.
 *
 * Built with a master URL it starts its own Spark application on the loopback interface
 * (SPARK_LOCAL_IP, else 127.0.0.1) and stops it in terminate(), after removing the job folders.
 */
class SparkDirectorRunner(pluginProvider: PluginProvider, context: ExecutionContext, sqlContext: SQLContext, ownsSpark: Boolean)
  extends DirectorRunner(pluginProvider, context) {

  private val log = Logger.getLogger(classOf[SparkDirectorRunner])
  private var contextPaths: List[String] = Nil

  /** Runs on the given application, which stays open after terminate(). */
  def this(pluginProvider: PluginProvider, context: ExecutionContext, sqlContext: SQLContext) =
    this(pluginProvider, context, sqlContext, false)

  /** Starts an application on master, e.g. local[*]; terminate() stops it. */
  def this(pluginProvider: PluginProvider, context: ExecutionContext, master: String) =
    this(pluginProvider, context, SparkDirectorRunner.start(master), true)

  def getSQLContext: SQLContext = sqlContext

  override def run(work: DirectorWork): DirectorExecutionResults = {
    if (work.getContextPath != null) contextPaths ::= work.getContextPath.asString
    AFController.executeDirector(work)(this, sqlContext)
  }

  override def run(work: DirectorWork, planExecutor: Function1[DirectorWork, DirectorExecutionResults]): DirectorExecutionResults =
    super.run(work, new Function1[DirectorWork, DirectorExecutionResults] {
      override def apply(w: DirectorWork): DirectorExecutionResults = route(w, planExecutor)
    })

  private def route(work: DirectorWork, sparkExecutor: Function1[DirectorWork, DirectorExecutionResults]): DirectorExecutionResults =
    work.getExecutionPlan match {
      case _: DataParallelPlan | _: TaskParallelPlan | _: JoinExecutionPlan | _: NonEquiJoinPlan =>
        sparkExecutor.apply(work)
      case parallel: ParallelExecutionPlan =>
        val all = parallel.getPlans.toList.flatMap { part =>
          val partWork = new DirectorWork(work.getModuleId, work.getDirectorId, work.getParameters, work.getInputData,
            work.getInputContainers, work.getContextPath)
          partWork.setDirector(work.getDirector)
          // the inputs after the first (further branches) go along, as in process
          for (more <- work.getInputDataChannels.drop(1)) partWork.addInputData(more)
          partWork.setExecutionPlan(part)
          val partResults = route(partWork, sparkExecutor)
          // the director sees the results of each part as it ends, then those of all parts, as in process
          if (work.getDirector != null) work.getDirector.postAnalyze(partResults)
          partResults.toList
        }
        new DirectorExecutionResults(seqAsJavaList[Result](all))
      case _ =>
        executePlan(work)
    }

  /**
   * Releases the components, removes the Spark job folders and stops an application this runner
   * started.
   */
  override def terminate(): Unit = {
    super.terminate()
    val fs = FileSystem.get(sqlContext.sparkContext.hadoopConfiguration)
    for (p <- contextPaths.distinct) fs.delete(new Path(new Path(p), "spark"), true)
    contextPaths = Nil
    if (ownsSpark) sqlContext.sparkSession.stop()
  }
}

object SparkDirectorRunner {

  /**
   * A Spark application on master that stays on the loopback interface, with Spark's task log
   * (INFO of the task scheduler) and the jobs' stage log shown unless logging says otherwise.
   */
  def start(master: String): SQLContext = {
    val host = Option(System.getenv("SPARK_LOCAL_IP")).getOrElse("127.0.0.1")
    val conf = new SparkConf().setMaster(master).setAppName("Qualara Analytics")
      .setIfMissing("spark.driver.host", host)
      .setIfMissing("spark.driver.bindAddress", host)
      .setIfMissing("spark.ui.enabled", "false")
    for (name <- List("org.apache.spark.scheduler.TaskSetManager", "com.ibm.spss.afdirectors")) {
      val logger = Logger.getLogger(name)
      if (logger.getLevel == null) logger.setLevel(Level.INFO)
    }
    SparkSession.builder().config(conf).getOrCreate().sqlContext
  }
}
