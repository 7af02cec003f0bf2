/*
 * Defines a Spark ML Param that stores Event values as JSON and reads them back through json4s
 * case-class extraction. Event can also turn itself into a framework Parameter named
 * numStateOfEventValue4EachType, which wraps its three lists in a struct.
 */
package com.ibm.spss.ml.frequentpatternmining.params

import com.qualara.analyticframework.api.parameters._
import com.qualara.analyticframework.api.parameters.values._
import org.apache.spark.ml.param.Param
import org.apache.spark.ml.util.Identifiable
import org.json4s.{DefaultFormats, _}
import org.json4s.jackson.JsonMethods._

class EventParam(
                           parent: Identifiable,
                           name: String,
                           doc: String,
                           isValid: Event => Boolean = (in: Event) => true)
  extends Param[Event](parent, name, doc, isValid) {

  override def jsonEncode(value: Event): String = {
    import org.json4s.JsonDSL._
    // The keys match Event's field names, so jsonDecode can extract this output straight back into
    // an Event.
    val json =
      ("eventType" -> value.eventType)~
      ("minState" -> value.minState)~
      ("maxState" -> value.maxState)
    compact(render(json))
  }

  override def jsonDecode(json: String): Event = {
    implicit val formats = DefaultFormats
    // If a field is missing or has the wrong type, json4s extract throws a MappingException.
    val m = parse(json).extract[Event]
    m
  }
}

/**
  * Event
  *
  * @param eventType event types
  * @param minState min state of events
  * @param maxState max state of events
  */
case class Event(eventType: List[String], minState: List[Int], maxState: List[Int]) {

  /**
   * Each list keeps its order, so minState List(1, 2) becomes two IntParamValue entries.
   */
  private[spss] def toAF = {
    new Parameter(
      "numStateOfEventValue4EachType",
      new StructParamValue(
        new Parameter("eventType", new ListParamValue(eventType.map { x => new StringParamValue(x) }.toArray: _*)),
        new Parameter("minState", new ListParamValue(minState.map { x => new IntParamValue(x) }.toArray: _*)),
        new Parameter("maxState", new ListParamValue(maxState.map { x => new IntParamValue(x) }.toArray: _*))
      )
    )
  }
}
