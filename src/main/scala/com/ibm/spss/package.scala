/*
 * Reads the build's implementation version once, when the package object is first initialised. It
 * scans every META-INF/MANIFEST.MF visible to the class loader and parses each one. It takes
 * Implementation-Version from the first manifest whose Implementation-Title is
 * spss-spark-assembly.
 */
package com.ibm

import scala.collection.JavaConversions._

package object spss {

  /**
    * SPSS_SPARK_IMPLEMENTATION_VERSION holds the Implementation-Version of the build
    */
  val SPSS_SPARK_IMPLEMENTATION_VERSION: String = SpssSparkBuildInfo.spss_spark_implementation_version

  private object SpssSparkBuildInfo {

    private def toManifest(url: java.net.URL) = {
      val in = url.openStream()
      // finally closes the URL stream even when manifest parsing throws.
      try new java.util.jar.Manifest(in) finally in.close()
    }

    val spss_spark_implementation_version: String = {

      try {
        Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF")

        val manifests = getClass.getClassLoader.getResources("META-INF/MANIFEST.MF")
          .toList

        // If no manifest matches, .get throws NoSuchElementException, which is rethrown below as
        // the loading error.
        manifests
          .map(toManifest)
          .find(_.getMainAttributes.getValue("Implementation-Title") == "spss-spark-assembly")
          .map(_.getMainAttributes.getValue("Implementation-Version"))
          .get
      }
      catch {
        // Null pointers get the locating message. Any other failure, including a missing match,
        // gets the loading message.
        case npe: java.lang.NullPointerException => throw new Exception("Error while locating manifest file", npe)
        case e: Exception => throw new Exception("Error loading item from manifest file", e)
      }

    }

  }
}
