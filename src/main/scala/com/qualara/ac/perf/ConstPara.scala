package com.qualara.ac.perf

import com.qualara.ac.perf.ConstPara._
import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext

/**
 * Class to configure the parameters used in the application
 * Almost all parameters are defined as val, which can be used directly in the following script.
 */
class ConstPara {
  // ==========================================================================
  //                            PART - 1 (Knobs)
  // ==========================================================================
  // Master configuration: yarn-cluster | yarn-client
  val masterMethod = masterMeth           // <--Value
  // Hdfs , file system configuration: hdfs | local
  val fileSystem = if (masterMethod == "yarn-cluster") "hdfs" else "local"

  val hdfs_prefix = ConstPara.hdfs_prefix // <--Constant or Value (Read Only)

  // Project folder, which should be created under the <repository> folder
  val projectName = ""           // <--Value

  // Data repository folder in local or hdfs
  val hdfsPath = hdfs_prefix + "/user/hdfs/data/"

  /**
   * Relative paths resolve against the JVM's working directory.
   */
  val localPath = "../com.qualara.qa.ac.data/repository/local/extended/"
  val localBaseline = "../com.qualara.qa.ac.data/repository/baseline/"
  val localDownload = "C:/AC/output"
  val logFile = ""

  val hdfsBaseline = localBaseline
  val downloadFolder = localDownload
  val hdfsDownload = hdfs_prefix + "/user/AE/TestCaseOutput"

  val containerFolder = localPath
  val hdfsContainer = hdfsPath
  val dataFolder = localPath
  val hdfsData = hdfsPath
  val dataModelFolder = localPath
  val hdfsDataModel = hdfsPath
  val aslFolder = localPath
  val hdfsAsl = hdfsPath
  val baselineFolder = localBaseline
  val isUploadDataToHDFS = false        // <--Value

  //= = = = = = = = = = = = = = = Don't need to change for below = = = = = = = = = = = = = = = =
  val baseline = localBaseline + projectName + "/"
  val inputContainer = ""
  val inputData = ""
  val inputDataModel = ""
  val inputAsl = ""

  val tolerance = 1E-12                     // <--Value
  val blockSize = 1024 * 10       // <--Value

  /**
   * Reads the companion's var once, at construction: if ConstPara.sqlContext is still null then,
   * this field stays null even after the var is set later.
   */
  val sqlContext = ConstPara.sqlContext

}

/**
 * Both vars start as null and must be assigned before any ConstPara is constructed.
 */
object ConstPara {
  var sparkContext: SparkContext = _
  var sqlContext: SQLContext = _
  val hdfs_prefix = "hdfs://namenode.example:8020"
  /**
   * Only the exact string yarn-cluster selects hdfs; any other value, yarn-client included, makes
   * fileSystem local.
   */
  val masterMeth = "yarn-cluster"
}
