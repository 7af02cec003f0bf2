/*
 * A record channel with no fields and no records, whose iterator is finished and at full progress
 * from the start.
 */
package com.ibm.spss.utils

import com.qualara.analyticframework.api.pull.{RecordChannel, RecordIterator}
import com.qualara.datamodel.DataModel
import com.qualara.datarecord.Record

/**
 * A channel without records or fields.
 */
object EmptyRecordChannel extends RecordChannel {

  override def getName: String = "empty"

  override def getDataModel: DataModel = new DataModel()

  override def getRecordIterator: RecordIterator = new RecordIterator {
    override def hasNext: Boolean = false

    // Called despite hasNext, it returns null rather than throwing.
    override def next(): Record = null

    override def getProgress: Float = 1f
  }
}
