/*
 * Implements a Spark table scan over one binary file. The file holds a four-byte signature, two
 * version bytes and an optional field-list data model, followed by records that are each preceded
 * by a separator. The lazy headerDm pass reads the header and the first record, and builds the
 * schema from the header or, if the file has no model, from that record. buildScan reopens the
 * file, skips the header and pulls records through readRecord until it returns null, collecting
 * all rows on the driver. The stream, the read-ahead record and the eof flag are fields shared by
 * these steps.
 */
package com.qualara.ac.perf

import java.io._

import com.ibm.spss.datamodel.implicits.DataModelImplicits._
import com.ibm.spss.datarecord.translator.DataRecordTranslator
import com.qualara.datamodel._
import com.qualara.datarecord.{DataVal, ListVal, Record, RecordBinary}
import com.qualara.datarecord.DataVal.DataType
import com.qualara.utilities.io.IOUtils
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StructType, _}
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.{Row, SQLContext}

class ASBFParser(cont: SQLContext,
                 param: Map[String, String],
                 userProvidedSchema: StructType) extends BaseRelation with TableScan with Serializable {
  /**
   * Shared by headerDm, buildScan and getAsbfRows; each pass opens its own stream here, and the
   * reader methods take it as an argument.
   */
  private var dataInputStream: DataInputStream = null
  // Opens the input file, reads its header data model and the first record, then closes it
  lazy val headerDm = {
    // A missing "path" option fails with an error before any file is opened.
    val asbfPath = param.getOrElse("path", sys.error("Input asbf file path is missing"))
    val fs = FileSystem.get(cont.sparkContext.hadoopConfiguration)
    dataInputStream = new DataInputStream(new BufferedInputStream(fs.open(new Path(asbfPath))))
    try {
      val dm = readDataModelFromAsbfHeader(dataInputStream)
      // Reading the first record here lets a file without a header data model still get a schema;
      // it also leaves rec and possibly eof set, which buildScan later overwrites or resets.
      rec = readRecord(dataInputStream)
      val result = if (dm != null) {
        dm
      } else {
        generateDmFromRec(rec)
      }
      IOUtils.close(dataInputStream)
      dataInputStream = null
      result
    } catch {
      case ex: Exception => {
        IOUtils.close(dataInputStream)
        dataInputStream = null
        ex.printStackTrace()
        sys.error(s"Fail on reading asbf file schema ${ex.getLocalizedMessage}")
      }
    }
  }

  val ASBF_HEADER: Array[Byte] = Array(65, 83, 66, 70, 1, 0) // ASBF Version 1.0
  val ASBF_FILE_HEADER: Array[Byte] = Array(65, 83, 66, 70) // ASBF
  // current ASBF file version number
  val VERSION = Array[Byte](1, 0)
  var endPosition: Long = -1
  var startPosition: Long = 0
  var length: Long = -1
  /**
   * Sticky end marker: once skipRecordSeparator or readRecord sets it, every later readRecord
   * returns null until buildScan clears it.
   */
  var eof: Boolean = false
  val REC_SEPARATOR_SIZE: Int = 9;

  val NAME = "asbf"

  /**
   * Record read ahead of the one being converted; null means no more records.
   */
  private var rec: Record = null

  def sqlContext: SQLContext = cont

  /**
   * A caller-supplied schema wins and avoids reading the file; otherwise headerDm is forced, which
   * opens and reads it.
   */
  def schema: org.apache.spark.sql.types.StructType = {
    if (userProvidedSchema == null) {
      if (headerDm != null) headerDm.toSchema
      else sys.error(s"No external or internal schema specified for file ${param.getOrElse("path", "null")}")
    } else userProvidedSchema
  }

  /**
   * Builds a model from one record: fields are named by position and typed from each value's data
   * type. For example, a record holding a string then an integer yields Field_0 as discrete STRING
   * and Field_1 as continuous INT, both with role INPUT.
   */
  def generateDmFromRec(rec: Record): DataModel = {
    def dataValToFieldInfo(dt: DataVal.DataType,
                           value: DataVal,
                           str: Structure = Structure.PRIMITIVE)
    : Tuple3[Storage, Measure, Structure] = {
      // Null and non-null variants share a storage, so a null in the first record still gives its
      // field a type.
      dt match {
        case DataVal.DataType.NULL_STRING | DataVal.DataType.STRING => {
          Tuple3(Storage.STRING, Measure.DISCRETE, str)
        }
        case DataVal.DataType.NULL_INT | DataVal.DataType.INT => {
          Tuple3(Storage.INT, Measure.CONTINUOUS, str)
        }
        case DataVal.DataType.NULL_REAL | DataVal.DataType.REAL => {
          Tuple3(Storage.REAL, Measure.CONTINUOUS, str)
        }
        case DataVal.DataType.NULL_DATE | DataVal.DataType.DATE => {
          Tuple3(Storage.DATE, Measure.CONTINUOUS, str)
        }
        case DataVal.DataType.NULL_TIME | DataVal.DataType.TIME => {
          Tuple3(Storage.TIME, Measure.CONTINUOUS, str)
        }
        case DataVal.DataType.NULL_TIMESTAMP | DataVal.DataType.TIMESTAMP => {
          Tuple3(Storage.TIMESTAMP, Measure.CONTINUOUS, str)
        }
        case DataVal.DataType.NULL_OPAQUE | DataVal.DataType.OPAQUE => {
          Tuple3(Storage.UNKNOWN, Measure.UNKNONWN, str)
        }
        // A list takes the storage and measure of its element type, with the structure switched to
        // LIST.
        case DataVal.DataType.NULL_LIST | DataVal.DataType.LIST => {
          val listVal = value.asInstanceOf[ListVal]
          val primitiveType = listVal.getPrimitiveType
          dataValToFieldInfo(primitiveType, value, Structure.LIST)
        }
      }
    }

    val dmFields = new Fields.Builder
    for (i <- 0 to rec.getNumFields - 1) {
      val fb = new Field.Builder()
      val fieldVal = rec.getField(i)
      val trpl = dataValToFieldInfo(fieldVal.getDataType, fieldVal)
      dmFields.addField(fb
        .setName(s"Field_$i")
        .setRole(Role.INPUT)
        .setStorage(trpl._1)
        .setMeasure(trpl._2)
        .setStructure(trpl._3)
        .build)
    }
    new DataModel.Builder().setFields(dmFields.build).build
  }

  /**
   * Each step converts rec, reads the next record and prepends the row, so the list is reversed at
   * the end to restore file order; the stream is closed even if conversion fails.
   */
  def getAsbfRows: List[Row] = {
    def getList(cnt: List[Row]): List[Row] = {
      if (rec == null) {
        cnt
      } else {
        var pr = DataRecordTranslator.toRow(rec)
        rec = readRecord(dataInputStream)
        getList(pr :: cnt)
      }
    }

    try {
      getList(List[Row]()).reverse
    } finally {
      IOUtils.close(dataInputStream)
    }
  }

  /**
   * Rows are built as external Row objects, so Spark converts them to its internal form.
   */
  override def needConversion: Boolean = true

  override def buildScan(): RDD[Row] = {
    // Forces the header read, then reopens the file and loads the first record that getAsbfRows
    // consumes.
    headerDm
    // The headerDm pass may have reached the end of the file and set eof; clearing it lets this
    // pass read records again.
    eof = false
    val fs = FileSystem.get(cont.sparkContext.hadoopConfiguration)
    dataInputStream = new DataInputStream(new BufferedInputStream(fs.open(new Path(param("path")))))
    try {
      // Read only to move the stream past the header; the model is discarded.
      readDataModelFromAsbfHeader(dataInputStream)
      rec = readRecord(dataInputStream)
    } catch {
      case ex: Exception =>
        IOUtils.close(dataInputStream)
        throw ex
    }
    // All rows exist on the driver before the RDD is made, and one partition keeps them in file
    // order.
    sqlContext.sparkContext.makeRDD(getAsbfRows, 1)
  }

  @throws[IOException]
  def readDataModelFromAsbfHeader(dai: DataInputStream): DataModel = {
    // End of stream on the first byte is reported as an empty file; any other mismatch, including
    // an end of stream later on, as an invalid header.
    for (i <- 0 to ASBF_FILE_HEADER.length - 1) {
      val read = dai.read()
      if (read < 0 && i == 0)
        throw new IOException("Empty binary file")
      if (read != ASBF_FILE_HEADER(i))
        throw new IOException("Invalid ASBF header")
    }
    // Both bytes must equal VERSION; otherwise the message shows them as major.minor, e.g. bytes 2
    // and 0 give "Unsupported ASBF version 2.0".
    val verByteHi = dai.read()
    val verByteLo = dai.read()
    // check file version
    if (verByteHi != VERSION(0) || verByteLo != VERSION(1)) {
      val sb = new StringBuilder()
        .append(verByteHi).append('.').append(verByteLo)
      throw new IOException("Unsupported ASBF version " + sb.toString)
    }
    // Only the sign of this big-endian length is checked: zero means no data model and null is
    // returned, while a positive value is followed by a field count and the fields.
    val dmHeaderLenght = dai.readInt
    if (dmHeaderLenght < 0)
      throw new IOException("Invalid file data model size " + dmHeaderLenght)
    var outputDM: DataModel = null
    if (dmHeaderLenght > 0) {
      val fBuilder = new Fields.Builder
      val fieldsNo = dai.readInt
      for (i <- 0 until fieldsNo) {
        var depth = 0
        var structure: Structure = Structure.PRIMITIVE
        val fieldBuilder = new Field.Builder
        // A list type byte is followed by a depth byte and an element type byte, and the element
        // type then decides the storage.
        val intFieldType = dai.read()
        var dType: DataVal.DataType = DataVal.DataType.fromInt(intFieldType)
        if (dType == DataType.LIST) {
          depth = dai.read
          structure = Structure.LIST
          fieldBuilder.setStructure(structure)
          fieldBuilder.setDepth(depth)
          val primitiveType = dai.read()
          dType = DataType.fromInt(primitiveType)
        }
        val fieldName = dai.readUTF
        fieldBuilder.setName(fieldName)
        fieldBuilder.setRole(Role.INPUT)
        var measure: Measure = Measure.CONTINUOUS
        var storage: Storage = Storage.UNKNOWN

        // Only STRING is discrete; every other type stays CONTINUOUS, and types without a case get
        // UNKNOWN storage.
        storage = dType match {
          case DataVal.DataType.DATE => Storage.DATE
          case DataVal.DataType.TIME => Storage.TIME
          case DataVal.DataType.TIMESTAMP => Storage.TIMESTAMP
          case DataVal.DataType.REAL => Storage.REAL
          case DataVal.DataType.INT => Storage.INT
          case DataVal.DataType.STRING => {
            measure = Measure.DISCRETE
            Storage.STRING
          }
          case _ => Storage.UNKNOWN
        }

        fieldBuilder.setStorage(storage)
        fieldBuilder.setMeasure(measure)
        fBuilder.addField(fieldBuilder.build)
      }
      outputDM = new DataModel.Builder().setFields(fBuilder.build).build
    }
    outputDM
  }

  // Reads up to and including the next record separator (0xFE followed by eight 0xFF bytes);
  // sets eof when the stream ends or fails
  def skipRecordSeparator(dataInputStream: DataInputStream): Unit = {
    // counter is how many 0xFF bytes have followed the last 0xFE; isBeginRs is whether such a 0xFE
    // was seen since the last other byte.
    var counter: Int = 0
    var isBeginRs: Boolean = false
    while (true) {
      try {
        val data = dataInputStream.read()
        if (data == -1) {
          eof = true
          return ;
        }
        // A new 0xFE restarts the count, so in FE FF FF FE followed by eight FF the match
        // completes only on the last of those eight.
        if (data == 0xfe) {
          counter = 0;
          isBeginRs = true;
        } else if (data == 0xff) {
          if (isBeginRs) {
            counter += 1
            if (counter == 8) {
              return;
            }
          } else {
            counter = 0;
          }
        } else {
          counter = 0;
          isBeginRs = false;
        }
      } catch {
        // A read failure is treated as end of file rather than thrown, which ends the record loop
        // quietly.
        case e: Exception =>
          eof = true
          return
      }
    }
  }

  private def readRecord(dataInputStream: DataInputStream): Record = {
    // Records are located by scanning to the next separator, so bytes between the header and the
    // first separator, or between records, are skipped.
    if (eof) {
      return null;
    }
    skipRecordSeparator(dataInputStream)
    if (eof) {
      return null;
    }
    try {
      val rec = if (!eof) {
        RecordBinary.read(dataInputStream)
      } else {
        null;
      }
      rec
    } catch {
      // A record that fails to decode sets eof, so no later records in the file are read.
      case e: Exception =>
        eof = true
        null;
    }
  }
}
