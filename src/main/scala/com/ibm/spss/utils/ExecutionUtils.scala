package com.ibm.spss.utils

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.ByteBuffer
import java.util.{ArrayList => JArrayList}

import scala.collection.JavaConversions._

import com.ibm.spss.ml.common.Container
import com.qualara.analyticframework.api.{IdMapping, TraversableBuilder}
import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer
import com.qualara.analyticframework.api.pull.{ContainerChannel, ContainerIterator, RecordChannel, RecordIterator}
import com.qualara.analyticframework.api.stream.{DataConnections, ExecutionStream}
import com.qualara.analyticframework.commons.{AFUtils, TraversableOperations}
import com.qualara.datamodel.{DataModel, Field, Fields, Measure, Role, Storage}
import com.qualara.datarecord.{DataVal, OpaqueVal, Record}
import com.qualara.utilities.io.IOUtils

/**
 * Helpers that prepare execution streams for Spark tasks: shared data as record channels, input
 * containers as bytes and back, and the connections a stream without data connections implies.
 */
object ExecutionUtils {

  /**
   * The channel of shared data or of a task instruction: one record whose single opaque field
   * (named like the channel) holds the bytes, as the in-process executor hands them.
   */
  def makeSharedDataChannel(name: String, value: Array[Byte]): RecordChannel = {
    val dm = new DataModel.Builder().setFields(new Fields.Builder()
      .addField(new Field(name, Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT)).build()).build()
    new RecordChannel {
      override def getName: String = name

      override def getDataModel: DataModel = dm

      override def getRecordIterator: RecordIterator = new RecordIterator {
        private var done = false

        override def hasNext: Boolean = !done

        override def next(): Record = {
          if (done) null
          else {
            done = true
            val field: DataVal = new OpaqueVal(ByteBuffer.wrap(value))
            new Record {
              override def getField(index: Int): DataVal = field

              override def getNumFields: Int = 1
            }
          }
        }

        override def getProgress: Float = if (done) 1f else 0f
      }
    }
  }

  /**
   * The stream with channel added to the input of the component of stream id component, after
   * the inputs it already has.
   */
  def augmentStreamWithSharedDataChannel(stream: ExecutionStream, channel: RecordChannel, component: String): ExecutionStream = {
    val data = new IdMapping[TraversableBuilder[RecordChannel]](stream.getApplicationInputData)
    val existing = data.getItem(component)
    val added = AFUtils.toTraversableBuilder(channel)
    if (existing == null) {
      data.mapId(component, added)
    } else {
      val l = new JArrayList[TraversableBuilder[RecordChannel]]()
      l.add(existing)
      l.add(added)
      data.mapId(component, TraversableOperations.composeTraversableBuilders(l))
    }
    new ExecutionStream.Builder(stream).setApplicationInputData(data).build()
  }

  /**
   * A stream without data connections sends the records of all its components to the application
   * and reads its input at its first component; this gives it those connections explicitly, so
   * that it has start nodes. A stream with data connections is returned as it is.
   */
  def augmetExercutionStreamConnections(stream: ExecutionStream): ExecutionStream = {
    if (stream.getDataConnections != null || stream.getComponents == null || stream.getComponents.size == 0) {
      stream
    } else {
      val dc = new DataConnections()
      for (c <- stream.getComponents) dc.connect(c.getId, DataConnections.APPLICATION)
      new ExecutionStream.Builder(stream).setDataConnections(dc).build()
    }
  }

  /**
   * The containers of the channel as zip bytes, with the channel name.
   */
  def containerChannelToRaw(channel: ContainerChannel): (String, List[Array[Byte]]) = {
    var contents: List[Array[Byte]] = Nil
    val it = channel.getContainerIterator
    while (it != null && it.hasNext) {
      val c = it.next
      if (c != null) contents = contents :+ containerBytes(c)
    }
    (channel.getName, contents)
  }

  def containerChannelToContainers(channel: ContainerChannel): List[Container] = {
    val (name, contents) = containerChannelToRaw(channel)
    contents.map(new Container(name, _))
  }

  /**
   * A container channel of that name over the zip bytes; each pass reads fresh containers.
   */
  def rawToContainerChannel(raw: (String, List[Array[Byte]])): ContainerChannel = {
    val (name, contents) = raw
    new ContainerChannel {
      override def getName: String = name

      override def getContainerIterator: ContainerIterator = new ContainerIterator {
        private val it = contents.iterator
        private var read = 0

        override def hasNext: Boolean = it.hasNext

        override def next(): ReadableContainer = {
          read += 1
          new ZipInputStreamReadContainer(new ByteArrayInputStream(it.next()))
        }

        override def getProgress: Float = if (contents.isEmpty) 1f else read.toFloat / contents.size
      }
    }
  }

  private def containerBytes(c: ReadableContainer): Array[Byte] = {
    val in: InputStream = c.asInputStream
    try IOUtils.toRawBytes(in) finally IOUtils.close(in)
  }
}
