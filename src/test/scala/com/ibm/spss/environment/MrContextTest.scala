/*
 * Checks how MrContext sizes mappers and reducers from the SparkContext behind a SQLContext. The
 * sizes helper starts a local context on the loopback address with the UI off, applies any extra
 * settings, and reads both counts. It stops the context in finally so the next test can create its
 * own.
 */
package com.ibm.spss.environment

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SQLContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Mappers and reducers follow the Spark master (local modes) or the executors of the
 * application's configuration.
 */
class MrContextTest {

  private def sizes(master: String, settings: (String, String)*): (Int, Int) = {
    val conf = new SparkConf().setMaster(master).setAppName("MrContextTest")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false")
    // Settings must be added before the SparkContext is built, because the context reads its
    // configuration at construction.
    for ((k, v) <- settings) conf.set(k, v)
    val sc = new SparkContext(conf)
    try {
      val mr = MrContext(new SQLContext(sc))
      (mr.mappersNo, mr.reducersNo)
    } finally sc.stop()
  }

  @Test
  def localRunsOneTask(): Unit = assertEquals((1, 1), sizes("local"))

  @Test
  def localNRunsNTasks(): Unit = assertEquals((4, 4), sizes("local[4]"))

  @Test
  def localStarWithRetriesRunsOneTaskPerCore(): Unit = {
    val cores = Runtime.getRuntime.availableProcessors
    // In local[*, 3] the second number is the task retry count, not a core count, so both sizes
    // equal the machine's processors.
    assertEquals((cores, cores), sizes("local[*, 3]"))
  }

  @Test
  def clusterConfRunsOneTaskPerExecutorCore(): Unit = {
    // Executor settings take precedence over the local master: 4 instances times 3 cores gives 12.
    // With no executor cores set, 5 instances give 5, one each.
    assertEquals((12, 12), sizes("local[2]", "spark.executor.instances" -> "4", "spark.executor.cores" -> "3"))
    assertEquals((5, 5), sizes("local[2]", "spark.executor.instances" -> "5"))
  }

  @Test
  def withoutSparkTwoTasks(): Unit = {
    // With no SQLContext at all, both counts fall back to 2.
    val mr = MrContext(null)
    assertEquals((2, 2), (mr.mappersNo, mr.reducersNo))
  }
}
