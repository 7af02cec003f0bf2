/*
 * Checks that a Props holding string and int settings comes back equal, with the same typed
 * getters, after two trips. One goes through java.util.Properties, the other through Java
 * serialization. Looking up a key that was never set gives None.
 */
package com.ibm.spss.utils

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Task settings survive the ways they travel: as Properties (Config.load, Hadoop) and serialized
 * inside Spark task closures.
 */
class PropsTest {

  private val props = new Props().setString("locale", "en_US").setString("context.path", "/tmp/ctx").setInt("total.blocks", 7)

  @Test
  def propertiesRoundTrip(): Unit = {
    val back = Props.fromProperties(Props.toProperties(props))
    assertEquals(props, back)
    assertEquals(Some(7), back.getInt("total.blocks"))
    assertEquals(Some("/tmp/ctx"), back.getString("context.path"))
    // random.seed was never set, so the getter yields None rather than a default value.
    assertEquals(None, back.getString("random.seed"))
  }

  @Test
  def serializationRoundTrip(): Unit = {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    // Props must be Serializable here, otherwise writeObject throws NotSerializableException.
    out.writeObject(props)
    out.close()
    val back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[Props]
    assertEquals(props, back)
    assertEquals(Some(7), back.getInt("total.blocks"))
  }
}
