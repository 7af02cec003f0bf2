/*
 * Collects helpers for Spark code: directory and file handling on local disk and Hadoop file
 * systems, parsing date and time strings into java.sql values, loading CSV or ASBF data and Spark
 * schemas from DataModel XML, and turning JSON parameters into Scala and Java collections.
 * toTimestamp splits one value into a date part and a time part, parses them with toDate and
 * toTime2, and rebuilds a Timestamp from the results. The JSON helpers are recursive:
 * resolveObject and resolveArray probe a key or index with typed getters, and makeParameters or
 * makeParametersForTS dispatch on the type found. For nested arrays, makeParametersForTS hands off
 * to makeArray, makeArrayObject, makeObject and makeCommonArray. ReadDataAndDataModel keeps one
 * Hadoop Configuration that its HDFS schema read shares.
 */
package com.qualara.ac.perf

import java.io.{File, FileInputStream, StringReader}
import java.net.URI
import java.sql.{Date, Time, Timestamp}
import java.util

import com.ibm.spss.datamodel.implicits.DataModelImplicits
import com.qualara.json.{JArray, JObject, JsonDeflater}
import com.qualara.datamodel.DataModel
import com.qualara.utilities.io.IOUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.collection.mutable.ListBuffer
import scala.io.Source

/**
 * File system helpers that check for existence first, so repeated calls on a path that already
 * exists do nothing.
 */
object IOUtilis0 {

  /**
   * Builds parents before children by recursing on the text before the last '/': for "a/b/c" it
   * handles "a" first, then "a/b", then "a/b/c". An existing folder returns at once and ends the
   * recursion.
   */
  def createDirectory(folderName: String): Unit = {
    if (new File(folderName).exists()) {
      return
    }

    // A name without '/' has no parent to create, so the recursion stops there.
    val i: Int = folderName.lastIndexOf('/')
    if (i != -1) {
      val subFolder: String = folderName.substring(0, i)
      createDirectory(subFolder)
    }

    // The recursion may already have created the folder when the name ends with '/', so false from
    // mkdirs means creation failed only when the folder is still missing.
    if (!new File(folderName).mkdirs() && !new File(folderName).isDirectory) {
      throw new RuntimeException("Error creating directory: " + folderName)
    }
  }

  /**
   * Creates the Hadoop path only when it is absent; an existing path is left untouched.
   */
  def makeDir(fs: FileSystem, datapath: Path): Unit = {
    if (!fs.exists(datapath)) fs.mkdirs(datapath)
  }

  def removeFile(fs: FileSystem, datapath: Path): Unit = {
    if (fs.exists(datapath)) fs.delete(datapath)
  }

  /**
   * Uploads the local file to the target path only when the target is absent, so an existing
   * target is kept as it is rather than overwritten.
   */
  def copyBytes(fs: FileSystem, local: String, hdfs: String, size: Int): Unit = {
    if (fs.exists(new Path(hdfs))) {
      return
    } else {
      fs.copyFromLocalFile(new Path(local), new Path(hdfs))
    }
  }
}

object DateTime extends Serializable {

  private final val serialVersionUID = 1335447774L

  /** **********************************************************************
   * Function toDate(s,sep,format)
   * convert strint format to Date format
   * param:
   * s: input value
   * sep: separator
   * format: yyyy-MM-dd, yyyy-ww, QQQ yyyy, ddMMyyyy
   * example:
   * 1, val s1="2014-3-1"
   * val t=toDate(s1,"-","yyyy-MM-dd")
   * 2, val s3="Q4 2014"
   * val t=toDate(s3," ","QQQ yyyy")
   */
  def toDate(s: String, sep: String, format: String): java.sql.Date = {
    // Splits on sep and matches the field list against the layout the format names; any other
    // field count, like an unknown format, yields new Date(0) instead of throwing.
    val str: Array[String] = s.split(sep)
    format match {
      case "yyyy-mm-dd" | "yyyy-MM-dd" => str.toList match {
        case y :: m :: d :: Nil => Date.valueOf(y.toDouble.toInt + "-" + m.toDouble.toInt + "-" + d.toDouble.toInt)
        case _ => new Date(0l)
      }
      case "MM/dd/yyyy" => str.toList match {
        case m :: d :: y :: Nil => Date.valueOf(y.toInt + "-" + m.toInt + "-" + d.toInt)
        case _ => new Date(0l)
      }
      // Expects a three-letter month token in title case: "01-Mar-2014" with sep "-" gives
      // 2014-3-1. A month token outside Jan to Dec throws MatchError, since the inner match has no
      // default case.
      case "ddMMyyyy" | "dd-MM-yyyy" => str.toList match {
        case d :: m :: y :: Nil => m match {
          case "Jan" => Date.valueOf(y.toInt + "-" + 1 + "-" + d.toInt)
          case "Feb" => Date.valueOf(y.toInt + "-" + 2 + "-" + d.toInt)
          case "Mar" => Date.valueOf(y.toInt + "-" + 3 + "-" + d.toInt)
          case "Apr" => Date.valueOf(y.toInt + "-" + 4 + "-" + d.toInt)
          case "May" => Date.valueOf(y.toInt + "-" + 5 + "-" + d.toInt)
          case "Jun" => Date.valueOf(y.toInt + "-" + 6 + "-" + d.toInt)
          case "Jul" => Date.valueOf(y.toInt + "-" + 7 + "-" + d.toInt)
          case "Aug" => Date.valueOf(y.toInt + "-" + 8 + "-" + d.toInt)
          case "Sep" => Date.valueOf(y.toInt + "-" + 9 + "-" + d.toInt)
          case "Oct" => Date.valueOf(y.toInt + "-" + 10 + "-" + d.toInt)
          case "Nov" => Date.valueOf(y.toInt + "-" + 11 + "-" + d.toInt)
          case "Dec" => Date.valueOf(y.toInt + "-" + 12 + "-" + d.toInt)
        }
        case _ => new Date(0l)
      }
      case "dd/MM/yyyy" => str.toList match {
        case d :: m :: y :: Nil => Date.valueOf(y.toInt + "-" + m.toInt + "-" + d.toInt)
        case _ => new Date(0l)
      }
      // The two-digit year is prefixed with "20": "3/1/14" with sep "/" gives 2014-3-1.
      case "MM/dd/yy" => str.toList match {
        case m :: d :: y :: Nil =>
          println("--->yy:" + ("20" + y).toInt)
          println("--->MM:" + m.toInt)
          println("--->dd:" + d.toInt)
          Date.valueOf(("20" + y).toInt + "-" + m.toInt + "-" + d.toInt)
        case _ => new Date(0l)
      }
      case "yyyy-ww" => str.toList match {
        case y :: w :: Nil => ???
        case _ => new Date(0l)
      }
      // Has no day field, so the first day of the month is used: "2014-3" gives 2014-3-1.
      case "yyyy-mm" => str.toList match {
        case y :: m :: Nil => Date.valueOf(y.toInt + "-" + m.toInt + "-1")
        case _ => new Date(0l)
      }
      // A quarter maps to its first day: "Q4 2014" with sep " " gives 2014-10-1. Quarter tokens
      // other than Q1 to Q4 throw MatchError.
      case "QQQ yyyy" => str.toList match {
        case q :: y :: Nil => q match {
          case "Q1" => Date.valueOf(y.toInt + "-" + 1 + "-" + 1)
          case "Q2" => Date.valueOf(y.toInt + "-" + 4 + "-" + 1)
          case "Q3" => Date.valueOf(y.toInt + "-" + 7 + "-" + 1)
          case "Q4" => Date.valueOf(y.toInt + "-" + 10 + "-" + 1)
        }
        case _ => new Date(0l)
      }
      // Accepts upper-case or title-case month tokens and gives the first of that month: "MAR
      // 2014" becomes 2014-3-1.
      case "MMM yyyy" => str.toList match {
        case m :: y :: Nil => m match {
          case "JAN" | "Jan" => Date.valueOf(y.toInt + "-" + 1 + "-" + 1)
          case "FEB" | "Feb" => Date.valueOf(y.toInt + "-" + 2 + "-" + 1)
          case "MAR" | "Mar" => Date.valueOf(y.toInt + "-" + 3 + "-" + 1)
          case "APR" | "Apr" => Date.valueOf(y.toInt + "-" + 4 + "-" + 1)
          case "MAY" | "May" => Date.valueOf(y.toInt + "-" + 5 + "-" + 1)
          case "JUN" | "Jun" => Date.valueOf(y.toInt + "-" + 6 + "-" + 1)
          case "JUL" | "Jul" => Date.valueOf(y.toInt + "-" + 7 + "-" + 1)
          case "AUG" | "Aug" => Date.valueOf(y.toInt + "-" + 8 + "-" + 1)
          case "SEP" | "Sep" => Date.valueOf(y.toInt + "-" + 9 + "-" + 1)
          case "OCT" | "Oct" => Date.valueOf(y.toInt + "-" + 10 + "-" + 1)
          case "NOV" | "Nov" => Date.valueOf(y.toInt + "-" + 11 + "-" + 1)
          case "DEC" | "Dec" => Date.valueOf(y.toInt + "-" + 12 + "-" + 1)
        }
        case _ => new Date(0l)
      }
      case _ => new Date(0l);
    }
  }

  /** **********************************************************************
   * Function toTime(s,sep,format)
   * convert strint format to timestamp_seconds
   * param:
   * s: input value (can't contain "AM" "PM")
   * sep: separator
   * format: hh:mm:ss, HHmmss
   * example:
   * 1, val s4="02:02:02"
   * val t=toTime(s4,":","hh:mm:ss")
   * 2, val s5="080910"
   * val t=toTime(s5," ","HHmmss")
   * warn:
   * 1, It returns seconds*1000
   * 2, It can't parse "AM" "PM"
   */
  def toTime(s: String, sep: String, format: String): Timestamp = {
    // Each result is milliseconds counted from the epoch, built by turning hours, minutes and
    // seconds into seconds and then multiplying by 1000.
    val str: Array[String] = s.split(sep)
    format match {
      // zero time zone
      case "hh:mm:ss" | "HH:MM:SS" => str.toList match {
        // "02:02:02" gives (7200 + 120 + 2) * 1000 = 7322000 ms.
        case hh :: mm :: ss :: Nil => new Timestamp(((hh.toInt * 60 * 60) + (mm.toInt * 60) + ss.toInt) * 1000)
        case _ => new Timestamp(0l)
      }
      // The whole first field is read as one number and split by place value: "080910" gives t =
      // 80910, hh = 8, mm = 910 / 100 = 9, ss = 10, so the result is (28800 + 540 + 10) * 1000 =
      // 29350000 ms.
      case "HHmmss" =>
        var t: Long = str(0).toLong
        var hh = t / 10000
        var mm = (t - hh * 10000) / 100
        var ss = t - hh * 10000 - mm * 100
        new Timestamp(((hh.toInt * 60 * 60) + (mm.toInt * 60) + ss.toInt) * 1000)

      // Parses the part before the first dot with the "hh:mm:ss" case, then adds the fraction:
      // "01:00:00.25" gives 3600000 + 250 = 3600250 ms.
      case "hh:mm:ss.ss" =>
        val t: String = s.substring(0, s.indexOf("."))
        val time: Timestamp = toTime(t, ":", "hh:mm:ss")
        // The digits after the dot are a fraction of a second, so ".5" and ".500" both add 500 ms.
        new Timestamp(time.getTime + math.round(("0." + s.substring(s.indexOf(".") + 1)).toDouble * 1000))

      case _ => ???
    }
  }

  /**
   * Trims the input before splitting and returns a java.sql.Time through Time.valueOf.
   */
  def toTime2(s: String, sep: String, format: String): Time = {
    val str: Array[String] = s.trim.split(sep)
    format match {
      case "hh:mm:ss" => str.toList match {
        case hh :: mm :: ss :: Nil => Time.valueOf(hh.toInt + ":" + mm.toInt + ":" + ss.toInt)
        case _ => ???
      }
      // Seconds are filled in as 0: "08:30" becomes Time.valueOf("8:30:0").
      case "HH:mm" => str.toList match {
        case hh :: mm :: Nil => Time.valueOf(hh.toInt + ":" + mm.toInt + ":" + 0)
        case _ => ???
      }
      case _ => ???
    }

  }

  /**
   * Splits s on split into a date part all(0) and a time part all(1), so s needs at least one
   * separator. "2014-3-1 08:09:10.5" with split " ", sep1 "-", format1 "yyyy-MM-dd", sep2 ":" and
   * format2 "hh:mm:ss" becomes 2014-3-1 8:9:10 plus 500 ms.
   */
  def toTimestamp(s: String, sep1: String, sep2: String, format1: String, format2: String, split: String): Timestamp = {
    val all = s.toString.split(split)
    // The time part is cut before the dot, because toTime2's formats have no fraction; the
    // fraction is added back once the Timestamp exists.
    if (all(1).contains(".")) {
      val t: String = all(1).substring(0, all(1).indexOf("."))
      val date: Date = toDate(all(0), sep1, format1)
      val time: Time = toTime2(t, sep2, format2)
      // Rebuilds "y-M-d h:m:s" from the Date and Time getters, adding 1900 to getYear and 1 to
      // getMonth to undo their offsets, so Timestamp.valueOf reads both parts in the JVM's local
      // time zone.
      val temp = date.getYear + 1900 + "-" + (date.getMonth + 1) + "-" + date.getDate + " " + time.getHours + ":" + time.getMinutes + ":" + time.getSeconds
      val ts: Timestamp = Timestamp.valueOf(temp)
      // As in toTime, the digits after the dot are a fraction of a second.
      new Timestamp(ts.getTime + math.round(("0." + all(1).substring(all(1).indexOf(".") + 1)).toDouble * 1000))
    } else {
      val date: Date = toDate(all(0), sep1, format1)
      val time: Time = toTime2(all(1), sep2, format2)
      val temp = date.getYear + 1900 + "-" + (date.getMonth + 1) + "-" + date.getDate + " " + time.getHours + ":" + time.getMinutes + ":" + time.getSeconds
      val ts: Timestamp = Timestamp.valueOf(temp)
      ts
    }
  }

}

/**
 * Loads Spark DataFrames and derives Spark schemas from DataModel XML held locally or on a Hadoop
 * file system.
 */
object ReadDataAndDataModel {

  /**
   * Created once when the object is first used, with hadoop.job.ugi set;
   * getSchemaFromHdfsDataModel passes it to FileSystem.get.
   */
  val conf = new Configuration()
  conf.set("hadoop.job.ugi", "hadoop-user,hadoop-user")

  /**
   * Reads through the com.databricks.spark.csv source, passing the path and the header flag as the
   * string "true" or "false".
   */
  def readCsvLocalData(data: String, header: Boolean, sqlContext: SQLContext): DataFrame = {
    val df: DataFrame = sqlContext.read.options(Map("path" -> data, "header" -> String.valueOf(header))).format("com.databricks.spark.csv").load
    df
  }

  /**
   * The data source is named by class-name string, so a rename of ASBFFormat breaks loading only
   * at run time; header defaults to false.
   */
  def readAsbfData(data: String, header: Boolean = false, sqlContext: SQLContext): DataFrame = {
    val df: DataFrame = sqlContext.read
      .options(Map("path" -> data, "header" -> String.valueOf(header)))
      .format("com.qualara.ac.perf.ASBFFormat").load
    df
  }

  /**
   * Reads the whole local XML file into a string, fills a DataModel from it, and turns it into a
   * StructType with the DataModelImplicits conversion.
   */
  def getSchemaFromDataModel(datamodel: String): StructType = {
    val dm: DataModel = new DataModel
    dm.fromXMLString(IOUtils.stringify(new FileInputStream(datamodel)))
    DataModelImplicits.SchemaImplicitsClass(dm).toSchema
  }

  /**
   * Chooses the file system from the path's URI scheme using the shared conf, then converts the
   * model the same way as the local variant.
   */
  def getSchemaFromHdfsDataModel(datamodel: String): StructType = {
    val fs = FileSystem.get(URI.create(datamodel), conf)
    val dm: DataModel = new DataModel
    dm.fromXMLString(IOUtils.stringify(fs.open(new Path(datamodel))))
    DataModelImplicits.SchemaImplicitsClass(dm).toSchema
  }

}

object JsonUtil {

  /**
   * Works in two passes over the file's lines. The first finds the name that follows componentId;
   * the second collects the text of the "val" declaration with that name and returns what follows
   * its "=".
   */
  def readJsonStrFromFile(path: String, componentId: String): String = {
    val src = Source.fromFile(path)
    var allLine = try src.getLines.toList.iterator.zipWithIndex finally src.close()
    // Uses the first line that contains componentId; next() throws NoSuchElementException when no
    // line does.
    val lineStr = allLine.filter(t => t._1.contains(componentId)).next()._1
    val temp = lineStr.substring(lineStr.indexOf(componentId), lineStr.length)
      .replace(" ", "")
    // Skips componentId plus one character and reads up to the first comma in the space-stripped
    // text: "comp1(cfg1,x)" gives "cfg1".
    val conf = temp.substring(componentId.length + 1, temp.indexOf(","))

    val confName = "val " + conf
    val src3 = Source.fromFile(path)
    var allLine3 = try src3.getLines.toList.iterator finally src3.close()
    val in: StringBuffer = new StringBuffer()
    var flag = false
    // A line starts collection when the text from "val" up to "=" trims to exactly "val cfg1". The
    // lines after it are appended with no line breaks until one holds both "=" and "val".
    allLine3.toList.foreach { x =>
      if (x.contains(confName) && flag == false) {
        val index1 = x.indexOf("val")
        val index2 = x.indexOf("=")
        val temp = x.substring(index1, index2)
        if (temp.trim.equals(confName)) {
          in.append(x)
          flag = true
        }
      } else {
        if (flag == true) {
          if (x.contains("=") && x.contains("val")) flag = false
          else in.append(x)
        }
      }

    }
    val s = in.toString
    // Keeps everything after the first "=" of the collected text, dropping the "=" itself, so
    // surrounding spaces and quotes stay in the result.
    var temp2 = s.substring(s.indexOf("="), s.length)
    temp2.substring(1, temp2.length)
  }

  /**
   * parse a string which have json format
   *
   * @param json
   */
  def toJobject(json: String): JObject = {
    val deflater = new JsonDeflater
    val jObj = deflater.deflateObject(new StringReader(json))
    jObj
  }

  /**
   * Probes the key with typed getters in a fixed order (array, object, int, double, boolean,
   * string); the first non-null result is returned, and null is returned when none matches.
   * Because int is probed before double, a value that getInt returns is reported as an integer.
   */
  def resolveObject(key: String, jObj: JObject): Any = {
    var value: Object = null
    if (value == null) {
      val aValue = jObj.getArray(key)
      if (aValue != null)
        value = aValue
    }
    if (value == null) {
      val oValue = jObj.getObject(key)
      if (oValue != null)
        value = oValue
    }
    if (value == null) {
      val iValue = jObj.getInt(key)
      if (iValue != null)
        value = iValue
    }
    if (value == null) {
      val dValue = jObj.getDouble(key)
      if (dValue != null) {
        value = dValue
      }
    }
    if (value == null) {
      val bValue = jObj.getBoolean(key)
      if (bValue != null) {
        value = bValue
      }
    }
    if (value == null) {
      val strValue = jObj.getString(key)
      if (strValue != null)
        value = strValue
    }
    return value
  }

  /**
   * parse a json object and return the parameters
   *
   * @param key
   * @param jObj
   */
  def makeParameters(key: String, jObj: JObject): Any = {
    // Unlike makeParametersForTS, this returns Scala Lists of (field, value) pairs for objects,
    // and it reads arrays only as doubles or strings.
    val obj = resolveObject(key, jObj)
    obj match {
      // An empty array gives an empty java ArrayList. Otherwise the first element decides the
      // element type: when getDouble(0) is non-null the array becomes an Array[Double], and when
      // getString(0) is non-null it becomes an Array[String].
      case aValue: JArray => {
        println("JArray")
        val temp_result = new util.ArrayList[Any]
        if (aValue.getSize == 0) {
          val list = new java.util.ArrayList[Any]
          list
        }
        else if (aValue.getDouble(0) != null) {
          val temp = new Array[Double](aValue.getSize)
          for (i <- 0 until aValue.getSize) {
            temp(i) = aValue.getDouble(i)
          }
          temp
        } else if (aValue.getString(0) != null) {
          val temp = new Array[String](aValue.getSize)
          for (i <- 0 until aValue.getSize) {
            temp(i) = aValue.getString(i)
          }
          temp
        }
      }
      // Each field of the nested object is resolved recursively, in the order getFields yields
      // them, and collected into a list of pairs.
      case oValue: JObject => {
        println("JObject")
        val re = new ListBuffer[Tuple2[String, Any]]
        val iter = oValue.getFields.iterator()
        while (iter.hasNext) {
          val t = iter.next().asInstanceOf[String]
          println("t:" + t)
          re.append((t, makeParameters(t, oValue)))
        }
        re.toList
      }
      case strValue: String => {
        strValue.toString()
      }
      case _ => obj
    }
  }

  /**
   * the array in array
   *
   * @param list
   * @param index
   * @param jArray
   */
  def makeArray(list: util.ArrayList[List[String]], index: Int, jArray: JArray): Unit = {
    val obj = resolveArray(index, jArray)
    println("Array in Array index:" + index)
    obj match {
      case jvalue: JArray => {
        val li = Array[Any]()
        // The sample value passed in is getString(0), so the row is typed from its first element
        // read as a string.
        val t = makeCommonArray(jvalue.getString(0), jvalue)
        val tt = t.asInstanceOf[Array[String]]
        list.add(tt.toList)
      }
      case _ => println("Don't support in makeArrayForTS")
    }
  }

  /**
   * the object in array
   *
   * @param list
   * @param index
   * @param jArray
   */
  def makeArrayObject(list: util.ArrayList[util.ArrayList[(String, Any)]], index: Int, jArray: JArray): Unit = {
    val obj = resolveArray(index, jArray)
    println("Object in Array index:" + index)
    obj match {
      case ob: JObject => {
        val iter = ob.getFields.iterator()
        val temp = new util.ArrayList[(String, Any)]
        while (iter.hasNext) {
          val field = iter.next().asInstanceOf[String]
          println("field:" + field)
          val t = makeParametersForTS(field, ob)
          temp.add((field, t))
        }
        list.add(temp)
      }
      case _ => println("Don't support in makeArrayForTS")
    }
  }

  /**
   * the basic object in array
   *
   * @param list
   * @param index
   * @param jArray
   */
  def makeObject(list: util.ArrayList[Tuple2[String, Any]], index: Int, jArray: JArray): Unit = {
    val obj = resolveArray(index, jArray)
    obj match {
      case jobj: JObject => {
        println("Object in Array index:" + index)
        val iter = jobj.getFields.iterator()
        while (iter.hasNext) {
          val field = iter.next().asInstanceOf[String]
          println("field:" + field)
          val t = makeParametersForTS(field, jobj)

          // Element types are erased at run time, so this check matches any java ArrayList,
          // including the lists of pairs returned for nested objects.
          if (t.isInstanceOf[util.ArrayList[Any]]) {
            println("value is ArrayList[List[String]]")
            list.add((field, t.asInstanceOf[util.ArrayList[List[String]]]))
          } else if (t.isInstanceOf[Array[String]]) {
            println("value is Array[Any]")
            list.add((field, t.asInstanceOf[Array[String]]))
          } else if (t.isInstanceOf[String]) {
            println("value is String")
            list.add((field, t.asInstanceOf[String]))
          } else if (t.isInstanceOf[Int]) {
            println("value is int")
            list.add((field, t.asInstanceOf[Int]))
          } else if (t.isInstanceOf[Double]) {
            println("value is Double")
            list.add((field, t.asInstanceOf[Double]))
          } else if (t.isInstanceOf[Array[Int]]) {
            println("value is Array[Int]")
            list.add((field, t.asInstanceOf[Array[Int]]))
          } else if (t.isInstanceOf[Array[Double]]) {
            println("value is Array[Double]")
            list.add((field, t.asInstanceOf[Array[Double]]))
          } else {
            println("Others:" + t.getClass.getSimpleName)
          }

        }
      }
      case _ => {}
    }
  }

  /**
   * return the common Array
   *
   * @param obj2
   * @param aValue
   */
  def makeCommonArray(obj2: Any, aValue: JArray): Any = {
    obj2 match {
      case intValue: Integer => {
        val temp = new Array[Int](aValue.getSize)
        for (i <- 0 until aValue.getSize) {
          temp(i) = aValue.getInt(i)
        }
        temp
      }
      case douValue: java.lang.Double => {
        val temp = new Array[Double](aValue.getSize)
        for (i <- 0 until aValue.getSize) {
          temp(i) = aValue.getDouble(i)
        }
        temp
      }
      case boolValue: java.lang.Boolean => {
        val temp = new Array[Boolean](aValue.getSize)
        for (i <- 0 until aValue.getSize) {
          temp(i) = aValue.getBool(i)
        }
        temp
      }
      case strValue: java.lang.String => {
        val temp = new Array[String](aValue.getSize)
        for (i <- 0 until aValue.getSize) {
          temp(i) = aValue.getString(i)
        }
        temp
      }
      case _ => null
    }
  }

  /**
   * parse json for time series
   *
   * @param key
   * @param jObj
   */
  def makeParametersForTS(key: String, jObj: JObject): Any = {
    val obj = resolveObject(key, jObj)
    obj match {
      case aValue: JArray => {
        println("The parameter is Array:" + key)
        // An empty array yields an empty Array[String], whatever element type was intended.
        if (aValue.getSize == 0) {
          Array[String]()
        } else {
          val firstElementInArray = resolveArray(0, aValue)
          if (firstElementInArray.isInstanceOf[JArray]) {
            println("Array in Array")
            val value1 = firstElementInArray.asInstanceOf[JArray]
            // When the first inner array holds no object at index 0, the outer array is treated as
            // rows of strings such as [["a","b"],["c"]]. Each row goes through makeArray.
            if (value1.getObject(0) == null) {
              println("[[...],[...]], only support the [[\"\",\"\",],[\"\"]]")
              val list = new util.ArrayList[List[String]]
              for (i <- 0 until aValue.getSize) {
                makeArray(list, i, aValue)
              }
              list
            } else {
              // Here only the first inner array is read, with one list of pairs added for each
              // object it holds.
              println("[[{},{}...]]")
              val list = new util.ArrayList[util.ArrayList[(String, Any)]]
              for (i <- 0 until value1.getSize) {
                makeArrayObject(list, i, value1)
              }
              list
            }
          } else if (firstElementInArray.isInstanceOf[JObject]) {
            println(aValue + " Object in Array:[{},{},{}...]")
            val list = new util.ArrayList[util.ArrayList[Tuple2[String, Any]]]
            for (i <- 0 until aValue.getSize) {
              val list2 = new util.ArrayList[Tuple2[String, Any]]
              makeObject(list2, i, aValue)
              list.add(list2)
            }
            list
          } else {
            makeCommonArray(firstElementInArray, aValue)
          }
        }
      }
      // Nested objects recurse field by field into a java list of (field, value) pairs.
      case ob: JObject => {
        println("Object:" + key)
        var iter = ob.getFields.iterator()
        val result = new util.ArrayList[Tuple2[String, Any]]
        while (iter.hasNext) {
          val field = iter.next().asInstanceOf[String]
          val t = makeParametersForTS(field, ob)
          result.add((field, t))
        }
        result
      }
      case strValue: String => {
        strValue.toString()
      }
      case _ => obj
    }
  }

  /**
   * resolve array
   *
   * @param index
   * @param jArray
   * @return
   */
  private def resolveArray(index: Int, jArray: JArray): Any = {
    var value: AnyRef = null
    if (value == null) {
      val aValue = jArray.getArray(index)
      if (aValue != null)
        value = aValue
    }
    if (value == null) {
      val oValue = jArray.getObject(index)
      if (oValue != null)
        value = oValue
    }
    if (value == null) {
      val iValue = jArray.getInt(index)
      if (iValue != null)
        value = iValue
    }
    if (value == null) {
      val dValue = jArray.getDouble(index)
      if (dValue != null)
        value = dValue
    }
    if (value == null) {
      val bValue = jArray.getBool(index)
      if (bValue != null)
        value = bValue
    }
    if (value == null) {
      val strValue = jArray.getString(index)
      if (strValue != null)
        value = strValue
    }
    return value
  }
}
