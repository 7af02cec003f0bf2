package com.ibm.spss.ml.datapreparation

import java.util.UUID

import scala.collection.JavaConversions._

import com.ibm.json.java.{JSONArray, JSONObject}
import com.ibm.spss.afdirectors.AFController
import com.ibm.spss.datamodel.implicits.DataModelImplicits._
import com.ibm.spss.datarecord.rec.SerializableRecordSet
import com.ibm.spss.datarecord.translator.DataRecordTranslator
import com.ibm.spss.ml.common.Container
import com.qualara.ac.acbase.json.JsonParamConvertor
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result.ResultType
import com.qualara.analyticframework.directorrunner.DirectorRunner
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.utilities.io.IOUtils
import com.qualara.utilities.path.Path
import org.apache.hadoop.fs.FileSystem
import org.apache.spark.sql.DataFrame

/**
 * Fits the wrappers: runs a director of the program over the records of a data frame through
 * AFController on the data frame's Spark, and hands back the containers it wrote.
 */
private[datapreparation] object DirectorFit {

  def apply(moduleId: String, directorId: String, params: JSONObject, df: DataFrame): Seq[Container] = {
    val dm = df.dataModel
    val records = df.collect().map(r => DataRecordTranslator.toRecord(r, dm))
    val input = new SerializableRecordSet(records, dm.toXmlString).getRecordChannel("data")
    // The tasks leave their parts in the context folder, on Spark's default file system.
    val folder = "/tmp/" + directorId + "-" + UUID.randomUUID
    val work = new DirectorWork(moduleId, directorId, JsonParamConvertor.json2Params(params), input, null, new Path(folder))
    val runner = new DirectorRunner()
    try {
      val results = AFController.executeDirector(work)(runner, df.sqlContext)
      results.iterator.toList.filter(_.getType == ResultType.CONTAINER).flatMap { r =>
        val it = r.asContainerChannel.getContainerIterator
        Iterator.continually(it).takeWhile(_.hasNext).map(_.next)
          .map(c => new Container(r.getLocation, IOUtils.toRawBytes(c.asInputStream))).toList
      }
    } finally {
      runner.terminate()
      FileSystem.get(df.sqlContext.sparkContext.hadoopConfiguration).delete(new org.apache.hadoop.fs.Path(folder), true)
    }
  }

  /** A JSON array of the values. */
  def list(values: Seq[_]): JSONArray = {
    val a = new JSONArray
    values.foreach(v => a.asInstanceOf[java.util.List[Any]].add(v))
    a
  }

  /** Sets the member of the JSON object. */
  def put(o: JSONObject, name: String, value: Any): Unit = o.asInstanceOf[java.util.Map[String, Any]].put(name, value)
}
