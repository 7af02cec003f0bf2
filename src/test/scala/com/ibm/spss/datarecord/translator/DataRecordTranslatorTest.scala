/*
 * Checks that DataRecordTranslator turns an EagerRecord into a Spark Row and back again under a
 * DataModel. A time value must keep its number when the JVM's default zone is not UTC. A Boolean
 * column read into an integer field must become 1 or 0.
 */
package com.ibm.spss.datarecord.translator

import java.util.TimeZone

import com.ibm.spss.datarecord.rec.EagerRecord
import com.qualara.datamodel.{DataModel, Field, Fields, Measure, Role, Storage}
import com.qualara.datarecord.{DataVal, IntVal, TimeVal}
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Records go to Spark rows and come back the same.
 */
class DataRecordTranslatorTest {

  @Test
  def aTimeComesBackFromItsRowOutsideUtc(): Unit = {
    // The default zone is global JVM state, so it is saved here and restored in finally; otherwise
    // later tests would run in the changed zone.
    val zone = TimeZone.getDefault
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
    try {
      val dm = new DataModel.Builder().setFields(new Fields.Builder()
        .addField(new Field("t", Measure.CONTINUOUS, Storage.TIME, Role.INPUT)).build()).build()
      val row = DataRecordTranslator.toRow(new EagerRecord(Array[DataVal](new TimeVal(49500))))
      // The delta of 0.0 demands the exact value: 49500 must not be moved by the zone's offset on
      // its way through the row.
      assertEquals(49500.0, DataRecordTranslator.toRecord(row, dm).getField(0).asInstanceOf[TimeVal].getVal, 0.0)
    } finally TimeZone.setDefault(zone)
  }

  @Test
  def aBooleanReadIntoAnIntegerFieldIsOneOrZero(): Unit = {
    val dm = new DataModel.Builder().setFields(new Fields.Builder()
      .addField(new Field("b", Measure.CONTINUOUS, Storage.INT, Role.INPUT)).build()).build()
    // Row(true) carries a Boolean where the model declares INT storage, so the translator must
    // coerce the value rather than cast it.
    assertEquals(1L, DataRecordTranslator.toRecord(Row(true), dm).getField(0).asInstanceOf[IntVal].getVal)
    assertEquals(0L, DataRecordTranslator.toRecord(Row(false), dm).getField(0).asInstanceOf[IntVal].getVal)
  }
}
