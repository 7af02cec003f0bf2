/*
 * Loads a data set into a Spark DataFrame whose column types come from a DataModel read from XML.
 * inputData parses the model, may first upload the files to HDFS and redirect the data path there,
 * then reads CSV or ASBF data. CSV cells arrive as strings, and dmApply converts each one to its
 * schema type using the date and timestamp parsers. IOUtilis wraps Hadoop FileSystem calls so that
 * directories and files are created only when they do not already exist.
 */
package com.qualara.ac.perf;

/**
 * Utility functions for data loading.
 */
import java.io.FileInputStream
import java.net.URI
import java.sql.{Timestamp, Date}
import java.util.Properties
import com.ibm.spss.datamodel.implicits.DataModelImplicits._
import com.qualara.datamodel.DataModel
import com.qualara.utilities.io.IOUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{Path, FileSystem}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

import scala.collection.mutable.WrappedArray

object DataUtils {

  /**
   * A month/day/year value is reordered for Date.valueOf, so "12/25/2020" becomes "2020-12-25"; a
   * blank string gives the epoch date, and any other form goes to Date.valueOf unchanged.
   */
  val defaultDateParser = (str: String) => str.split("/").toList match {
    case m :: d :: y :: Nil => Date.valueOf(s"$y-$m-$d")
    case _ => if (str.trim.equals("")) new Date(0L) else Date.valueOf(str.toString)
  }
  /**
   * Needs exactly three colon-separated parts; any other count reaches ??? and throws
   * NotImplementedError.
   */
  val defaultTimestampParser = (str: String) => str.split(':').toList match {
    case h :: m :: s :: Nil =>  if(h.contains("T") || h.trim.contains(" ")) {
      // For "2020-12-25T10:30:45", h is "2020-12-25T10", which splits into 2020, 12, 25 and 10;
      // the Timestamp constructor takes the year minus 1900 and a zero-based month.
      val items = h.trim.split(Array('-', 'T', ' ')).filter(_.nonEmpty)
      new Timestamp(Integer.valueOf(items(0))-1900, Integer.valueOf(items(1))-1, Integer.valueOf(items(2)), Integer.valueOf(items(3)), Integer.valueOf(m), Integer.valueOf(s), 0)
    }else{
      // Without a 'T' or a space, the value is a time of day stored as milliseconds since the
      // epoch, so "01:02:03" gives (3600 + 120 + 3) * 1000 = 3723000.
      new Timestamp((Integer.valueOf(h) * 60 * 60 + Integer.valueOf(m) * 60 + Integer.valueOf(s)) * 1000)
    }
    case _ => ???
  }

  /**
   * Reads through the custom ASBF data source named by class, passing the location as its path
   * option.
   */
  def loadAsbfData(dm: DataModel, asbfPath: String, sqlContext: SQLContext): DataFrame = {
    val dfReader: org.apache.spark.sql.DataFrameReader = sqlContext.read.options(Map("path" -> asbfPath))
    dfReader.format("com.qualara.ac.perf.ASBFFormat").load()
  }

  /**
   * Returns the parsed model with the typed frame; dateParser is used only for CSV input.
   */
  def inputData(dmPath_local: String, filePath_local: String, hasHeader: Boolean, fileType: String = "csv",
                dateParser: (String) => Date = defaultDateParser)(implicit sqlContext: SQLContext): (DataModel, DataFrame) = {
    // These start as the local paths and are replaced by HDFS locations when the data is uploaded.
    var filePath = filePath_local
    var dmPath = dmPath_local
    // with a local config file in yarn-client mode, the data is uploaded to HDFS and read from there
    if (new java.io.File("./src/test/scala/config.props").exists) {
      val prop = new Properties()
      val propIn = new FileInputStream("./src/test/scala/config.props")
      try prop.load(propIn) finally propIn.close()
      val master = prop.getProperty("master")
      val isUploadDataToHDFS = prop.getProperty("isUploadData").equalsIgnoreCase("true")
      if (master.equals("yarn-client") && isUploadDataToHDFS) {
        uploadHdfsCase(filePath_local, dmPath_local, prop, List.empty[String])

        // The project name is the data file's parent directory, so "/x/proj/a.csv" gives "proj"
        // and "a.csv"; uploadHdfsCase derives the same names, so both build matching HDFS paths.
        val dName = filePath_local.substring(filePath_local.lastIndexOf('/') + 1)
        val dModel = dmPath_local.substring(dmPath_local.lastIndexOf('/') + 1)
        val nameArray = filePath_local.split('/')
        val projectName = nameArray(nameArray.length - 2)

        val hdfsUrl = prop.getProperty("hdfsUrl")
        filePath = hdfsUrl + "/user/Dev/data/Data/" + projectName + "/" + dName
        dmPath = hdfsUrl + "/user/Dev/data/DataModel/" + projectName + "/" + dModel
      }
    }
    val dm = new DataModel
    // The model XML is read from the local path in either case.
    dm.fromXMLString(IOUtils.stringify(new FileInputStream(dmPath_local)))
    fileType match {
      case "csv" => dmApply(dm, loadCsvData(filePath, hasHeader), dateParser)
      case "asbf" =>
        val df = loadAsbfData(dm, filePath, sqlContext)
        (dm, sqlContext.createDataFrame(df.rdd, dm.toSchema))
      case _ => ???
    }
  }

  /**
   * Uploads the data file and model under a per-project HDFS directory; the six configured jars
   * are copied only when the jar directory does not yet exist.
   */
  def uploadHdfsCase(data: String, datamodel: String, prop: Properties, containers: List[String]) {

    val hdfsUrl = prop.getProperty("hdfsUrl")
    val inputData = hdfsUrl + "/user/Dev/data/Data/"
    val inputDataModel = hdfsUrl + "/user/Dev/data/DataModel/"
    val jarPath = hdfsUrl + "/user/Dev/data/Jars/"
    val localJarPath = prop.getProperty("localJarsPath")
    val blockSize = 1024 * 10
    val fs = FileSystem.get(URI.create(hdfsUrl), new Configuration())

    // If the jar directory already exists, no jar is copied, even when some are absent from it.
    if (IOUtilis.checkDir(fs, new Path(jarPath)) == -1) {
      IOUtilis.makeDir(fs, new Path(jarPath))

      val jar1 = prop.getProperty("jar1")
      val jar2 = prop.getProperty("jar2")
      val jar3 = prop.getProperty("jar3")
      val jar4 = prop.getProperty("jar4")
      val jar5 = prop.getProperty("jar5")
      val jar6 = prop.getProperty("jar6")
      IOUtilis.copyBytes(fs, localJarPath + jar1, jarPath + jar1, blockSize)
      IOUtilis.copyBytes(fs, localJarPath + jar2, jarPath + jar2, blockSize)
      IOUtilis.copyBytes(fs, localJarPath + jar3, jarPath + jar3, blockSize * 10)
      IOUtilis.copyBytes(fs, localJarPath + jar4, jarPath + jar4, blockSize)
      IOUtilis.copyBytes(fs, localJarPath + jar5, jarPath + jar5, blockSize)
      IOUtilis.copyBytes(fs, localJarPath + jar6, jarPath + jar6, blockSize * 10)
    }

    val dName = data.substring(data.lastIndexOf('/') + 1)
    val dModel = datamodel.substring(datamodel.lastIndexOf('/') + 1)
    val nameArray = data.split('/')
    val projectName = nameArray(nameArray.length - 2)

    IOUtilis.makeDir(fs, new Path(inputData + projectName))

    IOUtilis.makeDir(fs, new Path(inputDataModel + projectName))

    IOUtilis.copyBytes(fs, data, inputData + projectName + "/" + dName, blockSize)
    IOUtilis.copyBytes(fs, datamodel, inputDataModel + projectName + "/" + dModel, blockSize)

  }

  /**
   * With no schema inference option set, spark-csv reads every column as a string, which is the
   * input dmApply matches on.
   */
  private def loadCsvData(csvPath: String, hasHeader: Boolean)(implicit sqlContext: SQLContext): DataFrame = {
    sqlContext.read
      .options(Map("path" -> csvPath, "header"->{if(hasHeader) "true" else "false"}))
      .format("com.databricks.spark.csv")
      .load()
  }

  private def dmApply(dm: DataModel, df: DataFrame, dateParser: (String) => Date)
                     (implicit sqlContext: SQLContext): (DataModel, DataFrame) = {
    val schema = dm.toSchema

    // Each cell is paired by position with a schema field; zip drops any cells beyond the schema's
    // length.
    val changed = df.rdd.map(r => Row.fromSeq(r.toSeq.zip(schema).map(v => (v._1, v._2.dataType) match {
      // An empty string, a single space or "$null$" becomes a null date.
      case (v: String, DateType) => if(v.size > 0 && !v.equalsIgnoreCase(" ") && !v.equalsIgnoreCase("$null$")) dateParser(v) else null
      case (v: String, TimestampType) => if(v.size > 0 && !v.equalsIgnoreCase(" ") && !v.equalsIgnoreCase("$null$")) defaultTimestampParser(v) else null
      // A number that fails to parse becomes null instead of failing the row.
      case (v: String, DoubleType) => try {v.toDouble} catch {case t: Throwable => null}
      case (v: String, LongType) => try {v.toLong} catch {case t: Throwable => null}
      case (v: String, StringType) => v
      // "|1.5;;2|" loses its pipes, splits into "1.5", "" and "2", and gives 1.5, null, 2.0.
      case (v: String, ArrayType(DoubleType, true)) => if(v.size > 0) v.replace("|", "").split(";").map{ x=> if(x.size > 0) x.toDouble else null} else null
      case (v: String, ArrayType(StringType, true)) => if(v.size > 0) v.replace("|", "").split(";").map{ x=> x.toString} else null
      case (v: String, ArrayType(LongType, true)) => if(v.size > 0) v.replace("|", "").split(";").map{ x=> if(x.size > 0) x.toLong else null} else null
      // Array cells that are already arrays have each element converted through its string form,
      // keeping nulls.
      case (v: WrappedArray[Object], ArrayType(DoubleType, true)) => v.map{elem => if(elem != null) elem.toString.toDouble else null}
      case (v: WrappedArray[Object], ArrayType(StringType, true)) => v.map{elem => if(elem != null) elem.toString else null}
      case (v: WrappedArray[Object], ArrayType(LongType, true)) => v.map{elem => if(elem != null) elem.toString.toLong else null}
      // Any other pairing, such as a non-string cell for a scalar type, becomes null.
      case _ => null
    })))
    dm -> sqlContext.createDataFrame(changed, schema)
  }
}

object IOUtilis {

  /**
   * Creates parent directories first by recursing on the path up to its last '/', and throws if
   * the folder can neither be made nor already exists.
   */
  def createDirectory( folderName: String)
  {
    if (!new java.io.File(folderName).exists)
    {
      val i: Int = folderName.lastIndexOf('/')
      if (i != -1) {
        val subFolder: String = folderName.substring(0, i)
        createDirectory( subFolder)
      }
      if (!new java.io.File(folderName).mkdirs && !new java.io.File(folderName).isDirectory) {
        throw new RuntimeException("Error creating directory: " + folderName)
      }
    }
  }

  def makeDir(fs: FileSystem, datapath: Path): Unit = {
    if(!fs.exists(datapath)) {
      fs.mkdirs(datapath)
    }
  }

  /**
   * Returns 0 when the path exists and -1 when it does not.
   */
  def checkDir(fs: FileSystem, datapath: Path): Int = {
    if(fs.exists(datapath)) 0
    else -1
  }

  /**
   * Copies only when the destination is absent, so an existing HDFS file is never overwritten.
   */
  def copyBytes(fs: FileSystem, local: String, hdfs: String, size: Int) :Unit = {
    if(!fs.exists(new Path(hdfs))) {
      fs.copyFromLocalFile(new Path(local), new Path(hdfs))
    }
  }

  def removeFile(fs: FileSystem, datapath: Path): Unit = {
    if(fs.exists(datapath)) {
      fs.delete(datapath)
    }
  }
}
