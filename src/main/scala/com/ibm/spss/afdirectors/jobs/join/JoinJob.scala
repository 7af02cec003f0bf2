package com.ibm.spss.afdirectors.jobs.join

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

import com.ibm.spss.afdirectors.jobs.SparkJob
import com.ibm.spss.datarecord.rec.EagerRecord
import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan.JoinType
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.datamodel.{DataModel, Field, Fields, Storage}
import com.qualara.datarecord._
import org.apache.spark.{HashPartitioner, Partitioner, RangePartitioner}
import org.apache.spark.rdd.{OrderedRDDFunctions, RDD}
import org.apache.spark.sql.SQLContext
import org.apache.spark.storage.StorageLevel

/**
 * Runs a join plan on Spark: the map stream runs over the input partitions and hands out one
 * channel per branch (without one, the inputs are the branches); the records of the branches are
 * brought together by key (ranges of keys per partition, so the joined output follows the order in
 * which the keys first come, as in process) and joined as the plan's join type says; the reduce
 * stream, when there is one, reads the joined records of each partition.
 */
object JoinJob {

  /** Name of the channel of joined records. */
  val JOINED = "join"

  def apply(work: DirectorWork, pluginProvider: PluginProvider)(implicit context: SQLContext): DirectorExecutionResults = {
    val job = new SparkJob(work, pluginProvider, "join")
    val plan = work.getExecutionPlan.asInstanceOf[JoinExecutionPlan]
    val (input, inputDef) = job.inputRecords() match {
      case Some((name, dm, records)) => (job.parallelize(records), Some((name, dm)))
      case None => (context.sparkContext.parallelize(Seq.empty[EagerRecord], 1), None)
    }
    job.setJobProperties(input.getNumPartitions)
    val branches = Option(plan.getBranches).map(_.toList).getOrElse(Nil)
    if (branches.isEmpty)
      throw new IllegalArgumentException("The join plan of " + work.getModuleId + "/" + work.getDirectorId + " names no branches")
    val joinType = plan.getJoinType

    val mapStream = plan.getMapStream
    // without a map stream the inputs are the branches, by their channel names, as in process
    val inputs = work.getInputDataChannels.toList
    val mapOut = if (mapStream == null)
      context.sparkContext.parallelize(inputs.flatMap(c => c.getRecordIterator.toIterator().filter(_ != null).map(r => (c.getName, EagerRecord(r)))))
    else job.runStage("map", input, job.stageDef("map", mapStream, inputDef, input.getNumPartitions), job.mapperShared(mapStream))
    val models = if (mapStream == null) inputs.map(c => (c.getName, c.getDataModel)).toMap else job.dataModels("map").toMap
    val branchModels = branches.map(b => models.getOrElse(b, new DataModel()))
    val joinedModel = joinModel(branches, branchModels, joinType)

    val joined: RDD[EagerRecord] =
      if (joinType == JoinType.Cartesian) cartesian(mapOut, branches)
      else byKey(mapOut, branches, branchModels, joinType, job.jobInfo.getReducersnumber)

    val mapSide = job.sideResults("map")
    val reduceStream = plan.getReduceStream
    if (reduceStream == null) {
      val out = joined.map(r => (JOINED, r)).setName(job.jobInfo.getJobName + "/join").persist(StorageLevel.MEMORY_AND_DISK_SER)
      out.count()
      job.results(mapSide ::: List(new com.ibm.spss.afdirectors.jobs.DataChannelResult(
        new com.ibm.spss.afdirectors.jobs.RddRecordChannel(out, JOINED, joinedModel))))
    } else {
      val reduceDef = job.stageDef("reduce", reduceStream, Some((JOINED, joinedModel)), joined.getNumPartitions)
      val reduceOut = job.runStage("reduce", joined, reduceDef, job.reducerShared(reduceStream), Map.empty,
        skipEmpty = joined.getNumPartitions > 1)
      job.results(mapSide ::: job.dataResults("reduce", reduceOut) ::: job.sideResults("reduce"))
    }
  }

  /**
   * The fields of the joined records: those of every branch in branch order (Anti: of the first
   * branch only); a name already taken gets the branch name in front ("branch.name").
   */
  def joinModel(branches: List[String], models: List[DataModel], joinType: JoinType): DataModel = {
    val parts = if (joinType == JoinType.Anti) branches.zip(models).take(1) else branches.zip(models)
    val used = scala.collection.mutable.Set[String]()
    val fields = new Fields.Builder()
    for ((branch, dm) <- parts; f <- dm.getFields) {
      var name = f.getName
      if (used.contains(name)) name = branch + "." + f.getName
      var n = 2
      val base = name
      while (used.contains(name)) {
        name = base + "_" + n
        n += 1
      }
      used += name
      fields.addField(renamed(f, name))
    }
    new DataModel.Builder().setFields(fields.build()).build()
  }

  private def renamed(f: Field, name: String): Field =
    if (name == f.getName) f
    else new Field.Builder().setName(name).setMeasure(f.getMeasure).setStorage(f.getStorage).setRole(f.getRole)
      .setSubRole(f.getSubRole).setStructure(f.getStructure).setDepth(f.getDepth).setElementCount(f.getElementCount)
      .setDisplayLabel(f.getDisplayLabel).setBaseFieldContent(f.getBaseFieldContent).build()

  /** A null value of the field's storage. */
  private def nullOf(storage: Storage): DataVal = storage match {
    case Storage.INT => IntVal.makeNull()
    case Storage.REAL => RealVal.makeNull()
    case Storage.DATE => DateVal.makeNull()
    case Storage.TIME => TimeVal.makeNull()
    case Storage.TIMESTAMP => TimestampVal.makeNull()
    case _ => StringVal.makeNull()
  }

  /**
   * Every combination of one record of each branch, in branch order, keys ignored.
   */
  private def cartesian(mapOut: RDD[(String, EagerRecord)], branches: List[String]): RDD[EagerRecord] = {
    val parts = branches.map(b => mapOut.filter(_._1 == b).map(r => Vector(r._2)))
    parts.reduceLeft((left, right) => left.cartesian(right).map { case (l, r) => l ++ r })
      .map(rs => new EagerRecord(rs.flatMap(_.values).toArray))
  }

  /**
   * Brings the records of all branches with the same key together (keys in the order they first
   * come, as in process: by branch, then map output position; then the records by branch and
   * position) and joins each key's records.
   */
  private def byKey(mapOut: RDD[(String, EagerRecord)], branches: List[String], models: List[DataModel],
                    joinType: JoinType, reducers: Int): RDD[EagerRecord] = {
    val branchIndex = branches.zipWithIndex.toMap
    val nulls: Vector[Array[DataVal]] = models.map(dm => dm.getFields.toArray.map(f => nullOf(f.getStorage))).toVector
    val placed: RDD[(Option[String], (Int, Int, Long), EagerRecord)] = mapOut.mapPartitionsWithIndex { (part, records) =>
      records.zipWithIndex.collect { case ((ch, r), seq) if branchIndex.contains(ch) =>
        (Option(r.key), (branchIndex(ch), part, seq.toLong), r)
      }
    }
    val firsts = placed.flatMap(p => p._1.map(k => (k, p._2))).reduceByKey((a, b) => JoinKey.PosOrdering.min(a, b)).collectAsMap()
    val tagged: RDD[(JoinKey, EagerRecord)] = placed.map { case (key, at, r) => (JoinKey(key, key.map(firsts).getOrElse(at), at), r) }
    val partitioner: Partitioner =
      if (reducers > 1) new JoinKeyPartitioner(new RangePartitioner[(Int, Int, Long), Null](reducers, tagged.map(t => (t._1.first, null)))(JoinKey.PosOrdering, ClassTag(classOf[(Int, Int, Long)])))
      else new HashPartitioner(1)
    val sorted = new OrderedRDDFunctions[JoinKey, EagerRecord, (JoinKey, EagerRecord)](tagged)(
      JoinKey.Ordering, ClassTag(classOf[JoinKey]), ClassTag(classOf[EagerRecord]), ClassTag(classOf[(JoinKey, EagerRecord)]))
      .repartitionAndSortWithinPartitions(partitioner)
    val n = branches.size
    sorted.mapPartitions({ records =>
      val groups = new KeyGroups(records.buffered)
      groups.flatMap { case (key, recs) =>
        val byBranch = (0 until n).map(b => recs.filter(_._1 == b).map(_._2.values)).toVector
        join(key, byBranch, nulls, joinType)
      }
    }, preservesPartitioning = true)
  }

  /**
   * The joined records of one key; a missing key (None) matches nothing.
   */
  private def join(key: Option[String], byBranch: Vector[Seq[Array[DataVal]]], nulls: Vector[Array[DataVal]],
                   joinType: JoinType): Iterator[EagerRecord] = {
    def combine(rows: Vector[Seq[Array[DataVal]]]): Iterator[EagerRecord] =
      rows.foldLeft(Iterator(Array.empty[DataVal]))((acc, part) => acc.flatMap(prefix => part.iterator.map(prefix ++ _)))
        .map(values => new EagerRecord(values, key.orNull))
    joinType match {
      case JoinType.Anti =>
        if (key.isEmpty || byBranch.drop(1).forall(_.isEmpty)) byBranch(0).iterator.map(v => new EagerRecord(v, key.orNull))
        else Iterator.empty
      case JoinType.Outer =>
        if (key.isEmpty)
          byBranch.zipWithIndex.iterator.flatMap { case (rows, b) =>
            rows.iterator.map(v => new EagerRecord(nulls.indices.toArray.flatMap(i => if (i == b) v else nulls(i)), null))
          }
        else combine(byBranch.zipWithIndex.map { case (rows, b) => if (rows.isEmpty) Seq(nulls(b)) else rows })
      case _ =>
        if (key.isEmpty || byBranch.exists(_.isEmpty)) Iterator.empty else combine(byBranch)
    }
  }
}

/**
 * Position of a branch record on its way to the join: its key, where its key first comes (its own
 * position without a key), and its own position (branch, map task, place in the task's output).
 */
private[join] case class JoinKey(key: Option[String], first: (Int, Int, Long), at: (Int, Int, Long)) {
  def branch: Int = at._1
}

private[join] object JoinKey {

  val PosOrdering: Ordering[(Int, Int, Long)] = scala.math.Ordering.Tuple3[Int, Int, Long]

  object Ordering extends Ordering[JoinKey] {
    override def compare(a: JoinKey, b: JoinKey): Int = {
      val c = PosOrdering.compare(a.first, b.first)
      if (c != 0) c else PosOrdering.compare(a.at, b.at)
    }
  }
}

private[join] class JoinKeyPartitioner(range: Partitioner) extends Partitioner {
  override def numPartitions: Int = range.numPartitions

  override def getPartition(key: Any): Int = range.getPartition(key.asInstanceOf[JoinKey].first)
}

/**
 * Groups sorted (key, record) pairs into runs of the same key, as (key, (branch, record) pairs);
 * records without a key each form a run of their own.
 */
private[join] class KeyGroups(records: BufferedIterator[(JoinKey, EagerRecord)]) extends Iterator[(Option[String], Seq[(Int, EagerRecord)])] {
  override def hasNext: Boolean = records.hasNext

  override def next(): (Option[String], Seq[(Int, EagerRecord)]) = {
    val (first, r) = records.next()
    val run = ArrayBuffer((first.branch, r))
    if (first.key.isDefined)
      while (records.hasNext && records.head._1.key == first.key) {
        val (k, rec) = records.next()
        run += ((k.branch, rec))
      }
    (first.key, run)
  }
}
