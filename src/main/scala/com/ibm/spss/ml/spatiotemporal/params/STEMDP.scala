/*
 * Models spatio-temporal parameter groups as immutable case classes and carries each of them two
 * ways. toAF turns a value into a nested analytic-framework Parameter tree, and the Spark ML Param
 * subclasses at the end turn it into and out of a JSON string. For the four groups with optional
 * fields, the companion objects hold the JValue codec, and the Param classes only add compact
 * rendering and parsing around it. The three other groups encode inline in their Param classes.
 * Optional fields set to None are left out of both the Parameter tree and the JSON, so a decoded
 * value keeps the Some/None pattern it was encoded with.
 */
package com.ibm.spss.ml.spatiotemporal.params

import org.apache.spark.ml.param._
import org.apache.spark.ml.util._
import org.json4s.JsonDSL._
import org.json4s._
import org.json4s.jackson.JsonMethods._

import com.qualara.analyticframework.api.parameters.Parameter
import com.qualara.analyticframework.api.parameters.values.StructParamValue
import com.qualara.analyticframework.api.parameters.values.{ListParamValue, StringParamValue, RealParamValue}

/**
 * A pair of field names for event coordinates; both are required, so toAF always emits a struct
 * with exactly two string entries.
 */
case class EventCoordinates(eventLocX: String, eventLocY: String) {
  /**
   * Produces the struct named "EventCoordinates" with children "EventLocX" and "EventLocY", the
   * same capitalized keys EventCoordinatesParam writes to JSON.
   */
  private[spss] def toAF = {
    new Parameter(
      "EventCoordinates",
      new StructParamValue(
        new Parameter("EventLocX", new StringParamValue(eventLocX)),
        new Parameter("EventLocY", new StringParamValue(eventLocY))
      )
    )
  }
}

/**
 * Every field is optional and defaults to None, so RegularData() is valid and converts to an empty
 * "regularData" struct.
 */
case class RegularData(
  dataStream: Option[String] = None,
  areaField: Option[String] = None,
  targetField: Option[String] = None,
  coordinatesFieldList: Option[List[String]] = None,
  geoKeyList: Option[List[String]] = None,
  timeField: Option[String] = None,
  inputFieldList: Option[List[String]] = None,
  cyclicFieldList: Option[List[String]] = None
) {
  /**
   * Builds one optional Parameter per field, keeping scalar fields as strings and list fields as
   * lists of strings, then drops the undefined ones.
   */
  private[spss] def toAF = {
    val dataStreamParam = dataStream.map( d => new Parameter("dataStream", new StringParamValue(d)))
    val areaFieldParam = areaField.map( d => new Parameter("areaField", new StringParamValue(d)))
    val targetFieldParam = targetField.map( d => new Parameter("targetField", new StringParamValue(d)))
    // ListParamValue takes varargs, so each string is wrapped in a StringParamValue and the list
    // is splatted; an empty list gives an empty ListParamValue.
    val coordinatesFieldListParam = coordinatesFieldList.map( d => new Parameter("coordinatesFieldList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*)))

    val geoKeyListParam = geoKeyList.map(d => new Parameter("geoKeyList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*)))
    val timeFieldParam = timeField.map( d => new Parameter("timeField", new StringParamValue(d)))
    val inputFieldListParam = inputFieldList.map( d => new Parameter("inputFieldList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*)))
    val cyclicFieldListParam = cyclicFieldList.map( d => new Parameter("cyclicFieldList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*)))
    // The list order fixes the order of children in the resulting struct, and the filter below
    // keeps that relative order, so a value with only timeField and targetField set yields
    // children targetField then timeField.
    val seq = List(dataStreamParam, areaFieldParam, targetFieldParam, coordinatesFieldListParam, geoKeyListParam,
      timeFieldParam, inputFieldListParam, cyclicFieldListParam)

    // Keeps only the Some entries and unwraps them; an all-None value gives an empty vararg list
    // and so an empty struct.
    val filtered = seq.filter(!_.isEmpty).map(_.get)

    new Parameter("regularData", new StructParamValue(filtered:_*))
  }
}

/**
 * JValue codec used by RegularDataParam; encode and decode use the same eight key names as the
 * case class fields.
 */
object RegularData {
  def jValueEncode(value: RegularData): JValue = {
    // Undefined fields become "" -> JNothing, which render drops
    val json =
      (if (value.dataStream.isDefined) "dataStream" -> JString(value.dataStream.get) else ("" -> JNothing)) ~
      (if (value.areaField.isDefined) "areaField" -> JString(value.areaField.get) else "" -> JNothing) ~
      (if (value.targetField.isDefined) "targetField" -> JString(value.targetField.get) else "" -> JNothing) ~
      (if (value.coordinatesFieldList.isDefined) "coordinatesFieldList" -> JArray(value.coordinatesFieldList.get.map(w => JString(w))) else "" -> JNothing) ~
      (if (value.geoKeyList.isDefined) "geoKeyList" -> JArray(value.geoKeyList.get.map(w => JString(w))) else "" -> JNothing) ~
      (if (value.timeField.isDefined) "timeField" -> JString(value.timeField.get) else "" -> JNothing) ~
      (if (value.inputFieldList.isDefined) "inputFieldList" -> JArray(value.inputFieldList.get.map(w => JString(w))) else "" -> JNothing) ~
      (if (value.cyclicFieldList.isDefined) "cyclicFieldList" -> JArray(value.cyclicFieldList.get.map(w => JString(w))) else "" -> JNothing)
    render(json)
  }
  /**
   * Each key is read with extractOpt, so a key missing from the JSON becomes None; for example
   * {"timeField":"t"} decodes to RegularData with timeField Some("t") and every other field None.
   */
  def jValueDecode(jValue: JValue): RegularData = {
    implicit val formats = org.json4s.DefaultFormats
    val dataStream = (jValue \ "dataStream").extractOpt[String]
    val areaField = (jValue \ "areaField").extractOpt[String]
    val targetField = (jValue \ "targetField").extractOpt[String]
    val coordinatesFieldList = (jValue \ "coordinatesFieldList").extractOpt[List[String]]
    val geoKeyList = (jValue \ "geoKeyList").extractOpt[List[String]]
    val timeField = (jValue \ "timeField").extractOpt[String]
    val inputFieldList = (jValue \ "inputFieldList").extractOpt[List[String]]
    val cyclicFieldList = (jValue \ "cyclicFieldList").extractOpt[List[String]]

    RegularData(dataStream, areaField, targetField, coordinatesFieldList, geoKeyList, timeField, inputFieldList, cyclicFieldList)
  }
}

/**
 * Layout description with six optional string or list fields, all None by default.
 */
case class LayoutData(
  dataStream: Option[String] = None,
  geoKeyList: Option[List[String]] = None,
  polygonField: Option[String] = None,
  exportedGeoID: Option[String] = None,
  centroidField: Option[String] = None,
  areaField: Option[String] = None
) {
  /**
   * Same pattern as RegularData.toAF: map each defined field to a Parameter in declaration order,
   * drop the None entries, and wrap the rest in a "layoutData" struct.
   */
  private[spss] def toAF = {
    val seq = List(
      dataStream.map( d => new Parameter("dataStream", new StringParamValue(d))),
      geoKeyList.map(d => new Parameter("geoKeyList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*))),
      polygonField.map( d => new Parameter("polygonField", new StringParamValue(d))),
      exportedGeoID.map( d => new Parameter("exportedGeoID", new StringParamValue(d))),
      centroidField.map( d => new Parameter("centroidField", new StringParamValue(d))),
      areaField.map( d => new Parameter("areaField", new StringParamValue(d)))
    )

    val filtered = seq.filter(!_.isEmpty).map(_.get)

    new Parameter("layoutData", new StructParamValue(filtered:_*))
  }
}

/**
 * JValue codec used by LayoutDataParam; absent fields are omitted from the output exactly as in
 * RegularData.jValueEncode.
 */
object LayoutData {
  def jValueEncode(value: LayoutData): JValue = {
    val json =
      (if (value.dataStream.isDefined) "dataStream" -> JString(value.dataStream.get) else ("" -> JNothing)) ~
      (if (value.geoKeyList.isDefined) "geoKeyList" -> JArray(value.geoKeyList.get.map(w => JString(w))) else "" -> JNothing) ~
      (if (value.polygonField.isDefined) "polygonField" -> JString(value.polygonField.get) else "" -> JNothing) ~ 
      (if (value.exportedGeoID.isDefined) "exportedGeoID" -> JString(value.exportedGeoID.get) else "" -> JNothing) ~ 
      (if (value.centroidField.isDefined) "centroidField" -> JString(value.centroidField.get) else "" -> JNothing) ~ 
      (if (value.areaField.isDefined) "areaField" -> JString(value.areaField.get) else "" -> JNothing)
    render(json)
  }
  /**
   * Missing keys decode to None, matching the encoder, which omits undefined fields.
   */
  def jValueDecode(jValue: JValue): LayoutData = {
    implicit val formats = org.json4s.DefaultFormats
    val dataStream = (jValue \ "dataStream").extractOpt[String]
    val geoKeyList = (jValue \ "geoKeyList").extractOpt[List[String]]
    val polygonField = (jValue \ "polygonField").extractOpt[String]
    val exportedGeoID = (jValue \ "exportedGeoID").extractOpt[String]
    val centroidField = (jValue \ "centroidField").extractOpt[String]
    val areaField = (jValue \ "areaField").extractOpt[String]

    LayoutData(dataStream, geoKeyList, polygonField, exportedGeoID, centroidField, areaField)
  }
}

/**
 * Optional names of output fields; all default to None.
 */
case class NewFields(
  targetField: Option[String] = None,
  timeIndexField: Option[String] = None,
  areaField: Option[String] = None,
  coordinatesFieldList: Option[List[String]] = None
) {
  /**
   * Only coordinatesFieldList becomes a ListParamValue; the other three fields are strings.
   * Defined entries go into a "newFields" struct in declaration order.
   */
  private[spss] def toAF = {
    val seq = List(
      targetField.map( d => new Parameter("targetField", new StringParamValue(d))),
      timeIndexField.map( d => new Parameter("timeIndexField", new StringParamValue(d))),
      areaField.map( d => new Parameter("areaField", new StringParamValue(d))),
      coordinatesFieldList.map( d => new Parameter("coordinatesFieldList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*)))
    )

    val filtered = seq.filter(!_.isEmpty).map(_.get)

    new Parameter("newFields", new StructParamValue(filtered:_*))
  }
}

/**
 * JValue codec used by NewFieldsParam, with the same four keys as the case class.
 */
object NewFields {
  def jValueEncode(value: NewFields): JValue = {
    val json =
      (if (value.targetField.isDefined) "targetField" -> JString(value.targetField.get) else ("" -> JNothing)) ~
      (if (value.timeIndexField.isDefined) "timeIndexField" -> JString(value.timeIndexField.get) else ("" -> JNothing)) ~
      (if (value.areaField.isDefined) "areaField" -> JString(value.areaField.get) else ("" -> JNothing)) ~
      (if (value.coordinatesFieldList.isDefined) "coordinatesFieldList" -> JArray(value.coordinatesFieldList.get.map(w => JString(w))) else "" -> JNothing)
    render(json)
  }
  def jValueDecode(jValue: JValue): NewFields = {
    implicit val formats = org.json4s.DefaultFormats
    val targetField = (jValue \ "targetField").extractOpt[String]
    val timeIndexField = (jValue \ "timeIndexField").extractOpt[String]
    val areaField = (jValue \ "areaField").extractOpt[String]
    val coordinatesFieldList = (jValue \ "coordinatesFieldList").extractOpt[List[String]]

    NewFields(targetField, timeIndexField, areaField, coordinatesFieldList)
  }
}

/**
 * Each inner list is one set of variable names; the outer list may be empty, in which case toAF
 * yields an empty ListParamValue.
 */
case class SameEncoding(value: List[List[String]]) {
  /**
   * Wraps every inner list in its own struct holding a single "varSet" list, so
   * List(List("a","b"), List("c")) becomes a two-element list of structs with varSet ["a","b"] and
   * ["c"].
   */
  private[spss] def toAF = {
    new Parameter(
      "SameEncoding",
      new ListParamValue(value.map { arr =>
        {
          new StructParamValue(new Parameter("varSet", new ListParamValue(arr.map(x => {
            new StringParamValue(x)
          }):_*)))
        }
      }:_*)
    )
  }
}

/**
 * Ordered string pairs; duplicates are kept as given.
 */
case class PairsToExclude(params: List[(String, String)]) {
  private[spss] def toAF = {
    new Parameter(
      "PairsToExclude",
      new ListParamValue(params.map {
        case (l, r) => {
          // The pair's left and right values go into a struct under the keys "0" and "1", so
          // ("x","y") becomes a struct with 0 = "x" and 1 = "y".
          new StructParamValue(new Parameter("0", new StringParamValue(l)), new Parameter("1", new StringParamValue(r)))
        }
      }:_*)
    )
  }
}

/**
 * Unlike the other groups, four fields have non-None defaults (intensityMeasure "KDE", bandWidth
 * -1.0, bandWidthPercent 10/3, about 3.333, and bandWidthUnit "METER"). A fresh PointOccurrence()
 * therefore already converts to a struct with those four entries.
 */
case class PointOccurrence(
  dataStream: Option[String] = None,
  coordinatesField: Option[String] = None,
  timeField: Option[String] = None,
  cyclicFieldList: Option[List[String]] = None,
  intensityMeasure: Option[String] = Some("KDE"),
  bandWidth: Option[Double] = Some(-1.0),
  bandWidthPercent: Option[Double] = Some(10.0 / 3.0),
  bandWidthUnit: Option[String] = Some("METER"),
  frequencyWeightField: Option[String] = None
) {
  /**
   * Numeric fields become RealParamValue, the list field becomes a ListParamValue and the rest
   * become StringParamValue. Defined entries are wrapped in a struct named "pointOccData", not
   * after the class name.
   */
  private[spss] def toAF = {
    val seq = List(
      dataStream.map( d => new Parameter("dataStream", new StringParamValue(d))),
      coordinatesField.map( d => new Parameter("coordinatesField", new StringParamValue(d))),
      timeField.map( d => new Parameter("timeField", new StringParamValue(d))),
      cyclicFieldList.map(d => new Parameter("cyclicFieldList", new ListParamValue(d.map(x => {new StringParamValue(x)}):_*))),
      intensityMeasure.map( d => new Parameter("intensityMeasure", new StringParamValue(d))),
      bandWidth.map( d => new Parameter("bandWidth", new RealParamValue(d))),
      bandWidthPercent.map( d => new Parameter("bandWidthPercent", new RealParamValue(d))),
      bandWidthUnit.map( d => new Parameter("bandWidthUnit", new StringParamValue(d))),
      frequencyWeightField.map( d => new Parameter("frequencyWeightField", new StringParamValue(d)))
    )

    val filtered = seq.filter(!_.isEmpty).map(_.get)

    new Parameter("pointOccData", new StructParamValue(filtered:_*))
  }
}

/**
 * JValue codec used by PointOccurrenceParam; bandWidth and bandWidthPercent are written as JSON
 * doubles.
 */
object PointOccurrence {
  def jValueEncode(value: PointOccurrence): JValue = {
    val json =
      (if (value.dataStream.isDefined) "dataStream" -> JString(value.dataStream.get) else ("" -> JNothing)) ~
      (if (value.coordinatesField.isDefined) "coordinatesField" -> JString(value.coordinatesField.get) else ("" -> JNothing)) ~
      (if (value.timeField.isDefined) "timeField" -> JString(value.timeField.get) else ("" -> JNothing)) ~
      (if (value.cyclicFieldList.isDefined) "cyclicFieldList" -> JArray(value.cyclicFieldList.get.map(w => JString(w))) else "" -> JNothing) ~
      (if (value.intensityMeasure.isDefined) "intensityMeasure" -> JString(value.intensityMeasure.get) else "" -> JNothing) ~
      (if (value.bandWidth.isDefined) "bandWidth" -> JDouble(value.bandWidth.get) else "" -> JNothing) ~ 
      (if (value.bandWidthPercent.isDefined) "bandWidthPercent" -> JDouble(value.bandWidthPercent.get) else "" -> JNothing) ~ 
      (if (value.bandWidthUnit.isDefined) "bandWidthUnit" -> JString(value.bandWidthUnit.get) else "" -> JNothing) ~ 
      (if (value.frequencyWeightField.isDefined) "frequencyWeightField" -> JString(value.frequencyWeightField.get) else "" -> JNothing)
    render(json)
  }
  /**
   * Missing keys decode to None, not to the constructor defaults, because every argument is passed
   * explicitly. {"dataStream":"d"} therefore yields intensityMeasure None rather than Some("KDE").
   * A value encoded with its defaults keeps them, since the encoder wrote them out.
   */
  def jValueDecode(jValue: JValue): PointOccurrence = {
    implicit val formats = org.json4s.DefaultFormats
    val dataStream = (jValue \ "dataStream").extractOpt[String]
    val coordinatesField = (jValue \ "coordinatesField").extractOpt[String]
    val timeField = (jValue \ "timeField").extractOpt[String]
    val cyclicFieldList = (jValue \ "cyclicFieldList").extractOpt[List[String]]
    val intensityMeasure = (jValue \ "intensityMeasure").extractOpt[String]
    val bandWidth = (jValue \ "bandWidth").extractOpt[Double]
    val bandWidthPercent = (jValue \ "bandWidthPercent").extractOpt[Double]
    val bandWidthUnit = (jValue \ "bandWidthUnit").extractOpt[String]
    val frequencyWeightField = (jValue \ "frequencyWeightField").extractOpt[String]
    PointOccurrence(dataStream, coordinatesField, timeField, cyclicFieldList, intensityMeasure, bandWidth, bandWidthPercent, bandWidthUnit, frequencyWeightField)
  }
}

/**
 * Spark ML Param for RegularData whose JSON form comes from the companion codec; the default
 * isValid accepts every value.
 */
class RegularDataParam(parent: Identifiable, name: String, doc: String, isValid: RegularData => Boolean = (in: RegularData) => true)
  extends Param[RegularData](parent, name, doc, isValid) {

  /**
   * Renders the JValue as a single-line JSON string, e.g. {"dataStream":"s","timeField":"t"} when
   * only those two fields are set.
   */
  override def jsonEncode(value: RegularData): String = {
    compact(render(RegularData.jValueEncode(value)))
  }

  /**
   * Parses the string with json4s Jackson and hands the tree to the companion decoder; text that
   * is not valid JSON fails in parse before any field is read.
   */
  override def jsonDecode(json: String): RegularData = {
    RegularData.jValueDecode(parse(json))
  }
}

/**
 * Param for NewFields, delegating both directions to the NewFields companion codec.
 */
class NewFieldsParam(parent: Identifiable, name: String, doc: String, isValid: NewFields => Boolean = (in: NewFields) => true)
  extends Param[NewFields](parent, name, doc, isValid) {

  override def jsonEncode(value: NewFields): String = {
    compact(render(NewFields.jValueEncode(value)))
  }

  override def jsonDecode(json: String): NewFields = {
    NewFields.jValueDecode(parse(json))
  }
}

/**
 * Param for PointOccurrence, delegating both directions to the PointOccurrence companion codec;
 * see its decoder for how missing keys lose the defaults.
 */
class PointOccurrenceParam(parent: Identifiable, name: String, doc: String, isValid: PointOccurrence => Boolean = (in: PointOccurrence) => true)
  extends Param[PointOccurrence](parent, name, doc, isValid) {

  override def jsonEncode(value: PointOccurrence): String = {
    compact(render(PointOccurrence.jValueEncode(value)))
  }

  override def jsonDecode(json: String): PointOccurrence = {
    PointOccurrence.jValueDecode(parse(json))
  }
}

/**
 * Param for LayoutData, delegating both directions to the LayoutData companion codec.
 */
class LayoutDataParam(parent: Identifiable, name: String, doc: String, isValid: LayoutData => Boolean = (in: LayoutData) => true)
  extends Param[LayoutData](parent, name, doc, isValid) {

  override def jsonEncode(value: LayoutData): String = {
    compact(render(LayoutData.jValueEncode(value)))
  }

  override def jsonDecode(json: String): LayoutData = {
    LayoutData.jValueDecode(parse(json))
  }
}

/**
 * Param for SameEncoding, which has no companion codec, so the JSON shape is defined here.
 */
class SameEncodingParam(parent: Identifiable, name: String, doc: String, isValid: SameEncoding => Boolean = (in: SameEncoding) => true)
  extends Param[SameEncoding](parent, name, doc, isValid) {

  override def jsonEncode(value: SameEncoding): String = {
    // Writes the nested lists under one "value" key, e.g. {"value":[["a","b"],["c"]]} for two
    // variable sets.
    val json = "value" -> value.value.map(w => w)
    compact(render(json))
  }

  override def jsonDecode(json: String): SameEncoding = {
    implicit val formats = org.json4s.DefaultFormats
    // Reads the nested arrays under "value", the key jsonEncode writes, back as lists of strings
    // in the same order.
    val value = (parse(json) \ "value").extract[List[List[String]]]
    val result = SameEncoding(value)
    result
  }
}

/**
 * Param for EventCoordinates whose JSON uses the capitalized keys EventLocX and EventLocY,
 * matching the names in toAF.
 */
class EventCoordinatesParam(parent: Identifiable, name: String, doc: String, isValid: EventCoordinates => Boolean = (in: EventCoordinates) => true)
  extends Param[EventCoordinates](parent, name, doc, isValid) {

  /**
   * For example EventCoordinates("x","y") is written as {"EventLocX":"x","EventLocY":"y"}.
   */
  override def jsonEncode(value: EventCoordinates): String = {
    val json = ("EventLocX" -> value.eventLocX) ~ ("EventLocY" -> value.eventLocY)
    compact(render(json))
  }

  override def jsonDecode(json: String): EventCoordinates = {
    implicit val formats = org.json4s.DefaultFormats
    // jsonEncode writes capitalized keys; map them to the case class field names
    val parsed = parse(json) transformField {
      // Only these two keys are renamed; any other field passes through transformField unchanged.
      case JField("EventLocX", v) => JField("eventLocX", v)
      case JField("EventLocY", v) => JField("eventLocY", v)
    }
    // Extraction matches JSON keys against the lowercase constructor parameter names produced by
    // the renaming above.
    val result = parsed.extract[EventCoordinates]
    result
  }
}

/**
 * Param for PairsToExclude; each pair is stored as a two-element JSON array.
 */
class PairsToExcludeParam(parent: Identifiable, name: String, doc: String, isValid: PairsToExclude => Boolean = (in: PairsToExclude) => true)
  extends Param[PairsToExclude](parent, name, doc, isValid) {

  override def jsonEncode(value: PairsToExclude): String = {
    // For example PairsToExclude(List(("a","b"))) becomes {"params":[["a","b"]]}.
    val json = "params" -> value.params.map(w => List(w._1, w._2))
    compact(render(json))
  }

  override def jsonDecode(json: String): PairsToExclude = {
    implicit val formats = org.json4s.DefaultFormats
    // Each child of "params" is read by position: elements 0 and 1 form the pair and any further
    // elements are ignored. An inner array shorter than two makes lt(1) throw
    // IndexOutOfBoundsException. If "params" is absent, children is empty and the result has no
    // pairs.
    val params = (parse(json) \ "params").children.map { case w => {
      val lt = w.children.map{ case v => v.extract[String]}
      (lt(0), lt(1))
    }}
    val result = PairsToExclude(params)
    result
  }
}
