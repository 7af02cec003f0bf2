/*
 * Checks that a director run through AFController on a local three-thread Spark gives the same
 * data results as DirectorRunner run in-process. Sales tuples become a record channel, which is
 * wrapped with fixed aggregate parameters into a DirectorWork. The DATA results of each run are
 * reduced to channel names and rows of plain values, and then compared. A Spark listener counts
 * finished tasks, so one test can also confirm that Spark did the work.
 */
package com.ibm.spss.afdirectors

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConversions._

import com.ibm.json.java.JSONObject
import com.qualara.ac.acbase.json.JsonParamConvertor
import com.qualara.ae.spark.SparkTaskJobsTest
import com.qualara.analyticframework.api.parameters.Parameters
import com.qualara.analyticframework.api.pull.{RecordChannel, RecordIterator}
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result.ResultType
import com.qualara.analyticframework.directorrunner.{DirectorRunner, RegistryPluginProvider}
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.datamodel.{DataModel, Field, Fields, Measure, Role, Storage}
import com.qualara.datarecord.{DataVal, IntVal, RealVal, Record, StringVal}
import com.qualara.utilities.path.Path
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.scheduler.{SparkListener, SparkListenerTaskEnd}
import org.apache.spark.sql.SQLContext
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/**
 * A director run through AFController on a local Spark gives what the in-process executor gives
 * (aggregate; a task-parallel plan whose mappers share the data source).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AFControllerSparkTest {

  /**
   * Set by startSpark and stopped by stopSpark; the per-class lifecycle lets those hooks be
   * instance methods.
   */
  private var sc: SparkContext = _
  private var sqlContext: SQLContext = _
  /**
   * Shared by all tests, so a test compares against the count it read before it ran.
   */
  private val tasks = new AtomicInteger()

  @BeforeAll
  def startSpark(): Unit = {
    // Driver host and bind address are fixed to loopback and the web UI is off; local[3] gives
    // three worker threads.
    sc = new SparkContext(new SparkConf().setMaster("local[3]").setAppName("AFControllerSparkTest")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false"))
    sc.addSparkListener(new SparkListener {
      override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = tasks.incrementAndGet()
    })
    sqlContext = new SQLContext(sc)
  }

  @AfterAll
  def stopSpark(): Unit = sc.stop()

  /**
   * Group by region, then count, sum and mean of sales, min and max of units, and the 50th
   * percentile of sales.
   */
  private val PARAMS = "{\"output\": [{\"input\": \"region\", \"function\": \"key\"}, {\"function\": \"count\"}," +
    "{\"input\": \"sales\", \"function\": \"sum\"}, {\"input\": \"sales\", \"function\": \"mean\"}," +
    "{\"input\": \"units\", \"function\": \"min\"}, {\"input\": \"units\", \"function\": \"max\"}," +
    "{\"input\": \"sales\", \"function\": \"percentile\", \"centile\": 50}]}"

  private val SALES = List(("North", "apples", 120.5, 3L), ("South", "apples", 200.0, 5L), ("North", "pears", 80.0, 2L),
    ("South", "plums", 50.5, 1L), ("South", "pears", 149.5, 4L), ("East", "plums", 10.0, 7L), ("East", "apples", 30.0, 1L))

  private def channel(rows: List[(String, String, Double, Long)]): RecordChannel = {
    val dm = new DataModel.Builder().setFields(new Fields.Builder()
      .addField(new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT))
      .addField(new Field("product", Measure.NOMINAL, Storage.STRING, Role.INPUT))
      .addField(new Field("sales", Measure.CONTINUOUS, Storage.REAL, Role.INPUT))
      .addField(new Field("units", Measure.CONTINUOUS, Storage.INT, Role.INPUT)).build()).build()
    val records: List[Record] = rows.map { case (r, p, s, u) =>
      val values = Array[DataVal](new StringVal(r), new StringVal(p), new RealVal(s), new IntVal(u))
      new Record {
        override def getField(index: Int): DataVal = values(index)

        override def getNumFields: Int = values.length
      }
    }
    new RecordChannel {
      override def getName: String = "sales"

      override def getDataModel: DataModel = dm

      // Each call starts a fresh pass over the same records, so the channel can be read more than
      // once.
      override def getRecordIterator: RecordIterator = new RecordIterator {
        private val it = records.iterator

        override def hasNext: Boolean = it.hasNext

        override def next(): Record = it.next()

        override def getProgress: Float = 0f
      }
    }
  }

  /**
   * Each call creates a new temporary context folder, so two runs never share one.
   */
  private def work(rows: List[(String, String, Double, Long)]): DirectorWork =
    new DirectorWork("aggregate", "director", JsonParamConvertor.json2Params(JSONObject.parse(PARAMS)), channel(rows), null,
      new Path(Files.createTempDirectory("afc-test").toFile.getAbsolutePath))

  /** Each data result as its name and rows of underlying values. */
  private def rows(results: DirectorExecutionResults): List[(String, List[List[Any]])] =
    // Only DATA results are kept, and each is paired with its location.
    results.iterator.toList.filter(_.getType == ResultType.DATA).map { r =>
      val it = r.asRecordChannel.getRecordIterator
      var out: List[List[Any]] = Nil
      while (it.hasNext) {
        val rec = it.next()
        // Rows are prepended and reversed afterwards, so they keep the iterator's order.
        out ::= (0 until rec.getNumFields).map(i => rec.getField(i).getUnderlyingValue).toList
      }
      (r.getLocation, out.reverse)
    }

  private def onSpark(rowsIn: List[(String, String, Double, Long)]): List[(String, List[List[Any]])] = {
    val runner = new DirectorRunner()
    try rows(AFController.executeDirector(work(rowsIn))(runner, sqlContext)) finally runner.terminate()
  }

  private def inProcess(rowsIn: List[(String, String, Double, Long)]): List[(String, List[List[Any]])] = {
    val runner = new DirectorRunner()
    try rows(runner.run(work(rowsIn))) finally runner.terminate()
  }

  @Test
  def aggregateOnSparkGivesTheInProcessNumbers(): Unit = {
    val before = tasks.get
    val spark = onSpark(SALES)
    // East: sales 10.0 + 30.0 = 40.0, with mean and median 20.0 and units 1 to 7. North: 120.5 +
    // 80.0 = 200.5, with mean and median 100.25. South: 200.0 + 50.5 + 149.5 = 400.0, with median
    // 149.5 and units 1 to 5.
    assertEquals(List(("ARRecordChannel", List(
      List("East", 2L, 40.0, 20.0, 1L, 7L, 20.0),
      List("North", 2L, 200.5, 100.25, 2L, 3L, 100.25),
      List("South", 3L, 400.0, 400.0 / 3, 1L, 5L, 149.5)))), spark)
    // The Spark result must also equal the in-process one, row order included.
    assertEquals(inProcess(SALES), spark)
    // Spark's listener bus reports tasks asynchronously
    val deadline = System.currentTimeMillis + 10000
    // Polls every 50 ms for up to ten seconds until the count moves past its earlier value.
    while (tasks.get == before && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertTrue(tasks.get > before, "no Spark task ran")
  }

  @Test
  def taskParallelMappersEachReadTheWholeInput(): Unit = {
    // Registers the test plugin so the registry can resolve the sparktest module and its tasks
    // director.
    RegistryPluginProvider.get().register(classOf[SparkTaskJobsTest.Tasks])
    // This is a def, not a val, so each use builds a fresh DirectorWork with its own folder;
    // inside this method it hides the task counter field.
    def tasks = new DirectorWork("sparktest", "tasks", new Parameters(), channel(SALES), null,
      new Path(Files.createTempDirectory("afc-test").toFile.getAbsolutePath))
    val runner = new DirectorRunner()
    // Sorted by name, the expected sizes are 3 rows and 21 rows, which is seven records times
    // three tasks.
    val spark = try rows(AFController.executeDirector(tasks)(runner, sqlContext)) finally runner.terminate()
    // each of the three tasks passes the records on with its instruction
    assertEquals(List(3, 3 * SALES.size), spark.sortBy(_._1).map(_._2.size))
    // Both sides are sorted by channel name, so names and row contents are compared but not
    // channel order.
    val inProcess = new DirectorRunner()
    assertEquals(try rows(inProcess.run(tasks)).sortBy(_._1) finally inProcess.terminate(), spark.sortBy(_._1))
  }

  @Test
  def emptyInputGivesAnEmptyResult(): Unit = {
    val spark = onSpark(Nil)
    assertEquals(List(("ARRecordChannel", Nil)), spark)
    assertEquals(inProcess(Nil), spark)
  }
}
