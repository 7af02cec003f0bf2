/*
 * Reads a zip container stored at a Hadoop file system path by delegating to a
 * ZipInputStreamReadContainer. open builds the delegate over a buffered stream of the file, and
 * isOpen stops it from reopening. close releases the delegate and clears the flag, so open can run
 * again. Entry and metadata calls use the delegate directly, so open must come first; getName
 * opens on its own.
 */
package com.ibm.spss.container

import java.io.InputStream

import com.qualara.analyticframework.api.container.{ContainerReadEntry, MetaData, ReadableContainer}
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer
import org.apache.hadoop.fs.{FileSystem, Path}

class FileZipContainer(val path: Path, fs: FileSystem) extends ReadableContainer {

  var proxyRedContainer:ZipInputStreamReadContainer = null
  private var isOpen = false

  override def open(): Unit = {
    if(!isOpen) {
      proxyRedContainer = new ZipInputStreamReadContainer(new java.io.BufferedInputStream(fs.open(path)))
      proxyRedContainer.open()
      isOpen = true
    }
  }

  override def close(): Unit = {
    proxyRedContainer.close()
    proxyRedContainer = null
    isOpen = false
  }

  /**
   * Opens a new stream of the raw zip bytes on each call, separate from the delegate. The caller
   * must close it.
   */
  override def asInputStream(): InputStream = {
    new java.io.BufferedInputStream(fs.open(path))
  }

  override def getEntriesSet(): java.util.Set[String] = {
    proxyRedContainer.getEntriesSet
  }

  override def getEntry(key: String): ContainerReadEntry = {
    proxyRedContainer.getEntry(key)
  }

  override def getEntryByMimeType(mimeType: String): ContainerReadEntry = {
    proxyRedContainer.getEntryByMimeType(mimeType)
  }

  override def getMetaData():MetaData = {
    proxyRedContainer.getMetaData
  }

  override def getName(): String = {
    // Because open checks isOpen, repeated getName calls reuse the same delegate.
    open()
    proxyRedContainer.getName //todo maybe needs to be cached
  }
}
