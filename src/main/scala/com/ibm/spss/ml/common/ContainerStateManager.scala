package com.ibm.spss.ml.common

import scala.collection.mutable

/**
 * Keeps containers under a name, so a later step of a run can take the containers an earlier
 * step exported.
 */
trait ContainerStateManager {
  def exportContainers(name: String, containers: Seq[Container]): Unit
}

/**
 * A container state manager holding the containers in memory; exporting under a name again
 * replaces them.
 */
class LocalContainerManager extends ContainerStateManager {
  val exported = mutable.LinkedHashMap[String, Seq[Container]]()

  override def exportContainers(name: String, containers: Seq[Container]): Unit = exported(name) = containers
}

object LocalContainerManager {
  def apply(): LocalContainerManager = new LocalContainerManager
}
