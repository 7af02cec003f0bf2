/*
 * Chooses and runs a job for a director's work based on the concrete type of its execution plan.
 * executeDirector builds a callback that inspects the plan and starts the matching job with the
 * runner's plugin provider. executeDirectorWithCallback hands that callback to runner.run, so the
 * runner decides when the job actually runs.
 */
package com.ibm.spss.afdirectors

import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.ibm.spss.afdirectors.jobs.join.JoinJob
import com.qualara.analyticframework.directorapi.plans.{DataParallelPlan, JoinExecutionPlan, NonEquiJoinPlan, TaskParallelPlan}
import com.ibm.spss.afdirectors.jobs.dataparallel.DataParallelJob
import com.ibm.spss.afdirectors.jobs.nonequijoin.NonEquiJoinJob
import com.ibm.spss.afdirectors.jobs.taskparallel.TaskParallelJob
import com.qualara.analyticframework.directorrunner.DirectorRunner
import com.qualara.utilities.functional.Function1
import org.apache.spark.sql.SQLContext

object AFController {

  /**
    * Entry point for director execution. Detects type of parallelism and starts executor
    * @param dir Director Work
    * @return execution results
    */
  def executeDirector(dir: DirectorWork)(implicit runner: DirectorRunner, context: SQLContext): DirectorExecutionResults = {
    return executeDirectorWithCallback(dir) {
      // The callback reads the plan from the work the runner passes in, not from dir directly.
      work: DirectorWork => {
        // Cases are tried top to bottom. A plan of none of these types yields an empty
        // DirectorExecutionResults instead of an error.
        work.getExecutionPlan match {
          case x: DataParallelPlan => DataParallelJob(work, runner.getPluginProvider)
          case x: TaskParallelPlan => TaskParallelJob(work, runner.getPluginProvider)
          case x: NonEquiJoinPlan => NonEquiJoinJob(work, runner.getPluginProvider)
          case x: JoinExecutionPlan => JoinJob(work, runner.getPluginProvider)
          case _ => new DirectorExecutionResults
        }
      }
    }
  }

  private def executeDirectorWithCallback(dir: DirectorWork)(f: DirectorWork => (DirectorExecutionResults))(implicit runner: DirectorRunner): DirectorExecutionResults = {
    // runner.run expects the framework's Function1, so the Scala function is adapted by forwarding
    // apply to f.
    runner.run(dir, new Function1[DirectorWork, DirectorExecutionResults] {
      override def apply(dir: DirectorWork): DirectorExecutionResults = {
        return f(dir)
      }
    })
  }
}
