/*
 * Checks how the perf harness reads data that has missing values, using one local Spark context
 * shared by the class. CSV tests hand AcPerf.transFormDF a frame of string columns, as Spark's CSV
 * reader gives them, plus a target schema, and compare the typed rows it returns. The ASBF test
 * writes a file with AsbfWriter and reads it back with ReadDataAndDataModel.readAsbfData. The
 * PER_CLASS lifecycle lets BeforeAll and AfterAll be instance methods, so the context starts once
 * and stops after the last test.
 */
package com.qualara.ac.perf

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.sql.Timestamp
import java.util.Properties

import com.qualara.ae.asbfwriter.AsbfWriter
import com.qualara.datamodel.DataModel
import com.qualara.datarecord._
import org.apache.spark.sql.types.{StringType, StructField, StructType, TimestampType}
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/**
 * The harness reads records with missing values from CSV ("", "$null$", "." are missing) and from
 * ASBF (null values) as rows with nulls, typed by the data model.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecordParsingTest {

  private var sc: SparkContext = _
  private var sqlContext: SQLContext = _
  /**
   * With PER_CLASS there is one test instance, so this temporary folder is created once and shared
   * by all tests; nothing here removes it.
   */
  private val folder = Files.createTempDirectory("perf-parse").toFile
  /**
   * The model has a string, a real and an integer field. Its derived schema maps them to the
   * String, Double and Long values seen in the expected rows.
   */
  private val DM = "<DataModel><Fields><Field name=\"name\" storage=\"string\" measure=\"nominal\"/>" +
    "<Field name=\"amount\" storage=\"real\" measure=\"continuous\"/>" +
    "<Field name=\"count\" storage=\"integer\" measure=\"continuous\"/></Fields></DataModel>"

  @BeforeAll
  def startSpark(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("RecordParsingTest")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false"))
    sqlContext = new SQLContext(sc)
  }

  @AfterAll
  def stopSpark(): Unit = sc.stop()

  /**
   * Writes the text as UTF-8 under the given name in folder, replacing any earlier file, and
   * returns the path for readers that take a path.
   */
  private def write(name: String, text: String): String = {
    val f = new File(folder, name)
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f.getPath
  }

  /** The text columns of CSV lines, as Spark's CSV reader gives them, typed by the data model. */
  @Test
  def csvMissingValuesBecomeNulls(): Unit = {
    val text = StructType(Seq("_c0", "_c1", "_c2").map(StructField(_, StringType)))
    // Row b uses "$null$" and "." as missing markers. The third row has an empty name, which is
    // also missing, while "7" parses to 7L.
    val lines = sqlContext.createDataFrame(sc.parallelize(Seq(Row("a", "1.5", "3"), Row("b", "$null$", "."), Row("", ".", "7"))), text)
    val schema = ReadDataAndDataModel.getSchemaFromDataModel(write("dm.xml", DM))
    val df = new AcPerf().transFormDF(lines, schema, CsvPara(), sqlContext)
    assertEquals(List(Row("a", 1.5, 3L), Row("b", null, null), Row(null, null, 7L)), df.collect().toList)
  }

  /** The digits after the seconds' dot are a fraction of a second: ".5" is half a second. */
  @Test
  def csvTimestampFractionIsPartOfASecond(): Unit = {
    val text = StructType(Seq(StructField("_c0", StringType)))
    val lines = sqlContext.createDataFrame(sc.parallelize(Seq(Row("2015-12-31T08:05:09.5"))), text)
    val schema = StructType(Seq(StructField("at", TimestampType)))
    val df = new AcPerf().transFormDF(lines, schema, CsvPara(), sqlContext)
    // Timestamp.valueOf reads ".5" as 500 milliseconds, so an input parsed as 5 milliseconds or 5
    // nanoseconds would not be equal.
    assertEquals(List(Row(Timestamp.valueOf("2015-12-31 08:05:09.5"))), df.collect().toList)
  }

  @Test
  def asbfNullValuesBecomeNulls(): Unit = {
    val dm = new DataModel
    dm.fromXMLString(DM)
    val file = new File(folder, "data.asbf")
    val writer = new AsbfWriter
    // An empty Properties passes no writer options.
    writer.init(new FileOutputStream(file), dm, new Properties)
    for (values <- Seq(Array[DataVal](new StringVal("a"), new RealVal(1.5), new IntVal(3)),
      Array[DataVal](StringVal.makeNull(), RealVal.makeNull(), new IntVal(7))))
      // The anonymous Record serves fields straight from the values array, so getNumFields must
      // equal its length.
      writer.write(new Record {
        override def getField(index: Int): DataVal = values(index)

        override def getNumFields: Int = values.length
      })
    // The writer is closed before the file is read back.
    writer.close()
    val df = ReadDataAndDataModel.readAsbfData(file.getPath, false, sqlContext)
    assertEquals(List("name", "amount", "count"), df.schema.fieldNames.toList)
    // A first action must leave the rows for the next one.
    assertEquals(2L, df.count())
    // The makeNull values for the string and real fields read back as nulls, while the integer 7
    // comes back as a Long.
    assertEquals(List(Row("a", 1.5, 3L), Row(null, null, 7L)), df.collect().toList)
  }
}
