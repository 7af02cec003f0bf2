package com.ibm.spss.ml.common

/**
 * A container read from the bytes of a container zip file; it came from no channel.
 */
class ZipContainer(content: Array[Byte]) extends Container(null, content)
