package com.ibm.spss.afdirectors.jobs

import com.ibm.spss.datarecord.rec.{EagerRecord, SerializableRecordSet}
import com.ibm.spss.utils.{ExecutionUtils, Props}
import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.api.pull.{CustomRecordChannel, RecordChannel}
import com.qualara.analyticframework.api.stream.ExecutionStream
import com.qualara.datamodel.DataModel
import com.qualara.datarecord.{DataVal, Record}
import org.apache.hadoop.fs.FileSystem

/**
 * What the tasks of one stage of a job run: the stream, the task settings (whose CONTEXT_PATH is
 * the stage's folder), the name and data model (XML) of the records each task reads (None: the
 * tasks read no records, as the map tasks of a task-parallel plan), and the application inputs of
 * the stream: record sets by stream id and channel name, containers (zip bytes) by stream id and
 * channel name. With sideChannelsFeedOn, a stream whose only record output is side (custom)
 * channels hands those on as its records (map tasks that send serialized partial results to the
 * reducers).
 */
private[jobs] case class StageDef(
  stream: StreamSpec,
  props: Props,
  input: Option[(String, String)],
  sharedRecords: List[(String, String, SerializableRecordSet)],
  inputContainers: List[(String, String, List[Array[Byte]])],
  sideChannelsFeedOn: Boolean = false)

private[jobs] object StageDef {
  /** Subfolder of a stage's folder holding the containers its tasks produced. */
  val CONTAINERS = "containers"
  /** Subfolder of a stage's folder holding the side (custom) channels its tasks produced. */
  val CHANNELS = "channels"
}

/**
 * A record of a stream's output together with the name of the channel it came from.
 */
private[jobs] class TaggedRecord(val channel: String, val record: Record) extends Record {
  override def getField(index: Int): DataVal = record.getField(index)

  override def getNumFields: Int = record.getNumFields
}

/**
 * One Spark task of a stage: builds the stage's stream with the task's input records, extra
 * channels (shared data, instructions) and input containers, and hands out the records of its
 * output channels tagged with the channel name. While the output is read nothing else happens;
 * once it is read to the end the task leaves in the stage folder what the job reads afterwards on
 * the driver: one data model file per output channel, the side channels and the containers.
 * Must be created inside a running Spark task.
 */
private[jobs] class StageTask(stage: StageDef) extends PartitionTask {

  override def getProps: Props = stage.props

  var fs: FileSystem = fileSystem(stage.props)

  override def getSharedRecordsSet: Option[List[(String, String, SerializableRecordSet)]] =
    if (stage.sharedRecords.isEmpty) None else Some(stage.sharedRecords)

  override def getApplicationInputContainer: Option[List[(String, String, List[Array[Byte]])]] =
    if (stage.inputContainers.isEmpty) None else Some(stage.inputContainers)

  override def onContainer(id: String, containerChannelName: String, container: ReadableContainer): Unit =
    serializeMRContainer(contextPath.appendPart(StageDef.CONTAINERS), id, containerChannelName, container)

  /**
   * Side channels are written to the stage folder (when the output has been read) instead of
   * joining the output records, unless they are the only output of a stage whose side channels
   * feed on; the data models of the channels handed out are written now.
   */
  override def preprocessDataChannel(dataChannels: List[RecordChannel], endDataCallbackd: List[() => Unit]): (List[RecordChannel], List[() => Unit]) = {
    val onlySide = dataChannels.nonEmpty && dataChannels.forall(_.isInstanceOf[CustomRecordChannel])
    if (onlySide && stage.sideChannelsFeedOn) {
      super.preprocessDataChannel(dataChannels, endDataCallbackd)
    } else {
      val (standard, sideCallbacks) = filterCustomChannels(dataChannels)
      super.preprocessDataChannel(standard, endDataCallbackd ::: sideCallbacks)
    }
  }

  /**
   * Without input records the stream gets no input channel.
   */
  override def getInitExecutionStream(stream: ExecutionStream, input: Iterator[Record], inputDataModel: DataModel, channelName: String): ExecutionStream =
    stage.input match {
      case None => ExecutionUtils.augmetExercutionStreamConnections(stream)
      case Some(_) => super.getInitExecutionStream(stream, input, inputDataModel, channelName)
    }

  /**
   * The channels are read one after the other, in the order the stream hands them out (drain lists
   * them last first), each record tagged with its channel; the end callback runs once, after the
   * last channel.
   */
  override def dataChannelsToIterator(dataChannels: List[RecordChannel], endIterationCallback: () => Unit): Iterator[Record] = {
    val channels = dataChannels.reverse.iterator
    new Iterator[Record] {
      private var current: Iterator[Record] = Iterator.empty
      private var name = ""
      private var ended = false

      override def hasNext: Boolean = {
        while (!current.hasNext && channels.hasNext) {
          val ch = channels.next()
          name = ch.getName
          current = ch.getRecordIterator.toIterator()
        }
        val more = current.hasNext
        if (!more && !ended) {
          ended = true
          endIterationCallback()
        }
        more
      }

      override def next(): Record =
        if (hasNext) new TaggedRecord(name, current.next()) else throw new NoSuchElementException("no more records")
    }
  }

  /**
   * Runs the stage's stream over input with the extra channels (stream id, channel name, bytes)
   * and returns its output records as (channel name, record).
   */
  def run(input: Iterator[Record], extra: List[(String, String, Array[Byte])]): Iterator[(String, EagerRecord)] = {
    init
    var stream = stage.stream.toExecutionStream
    for ((id, name, bytes) <- extra)
      stream = withSharedData(stream, Some(name), Some(bytes), Some(id))
    stream = withInputContainers(stream)
    val (name, model) = stage.input match {
      case Some((n, xml)) =>
        val dm = new DataModel()
        dm.fromXMLString(xml)
        (n, dm)
      case None => ("input", new DataModel())
    }
    drain(stream, input, model, name).collect {
      case t: TaggedRecord if t.record != null => (t.channel, EagerRecord(t.record))
    }
  }
}
