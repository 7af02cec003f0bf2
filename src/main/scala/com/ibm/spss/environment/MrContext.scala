package com.ibm.spss.environment

import org.apache.spark.sql.SQLContext
import com.ibm.spss.dataframe.Constants._

object MrContext {

  /**
   * A null context gets the default of 2 mappers and 2 reducers.
   */
  def apply(ctx: SQLContext) = ctx match {
    case null => new MrContext(2, 2)
    case _ => {
      val sparkConf = ctx.sparkContext.getConf
      val executorsNo = sparkConf.get(SPARK_EXECUTORS_NO, null)
      val coresNo = sparkConf.get(SPARK_EXECUTOR_CORES_NO, null)

      (executorsNo, coresNo) match {
        // Without an executor count, only local mode derives the count from the master string; a
        // cluster falls back to 2.
        case (null, _) =>
          ctx.sparkContext.isLocal match {
            case true => {
              val c = numDriverCores(sparkConf.get(SPARK_MASTER))
              MrContext(c, c)
            }
            case _ => new MrContext(2, 2)
          }
        case (str, null) => {
          val executorNoInt = Integer.valueOf(str)
          new MrContext(executorNoInt, executorNoInt)
        }
        case (_, str) => {
          val executorNoInt = Integer.valueOf(executorsNo)
          val coresNoInt = Integer.valueOf(coresNo)
          // One task slot per executor core, e.g. 4 executors with 3 cores give 12 mappers and 12
          // reducers.
          val totalTask = executorNoInt * coresNoInt
          new MrContext(totalTask, totalTask)
        }
      }
    }
  }
  
  private def numDriverCores(master: String): Int = {

    /**
     * Convert string to integer.
     * Asterisk means all processors/threads in the machine.
     *
     * @param threads The threads value to convert
     * @return The number of threads
     */
    def convertToInt(threads: String): Int = {
      threads match {
        case "*" => Runtime.getRuntime.availableProcessors()
        case _ => threads.toInt
      }
    }

    // For example "local[4]" gives 4 and "local[*, 3]" gives the processor count; any other master
    // gives 0.
    master match {
      case "local" => 1
      case SparkMasterRegex.LOCAL_N_REGEX(threads) => convertToInt(threads)
      case SparkMasterRegex.LOCAL_N_FAILURES_REGEX(threads, _) => convertToInt(threads)
      case _ => 0
    }
  }

  private object SparkMasterRegex {
    // regular expression used for local[N] and local[*] master formats
    val LOCAL_N_REGEX = """local\[([0-9]+|\*)\]""".r
    // regular expression used for local[N, maxRetries], and local[*, maxRetries] master formats
    val LOCAL_N_FAILURES_REGEX = """local\[([0-9]+|\*)\s*,\s*([0-9]+)\]""".r
  }

  case class MrContext(mappersNo: Int, reducersNo: Int)
}
