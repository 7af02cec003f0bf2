package com.ibm.spss.datamodel.implicits

import scala.collection.JavaConversions._

import com.qualara.datamodel._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

/**
 * Converts between the program's data models and Spark schemas. Each column keeps its field's
 * storage, measure and role in its metadata, so a data model read into a schema comes back whole;
 * a column without them gets the storage of its type, a measure from the storage (strings
 * nominal, the rest continuous) and the input role.
 */
object DataModelImplicits {

  private val STORAGE = "storage"
  private val MEASURE = "measure"
  private val ROLE = "role"

  implicit class SchemaImplicitsClass(dm: DataModel) {

    def toSchema: StructType = StructType(dm.getFields.iterator.toSeq.map { f =>
      val element = f.getStorage match {
        case Storage.INT => LongType
        case Storage.REAL => DoubleType
        case Storage.DATE => DateType
        case Storage.TIME | Storage.TIMESTAMP => TimestampType
        case _ => StringType
      }
      val dataType = if (f.getStructure == Structure.LIST) ArrayType(element, true) else element
      val meta = new MetadataBuilder().putString(STORAGE, f.getStorage.name).putString(MEASURE, f.getMeasure.name)
        .putString(ROLE, f.getRole.name).build
      StructField(f.getName, dataType, nullable = true, meta)
    })
  }

  implicit class DataFrameImplicitsClass(df: DataFrame) {

    def dataModel: DataModel = {
      val fields = new Fields.Builder
      df.schema.fields.foreach { c =>
        val (element, structure) = c.dataType match {
          case ArrayType(e, _) => (e, Structure.LIST)
          case t => (t, Structure.PRIMITIVE)
        }
        val storage = if (c.metadata.contains(STORAGE)) Storage.valueOf(c.metadata.getString(STORAGE)) else element match {
          case LongType | IntegerType | ShortType | ByteType | BooleanType => Storage.INT
          case DoubleType | FloatType | _: DecimalType => Storage.REAL
          case DateType => Storage.DATE
          case TimestampType => Storage.TIMESTAMP
          case _ => Storage.STRING
        }
        val measure = if (c.metadata.contains(MEASURE)) Measure.valueOf(c.metadata.getString(MEASURE))
          else if (storage == Storage.STRING) Measure.NOMINAL else Measure.CONTINUOUS
        val role = if (c.metadata.contains(ROLE)) Role.valueOf(c.metadata.getString(ROLE)) else Role.INPUT
        fields.addField(new Field.Builder().setName(c.name).setStorage(storage).setMeasure(measure).setRole(role)
          .setStructure(structure).build)
      }
      new DataModel.Builder().setFields(fields.build).build
    }
  }
}
