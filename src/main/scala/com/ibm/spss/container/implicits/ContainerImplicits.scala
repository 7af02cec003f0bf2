/*
 * Adds an asByteArray extension to ReadableContainer, available after importing
 * ContainerImplicits._.
 */
package com.ibm.spss.container.implicits

import com.qualara.analyticframework.api.container.ReadableContainer

object ContainerImplicits {

    implicit class ContainerImplicitsClass(readContainer: ReadableContainer) {

        def asByteArray: Array[Byte] = {
          ???
        }
  }

}
