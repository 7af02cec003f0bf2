package com.ibm.spss.utils

import java.util.Properties

import scala.collection.JavaConversions._

/**
 * Settings a job hands to its Spark tasks: string values by name. Immutable and serializable, so
 * it travels inside task closures; every set method returns a new Props.
 */
class Props private (val stringProps: Map[String, String]) extends Serializable {

  def this() = this(Map.empty[String, String])

  def setString(key: String, value: String): Props = new Props(stringProps + (key -> value))

  /** Stored as its decimal string. */
  def setInt(key: String, value: Int): Props = setString(key, value.toString)

  /** Adds every setting of other; other's value wins for a name both have. */
  def setAll(other: Props): Props = new Props(stringProps ++ other.stringProps)

  def getString(key: String): Option[String] = stringProps.get(key)

  /** None when absent or not an integer. */
  def getInt(key: String): Option[Int] = getString(key).flatMap { v =>
    try Some(v.trim.toInt) catch { case _: NumberFormatException => None }
  }

  override def equals(other: Any): Boolean = other match {
    case p: Props => p.stringProps == stringProps
    case _ => false
  }

  override def hashCode: Int = stringProps.hashCode

  override def toString: String = "Props" + stringProps.mkString("(", ", ", ")")
}

object Props {

  /** The settings as Properties holding string values (what Config.load reads). */
  def toProperties(p: Props): Properties = {
    val props = new Properties()
    for ((k, v) <- p.stringProps) props.setProperty(k, v)
    props
  }

  /** The string-valued entries of props; other values are left out. */
  def fromProperties(props: Properties): Props =
    new Props(props.stringPropertyNames.map(k => k -> props.getProperty(k)).toMap)
}
