/*
 * Converts records to Spark rows and rows back to EagerRecords. toRow works from each value's type
 * alone, while toRecord needs the data model to pick each column's storage, so a row read back
 * with the model it was written from gives the same kinds of values.
 */
package com.ibm.spss.datarecord.translator

import java.sql.{Date, Timestamp}
import java.time.{LocalDate, ZoneOffset}

import scala.collection.JavaConversions._

import com.ibm.spss.datarecord.rec.EagerRecord
import com.qualara.datamodel.{DataModel, Storage, Structure}
import com.qualara.datarecord._
import org.apache.spark.sql.Row

/**
 * Translates between the program's records and Spark rows: integers are longs (a boolean is read
 * as 1 or 0), reals doubles, dates (days since 1970-01-01) java.sql.Date, times and timestamps
 * (seconds) java.sql.Timestamp, lists sequences, and a null value of any type null.
 */
object DataRecordTranslator {

  def toRow(rec: Record): Row = Row.fromSeq((0 until rec.getNumFields).map(i => toSpark(rec.getField(i))))

  /** The record of a row whose columns are the data model's fields, in order. */
  def toRecord(row: Row, dm: DataModel): EagerRecord = new EagerRecord(dm.getFields.iterator.toArray.zipWithIndex.map {
    // A null list column gives a null ListVal. Otherwise each item is converted with the field's
    // storage, and typeOf gives the list's element type.
    case (f, i) if f.getStructure == Structure.LIST =>
      val items = Option(row.getSeq[Any](i)).map(_.map(toDataVal(f.getStorage, _)))
      if (items.isEmpty) ListVal.makeNull() else new ListVal(typeOf(f.getStorage), seqAsJavaList(items.get))
    case (f, i) => toDataVal(f.getStorage, row.get(i))
  })

  private def toSpark(v: DataVal): Any = if (v == null || v.isNull) null else v match {
    // Days are floored, so 1.5 becomes 1970-01-02.
    case d: DateVal => Date.valueOf(LocalDate.ofEpochDay(math.floor(d.getVal).toLong))
    // Seconds become rounded milliseconds: 2.0004 gives 2000 ms.
    case t: TimeVal => new Timestamp(math.round(t.getVal * 1000))
    case t: TimestampVal => new Timestamp(math.round(t.getVal * 1000))
    case l: ListVal => l.iterator.toSeq.map(toSpark)
    case _ => v.getUnderlyingValue
  }

  private def typeOf(storage: Storage): DataVal.DataType = storage match {
    case Storage.INT => DataVal.DataType.INT
    case Storage.REAL => DataVal.DataType.REAL
    case Storage.DATE => DataVal.DataType.DATE
    case Storage.TIME => DataVal.DataType.TIME
    case Storage.TIMESTAMP => DataVal.DataType.TIMESTAMP
    case _ => DataVal.DataType.STRING
  }

  private def toDataVal(storage: Storage, v: Any): DataVal = storage match {
    case Storage.INT => if (v == null) IntVal.makeNull() else new IntVal(v match {
      // Other numbers go through longValue, so a double 2.9 becomes 2.
      case b: java.lang.Boolean => if (b) 1L else 0L
      case n => n.asInstanceOf[Number].longValue
    })
    case Storage.REAL => if (v == null) RealVal.makeNull() else new RealVal(v.asInstanceOf[Number].doubleValue)
    case Storage.DATE => if (v == null) DateVal.makeNull() else new DateVal(v.asInstanceOf[Date].toLocalDate.toEpochDay.toDouble)
    // Only whole seconds of the UTC time of day are kept: a TimeVal of 3600.7 goes out as 3600700
    // ms and comes back as 3600.
    case Storage.TIME => if (v == null) TimeVal.makeNull()
      else new TimeVal(v.asInstanceOf[Timestamp].toInstant.atOffset(ZoneOffset.UTC).toLocalTime.toSecondOfDay.toDouble)
    // Milliseconds are kept as a fraction: 1500 ms gives 1.5.
    case Storage.TIMESTAMP => if (v == null) TimestampVal.makeNull() else new TimestampVal(v.asInstanceOf[Timestamp].getTime / 1000.0)
    case _ => if (v == null) StringVal.makeNull() else new StringVal(v.toString)
  }
}
