/*
 * Wraps a record channel as a DATA result named after the channel. Only asRecordChannel is
 * supported; the container and stream views throw UnsupportedOperationException.
 */
package com.ibm.spss.afdirectors.jobs

import java.io.InputStream

import com.qualara.analyticframework.api.pull.{ContainerChannel, RecordChannel}
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result.ResultType

/**
  * Simple data channel based output
  * @param ch record channel to process
  */
class DataChannelResult(ch: RecordChannel) extends Result(ch.getName, ResultType.DATA) {

  /**
   * Does nothing, so the wrapped channel stays open after the result is closed.
   */
  override def close(): Unit = {

  }

  override def asContainerChannel(): ContainerChannel = {
    throw new UnsupportedOperationException
  }

  override def asInputStream(): InputStream = {
    throw new UnsupportedOperationException
  }

  override def asRecordChannel(): RecordChannel = {
    ch
  }
}
