package com.ibm.spss.datarecord.rec

import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.api.pull.{RecordChannel, RecordIterator}
import com.qualara.datamodel.DataModel
import com.qualara.datarecord.Record

/**
 * Records together with their data model (as XML), in a form that can be serialized to a file or
 * shipped to Spark tasks and read back as a record channel.
 */
class SerializableRecordSet(val records: Array[EagerRecord], val dataModelXml: String) extends Serializable {

  /** The data model, parsed from its XML; an empty model when there is none. */
  def getDataModel: DataModel = {
    val dm = new DataModel()
    if (dataModelXml != null && !dataModelXml.isEmpty) dm.fromXMLString(dataModelXml)
    dm
  }

  def size: Int = records.length

  /** A channel of that name over the records; each pass reads them from the first. */
  def getRecordChannel(name: String): RecordChannel = {
    val dm = getDataModel
    new RecordChannel {
      override def getName: String = name

      override def getDataModel: DataModel = dm

      override def getRecordIterator: RecordIterator = SerializableRecordSet.iterator(records.iterator.map(_.toRecord), records.length)
    }
  }
}

object SerializableRecordSet {

  /** Reads the whole channel. */
  def apply(channel: RecordChannel): SerializableRecordSet =
    new SerializableRecordSet(channel.getRecordIterator.toIterator().map(EagerRecord(_)).toArray, channel.getDataModel.toXmlString)

  private[rec] def iterator(it: Iterator[Record], total: Int): RecordIterator = new RecordIterator {
    private var read = 0

    override def hasNext: Boolean = it.hasNext

    override def next(): Record = {
      read += 1
      it.next()
    }

    override def getProgress: Float = if (total == 0) 1f else read.toFloat / total
  }
}
