package com.ibm.spss.dataframe

/**
 * Names of the settings that jobs hand to their Spark tasks (in Props) and that the engine reads
 * from the Spark configuration.
 */
object Constants {

  /** Locale of the messages tasks produce, e.g. "en_US". */
  val LOCALE = "locale"

  /** Folder (a file-system path) where the tasks of one stage leave data models, containers and side channels. */
  val CONTEXT_PATH = "context.path"

  /** Seed every task derives its own random seed from. */
  val RANDOM_SEED = "random.seed"

  /** Number of input blocks (partitions) of a job; components read it from their context properties. */
  val TOTAL_BLOCKS = "total.blocks"

  /** How many map tasks may run at once. */
  val MAX_MAP_PARALLEL_TASKS = "max.map.parallel.tasks"

  /** How many reduce tasks may run at once. */
  val MAX_REDUCE_PARALLEL_TASKS = "max.reduce.parallel.tasks"

  /** Subfolder of CONTEXT_PATH holding one data model file per output channel and task. */
  val OUTPUT_DATA_MODEL_NAME = "outputDataModel"

  /** Spark configuration: number of executors of a cluster application. */
  val SPARK_EXECUTORS_NO = "spark.executor.instances"

  /** Spark configuration: cores of each executor. */
  val SPARK_EXECUTOR_CORES_NO = "spark.executor.cores"

  /** Spark configuration: the master URL (local, local[4], local[*, 3], spark://..., yarn). */
  val SPARK_MASTER = "spark.master"
}
