/*
 * Fits the Descriptives wrapper on a local Spark data frame typed by an XML data model, then
 * inspects the fitted model's input containers. The containers must hold a PMML.xml entry and a
 * StatXML.xml. That StatXML's summary for the sales field must report the right valid count,
 * missing count and mean. The context is stopped in finally whatever the outcome.
 */
package com.ibm.spss.ml.datapreparation

import com.ibm.spss.datamodel.implicits.DataModelImplicits._
import com.qualara.datamodel.DataModel
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/**
 * The descriptives wrapper fits through AFController on a local Spark: its StatXML counts and
 * averages the records of the data frame.
 */
class DescriptivesFitTest {

  @Test
  def fitGivesTheCountAndMeanOfTheDataFrame(): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("DescriptivesFitTest")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false"))
    try {
      val dm = new DataModel
      dm.fromXMLString("<DataModel><Fields><Field name=\"region\" storage=\"string\" measure=\"nominal\"/>" +
        "<Field name=\"sales\" storage=\"real\" measure=\"continuous\"/></Fields></DataModel>")
      val sales = Seq(120.5, 200.0, 80.0, 50.5, 149.5, 10.0)
      // Regions alternate North and South by index. The added East row has a null sales value, so
      // sales has 6 valid values and 1 missing.
      val rows = sales.zipWithIndex.map { case (s, i) => Row(if (i % 2 == 0) "North" else "South", s) } :+ Row("East", null)
      val sqlContext = new SQLContext(sc)
      // toSchema comes from DataModelImplicits; it types the rows as a string and a double column
      // to match the model.
      val df = sqlContext.createDataFrame(sc.parallelize(rows), dm.toSchema)

      val model = Descriptives().setInputFieldList(Array("region", "sales")).setOutParams("all").fit(df)

      assertTrue(model.inputContainers.flatMap(_.containerEntriesNames).contains("PMML.xml"))
      val stat = model.inputContainers.flatMap(_.containerEntry("StatXML.xml")).head.stringContent
      // Cutting the text at the sales FieldSummary keeps the following checks from matching the
      // region summary's attributes.
      val summary = stat.substring(stat.indexOf("<FieldSummary fieldName=\"sales\""))
      assertTrue(summary.contains("validCount=\"6\" missingCount=\"1\""), summary.take(200))
      // Takes the first mean attribute after that cut. The expected value is 610.5 / 6 = 101.75,
      // since the null row is left out.
      val mean = "mean=\"([^\"]+)\"".r.findFirstMatchIn(summary).get.group(1).toDouble
      assertEquals(sales.sum / sales.size, mean, 1e-9)
    } finally sc.stop()
  }
}
