package com.ibm.spss.ml.common

import java.io.ByteArrayInputStream

import scala.collection.JavaConversions._

import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer
import com.qualara.utilities.io.IOUtils

/**
 * A container (model file set) held as its serialized zip bytes, so it can travel to Spark tasks;
 * channelName names the container channel it came from.
 */
class Container(val channelName: String, val content: Array[Byte]) extends Serializable {

  /** A fresh readable container over the bytes. */
  def toReadableContainer: ReadableContainer = new ZipInputStreamReadContainer(new ByteArrayInputStream(content))

  /** The container's own name (its "name" attribute), null when it has none. */
  def getName: String = {
    val c = toReadableContainer
    try c.getName finally c.close()
  }

  /** The names of the container's entries. */
  def containerEntriesNames: Seq[String] = read(_.getEntriesSet.toList)

  /** The entry of that name with its bytes, None when the container has none. */
  def containerEntry(name: String): Option[Container.Entry] =
    read(c => Option(c.getEntry(name)).map(e => Container.Entry(e.getName, IOUtils.toRawBytes(e.getData))))

  /** The container's metadata attributes (its name, mime type ...), None when it has none. */
  def containerMeta: Option[Container.Meta] = read(c => Option(c.getMetaData).map(m => Container.Meta(m.asMap.toMap)))

  private def read[T](f: ReadableContainer => T): T = {
    val c = toReadableContainer
    c.open()
    try f(c) finally c.close()
  }
}

object Container {

  /** One entry of a container: its name and bytes. */
  case class Entry(name: String, content: Array[Byte]) {
    def stringContent: String = new String(content, "UTF-8")
  }

  /** A container's metadata attributes. */
  case class Meta(props: Map[String, String])
}
