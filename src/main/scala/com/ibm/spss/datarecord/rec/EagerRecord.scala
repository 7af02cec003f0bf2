package com.ibm.spss.datarecord.rec

import com.qualara.analyticframework.api.pull.KeyedRecord
import com.qualara.datarecord.{DataVal, Record}

/**
 * A record whose values are copied out of another record when it is built, so it no longer
 * depends on the producer's buffers, and which is serializable (it is what Spark tasks exchange).
 * The key of a KeyedRecord is kept; toRecord gives the KeyedRecord back.
 */
class EagerRecord(val values: Array[DataVal], val key: String) extends Record with Serializable {

  def this(values: Array[DataVal]) = this(values, null)

  def this(record: Record) = this(EagerRecord.valuesOf(record), EagerRecord.keyOf(record))

  override def getField(index: Int): DataVal = values(index)

  override def getNumFields: Int = values.length

  def isKeyed: Boolean = key != null

  /** This record, or a KeyedRecord over it when it has a key. */
  def toRecord: Record = if (key != null) new KeyedRecord(key, new EagerRecord(values)) else this

  override def toString: String = (if (key != null) key + " -> " else "") + values.mkString("[", ", ", "]")
}

object EagerRecord {

  def apply(record: Record): EagerRecord = record match {
    case e: EagerRecord => e
    case _ => new EagerRecord(record)
  }

  private def valuesOf(record: Record): Array[DataVal] = {
    val values = new Array[DataVal](record.getNumFields)
    for (i <- values.indices) values(i) = record.getField(i)
    values
  }

  private def keyOf(record: Record): String = record match {
    case k: KeyedRecord => k.getKey
    case _ => null
  }
}
