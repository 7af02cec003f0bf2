package com.ibm.spss.ml.common

import java.io.ByteArrayInputStream

import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer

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
}
