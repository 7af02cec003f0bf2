package com.qualara.qa.util.file

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

/**
 * File helpers of the test harnesses.
 */
object FileUtilities {

  /** Writes the text (UTF-8) as the file, replacing it, and creates missing parent folders. */
  def createFileFromString(path: String, content: String): Unit = {
    val file = new File(path)
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    Files.write(file.toPath, content.getBytes(StandardCharsets.UTF_8))
  }
}
