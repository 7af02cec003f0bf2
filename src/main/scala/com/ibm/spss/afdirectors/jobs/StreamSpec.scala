/*
 * Copies an ExecutionStream into plain case classes and back. StreamSpec.of walks the stream's
 * components, parameters and connections into specs, and toExecutionStream rebuilds a stream from
 * them. Parameter values become a sealed ValueSpec tree that mirrors the framework's value
 * classes, and each spec turns back with toAF. Lists that were null in the stream are held as None
 * and turn back into null.
 */
package com.ibm.spss.afdirectors.jobs

import scala.collection.JavaConversions._

import com.qualara.analyticframework.api.parameters.{ParamValue, Parameter, Parameters}
import com.qualara.analyticframework.api.parameters.values._
import com.qualara.analyticframework.api.stream.{Components, ContainerConnections, DataConnections, ExecutionStream, StreamComponent}

/**
 * A serializable copy of an execution stream's graph (its components with their parameters, its
 * data and container connections), so that Spark tasks can build the stream where they run. The
 * application's inputs of the stream are not part of it: jobs hand those to tasks separately
 * (as record sets and container bytes).
 */
private[jobs] case class StreamSpec(
  name: String,
  components: List[ComponentSpec],
  dataConnections: Option[List[(String, String)]],
  containerConnections: Option[List[(String, String)]]) {

  /**
   * Connections are replayed in their stored order. A None list passes null to the
   * ExecutionStream, as in the stream that was copied.
   */
  def toExecutionStream: ExecutionStream = {
    val dc = dataConnections.map { pairs =>
      val c = new DataConnections()
      for ((from, to) <- pairs) c.connect(from, to)
      c
    }
    val cc = containerConnections.map { pairs =>
      val c = new ContainerConnections()
      for ((from, to) <- pairs) c.connect(from, to)
      c
    }
    new ExecutionStream(name, new Components(seqAsJavaList(components.map(_.toStreamComponent))), dc.orNull, cc.orNull)
  }
}

/**
 * parameters is None exactly when the component's parameter list was null, and it turns back into
 * a null Parameters.
 */
private[jobs] case class ComponentSpec(id: String, moduleId: String, componentId: String, parameters: Option[List[ParameterSpec]]) {

  def toStreamComponent: StreamComponent =
    new StreamComponent(id, moduleId, componentId, parameters.map(ps => new Parameters(seqAsJavaList(ps.map(_.toAF)))).orNull)
}

/** A parameter value; null stands for a missing value. */
private[jobs] sealed trait ValueSpec extends Serializable {
  def toAF: ParamValue
}

/**
 * A parameter is itself a ValueSpec, so it can stand as a struct member or as a nested value;
 * value checks for Parameter before the other kinds.
 */
private[jobs] case class ParameterSpec(name: String, value: ValueSpec) extends ValueSpec {
  override def toAF: Parameter = new Parameter(name, if (value == null) null else value.toAF)
}

private[jobs] case class StringSpec(value: String) extends ValueSpec {
  override def toAF: ParamValue = new StringParamValue(value)
}

private[jobs] case class IntSpec(value: java.lang.Long) extends ValueSpec {
  override def toAF: ParamValue = new IntParamValue(value)
}

private[jobs] case class RealSpec(value: java.lang.Double) extends ValueSpec {
  override def toAF: ParamValue = new RealParamValue(value)
}

private[jobs] case class BoolSpec(value: java.lang.Boolean) extends ValueSpec {
  override def toAF: ParamValue = new BoolParamValue(value)
}

private[jobs] case class ListSpec(values: List[ValueSpec]) extends ValueSpec {
  /**
   * Null items stay null in the rebuilt list instead of failing on toAF.
   */
  override def toAF: ParamValue = new ListParamValue(values.map(v => if (v == null) null else v.toAF): _*)
}

private[jobs] case class StructSpec(members: List[ParameterSpec]) extends ValueSpec {
  override def toAF: ParamValue = new StructParamValue(members.map(_.toAF): _*)
}

private[jobs] object StreamSpec {

  def of(stream: ExecutionStream): StreamSpec = {
    // A null component list becomes an empty list, so the rebuilt stream gets empty Components
    // rather than null.
    val components = Option(stream.getComponents).map(_.toList).getOrElse(Nil).map { c =>
      ComponentSpec(c.getId, c.getModuleId, c.getComponentId, Option(c.getParameters).map(_.toList.map(parameter)))
    }
    StreamSpec(stream.getName, components, Option(stream.getDataConnections).map(pairs),
      Option(stream.getContainerConnections).map(pairs))
  }

  /** The (from, to) connections, in the order they were made. */
  private def pairs(connections: DataConnections): List[(String, String)] = new ConnectionPairs(connections).pairs

  /**
   * Copies the connections into a subclass so it can read their connections list, where each entry
   * holds from at index 0 and to at index 1. Container connections take this path too, being
   * DataConnections.
   */
  private class ConnectionPairs(other: DataConnections) extends DataConnections(other) {
    def pairs: List[(String, String)] = connections.toList.map(c => (c(0), c(1)))
  }

  private def parameter(p: Parameter): ParameterSpec = ParameterSpec(p.getName, value(p.getValue))

  /**
   * Parameter is matched first because it is itself a ParamValue. Struct members are read as
   * parameters and list items as plain values. Any other kind throws, so an unsupported stream
   * fails here, when it is copied.
   */
  private def value(v: ParamValue): ValueSpec = v match {
    case null => null
    case p: Parameter => parameter(p)
    case s: StructParamValue => StructSpec(s.iterator.toList.map(parameter))
    case l: ListParamValue => ListSpec(l.iterator.toList.map(value))
    case s: StringParamValue => StringSpec(s.getValue)
    case i: IntParamValue => IntSpec(i.getValue)
    case r: RealParamValue => RealSpec(r.getValue)
    case b: BoolParamValue => BoolSpec(b.getValue)
    case other => throw new IllegalArgumentException("Cannot hand a parameter value of " + other.getClass.getName + " to Spark tasks")
  }
}
