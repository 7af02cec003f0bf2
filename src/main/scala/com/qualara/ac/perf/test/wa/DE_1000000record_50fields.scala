/*
 * Runs a timed three-stage benchmark on Spark against one data set read from HDFS together with
 * its data-model file. The stages run in order: a descriptives fit, a selection-strategy fit, and
 * a second descriptives fit that also takes a target field and an explicit list of field pairs.
 * Each fit reads the same cached input, and each fitted model is passed to an inherited helper
 * with the case name and one shared HDFS output folder. A pair of timer readings brackets each
 * stage, and recordTime stores their difference under a label.
 */
package com.qualara.ac.perf.test.wa

import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext
import org.apache.spark.SparkConf

import com.ibm.spss.ml.datapreparation.Descriptives
import com.ibm.spss.ml.datapreparation.DescriptivesModel
import com.ibm.spss.ml.datapreparation.DescriptivesSelectionStrategy
import com.ibm.spss.ml.datapreparation.DescriptivesSelectionStrategyModel
import com.qualara.ac.perf.AcPerf
import com.qualara.ac.perf.CsvPara

/**
 * The object mixes in AcPerf, which supplies every unqualified helper called below:
 * removeHdfsFile, creatHdfsDataSource, timer, recordTime, downloadDEXML and
 * downloalSelectionStrategyJson. Because it is a Scala object with a standard main method, it can
 * be named as the main class when the job is submitted. Nothing in the object holds state outside
 * main, so each run starts from the literals written in the body.
 */
object DE_1000000record_50fields extends AcPerf {
  /**
   * main is one straight sequence with no branches or loops. It sets up Spark, prepares the output
   * folder and input, and then runs three fit stages. Every path, field name and estimator setting
   * is a literal in this body, so pointing the case at other data or fields means editing the body
   * itself. An exception from any helper, fit or cast ends the method at that point, and the
   * stages after it never run or record a time.
   */
  def main(args: Array[String]): Unit = {
    // The master is fixed in code as "yarn-cluster", which in Spark means the driver itself runs
    // inside the YARN cluster rather than on the machine that submits the job. Values set directly
    // on a SparkConf take precedence over those passed to spark-submit, so a --master flag on the
    // command line will not move this job. The application name repeats the caseName literal
    // defined below, but the two are separate strings and must be changed together if the case is
    // renamed.
    val sparkConf = new SparkConf().setAppName("DE_1000000record_50fields").setMaster("yarn-cluster")
    // Spark allows only one active SparkContext per JVM, so main creates it once and everything
    // after it depends on it. That includes the SQLContext, the data source, the cache and all
    // three fits. Creating a second context in the same process, for example by running two such
    // cases from one JVM, would fail.
    val sparkContext = new SparkContext(sparkConf)
    // The SQLContext wraps the context above. In this method its only use is as an argument to
    // creatHdfsDataSource. The estimators never see it directly; they receive the data set that
    // helper returns.
    val sqlContext = new SQLContext(sparkContext)

    // Define the case name
    val caseName = "DE_1000000record_50fields"
    
    // Remove files on HDFS before running the test
    // Define the HDFS output folder for downloading the model file
    val hdfsDownload = s"hdfs://perfhost.example:8020/user/hdfs/data/${caseName}/output/"
    // The folder string built above is passed again to downloadDEXML twice and to
    // downloalSelectionStrategyJson once. That makes this call, which comes before any of those
    // writes, the one point where the folder is acted on ahead of the run. Because it precedes the
    // first timer reading, its cost falls outside every recorded span. Moving it below any
    // download call would make it act on a folder that already holds this run's output.
    removeHdfsFile(hdfsDownload)

    // Define the path of the testing data
    val inputDt: String = "hdfs://perfhost.example:8020/user/AE/data/datagenerator/DE_Waston/DE_1000000record_50fields/data"
    // Both input URIs point into the same case directory. inputDt names the data folder and
    // inputDM a single data-model XML file next to it, and the two are handed together to
    // creatHdfsDataSource. The estimators below refer to columns only by the names field1 to
    // field50, so those names have to resolve in the data source built from these two paths. The
    // host and port appear in these two URIs and in hdfsDownload, so moving to another cluster
    // means editing all three strings.
    val inputDM: String = "hdfs://perfhost.example:8020/user/AE/data/datagenerator/DE_Waston/DE_1000000record_50fields/datamodel/datamodel.xml"
    
    // Define the CSV parameters of the testing data
    val csvSetting: CsvPara = new CsvPara()
    // The CsvPara instance is changed in place and only afterwards passed to creatHdfsDataSource.
    // This assignment must therefore come before that call, because the data source is built from
    // csvSetting as it stands at that moment. Only hasHeader is set here; every other CsvPara
    // setting keeps the value the class gives it on construction.
    csvSetting.hasHeader = false
    
    // Create the data source
    var dataSource = creatHdfsDataSource(inputDt, inputDM, sqlContext, csvSetting)
    // Cache the data in memory
    var cached = dataSource.cache
    
    // Three timed spans follow, each running from a start reading to an end reading. Span one
    // covers building and fitting the first descriptives estimator plus its downloadDEXML call.
    // Span two covers the selection strategy and its JSON download, and span three covers the
    // second descriptives round and its download. Data-source creation and the cache call come
    // before this line and are outside every span. If the data source is a Spark Dataset or RDD,
    // whose cache is lazy, the first fit that scans cached also pays for reading HDFS and filling
    // the cache.
    var start = timer
    
    // The first round's Data Exploration
    val estimatorDE = Descriptives()
                      .setInputFieldList(Array("field2","field3","field4","field5","field6","field7","field8","field9","field10","field11","field12","field13","field14","field15","field16","field17","field18","field19","field20","field21","field22","field23","field24","field25","field26","field27","field28","field29","field30","field31","field32","field33","field34","field35","field36","field37","field38","field39","field40","field41","field42","field43","field44","field45","field46","field47","field48","field49","field50"))
                      .setTargetFieldList(Array())
                      .setRecordIDFieldList(Array())
                      .setDegenFieldList(Array())
                      .setStorageTypeHandling("conform")      
                      .setFieldRoleHandling("conform")
                      .setMeasureHandling("conform")
                      .setNumericDistSummaryMethod("approximate")
                      .setCalcBiDataPrepStats(false)
                      .setIdentifyExtremeOutliers(true)
                      .setUseFeatureSelection("none")
                      .setUseEqualFreqBinning(false)
                      .setUseMissingValueHandling(false)
                      .setUseSupervisedMerging(false)
                      .setZeroInflationDetection(false)
                      .setZeroInflationHandling(false)
                      .setTrimBlanks("TRIM_BOTH")
                      .setCalcDateDuration(false)
                      .setCalcTimeDuration(false)
                      .setOutlierHandlingMethod("markOut")
                      .setOutlierDetectionMethod("boxplot")
                      .setDistinctStrValThres(50)
                      .setFieldRoleMissValThres(0.9)
                      .setCalcUniOutliers(true)
                      .setDistinctNumbericValThres(6)      
                      .setOutParams("all")

    // Round one takes the 49 inputs field2 through field50 with empty target, record ID and
    // degenerate field lists, so field1 plays no part here. The two later stages name field1 as
    // their target. Settings include outlier detection "boxplot" with handling "markOut",
    // setIdentifyExtremeOutliers(true), setNumericDistSummaryMethod("approximate"),
    // setDistinctStrValThres(50), setDistinctNumbericValThres(6) and
    // setFieldRoleMissValThres(0.9). The cast to DescriptivesModel throws ClassCastException at
    // run time if fit returns an object of another class, which ends main before any download.
    val Score = estimatorDE.fit(cached).asInstanceOf[DescriptivesModel]
    // Download the model file of Data Exploraton
    downloadDEXML(caseName, Score, hdfsDownload)

    // The end reading is taken after downloadDEXML returns, so span one includes writing the model
    // to hdfsDownload as well as the fit. Moving this line above the download would time the fit
    // alone. The result would then no longer be comparable with spans recorded with the download
    // included.
    var end = timer
    // recordTime receives the difference of the two readings and a label made of the case name
    // plus " DE first round". The label suffix is the only thing that tells the three recorded
    // spans apart, so the three suffixes have to stay distinct. The call sits between this end
    // reading and the next start reading, so its own cost is charged to no span.
    recordTime(end - start, s"${caseName} DE first round")
    // start is reassigned rather than redeclared because it is a single var shared by all three
    // spans. This reading opens span two. That span therefore also includes building the
    // DescriptivesSelectionStrategy estimator below, not just its fit and download.
    start = timer
    
    // Do Feature Selection
    val estimatorFS = DescriptivesSelectionStrategy()
                      .setTargetFieldList(Array("field1"))
                      .setInputFieldList(Array("field2","field3","field4","field5","field6","field7","field8","field9","field10","field11","field12","field13","field14","field15","field16","field17","field18","field19","field20","field21","field22","field23","field24","field25","field26","field27","field28","field29","field30","field31","field32","field33","field34","field35","field36","field37","field38","field39","field40","field41","field42","field43","field44","field45","field46","field47","field48","field49","field50"))
                      .setMaxPairs(20000)

    // The selection strategy takes field1 as target and the same 49 inputs as round one, with
    // setMaxPairs(20000). Fifty fields form 50 × 49 / 2 = 1225 unordered pairs, so the figure
    // given here is larger than the number of distinct pairs these fields allow. The cast works as
    // in round one. The fitted FS value goes only to downloalSelectionStrategyJson, and round two
    // below does not read it. Changing this stage's settings therefore does not change which pairs
    // round two analyses.
    val FS = estimatorFS.fit(cached).asInstanceOf[DescriptivesSelectionStrategyModel]
    // Download the model file of feature selection
    downloalSelectionStrategyJson(caseName, FS, hdfsDownload)
    
    // Span two ends after the JSON download returns, mirroring span one. Its recorded time
    // therefore includes both the fit and the write of the selection-strategy output to
    // hdfsDownload.
    end = timer
    // The label suffix for span two is exactly "FeatureSelectoin", spelled as written. It is what
    // distinguishes this span's entry from the two descriptives rounds, which share the "DE"
    // prefix.
    recordTime(end - start, s"${caseName} FeatureSelectoin")
    // Span three opens here and, like span two, includes constructing its estimator. Building the
    // literal list of field pairs passed to setSelectedFieldPairs below therefore happens inside
    // the timed span too.
    start = timer
    
    // The second round's Data Exploration
    val estimatorDE2 = Descriptives()
                      .setInputFieldList(Array("field2","field3","field4","field5","field6","field7","field8","field9","field10","field11","field12","field13","field14","field15","field16","field17","field18","field19","field20","field21","field22","field23","field24","field25","field26","field27","field28","field29","field30","field31","field32","field33","field34","field35","field36","field37","field38","field39","field40","field41","field42","field43","field44","field45","field46","field47","field48","field49","field50"))
                      .setTargetFieldList(Array("field1"))
                      .setRecordIDFieldList(Array())
                      .setDegenFieldList(Array())
                      .setSelectedFieldPairs(List(("field3","field2"), ("field4","field2"), ("field4","field3"), 
                          ("field5","field2"), ("field5","field3"), ("field5","field4"), ("field6","field2"), 
                          ("field6","field3"), ("field6","field4"), ("field6","field5"), ("field7","field2"), 
                          ("field7","field3"), ("field7","field4"), ("field7","field5"), ("field7","field6"), 
                          ("field8","field2"), ("field8","field3"), ("field8","field4"), ("field8","field5"), 
                          ("field8","field6"), ("field8","field7"), ("field9","field2"), ("field9","field3"), 
                          ("field9","field4"), ("field9","field5"), ("field9","field6"), ("field9","field7"), 
                          ("field9","field8"), ("field10","field2"), ("field10","field3"), ("field10","field4"), 
                          ("field10","field5"), ("field10","field6"), ("field10","field7"), ("field10","field8"), 
                          ("field10","field9"), ("field11","field2"), ("field11","field3"), ("field11","field4"), 
                          ("field11","field5"), ("field11","field6"), ("field11","field7"), ("field11","field8"), 
                          ("field11","field9"), ("field11","field10"), ("field12","field2"), ("field12","field3"), 
                          ("field12","field4"), ("field12","field5"), ("field12","field6"), ("field12","field7"), 
                          ("field12","field8"), ("field12","field9"), ("field12","field10"), ("field12","field11"), 
                          ("field13","field2"), ("field13","field3"), ("field13","field4"), ("field13","field5"), 
                          ("field13","field6"), ("field13","field7"), ("field13","field8"), ("field13","field9"), 
                          ("field13","field10"), ("field13","field11"), ("field13","field12"), ("field14","field2"), 
                          ("field14","field3"), ("field14","field4"), ("field14","field5"), ("field14","field6"), 
                          ("field14","field7"), ("field14","field8"), ("field14","field9"), ("field14","field10"), 
                          ("field14","field11"), ("field14","field12"), ("field14","field13"), ("field15","field2"), 
                          ("field15","field3"), ("field15","field4"), ("field15","field5"), ("field15","field6"), 
                          ("field15","field7"), ("field15","field8"), ("field15","field9"), ("field15","field10"), 
                          ("field15","field11"), ("field15","field12"), ("field15","field13"), ("field15","field14"), 
                          ("field16","field2"), ("field16","field3"), ("field16","field4"), ("field16","field5"), 
                          ("field16","field6"), ("field16","field7"), ("field16","field8"), ("field16","field9"), 
                          ("field16","field10"), ("field16","field11"), ("field16","field12"), ("field16","field13"), 
                          ("field16","field14"), ("field16","field15"), ("field17","field2"), ("field17","field3"), 
                          ("field17","field4"), ("field17","field5"), ("field17","field6"), ("field17","field7"), 
                          ("field17","field8"), ("field17","field9"), ("field17","field10"), ("field17","field11"), 
                          ("field17","field12"), ("field17","field13"), ("field17","field14"), ("field17","field15"), 
                          ("field17","field16"), ("field18","field2"), ("field18","field3"), ("field18","field4"), 
                          ("field18","field5"), ("field18","field6"), ("field18","field7"), ("field18","field8"), 
                          ("field18","field9"), ("field18","field10"), ("field18","field11"), ("field18","field12"), 
                          ("field18","field13"), ("field18","field14"), ("field18","field15"), ("field18","field16"), 
                          ("field18","field17"), ("field19","field2"), ("field19","field3"), ("field19","field4"), 
                          ("field19","field5"), ("field19","field6"), ("field19","field7"), ("field19","field8"), 
                          ("field19","field9"), ("field19","field10"), ("field19","field11"), ("field19","field12"), 
                          ("field19","field13"), ("field19","field14"), ("field19","field15"), ("field19","field16"), 
                          ("field19","field17"), ("field19","field18"), ("field20","field2"), ("field20","field3"), 
                          ("field20","field4"), ("field20","field5"), ("field20","field6"), ("field20","field7"), 
                          ("field20","field8"), ("field20","field9"), ("field20","field10"), ("field20","field11"), 
                          ("field20","field12"), ("field20","field13"), ("field20","field14"), ("field20","field15"), 
                          ("field20","field16"), ("field20","field17"), ("field20","field18"), ("field20","field19"), 
                          ("field21","field2"), ("field21","field3"), ("field21","field4"), ("field21","field5"), 
                          ("field21","field6"), ("field21","field7"), ("field21","field8"), ("field21","field9"), 
                          ("field21","field10"), ("field21","field11"), ("field21","field12"), ("field21","field13"), 
                          ("field21","field14"), ("field21","field15"), ("field21","field16"), ("field21","field17"), 
                          ("field21","field18"), ("field21","field19"), ("field21","field20"), ("field22","field2"), 
                          ("field22","field3"), ("field22","field4"), ("field22","field5"), ("field22","field6"), 
                          ("field22","field7"), ("field22","field8"), ("field22","field9"), ("field22","field10"), 
                          ("field22","field11"), ("field22","field12"), ("field22","field13"), ("field22","field14"), 
                          ("field22","field15"), ("field22","field16"), ("field22","field17"), ("field22","field18"), 
                          ("field22","field19"), ("field22","field20"), ("field22","field21"), ("field23","field2"), 
                          ("field23","field3"), ("field23","field4"), ("field23","field5"), ("field23","field6"), 
                          ("field23","field7"), ("field23","field8"), ("field23","field9"), ("field23","field10"), 
                          ("field23","field11"), ("field23","field12"), ("field23","field13"), ("field23","field14"), 
                          ("field23","field15"), ("field23","field16"), ("field23","field17"), ("field23","field18"), 
                          ("field23","field19"), ("field23","field20"), ("field23","field21"), ("field23","field22"), 
                          ("field24","field2"), ("field24","field3"), ("field24","field4"), ("field24","field5"), 
                          ("field24","field6"), ("field24","field7"), ("field24","field8"), ("field24","field9"), 
                          ("field24","field10"), ("field24","field11"), ("field24","field12"), ("field24","field13"), 
                          ("field24","field14"), ("field24","field15"), ("field24","field16"), ("field24","field17"), 
                          ("field24","field18"), ("field24","field19"), ("field24","field20"), ("field24","field21"), 
                          ("field24","field22"), ("field24","field23"), ("field25","field2"), ("field25","field3"), 
                          ("field25","field4"), ("field25","field5"), ("field25","field6"), ("field25","field7"), 
                          ("field25","field8"), ("field25","field9"), ("field25","field10"), ("field25","field11"), 
                          ("field25","field12"), ("field25","field13"), ("field25","field14"), ("field25","field15"), 
                          ("field25","field16"), ("field25","field17"), ("field25","field18"), ("field25","field19"), 
                          ("field25","field20"), ("field25","field21"), ("field25","field22"), ("field25","field23"), 
                          ("field25","field24"), ("field26","field2"), ("field26","field3"), ("field26","field4"), 
                          ("field26","field5"), ("field26","field6"), ("field26","field7"), ("field26","field8"), 
                          ("field26","field9"), ("field26","field10"), ("field26","field11"), ("field26","field12"), 
                          ("field26","field13"), ("field26","field14"), ("field26","field15"), ("field26","field16"), 
                          ("field26","field17"), ("field26","field18"), ("field26","field19"), ("field26","field20"), 
                          ("field26","field21"), ("field26","field22"), ("field26","field23"), ("field26","field24"), 
                          ("field26","field25"), ("field27","field2"), ("field27","field3"), ("field27","field4"), 
                          ("field27","field5"), ("field27","field6"), ("field27","field7"), ("field27","field8"), 
                          ("field27","field9"), ("field27","field10"), ("field27","field11"), ("field27","field12"), 
                          ("field27","field13"), ("field27","field14"), ("field27","field15"), ("field27","field16"), 
                          ("field27","field17"), ("field27","field18"), ("field27","field19"), ("field27","field20"), 
                          ("field27","field21"), ("field27","field22"), ("field27","field23"), ("field27","field24"), 
                          ("field27","field25"), ("field27","field26"), ("field28","field2"), ("field28","field3"), 
                          ("field28","field4"), ("field28","field5"), ("field28","field6"), ("field28","field7"), 
                          ("field28","field8"), ("field28","field9"), ("field28","field10"), ("field28","field11"), 
                          ("field28","field12"), ("field28","field13"), ("field28","field14"), ("field28","field15"), 
                          ("field28","field16"), ("field28","field17"), ("field28","field18"), ("field28","field19"), 
                          ("field28","field20"), ("field28","field21"), ("field28","field22"), ("field28","field23"), 
                          ("field28","field24"), ("field28","field25"), ("field28","field26"), ("field28","field27"), 
                          ("field29","field2"), ("field29","field3"), ("field29","field4"), ("field29","field5"), 
                          ("field29","field6"), ("field29","field7"), ("field29","field8"), ("field29","field9"), 
                          ("field29","field10"), ("field29","field11"), ("field29","field12"), ("field29","field13"), 
                          ("field29","field14"), ("field29","field15"), ("field29","field16"), ("field29","field17"), 
                          ("field29","field18"), ("field29","field19"), ("field29","field20"), ("field29","field21"), 
                          ("field29","field22"), ("field29","field23"), ("field29","field24"), ("field29","field25"), 
                          ("field29","field26"), ("field29","field27"), ("field29","field28"), ("field30","field2"), 
                          ("field30","field3"), ("field30","field4"), ("field30","field5"), ("field30","field6"), 
                          ("field30","field7"), ("field30","field8"), ("field30","field9"), ("field30","field10"), 
                          ("field30","field11"), ("field30","field12"), ("field30","field13"), ("field30","field14"), 
                          ("field30","field15"), ("field30","field16"), ("field30","field17"), ("field30","field18"), 
                          ("field30","field19"), ("field30","field20"), ("field30","field21"), ("field30","field22"), 
                          ("field30","field23"), ("field30","field24"), ("field30","field25"), ("field30","field26"), 
                          ("field30","field27"), ("field30","field28"), ("field30","field29"), ("field31","field2"), 
                          ("field31","field3"), ("field31","field4"), ("field31","field5"), ("field31","field6"), 
                          ("field31","field7"), ("field31","field8"), ("field31","field9"), ("field31","field10"), 
                          ("field31","field11"), ("field31","field12"), ("field31","field13"), ("field31","field14"), 
                          ("field31","field15"), ("field31","field16"), ("field31","field17"), ("field31","field18"), 
                          ("field31","field19"), ("field31","field20"), ("field31","field21"), ("field31","field22"), 
                          ("field31","field23"), ("field31","field24"), ("field31","field25"), ("field31","field26"), 
                          ("field31","field27"), ("field31","field28"), ("field31","field29"), ("field31","field30"), 
                          ("field32","field2"), ("field32","field3"), ("field32","field4"), ("field32","field5"), 
                          ("field32","field6"), ("field32","field7"), ("field32","field8"), ("field32","field9"), 
                          ("field32","field10"), ("field32","field11"), ("field32","field12"), ("field32","field13"), 
                          ("field32","field14"), ("field32","field15"), ("field32","field16"), ("field32","field17"), 
                          ("field32","field18"), ("field32","field19"), ("field32","field20"), ("field32","field21"), 
                          ("field32","field22"), ("field32","field23"), ("field32","field24"), ("field32","field25"), 
                          ("field32","field26"), ("field32","field27"), ("field32","field28"), ("field32","field29"), 
                          ("field32","field30"), ("field32","field31"), ("field33","field2"), ("field33","field3"), 
                          ("field33","field4"), ("field33","field5"), ("field33","field6"), ("field33","field7"), 
                          ("field33","field8"), ("field33","field9"), ("field33","field10"), ("field33","field11"), 
                          ("field33","field12"), ("field33","field13"), ("field33","field14"), ("field33","field15"), 
                          ("field33","field16"), ("field33","field17"), ("field33","field18"), ("field33","field19"), 
                          ("field33","field20"), ("field33","field21"), ("field33","field22"), ("field33","field23"), 
                          ("field33","field24"), ("field33","field25"), ("field33","field26"), ("field33","field27"), 
                          ("field33","field28"), ("field33","field29"), ("field33","field30"), ("field33","field31"), 
                          ("field33","field32"), ("field34","field2"), ("field34","field3"), ("field34","field4"), 
                          ("field34","field5"), ("field34","field6"), ("field34","field7"), ("field34","field8"), 
                          ("field34","field9"), ("field34","field10"), ("field34","field11"), ("field34","field12"), 
                          ("field34","field13"), ("field34","field14"), ("field34","field15"), ("field34","field16"), 
                          ("field34","field17"), ("field34","field18"), ("field34","field19"), ("field34","field20"), 
                          ("field34","field21"), ("field34","field22"), ("field34","field23"), ("field34","field24"), 
                          ("field34","field25"), ("field34","field26"), ("field34","field27"), ("field34","field28"), 
                          ("field34","field29"), ("field34","field30"), ("field34","field31"), ("field34","field32"), 
                          ("field34","field33"), ("field35","field2"), ("field35","field3"), ("field35","field4"), 
                          ("field35","field5"), ("field35","field6"), ("field35","field7"), ("field35","field8"), 
                          ("field35","field9"), ("field35","field10"), ("field35","field11"), ("field35","field12"), 
                          ("field35","field13"), ("field35","field14"), ("field35","field15"), ("field35","field16"), 
                          ("field35","field17"), ("field35","field18"), ("field35","field19"), ("field35","field20"), 
                          ("field35","field21"), ("field35","field22"), ("field35","field23"), ("field35","field24"), 
                          ("field35","field25"), ("field35","field26"), ("field35","field27"), ("field35","field28"), 
                          ("field35","field29"), ("field35","field30"), ("field35","field31"), ("field35","field32"), 
                          ("field35","field33"), ("field35","field34"), ("field36","field2"), ("field36","field3"), 
                          ("field36","field4"), ("field36","field5"), ("field36","field6"), ("field36","field7"), 
                          ("field36","field8"), ("field36","field9"), ("field36","field10"), ("field36","field11"), 
                          ("field36","field12"), ("field36","field13"), ("field36","field14"), ("field36","field15"), 
                          ("field36","field16"), ("field36","field17"), ("field36","field18"), ("field36","field19"), 
                          ("field36","field20"), ("field36","field21"), ("field36","field22"), ("field36","field23"), 
                          ("field36","field24"), ("field36","field25"), ("field36","field26"), ("field36","field27"), 
                          ("field36","field28"), ("field36","field29"), ("field36","field30"), ("field36","field31"), 
                          ("field36","field32"), ("field36","field33"), ("field36","field34"), ("field36","field35"), 
                          ("field37","field2"), ("field37","field3"), ("field37","field4"), ("field37","field5"), 
                          ("field37","field6"), ("field37","field7"), ("field37","field8"), ("field37","field9"), 
                          ("field37","field10"), ("field37","field11"), ("field37","field12"), ("field37","field13"), 
                          ("field37","field14"), ("field37","field15"), ("field37","field16"), ("field37","field17"), 
                          ("field37","field18"), ("field37","field19"), ("field37","field20"), ("field37","field21"), 
                          ("field37","field22"), ("field37","field23"), ("field37","field24"), ("field37","field25"), 
                          ("field37","field26"), ("field37","field27"), ("field37","field28"), ("field37","field29"), 
                          ("field37","field30"), ("field37","field31"), ("field37","field32"), ("field37","field33"), 
                          ("field37","field34"), ("field37","field35"), ("field37","field36"), ("field38","field2"), 
                          ("field38","field3"), ("field38","field4"), ("field38","field5"), ("field38","field6"), 
                          ("field38","field7"), ("field38","field8"), ("field38","field9"), ("field38","field10"), 
                          ("field38","field11"), ("field38","field12"), ("field38","field13"), ("field38","field14"), 
                          ("field38","field15"), ("field38","field16"), ("field38","field17"), ("field38","field18"), 
                          ("field38","field19"), ("field38","field20"), ("field38","field21"), ("field38","field22"), 
                          ("field38","field23"), ("field38","field24"), ("field38","field25"), ("field38","field26"), 
                          ("field38","field27"), ("field38","field28"), ("field38","field29"), ("field38","field30"), 
                          ("field38","field31"), ("field38","field32"), ("field38","field33"), ("field38","field34"), 
                          ("field38","field35"), ("field38","field36"), ("field38","field37"), ("field39","field2"), 
                          ("field39","field3"), ("field39","field4"), ("field39","field5"), ("field39","field6"), 
                          ("field39","field7"), ("field39","field8"), ("field39","field9"), ("field39","field10"), 
                          ("field39","field11"), ("field39","field12"), ("field39","field13"), ("field39","field14"), 
                          ("field39","field15"), ("field39","field16"), ("field39","field17"), ("field39","field18"), 
                          ("field39","field19"), ("field39","field20"), ("field39","field21"), ("field39","field22"), 
                          ("field39","field23"), ("field39","field24"), ("field39","field25"), ("field39","field26"), 
                          ("field39","field27"), ("field39","field28"), ("field39","field29"), ("field39","field30"), 
                          ("field39","field31"), ("field39","field32"), ("field39","field33"), ("field39","field34"), 
                          ("field39","field35"), ("field39","field36"), ("field39","field37"), ("field39","field38"), 
                          ("field40","field2"), ("field40","field3"), ("field40","field4"), ("field40","field5"), 
                          ("field40","field6"), ("field40","field7"), ("field40","field8"), ("field40","field9"), 
                          ("field40","field10"), ("field40","field11"), ("field40","field12"), ("field40","field13"), 
                          ("field40","field14"), ("field40","field15"), ("field40","field16"), ("field40","field17"), 
                          ("field40","field18"), ("field40","field19"), ("field40","field20"), ("field40","field21"), 
                          ("field40","field22"), ("field40","field23"), ("field40","field24"), ("field40","field25"), 
                          ("field40","field26"), ("field40","field27"), ("field40","field28"), ("field40","field29"), 
                          ("field40","field30"), ("field40","field31"), ("field40","field32"), ("field40","field33"), 
                          ("field40","field34"), ("field40","field35"), ("field40","field36"), ("field40","field37"), 
                          ("field40","field38"), ("field40","field39"), ("field41","field2"), ("field41","field3"), 
                          ("field41","field4"), ("field41","field5"), ("field41","field6"), ("field41","field7"), 
                          ("field41","field8"), ("field41","field9"), ("field41","field10"), ("field41","field11"), 
                          ("field41","field12"), ("field41","field13"), ("field41","field14"), ("field41","field15"), 
                          ("field41","field16"), ("field41","field17"), ("field41","field18"), ("field41","field19"), 
                          ("field41","field20"), ("field41","field21"), ("field41","field22"), ("field41","field23"), 
                          ("field41","field24"), ("field41","field25"), ("field41","field26"), ("field41","field27"), 
                          ("field41","field28"), ("field41","field29"), ("field41","field30"), ("field41","field31"), 
                          ("field41","field32"), ("field41","field33"), ("field41","field34"), ("field41","field35"), 
                          ("field41","field36"), ("field41","field37"), ("field41","field38"), ("field41","field39"), 
                          ("field41","field40"), ("field42","field2"), ("field42","field3"), ("field42","field4"), 
                          ("field42","field5"), ("field42","field6"), ("field42","field7"), ("field42","field8"), 
                          ("field42","field9"), ("field42","field10"), ("field42","field11"), ("field42","field12"), 
                          ("field42","field13"), ("field42","field14"), ("field42","field15"), ("field42","field16"), 
                          ("field42","field17"), ("field42","field18"), ("field42","field19"), ("field42","field20"), 
                          ("field42","field21"), ("field42","field22"), ("field42","field23"), ("field42","field24"), 
                          ("field42","field25"), ("field42","field26"), ("field42","field27"), ("field42","field28"), 
                          ("field42","field29"), ("field42","field30"), ("field42","field31"), ("field42","field32"), 
                          ("field42","field33"), ("field42","field34"), ("field42","field35"), ("field42","field36"), 
                          ("field42","field37"), ("field42","field38"), ("field42","field39"), ("field42","field40"), 
                          ("field42","field41"), ("field43","field2"), ("field43","field3"), ("field43","field4"), 
                          ("field43","field5"), ("field43","field6"), ("field43","field7"), ("field43","field8"), 
                          ("field43","field9"), ("field43","field10"), ("field43","field11"), ("field43","field12"), 
                          ("field43","field13"), ("field43","field14"), ("field43","field15"), ("field43","field16"), 
                          ("field43","field17"), ("field43","field18"), ("field43","field19"), ("field43","field20"), 
                          ("field43","field21"), ("field43","field22"), ("field43","field23"), ("field43","field24"), 
                          ("field43","field25"), ("field43","field26"), ("field43","field27"), ("field43","field28"), 
                          ("field43","field29"), ("field43","field30"), ("field43","field31"), ("field43","field32"), 
                          ("field43","field33"), ("field43","field34"), ("field43","field35"), ("field43","field36"), 
                          ("field43","field37"), ("field43","field38"), ("field43","field39"), ("field43","field40"), 
                          ("field43","field41"), ("field43","field42"), ("field44","field2"), ("field44","field3"), 
                          ("field44","field4"), ("field44","field5"), ("field44","field6"), ("field44","field7"), 
                          ("field44","field8"), ("field44","field9"), ("field44","field10"), ("field44","field11"), 
                          ("field44","field12"), ("field44","field13"), ("field44","field14"), ("field44","field15"), 
                          ("field44","field16"), ("field44","field17"), ("field44","field18"), ("field44","field19"), 
                          ("field44","field20"), ("field44","field21"), ("field44","field22"), ("field44","field23"), 
                          ("field44","field24"), ("field44","field25"), ("field44","field26"), ("field44","field27"), 
                          ("field44","field28"), ("field44","field29"), ("field44","field30"), ("field44","field31"), 
                          ("field44","field32"), ("field44","field33"), ("field44","field34"), ("field44","field35"), 
                          ("field44","field36"), ("field44","field37"), ("field44","field38"), ("field44","field39"), 
                          ("field44","field40"), ("field44","field41"), ("field44","field42"), ("field44","field43"), 
                          ("field45","field2"), ("field45","field3"), ("field45","field4"), ("field45","field5"), 
                          ("field45","field6"), ("field45","field7"), ("field45","field8"), ("field45","field9"), 
                          ("field45","field10"), ("field45","field11"), ("field45","field12"), ("field45","field13"), 
                          ("field45","field14"), ("field45","field15"), ("field45","field16"), ("field45","field17"), 
                          ("field45","field18"), ("field45","field19"), ("field45","field20"), ("field45","field21"), 
                          ("field45","field22"), ("field45","field23"), ("field45","field24"), ("field45","field25"), 
                          ("field45","field26"), ("field45","field27"), ("field45","field28"), ("field45","field29"), 
                          ("field45","field30"), ("field45","field31"), ("field45","field32"), ("field45","field33"), 
                          ("field45","field34"), ("field45","field35"), ("field45","field36"), ("field45","field37"), 
                          ("field45","field38"), ("field45","field39"), ("field45","field40"), ("field45","field41"), 
                          ("field45","field42"), ("field45","field43"), ("field45","field44"), ("field46","field2"), 
                          ("field46","field3"), ("field46","field4"), ("field46","field5"), ("field46","field6"), 
                          ("field46","field7"), ("field46","field8"), ("field46","field9"), ("field46","field10"), 
                          ("field46","field11"), ("field46","field12"), ("field46","field13"), ("field46","field14"), 
                          ("field46","field15"), ("field46","field16"), ("field46","field17"), ("field46","field18"), 
                          ("field46","field19"), ("field46","field20"), ("field46","field21"), ("field46","field22"), 
                          ("field46","field23"), ("field46","field24"), ("field46","field25"), ("field46","field26"), 
                          ("field46","field27"), ("field46","field28"), ("field46","field29"), ("field46","field30"), 
                          ("field46","field31"), ("field46","field32"), ("field46","field33"), ("field46","field34"), 
                          ("field46","field35"), ("field46","field36"), ("field46","field37"), ("field46","field38"), 
                          ("field46","field39"), ("field46","field40"), ("field46","field41"), ("field46","field42"), 
                          ("field46","field43"), ("field46","field44"), ("field46","field45"), ("field47","field2"), 
                          ("field47","field3"), ("field47","field4"), ("field47","field5"), ("field47","field6"), 
                          ("field47","field7"), ("field47","field8"), ("field47","field9"), ("field47","field10"), 
                          ("field47","field11"), ("field47","field12"), ("field47","field13"), ("field47","field14"), 
                          ("field47","field15"), ("field47","field16"), ("field47","field17"), ("field47","field18"), 
                          ("field47","field19"), ("field47","field20"), ("field47","field21"), ("field47","field22"), 
                          ("field47","field23"), ("field47","field24"), ("field47","field25"), ("field47","field26"), 
                          ("field47","field27"), ("field47","field28"), ("field47","field29"), ("field47","field30"), 
                          ("field47","field31"), ("field47","field32"), ("field47","field33"), ("field47","field34"), 
                          ("field47","field35"), ("field47","field36"), ("field47","field37"), ("field47","field38"), 
                          ("field47","field39"), ("field47","field40"), ("field47","field41"), ("field47","field42"), 
                          ("field47","field43"), ("field47","field44"), ("field47","field45"), ("field47","field46"), 
                          ("field48","field2"), ("field48","field3"), ("field48","field4"), ("field48","field5"), 
                          ("field48","field6"), ("field48","field7"), ("field48","field8"), ("field48","field9"), 
                          ("field48","field10"), ("field48","field11"), ("field48","field12"), ("field48","field13"), 
                          ("field48","field14"), ("field48","field15"), ("field48","field16"), ("field48","field17"), 
                          ("field48","field18"), ("field48","field19"), ("field48","field20"), ("field48","field21"), 
                          ("field48","field22"), ("field48","field23"), ("field48","field24"), ("field48","field25"), 
                          ("field48","field26"), ("field48","field27"), ("field48","field28"), ("field48","field29"), 
                          ("field48","field30"), ("field48","field31"), ("field48","field32"), ("field48","field33"), 
                          ("field48","field34"), ("field48","field35"), ("field48","field36"), ("field48","field37"), 
                          ("field48","field38"), ("field48","field39"), ("field48","field40"), ("field48","field41"), 
                          ("field48","field42"), ("field48","field43"), ("field48","field44"), ("field48","field45"), 
                          ("field48","field46"), ("field48","field47"), ("field49","field2"), ("field49","field3"), 
                          ("field49","field4"), ("field49","field5"), ("field49","field6"), ("field49","field7"), 
                          ("field49","field8"), ("field49","field9"), ("field49","field10"), ("field49","field11"), 
                          ("field49","field12"), ("field49","field13"), ("field49","field14"), ("field49","field15"), 
                          ("field49","field16"), ("field49","field17"), ("field49","field18"), ("field49","field19"), 
                          ("field49","field20"), ("field49","field21"), ("field49","field22"), ("field49","field23"), 
                          ("field49","field24"), ("field49","field25"), ("field49","field26"), ("field49","field27"), 
                          ("field49","field28"), ("field49","field29"), ("field49","field30"), ("field49","field31"), 
                          ("field49","field32"), ("field49","field33"), ("field49","field34"), ("field49","field35"), 
                          ("field49","field36"), ("field49","field37"), ("field49","field38"), ("field49","field39"), 
                          ("field49","field40"), ("field49","field41"), ("field49","field42"), ("field49","field43"), 
                          ("field49","field44"), ("field49","field45"), ("field49","field46"), ("field49","field47"), 
                          ("field49","field48"), ("field50","field2"), ("field50","field3"), ("field50","field4"), 
                          ("field50","field5"), ("field50","field6"), ("field50","field7"), ("field50","field8"), 
                          ("field50","field9"), ("field50","field10"), ("field50","field11"), ("field50","field12"), 
                          ("field50","field13"), ("field50","field14"), ("field50","field15"), ("field50","field16"), 
                          ("field50","field17"), ("field50","field18"), ("field50","field19"), ("field50","field20"), 
                          ("field50","field21"), ("field50","field22"), ("field50","field23"), ("field50","field24"), 
                          ("field50","field25"), ("field50","field26"), ("field50","field27"), ("field50","field28"), 
                          ("field50","field29"), ("field50","field30"), ("field50","field31"), ("field50","field32"), 
                          ("field50","field33"), ("field50","field34"), ("field50","field35"), ("field50","field36"), 
                          ("field50","field37"), ("field50","field38"), ("field50","field39"), ("field50","field40"), 
                          ("field50","field41"), ("field50","field42"), ("field50","field43"), ("field50","field44"), 
                          ("field50","field45"), ("field50","field46"), ("field50","field47"), ("field50","field48"), 
                          ("field50","field49"), ("field2","field1"), ("field3","field1"), ("field4","field1"), 
                          ("field5","field1"), ("field6","field1"), ("field7","field1"), ("field8","field1"), 
                          ("field9","field1"), ("field10","field1"), ("field11","field1"), ("field12","field1"),
                          ("field13","field1"), ("field14","field1"), ("field15","field1"), ("field16","field1"), 
                          ("field17","field1"), ("field18","field1"), ("field19","field1"), ("field20","field1"), 
                          ("field21","field1"), ("field22","field1"), ("field23","field1"), ("field24","field1"), 
                          ("field25","field1"), ("field26","field1"), ("field27","field1"), ("field28","field1"), 
                          ("field29","field1"), ("field30","field1"), ("field31","field1"), ("field32","field1"), 
                          ("field33","field1"), ("field34","field1"), ("field35","field1"), ("field36","field1"), 
                          ("field37","field1"), ("field38","field1"), ("field39","field1"), ("field40","field1"), 
                          ("field41","field1"), ("field42","field1"), ("field43","field1"), ("field44","field1"), 
                          ("field45","field1"), ("field46","field1"), ("field47","field1"), ("field48","field1"), 
                          ("field49","field1"), ("field50","field1")))
                      .setTrimBlanks("TRIM_BOTH")
                      .setUseTimeVarBinning(true)      
                      .setFieldRoleHandling("conform")
                      .setCustomPctlAcc("none")
                      .setOutlierDetectionMethod("none")      
                      .setCalcBiDataPrepStats(true)
                      .setUseSupervisedMerging(false)
                      .setUseFeatureSelection("none")
                      .setUseMissingValueHandling(false)
                      .setUseEqualFreqBinning(false)
                      .setZeroInflationDetection(false)
                      .setZeroInflationHandling(false) 
                      .setIdentifyExtremeOutliers(false)
                      .setDataInterestingness(false)      
                      .setOutParams("all")

    val Score2 = estimatorDE2.fit(cached).asInstanceOf[DescriptivesModel]
    // Download the model file for the second Data Exploration   
    downloadDEXML(caseName, Score2, hdfsDownload)
    
    // The final end reading follows the second downloadDEXML call. That call receives the same
    // caseName and hdfsDownload as the first one, and only the model argument differs. Span three
    // thus covers building, fitting and writing, the same shape as the other two spans.
    end = timer
    // This is the last statement of main. The third span is recorded under the " DE second round"
    // suffix, and nothing follows it, so this method records no further time and makes no further
    // calls after it.
    recordTime(end - start, s"${caseName} DE second round")
  }
}
