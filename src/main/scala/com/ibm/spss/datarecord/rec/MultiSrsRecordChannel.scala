package com.ibm.spss.datarecord.rec

import com.qualara.analyticframework.api.pull.{CustomRecordChannel, RecordIterator}
import com.qualara.datamodel.DataModel

/**
 * A side channel (shared data, statistics) that Spark tasks wrote in parts, one record set per
 * task: reads the parts in turn, described by the data model of the first part.
 */
class MultiSrsRecordChannel(srsList: List[SerializableRecordSet], name: String) extends CustomRecordChannel {

  private lazy val dataModel: DataModel = srsList.headOption.map(_.getDataModel).getOrElse(new DataModel())

  override def getName: String = name

  override def getDataModel: DataModel = dataModel

  override def getRecordIterator: RecordIterator =
    SerializableRecordSet.iterator(srsList.iterator.flatMap(_.records.iterator.map(_.toRecord)), srsList.map(_.size).sum)
}
