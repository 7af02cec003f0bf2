/*
 * Holds mutable settings for parsing CSV text, namely the field separator, the header flag, and
 * the separators and patterns for date, time and timestamp fields. Each setter assigns one field
 * and returns the same instance so calls can be chained.
 */
package com.qualara.ac.perf

/**
 * Parameters used when parsing CSV files
 */
class CsvPara extends Serializable {
  private final val serialVersionUID = 1323345774L

  var hasHeader: Boolean = false
  var sep: String = ","
  var timeFieldFormat = "yyyy-mm-dd"
  var timeFieldSep = "-"
  var timeFieldSep2 = ":"
  var timeFieldFormat2 = "hh:mm:ss"
  var timeStampSep = "T"

  /**
   * These setters change this instance in place rather than copying it, so every holder of a
   * shared CsvPara sees the change.
   */
  def setCsvSep(s: String): CsvPara = { sep = s; this }
  def setHeader(b: Boolean): CsvPara = { hasHeader = b; this }
  def setTimeFieldFormat(s: String): CsvPara = { timeFieldFormat = s; this }
  def setTimeFieldFormat2(s: String): CsvPara = { timeFieldFormat2 = s; this }
  def setTimeFieldSep(s: String): CsvPara = { timeFieldSep = s; this }
  def setTimeFieldSep2(s: String): CsvPara = { timeFieldSep2 = s; this }
  def setTimeStampSep(s: String): CsvPara = { timeStampSep = s; this }

}

object CsvPara extends Serializable {
  def apply() = new CsvPara
}
