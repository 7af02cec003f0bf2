/*
 * Supports Spark performance-test runs. It builds typed DataFrames from CSV or asbf data using a
 * data-model schema, and copies PMML, StatXML and JSON entries out of trained model containers
 * into HDFS or local folders. It also exports DataFrames as CSV and appends elapsed-time records
 * to a local or HDFS log. Data-source builders read through ReadDataAndDataModel and then hand off
 * to transFormDF, which converts each cell to its schema field's type. Model exports find
 * containers with getContainerByKey (entry name) or getContainerByName (meta property value) and
 * pass the first match's entry text to downloadHdfsXml or downloadHdfsJson. The only shared state
 * is three fixed vals: two time-log paths, and masterMethod, which steers loadContainer.
 */
package com.qualara.ac.perf

import com.ibm.spss.datamodel.implicits.DataModelImplicits._
import com.ibm.spss.ml.classificationandregression.LinearSupportVectorMachineModel
import com.ibm.spss.ml.classificationandregression.GeneralizedLinearModel
import com.ibm.spss.ml.classificationandregression.ensemble.RandomTreesModel
import com.ibm.spss.ml.classificationandregression.tree.CHAIDModel
import com.ibm.spss.ml.clustering.TwoStepModel
import com.ibm.spss.ml.frequentpatternmining.EventBasedTimeSeriesPatternFindingModel
import com.ibm.spss.ml.classificationandregression.LinearRegressionModel
import com.ibm.spss.ml.datapreparation.DescriptivesModel
import com.ibm.spss.ml.datapreparation.DescriptivesSelectionStrategyModel
import com.ibm.spss.ml.datapreparation.SmartDataPreprocessingRelevanceRedundancyAnalysisModel
import com.ibm.spss.ml.forecasting.TemporalCausalModel
import com.ibm.spss.ml.forecasting.TimeSeriesDataPreparation
import com.qualara.qa.util.file.FileUtilities
import com.ibm.spss.ml.forecasting.traditional.TimeSeriesForecastingCrostonModel
import com.ibm.spss.ml.forecasting.traditional.TimeSeriesForecastingModel
import com.ibm.spss.ml.common._
import com.qualara.datamodel._
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URI
import scala.collection.mutable.WrappedArray
import java.io.FileInputStream
import java.io.BufferedInputStream
import com.qualara.utilities.io.IOUtils
import scala.util.Try
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class AcPerf {

  /**
   * Local log that recordTime_Local appends to through writeLocalFile.
   */
  val localTimeFile = "c:/PerfTestTimeRecord.txt"
  /**
   * HDFS log that recordTime appends to through writeHDFSFile.
   */
  val hdfsTimeFile = "hdfs://perftest.example:8020/user/acperftest/PerfTestTimeRecord.txt"
  /**
   * Only the value "local" makes loadContainer read from the local disk; any other value, this one
   * included, reads through Hadoop.
   */
  val masterMethod = "hdfs"

  /**
   * Reads CSV data, takes the schema from a data model loaded with getSchemaFromHdfsDataModel,
   * prints it, and types every cell through transFormDF.
   */
  def creatHdfsDataSource(data: String, datamodel: String, sqlContext: SQLContext, csvSet: CsvPara): DataFrame = {

    val csvSetting = csvSet
    val df = ReadDataAndDataModel.readCsvLocalData(data, csvSetting.hasHeader, sqlContext);
    val schema = ReadDataAndDataModel.getSchemaFromHdfsDataModel(datamodel)
    println(schema)

    transFormDF(df, schema, csvSetting, sqlContext)
  }

  /**
   * Same flow as creatHdfsDataSource, but the raw rows come from readAsbfData instead of the CSV
   * reader.
   */
  def creatHdfsDataSource_asbf(data: String, datamodel: String, sqlContext: SQLContext, csvSet: CsvPara): DataFrame = {

    val csvSetting = csvSet
    val df = ReadDataAndDataModel.readAsbfData(data, csvSetting.hasHeader, sqlContext);
    val schema = ReadDataAndDataModel.getSchemaFromHdfsDataModel(datamodel)
    println(schema)

    transFormDF(df, schema, csvSetting, sqlContext)
  }

  /**
   * Same flow as creatHdfsDataSource, but the schema comes from getSchemaFromDataModel.
   */
  def creatDataSource(data: String, datamodel: String, sqlContext: SQLContext, csvSet: CsvPara): DataFrame = {

    val csvSetting = csvSet
    val df = ReadDataAndDataModel.readCsvLocalData(data, csvSetting.hasHeader, sqlContext);
    val schema = ReadDataAndDataModel.getSchemaFromDataModel(datamodel)
    println(schema)

    transFormDF(df, schema, csvSetting, sqlContext)
  }

  /**
   * Converts every value of df to the type of its schema field,
   * using csvSetting to parse dates and timestamps.
   */
  def transFormDF(df: DataFrame, schema: StructType, csvSetting: CsvPara, sqlContext: SQLContext): DataFrame = {
    // The conversion runs per row on the executors and captures csvSetting in the closure, so
    // CsvPara must be serializable for Spark to ship it.
    val changed: RDD[Row] = df.rdd.map(r => {
      // Cells are paired with schema fields by position. zip stops at the shorter side, so columns
      // beyond the schema's field count are dropped. A field type that no case below covers, such
      // as an array whose containsNull is false, raises a MatchError and fails the job.
      val values = r.toSeq.zip(schema).map(p => {
        val (v, field) = p
        (v, field.dataType) match {
          // Blank, "$null$" and "." become null; any other text is parsed with the first date
          // separator and format.
          case (v, DateType) =>
            if (v.toString().trim() != "" && v.toString().trim() != "$null$" && v.toString().trim() != ".") {
              DateTime.toDate(v.toString(), csvSetting.timeFieldSep, csvSetting.timeFieldFormat)
            } else {
              null
            }
          // timeStampSep is passed to String.split, so it is read as a regular expression. One
          // piece is parsed as a time only, with the second separator and format. Two pieces are
          // parsed as date plus time. Three or more pieces give null.
          case (v, TimestampType) =>
            if (v.toString().trim() != "" && v.toString().trim() != ".") {
              val temp: Array[String] = v.toString().split(csvSetting.timeStampSep)
              if (temp.length == 1) {
                DateTime.toTime(v.toString(), csvSetting.timeFieldSep2, csvSetting.timeFieldFormat2)
              } else if (temp.length == 2) {
                DateTime.toTimestamp(v.toString(), csvSetting.timeFieldSep, csvSetting.timeFieldSep2, csvSetting.timeFieldFormat, csvSetting.timeFieldFormat2, csvSetting.timeStampSep)
              } else {
                null
              }
            } else {
              null
            }
          // Null, "$null$", blank, "." and "-1.#QNA" become null. Any other text is trimmed and
          // parsed, and text that isn't a number throws NumberFormatException, failing the task.
          case (v, DoubleType) =>
            if (v == null || v.toString().trim() == "$null$" || v.toString().trim() == "" || v.toString().trim() == "." || v.toString().trim() == "-1.#QNA") {
              null
            } else {
              v.toString().trim().toDouble
            }
          // Parsing goes through Double, so "3.0" becomes 3 and "3.9" truncates to 3. Magnitudes
          // past 2^53 can lose precision on the way.
          case (v, LongType)    => if (v == null || v.toString().trim() == "$null$" || v.toString().trim() == "" || v.toString().trim() == ".") { null } else { v.toString().toDouble.toLong }
          // toInt does not trim or accept decimals, so " 3" or "3.0" throws NumberFormatException.
          case (v, IntegerType) => if (v == null || v.toString().trim() == "$null$" || v.toString().trim() == "" || v.toString().trim() == ".") { null } else { v.toString().toInt }
          // Only null and the empty string become null; whitespace-only text is kept as it is.
          case (v, StringType)  => if (v == null || v.toString() == "") { null } else { v.toString() }
          // Every "|" is stripped and the rest is split on ";", with empty pieces becoming null.
          // For example, "|1.5;;2|" gives [1.5, null, 2.0]. String.split drops trailing empty
          // pieces, so "1;2;" yields two elements, not three.
          case (v: String, ArrayType(DoubleType, true)) =>
            v.replace("|", "").split(";").map { x => { if (x == "") { null } else { x.toDouble } } }
          // Empty pieces stay empty strings here rather than turning into null.
          case (v: String, ArrayType(StringType, true)) =>
            v.replace("|", "").split(";").map(x => x.toString())
          case (v: String, ArrayType(LongType, true)) =>
            v.replace("|", "").split(";").map { x => if (x == "") { null } else { x.toLong } }
          case (v: String, ArrayType(IntegerType, true)) =>
            v.replace("|", "").split(";").map { x => if (x == "") { null } else { x.toInt } }
          // Each piece follows the same one-part or two-part rule as a single timestamp cell.
          case (v: String, ArrayType(TimestampType, true)) =>
            v.replace("|", "").split(";").map { x =>
              {
                if (x == "") {
                  null
                } else {
                  val temp1: Array[String] = x.split(csvSetting.timeStampSep)
                  if (temp1.length == 1) {
                    DateTime.toTime(x, csvSetting.timeFieldSep2, csvSetting.timeFieldFormat2)
                  } else if (temp1.length == 2) {
                    DateTime.toTimestamp(x, csvSetting.timeFieldSep, csvSetting.timeFieldSep2, csvSetting.timeFieldFormat, csvSetting.timeFieldFormat2, csvSetting.timeStampSep)
                  } else {
                    null
                  }
                }
              }
            }
          case (v: String, ArrayType(DateType, true)) =>
            v.replace("|", "").split(";").map { x => if (x == "") { null } else { DateTime.toDate(x, csvSetting.timeFieldSep, csvSetting.timeFieldFormat) } }
          // Cells that already arrive as arrays are converted element by element through toString,
          // and an empty element becomes null.
          case (v: WrappedArray[_], ArrayType(DoubleType, true)) =>
            v.map(p => if (p.toString() == "") null else p.toString().toDouble)
          case (v: WrappedArray[_], ArrayType(StringType, true)) =>
            v.map(p => p.toString())
          case (v: WrappedArray[_], ArrayType(LongType, true)) =>
            // Long elements also go through Double, so "4.0" becomes 4.
            v.map(p => if (p.toString() == "") null else p.toString().toDouble.toLong)
          case (v: WrappedArray[_], ArrayType(IntegerType, true)) =>
            v.map(p => if (p.toString() == "") null else p.toString().toInt)
          // Trimmed blank or "." elements become null; the rest use the same split rule as a
          // single timestamp.
          case (v: WrappedArray[_], ArrayType(TimestampType, true)) =>
            v.map(p => if (p.toString().trim() == "" || p.toString().trim() == ".") {
              null
            } else {
              val temp: Array[String] = p.toString().split(csvSetting.timeStampSep)
              if (temp.length == 1) {
                DateTime.toTime(p.toString(), csvSetting.timeFieldSep2, csvSetting.timeFieldFormat2)
              } else if (temp.length == 2) {
                DateTime.toTimestamp(p.toString(), csvSetting.timeFieldSep, csvSetting.timeFieldSep2, csvSetting.timeFieldFormat, csvSetting.timeFieldFormat2, csvSetting.timeStampSep)
              } else {
                null
              }
            })
          case (v: WrappedArray[_], ArrayType(DateType, true)) =>
            v.map(p => if (p.toString().trim() == "" || p.toString().trim() == ".") {
              null
            } else {
              DateTime.toDate(p.toString(), csvSetting.timeFieldSep, csvSetting.timeFieldFormat)
            })
        }
      })
      // Values are built in schema order, which createDataFrame relies on. A value whose type
      // disagrees with its field only fails once an action runs.
      Row.fromSeq(values)
    })
    sqlContext.createDataFrame(changed, schema)

  }

  /**
   * glmResult
   */

  def downloadHdfsXml(caseName: String, str: String, key: String, downloadLocation: String): String = {
    // FileSystem.get(configuration) resolves downloadLocation against the configured default file
    // system, not the location's own scheme. The folder is created and any existing file with that
    // name is removed before the write. getBytes() encodes with the JVM default charset, and the
    // input string is returned unchanged.
    val content = str
    val configuration = new Configuration()
    val fs = FileSystem.get(configuration);
    val folderName = downloadLocation
    IOUtilis.makeDir(fs, new Path(folderName))
    val FileName = folderName + "/" + key
    IOUtilis.removeFile(fs, new Path(FileName));
    //创建一个文件并写入字符串
    val out = fs.create(new Path(FileName));
    out.write(str.getBytes())
    out.flush();
    out.close();

    content
  }

  def downloadGLEXML(caseName: String, Score: GeneralizedLinearModel, downloadLocation: String): Unit = {
    // Takes the first container that lists a "PMML.xml" entry. If none does, (0) throws
    // IndexOutOfBoundsException; if the entry is missing, .get throws NoSuchElementException. The
    // StatXML copy follows the same path.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)

    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * ceResult
   */
  def downloadCEXML(caseName: String, Score: TwoStepModel, downloadLocation: String): Unit = {
    // Same two-entry export, PMML.xml then StatXML.xml, for a TwoStepModel's input containers.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)

    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * srfResult
   */
  def downloadSRFXML(caseName: String, Score: RandomTreesModel, downloadLocation: String): Unit = {
    // Same two-entry export for a RandomTreesModel.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)

    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * lrResult
   */
  def downloadLEXML(caseName: String, Score: LinearRegressionModel, downloadLocation: String): Unit = {

    // Same two-entry export for a LinearRegressionModel.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)
    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * svmResult
   */
  def downloadSVMXML(caseName: String, Score: LinearSupportVectorMachineModel, downloadLocation: String): Unit = {

    // Same two-entry export for a LinearSupportVectorMachineModel.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)
    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * teResult
   */
  def downloadTEXML(caseName: String, Score: CHAIDModel, downloadLocation: String): Unit = {
    // Same two-entry export for a CHAIDModel.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)
    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * deResult
   */
  def downloadDEXML(caseName: String, Score: DescriptivesModel, downloadLocation: String): Unit = {
    // Same two-entry export for a DescriptivesModel.
    val pmmlContent = getContainerByKey(Score.inputContainers, "PMML.xml")(0).containerEntry("PMML.xml").get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML.xml", downloadLocation)
    val statContent = getContainerByKey(Score.inputContainers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)

  }

  /**
   * TSC
   */
  def downloadTSCXML(caseName: String, tscScore: TimeSeriesForecastingModel, key: String, downloadLocation: String): Unit = {

    // The search is narrowed to containers whose meta properties include the value "PMML", then to
    // the entry named key. The written name gets a prefix, so for key "0-0-0-0-0.xml" it becomes
    // "PMML_0-0-0-0-0.xml" and cannot collide with the StatXML copy of the same key.
    val pmmlcontainer = getContainerByName(tscScore.containers, "PMML")
    val pmmlContent = getContainerByKey(pmmlcontainer, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML_" + key, downloadLocation)

    val statcontainer = getContainerByName(tscScore.containers, "StatXML")
    val statContent = getContainerByKey(statcontainer, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML_" + key, downloadLocation)
  }

  /**
   * TCM
   */
  def downloadTCMXML(caseName: String, tcmScore: TemporalCausalModel, key: String, downloadLocation: String): Unit = {
    // Only the TCMXML container is exported, written under the name "TCMXML_" + key.
    val pmmlcontainer = getContainerByName(tcmScore.containers, "TCMXML")
    val pmmlContent = getContainerByKey(pmmlcontainer, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "TCMXML_" + key, downloadLocation)

  }

  /**
   * TSDP
   */
  def downloadTSDPOutput(caseName: String, tsdp: TimeSeriesDataPreparation, outputDf: DataFrame, downloadLocation: String): Unit = {
    // The output DataFrame's data model is written as XML first; then the TSDPOutput.json entry is
    // copied through the JSON writer.
    val outputDM = outputDf.dataModel.toXmlString
    downloadHdfsXml(caseName, outputDM, "tsdP_datamodel.xml", downloadLocation)
    val json = getContainerByKey(tsdp.containers, "TSDPOutput.json")(0).containerEntry("TSDPOutput.json").get.stringContent
    val key = "TSDPOutput.json"
    downloadHdfsJson(caseName, json, key, downloadLocation)
  }

  /**
   * The entry is plain text, but downloadHdfsJson writes any string unchanged, so it serves for
   * this file too.
   */
  def downloalSelectionStrategyJson(caseName: String, SS: DescriptivesSelectionStrategyModel, downloadLocation: String): Unit = {
    val key = "FIELD_PAIR.txt"
    val json = getContainerByKey(SS.containers, key)(0).containerEntry(key).get.stringContent
    downloadHdfsJson(caseName, json, key, downloadLocation)
  }

  /**
   * sdpRRA
   */
  def downloadSDPRRAOutput(caseName: String, sdpRRA: SmartDataPreprocessingRelevanceRedundancyAnalysisModel, downloadLocation: String): Unit = {
    // Two entries are copied in turn; a failed lookup of the first stops the second.
    val key = "RRAOutput.json"
    val json = getContainerByKey(sdpRRA.containers, key)(0).containerEntry(key).get.stringContent
    downloadHdfsJson(caseName, json, key, downloadLocation)

    val key2 = "example.json"
    val json2 = getContainerByKey(sdpRRA.containers, key2)(0).containerEntry(key2).get.stringContent
    downloadHdfsJson(caseName, json2, key2, downloadLocation)

  }

  /**
   * TSC exponentialSmoothing
   */
  def downloadTSCESXML(caseName: String, tscScore: TimeSeriesForecastingModel, key: String, downloadLocation: String): Unit = {
    val pmmlcontainer = getContainerByName(tscScore.containers, "PMML")
    val pmmlContent = getContainerByKey(pmmlcontainer, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML_" + key, downloadLocation)

    val container = getContainerByName(tscScore.containers, "StatXML")
    val statContent = getContainerByKey(container, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML_" + key, downloadLocation)

  }

  /**
   * EBTS
   */
  def downloadEBTSXML(caseName: String, ebtsScore: EventBasedTimeSeriesPatternFindingModel, downloadLocation: String): Unit = {
    // Entries are looked up by key across all containers, with no name filter. The key doubles as
    // the file name, so the second file is stored as "StatXML" with no extension.
    val key1 = "PatternXML.xml"
    val pxmlContent = getContainerByKey(ebtsScore.containers, key1)(0).containerEntry(key1).get.stringContent
    downloadHdfsXml(caseName, pxmlContent, key1, downloadLocation)

    val key2 = "StatXML"
    val statContent = getContainerByKey(ebtsScore.containers, key2)(0).containerEntry(key2).get.stringContent
    downloadHdfsXml(caseName, statContent, key2, downloadLocation)

  }

  /**
   * tsmcResult
   */
  def downloadTSMCXML(caseName: String, tscScore: TimeSeriesForecastingCrostonModel, key: String, downloadLocation: String): Unit = {
    // Only the PMML container is exported for the Croston model.
    val pmmlcontainer = getContainerByName(tscScore.containers, "PMML")
    val pmmlContent = getContainerByKey(pmmlcontainer, key)(0).containerEntry(key).get.stringContent
    downloadHdfsXml(caseName, pmmlContent, "PMML_" + key, downloadLocation)

  }

  /**
   * Uses the fixed key "0-0-0-0-0.xml" for both containers and prints each intermediate value, so
   * the full PMML and StatXML text lands in the driver's output.
   */
  def downloadTSCXML_Specified(caseName: String, tscScore: TimeSeriesForecastingModel, downloadLocation: String): Unit = {
    println("enter download:")
    //download PMML
    val pmmlcontainer = getContainerByName(tscScore.containers, "PMML")
    println("getContainerByName:" + pmmlcontainer)

    val pmmlContent = getContainerByKey(pmmlcontainer, "0-0-0-0-0.xml")(0).containerEntry("0-0-0-0-0.xml").get.stringContent
    println("pmmlContent:" + pmmlContent)
    val pmml = downloadHdfsXml(caseName, pmmlContent, "PMML_0-0-0-0-0.xml", downloadLocation)

    println("download content:" + pmml)

    //download statXML
    val statcontainer = getContainerByName(tscScore.containers, "StatXML")
    println("statcontainer name:" + statcontainer)
    val statContent = getContainerByKey(statcontainer, "0-0-0-0-0.xml")(0).containerEntry("0-0-0-0-0.xml").get.stringContent
    println("statContent:" + statContent)

    val statXML = downloadHdfsXml(caseName, statContent, "StatXML_0-0-0-0-0.xml.xml", downloadLocation)

    println("download statXML:" + statXML)
  }

  /**
   * TSE
   */
  def downloadTSEXML(caseName: String, containers: Seq[Container], downloadLocation: String): Unit = {

    // Works on a container list the caller supplies directly, rather than one taken from a model.
    val statContent = getContainerByKey(containers, "StatXML.xml")(0).containerEntry("StatXML.xml").get.stringContent
    downloadHdfsXml(caseName, statContent, "StatXML.xml", downloadLocation)
  }

  def downloadXml(caseName: String, str: String, key: String): String = {
    val content = str
    val folderName = "D:\\perfuser\\temp\\tsc_arima"
    IOUtilis.createDirectory(folderName)
    val FileName = folderName + "/" + key
    content
  }

  /**
   * Each key is looked up and written under its own name. Passing no keys writes nothing, and a
   * key with no matching container throws on (0).
   */
  def downloadTSEJson(caseName: String, containers: Seq[Container], downloadLocation: String, key1: String*): Unit = {
    key1.foreach { loop =>
      val Ouptput = getContainerByKey(containers, loop)(0).containerEntry(loop).get.stringContent
      downloadHdfsJson(caseName, Ouptput, loop, downloadLocation)
    }
  }

  /**
   * Write the XML file
   * key: the name of the file
   * location: the local folder to write into
   */
  def downloadXml(caseName: String, str: String, key: String, location: String): String = {
    // Creates the local folder, writes the content to folder/key through FileUtilities, and
    // returns the content.
    val content = str
    val folderName = location
    IOUtilis.createDirectory(folderName)
    val LocalFileName = folderName + "/" + key
    FileUtilities.createFileFromString(LocalFileName, content)
    content
  }

  /**
   * Writes the data model of outputDf to HDFS
   */
  def downloadRTSDPOutput(caseName: String, outputDf: DataFrame, downloadLocation: String): Unit = {
    // collectAsList runs the DataFrame's job and pulls every row to the driver. Evaluation errors
    // therefore surface here, before the data model file is written, and the output must fit in
    // driver memory.
    val outputDM = outputDf.dataModel.toXmlString
    outputDf.collectAsList().iterator()
    downloadHdfsXml(caseName, outputDM, "datamodel.xml", downloadLocation)
  }

  /**
   * Local counterpart of downloadRTSDPOutput: it runs the same full collect, then writes
   * datamodel.xml through the local downloadXml.
   */
  def downloadRTSDPOutput_Local(caseName: String, outputDf: DataFrame, downloadLocation: String): Unit = {
    val outputDM = outputDf.dataModel.toXmlString
    outputDf.collectAsList().iterator()
    downloadXml(caseName, outputDM, "datamodel.xml", downloadLocation)
  }

  /**
   * Input order is kept, and a container is yielded once per entry name equal to key. Callers take
   * element 0, so the first matching container wins.
   */
  def getContainerByKey(container: Seq[Container], key: String): List[Container] = {

    /**
     * Returns the containers that have an entry named key
     */

    val containers = container
    val t = for {
      loop <- containers
      loop2 <- loop.containerEntriesNames
      if loop2 == key
    } yield loop
    t.toList

  }

  def setGLEParameter[T](est: T, confAsl: String): Unit = {
    // does nothing
  }

  /**
   * Exports the whole sequence into a fresh LocalContainerManager under the single name
   * "Container", and returns that name with the manager.
   */
  def getLCM(container: Seq[Container]): (Option[String], ContainerStateManager) = {
    val lcm = LocalContainerManager()
    lcm.exportContainers("Container", container)
    (Some("Container"), lcm)
  }

  /**
   * Container i is exported under names(i). If the lengths differ, nothing is exported, but the
   * names and the empty manager are still returned.
   */
  def getLCM(container: Seq[Container], names: Seq[String]): (Seq[String], ContainerStateManager) = {
    val lcm = LocalContainerManager()
    if (container.length == names.length) {
      for (loop <- 0 to container.length - 1) {
        lcm.exportContainers(names(loop), Seq(container(loop)))
      }
    }
    (names, lcm)
  }

  /**
   * Prints every meta property, then keeps containers that have a property whose value (not key)
   * equals name. containerMeta.get throws for a container without meta, and a container with
   * several matching values appears once for each.
   */
  def getContainerByName(container: Seq[Container], name: String): Seq[Container] = {
    val containers = container
    containers.foreach { loop =>
      {
        loop.containerMeta.get.props.foreach { loop2 => println("1:" + loop2._1 + ",2:" + loop2._2) }
      }
    }
    val t = for {
      loop <- containers
      loop2 <- loop.containerMeta.get.props
      if loop2._2 == name
    } yield loop
    t
  }

  /**
   * Wall-clock milliseconds; callers subtract two readings to get elapsed time.
   */
  def timer(): Long = {
    val time = System.currentTimeMillis()
    time
  }

  /**
   * Minutes and hours come from integer division, which treats time as seconds. For example, 7265
   * is logged as 121 minutes and 2 hours. The record is appended to the HDFS time log.
   */
  def recordTime(time: Long, caseName: String): Unit = {
    val dateTime = AcPerf.this.getCurrentTimeInformation()
    val contents = "\r\n" + caseName + ":" + "\t" + time + " seconds used!" +
      "\t" + time / 60 + " minutes used!" +
      "\t" + time / 3600 + " hours used!" + "\t" + dateTime + "\r\n"

    AcPerf.this.writeHDFSFile(hdfsTimeFile, contents, true)
  }

  /**
   * Same record format as recordTime, appended to the local time log.
   */
  def recordTime_Local(time: Long, caseName: String): Unit = {
    val dateTime = AcPerf.this.getCurrentTimeInformation()
    val contents = "\r\n" + caseName + ":" + "\t" + time + " seconds used!" +
      "\t" + time / 60 + " minutes used!" +
      "\t" + time / 3600 + " hours used!" + "\t" + dateTime + "\r\n"
    writeLocalFile(localTimeFile, contents)
  }

  /**
   * Appends in UTF-8 and adds a CRLF after the contents. The parent directory must already exist,
   * or createNewFile throws IOException.
   */
  def writeLocalFile(filepath: String, contents: String): Unit = {

    val file: File = new File(filepath);

    // if file doesnt exists, then create it

    if (!file.exists()) {
      file.createNewFile();
    }

    //true = append file     
    val writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
    writer.append(contents)
    writer.append("\r\n");

    writer.flush()
    writer.close()
  }

  /**
   * Builds a stamp shaped yyMMdd_HHmmss from the JVM's default time zone, with a two-digit year.
   */
  def getCurrentTimeInformation(): String = {

    val date = new Date()
    val sb = new StringBuffer()

    sb.append(String.format("%ty", date)) //year
    sb.append(String.format("%tm", date)) //month
    sb.append(String.format("%td", date)) // day
    sb.append("_")
    sb.append(String.format("%tH", date)) // hour
    sb.append(String.format("%tM", date)) //min
    sb.append(String.format("%tS", date)) //sec

    sb.toString()
  }

  /**
   * The folder is the text before the last '/'; a path with no '/' makes substring throw
   * StringIndexOutOfBoundsException. The file is appended only if it exists and ifAppend is true;
   * otherwise create replaces any existing file. Appending requires a file system that supports
   * append.
   */
  def writeHDFSFile(fileLocation: String, fileContents: String, ifAppend: Boolean): Unit = {
    val configuration = new Configuration()
    val fs = FileSystem.get(configuration);
    val folderName = fileLocation.substring(0, fileLocation.lastIndexOf('/'))
    IOUtilis.makeDir(fs, new Path(folderName))

    if (fs.exists(new Path(fileLocation)) && ifAppend) {
      //append the fileContents 
      if (ifAppend) {
        val out = fs.append(new Path(fileLocation));
        out.write(fileContents.getBytes())
        out.flush();
        out.close();
      }

    } else {
      //创建一个文件并写入字符串
      val out = fs.create(new Path(fileLocation));
      out.write(fileContents.getBytes())
      out.flush();
      out.close();
    }

  }

  /**
   * Row.toString gives "[a,null,c]"; stripping brackets and every "null" turns that into "a,,c".
   * An empty iterator throws NoSuchElementException on the first next(). The writer is flushed but
   * not closed, so os stays open for the caller. An IOException is rethrown as
   * RuntimeException("write csv").
   */
  def writeHdfsCsv(os: OutputStream, row: java.util.Iterator[Row], downloadLocation: String, key: String): Unit = {
    try {
      val writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      val line = row.next().toString().replace("null", "").replace("]", "").replace("[", "")
      writer.write(line)
      while (row.hasNext()) {
        val line = row.next().toString().replace("null", "").replace("]", "").replace("[", "")

        writer.newLine();
        writer.write(line)
      }
      writer.flush();
    } catch {
      case e: IOException =>
        throw new RuntimeException("write csv")

    }
  }

  /**
   * The file system comes from the location's own URI. Spark's CSV writer saves a directory of
   * part files at caseName.csv and refuses an existing path by default, which is why the old
   * output is removed first.
   */
  def downloadHdfsCsv(caseName: String, df: DataFrame, downloadLocation: String) = {
    val fs = FileSystem.get(URI.create(downloadLocation), new Configuration());
    IOUtilis.makeDir(fs, new Path(downloadLocation))
    val remoteFileName = downloadLocation + "/" + caseName + ".csv"

    IOUtilis.removeFile(fs, new Path(remoteFileName));

    df.write.format("com.databricks.spark.csv").save(remoteFileName)

  }

  /**
   * Local counterpart of downloadHdfsCsv; the recursive removeFile is needed because the earlier
   * output is a directory.
   */
  def downloadCsv_Local(caseName: String, df: DataFrame, downloadLocation: String) = {
    val folderName = downloadLocation
    IOUtilis.createDirectory(folderName)
    val FileName = folderName + "/" + caseName + ".csv"

    val outputCsvFile = new File(FileName)

    removeFile(outputCsvFile)

    df.write.format("com.databricks.spark.csv").save(FileName)

  }

  /**
   * Children are deleted before their directory because File.delete cannot remove a non-empty
   * directory. The result of delete is not checked.
   */
  def removeFile(file: File): Unit = {
    if (file.exists()) {
      if (file.isDirectory()) {
        for (f <- file.listFiles()) {
          removeFile(f)
        }
      }
      file.delete()
    }
  }

  /**
   * Makes sure the path exists as a directory, then removes it through IOUtilis.
   */
  def removeHdfsFile(location: String) = {
    val fs = FileSystem.get(URI.create(location), new Configuration());
    IOUtilis.makeDir(fs, new Path(location))
    IOUtilis.removeFile(fs, new Path(location));
  }

  /**
   * Same output layout as the DataFrame overload, but the rows are first rebuilt into a DataFrame
   * from the data-model XML.
   */
  def downloadHdfsCsv(caseName: String, row: Iterator[Row], datamodel: String, csvSetting: CsvPara, sparkContext: SparkContext, sqlContext: SQLContext, downloadLocation: String) = {

    val fs = FileSystem.get(URI.create(downloadLocation), new Configuration());
    IOUtilis.makeDir(fs, new Path(downloadLocation))
    val remoteFileName = downloadLocation + "/" + caseName + ".csv"

    IOUtilis.removeFile(fs, new Path(remoteFileName));
    val df = transformToDF(row, datamodel, sparkContext, sqlContext)

    df.write.format("com.databricks.spark.csv").save(remoteFileName)

  }

  /**
   * The data-model XML provides the schema. The iterator is consumed and its rows held on the
   * driver before parallelize distributes them, so every row must match the schema's field order
   * and types.
   */
  def transformToDF(row: Iterator[Row], datamodel: String, sparkContext: SparkContext, sqlContext: SQLContext): DataFrame = {
    val dm: DataModel = new DataModel
    dm.fromXMLString(datamodel)
    val schema = dm.toSchema
    val t = sparkContext.parallelize(row.toSeq)
    sqlContext.createDataFrame(t, schema)

  }

  //get container from local or hdfs location
  def loadContainer(file: String): Try[Container] = {
    // The local branch wraps opening and reading in Try, so a missing file yields Failure.
    val t = if (masterMethod == "local") {
      Try(new ZipContainer(IOUtils.toRawBytes(new BufferedInputStream(new FileInputStream(file)))))
    } else {
      // In the HDFS branch, the substring and FileSystem.get run outside Try and throw directly;
      // only the open and read are turned into Failure. A path with no '/' throws here.
      val containerLocation = file.substring(0, file.lastIndexOf('/'))
      val fs = FileSystem.get(URI.create(containerLocation), new Configuration())
      Try(new ZipContainer(IOUtils.toRawBytes(fs.open(new Path(file)))))
    }
    t
  }

  /**
   * Same steps as downloadHdfsXml: create the folder, remove any old file, write with the default
   * charset, and return the text.
   */
  def downloadHdfsJson(caseName: String, str: String, key: String, downloadLocation: String): String = {
    val content = str
    val configuration = new Configuration()
    val fs = FileSystem.get(configuration);
    val folderName = downloadLocation
    IOUtilis.makeDir(fs, new Path(folderName))
    val FileName = folderName + "/" + key
    IOUtilis.removeFile(fs, new Path(FileName));
    //创建一个文件并写入字符串
    val out = fs.create(new Path(FileName));
    out.write(str.getBytes())
    out.flush();
    out.close();

    content
  }

}
