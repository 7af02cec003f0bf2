/*
 * Spark data source entry point that builds an ASBFParser relation for a file path, with the
 * schema either supplied by the caller or passed as null so the parser derives it from the file.
 */
package com.qualara.ac.perf

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{DataSourceRegister, RelationProvider, SchemaRelationProvider}
import org.apache.spark.sql.types._

class ASBFFormat extends RelationProvider with SchemaRelationProvider with DataSourceRegister {

  override def createRelation(cont: SQLContext,
                              param: Map[String, String]): ASBFParser = {
    new ASBFParser(cont, param, null)
  }

  override def createRelation(cont: SQLContext,
                              param: Map[String, String],
                              schema: StructType): ASBFParser = {
    new ASBFParser(cont, param, schema)
  }

  override def shortName(): String = "asbf"
}
