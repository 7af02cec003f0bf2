package com.ibm.spss.afdirectors.jobs

import java.io.InputStream
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

import com.ibm.spss.dataframe.Constants
import com.ibm.spss.datarecord.rec.EagerRecord
import com.ibm.spss.environment.MrContext
import com.ibm.spss.utils.Props
import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.api.ComponentId
import com.qualara.analyticframework.api.exceptions.ComponentException
import com.qualara.analyticframework.api.pull.{RecordChannel, RecordIterator}
import com.qualara.analyticframework.api.stream.ExecutionStream
import com.qualara.analyticframework.directorapi.DirectorExecutionResults
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan
import com.qualara.analyticframework.directorapi.plans.mixins.{JobAware, JobDimension, MapperSharedData, MappersShareDataSource, ReducerSharedData, SortSpec}
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.analyticframework.i18n.Messages
import com.qualara.datamodel.DataModel
import com.qualara.datarecord.{DataVal, Record, StringVal}
import com.qualara.utilities.config.Config
import com.qualara.utilities.functional.{Function1Unit, Tuple2 => QTuple2}
import com.qualara.utilities.i18n.LocMsg
import com.qualara.utilities.io.IOUtils
import com.qualara.utilities.path.Path
import org.apache.hadoop.fs.FileSystem
import org.apache.log4j.Logger
import org.apache.spark.RangePartitioner
import org.apache.spark.rdd.{OrderedRDDFunctions, RDD}
import org.apache.spark.sql.SQLContext
import org.apache.spark.storage.StorageLevel

/**
 * What the four jobs share, on the driver: the job's folder under the work's context path (one
 * subfolder per stage), the task settings, running the stages of a plan as Spark tasks and turning
 * what they left into results. A stage's output is kept (memory, then disk) so that results and
 * later stages read it without running the stage again.
 *
 * Sizes follow the plan's JobDimension hints, else the Spark application (MrContext).
 */
private[jobs] class SparkJob(val work: DirectorWork, val pluginProvider: PluginProvider, name: String)(implicit val sqlContext: SQLContext) {

  val log: Logger = Logger.getLogger(getClass)

  val sc = sqlContext.sparkContext
  val fs: FileSystem = FileSystem.get(sc.hadoopConfiguration)
  val mr: MrContext.MrContext = MrContext(sqlContext)
  val plan: ExecutionPlan = work.getExecutionPlan

  val jobInfo: JobInfo = JobInfo(
    plan match {
      case d: JobDimension if d.getNumReducersHint != null => math.max(1, d.getNumReducersHint.intValue)
      case _ => math.max(1, mr.reducersNo)
    },
    name + "-" + SparkJob.nextId.incrementAndGet())

  /** Map tasks the plan asks for, else one per core of the application. */
  val mappers: Int = plan match {
    case d: JobDimension if d.getNumMappersHint != null => math.max(1, d.getNumMappersHint.intValue)
    case _ => math.max(1, mr.mappersNo)
  }

  val jobPath: Path = {
    val base = if (work.getContextPath != null) work.getContextPath
    else new Path(java.nio.file.Files.createTempDirectory("af-spark").toFile.getAbsolutePath)
    base.appendPart("spark").appendPart(jobInfo.getJobName)
  }

  def stagePath(stage: String): Path = jobPath.appendPart(stage)

  private def hadoopPath(p: Path) = new org.apache.hadoop.fs.Path(p.asString)

  /**
   * A JobAware plan learns how many tasks run at once and how many input blocks there are, before
   * its streams are asked for.
   */
  def setJobProperties(totalBlocks: Int): Unit = plan match {
    case aware: JobAware =>
      val props = new Properties()
      props.setProperty(Constants.MAX_MAP_PARALLEL_TASKS, mappers.toString)
      props.setProperty(Constants.MAX_REDUCE_PARALLEL_TASKS, jobInfo.getReducersnumber.toString)
      props.setProperty(Constants.TOTAL_BLOCKS, totalBlocks.toString)
      aware.setProperties(props)
    case _ =>
  }

  /**
   * The task settings of a stage: the program's settings (Config), the job's basic properties,
   * the stage folder, the file system, the seed and the task counts.
   */
  def props(stage: String, totalBlocks: Int): Props = {
    var p = new Props()
    Config.filter(new Function1Unit[QTuple2[String, String]] {
      override def apply(kv: QTuple2[String, String]): Unit = p = p.setString(kv._1, kv._2)
    })
    val defaultFs = sc.hadoopConfiguration.get("fs.defaultFS")
    if (defaultFs != null) p = p.setString("fs.defaultFS", defaultFs)
    p.setAll(JobHelpers.getBasicProperties(work))
      .setString(Constants.CONTEXT_PATH, stagePath(stage).asString)
      .setInt(Constants.RANDOM_SEED, Config.getInt(Constants.RANDOM_SEED, 0))
      .setInt(Constants.TOTAL_BLOCKS, totalBlocks)
      .setInt(Constants.MAX_MAP_PARALLEL_TASKS, mappers)
      .setInt(Constants.MAX_REDUCE_PARALLEL_TASKS, jobInfo.getReducersnumber)
  }

  /**
   * The stage running stream; input names the records its tasks read and their data model.
   * The stream's own application inputs travel with it.
   */
  def stageDef(stage: String, stream: ExecutionStream, input: Option[(String, DataModel)], totalBlocks: Int,
               moreShared: List[(String, String, com.ibm.spss.datarecord.rec.SerializableRecordSet)] = Nil,
               sideChannelsFeedOn: Boolean = false): StageDef = {
    if (stream == null)
      throw new IllegalArgumentException("The plan of " + work.getModuleId + "/" + work.getDirectorId + " has no stream for " + stage)
    StageDef(StreamSpec.of(stream), props(stage, totalBlocks),
      input.map { case (n, dm) => (n, (if (dm == null) new DataModel() else dm).toXmlString) },
      JobHelpers.getSharedChannelRecordSet(stream).getOrElse(Nil) ::: moreShared,
      JobHelpers.getApplicationInputContainersListAsRow(stream).getOrElse(Nil), sideChannelsFeedOn)
  }

  /**
   * The work's input records, read once on the driver, with their channel name and data model;
   * None without input.
   */
  def inputRecords(): Option[(String, DataModel, Vector[EagerRecord])] = Option(work.getInputData).map { in =>
    val records = in.getRecordIterator.toIterator().filter(_ != null).map(EagerRecord(_)).toVector
    (in.getName, in.getDataModel, records)
  }

  /**
   * Runs the stage over each partition of input, every task with the common extra channels and its
   * own (by partition), and waits for it; the stage output is kept. With skipEmpty an empty
   * partition runs no task.
   */
  def runStage(stage: String, input: RDD[EagerRecord], stageDef: StageDef,
               common: List[(String, String, Array[Byte])] = Nil,
               perTask: Map[Int, List[(String, String, Array[Byte])]] = Map.empty,
               skipEmpty: Boolean = false): RDD[(String, EagerRecord)] = {
    val out = input.mapPartitionsWithIndex { (index, records) =>
      if (skipEmpty && !records.hasNext) Iterator.empty
      else new StageTask(stageDef).run(records.map(_.toRecord), common ::: perTask.getOrElse(index, Nil))
    }
    out.setName(jobInfo.getJobName + "/" + stage).persist(StorageLevel.MEMORY_AND_DISK_SER)
    val n = out.count()
    log.info("Stage " + jobInfo.getJobName + "/" + stage + " ran " + input.getNumPartitions + " tasks, " + n + " records out")
    out
  }

  /**
   * The data models the stage's tasks wrote, by output channel (first task's file), channels in
   * name order.
   */
  def dataModels(stage: String): List[(String, DataModel)] = {
    val folder = hadoopPath(stagePath(stage).appendPart(Constants.OUTPUT_DATA_MODEL_NAME))
    if (!fs.exists(folder)) Nil
    else fs.listStatus(folder).filter(_.isDirectory).sortBy(_.getPath.getName).toList.flatMap { channel =>
      fs.listStatus(channel.getPath).filter(f => f.isFile && !f.getPath.getName.endsWith(".crc"))
        .sortBy(_.getPath.getName).headOption.map { file =>
        val in = fs.open(file.getPath)
        try {
          val dm = new DataModel()
          dm.fromXMLString(IOUtils.stringify(in))
          (channel.getPath.getName, dm)
        } finally IOUtils.close(in)
      }
    }
  }

  /** The first output channel of the stage with its data model, as JobHelpers finds it. */
  def firstDataModel(stage: String): Option[(String, DataModel)] = JobHelpers.computeOutputDataModel(sqlContext, stagePath(stage))

  /** One DATA result per output channel of the stage, reading the kept stage output. */
  def dataResults(stage: String, out: RDD[(String, EagerRecord)]): List[Result] =
    dataModels(stage).map { case (channel, dm) => new DataChannelResult(new RddRecordChannel(out, channel, dm)) }

  /** The stage's side channels (DATA results) and containers (CONTAINER results). */
  def sideResults(stage: String): List[Result] = {
    val side = JobHelpers.customOutputChannels(fs, hadoopPath(stagePath(stage).appendPart(StageDef.CHANNELS)))
    val containers = JobHelpers.getContainersResults(fs, hadoopPath(stagePath(stage).appendPart(StageDef.CONTAINERS)))
    side.map(new DataChannelResult(_)) ::: containers
  }

  def results(all: List[Result]): DirectorExecutionResults = new DirectorExecutionResults(seqAsJavaList(all))

  /** The input as an RDD of about mappers partitions (at least one). */
  def parallelize(records: Vector[EagerRecord]): RDD[EagerRecord] =
    sc.parallelize(records, math.max(1, math.min(mappers, records.size)))

  /**
   * Shared data every map task gets (MapperSharedData), at its target component (else the map
   * stream's start).
   */
  def mapperShared(mapStream: ExecutionStream): List[(String, String, Array[Byte])] = plan match {
    case p: MapperSharedData if p.getMapperSharedData != null && p.getMapperSharedData._2 != null =>
      val target = Option(SparkJob.streamId(mapStream, p.getMapperTargetComponent)).getOrElse(SparkJob.startNode(mapStream))
      List((target, p.getMapperSharedData._1, SparkJob.bytes(p.getMapperSharedData._2)))
    case _ => Nil
  }

  /**
   * The instructions of the map tasks (MappersShareDataSource), one per task, at the mapper
   * target component (else the map stream's start).
   */
  def mapperInstructions(mapStream: ExecutionStream): Option[List[(String, String, Array[Byte])]] = plan match {
    case p: MappersShareDataSource if p.getMapperInstructions != null && p.getMapperInstructions._2 != null =>
      val target = (plan match {
        case s: MapperSharedData => Option(SparkJob.streamId(mapStream, s.getMapperTargetComponent))
        case _ => None
      }).getOrElse(SparkJob.startNode(mapStream))
      val name = p.getMapperInstructions._1
      Some(p.getMapperInstructions._2.toList.map(in => (target, name, SparkJob.bytes(in))))
    case _ => None
  }

  /** Shared data every reduce task gets (ReducerSharedData). */
  def reducerShared(reduceStream: ExecutionStream): List[(String, String, Array[Byte])] = plan match {
    case p: ReducerSharedData if p.getReducerSharedData != null && p.getReducerSharedData._2 != null =>
      val target = Option(SparkJob.streamId(reduceStream, p.getReducerTargetComponent)).getOrElse(SparkJob.startNode(reduceStream))
      List((target, p.getReducerSharedData._1, SparkJob.bytes(p.getReducerSharedData._2)))
    case _ => Nil
  }

  /**
   * The map output on its way to the reducers, as the in-process executor lays it out: with a
   * SortSpec sorted on the sorting fields and then the secondary ones, groups being the sorting
   * fields (or, when there are none, the keys of keyed records); without one, keyed records are
   * sorted and grouped by key; otherwise the output keeps its order. Groups are split by ranges
   * into the reducers, so that the reducers' output, in partition order, follows the group order;
   * output without groups goes to one reducer.
   */
  def shuffle(mapOut: RDD[(String, EagerRecord)], mapModel: DataModel): RDD[EagerRecord] = {
    val keyed = mapOut.filter(!_._2.isKeyed).isEmpty()
    val (groupIdx, groupDesc, groupInOrder, orderIdx, orderDesc) = plan match {
      case s: SortSpec =>
        val primary = SparkJob.fieldIndexes(mapModel, s.getSortingFields)
        val secondary = SparkJob.fieldIndexes(mapModel, s.getSecondarySortingFields)
        if (primary.nonEmpty) (Some(primary.map(_._1)), primary.map(_._2), true, secondary.map(_._1), secondary.map(_._2))
        else if (keyed) (None, Array(false), false, secondary.map(_._1), secondary.map(_._2))
        else (Some(Array.empty[Int]), Array.empty[Boolean], false, secondary.map(_._1), secondary.map(_._2))
      case _ =>
        if (keyed) (None, Array(false), true, Array.empty[Int], Array.empty[Boolean])
        else (Some(Array.empty[Int]), Array.empty[Boolean], false, Array.empty[Int], Array.empty[Boolean])
    }
    val pairs: RDD[(SortKey, EagerRecord)] = mapOut.mapPartitionsWithIndex { (part, records) =>
      records.zipWithIndex.map { case ((_, r), seq) =>
        val group: Array[DataVal] = groupIdx match {
          case Some(idx) => idx.map(r.getField)
          // None: group by the record key
          case None => Array[DataVal](new StringVal(String.valueOf(r.key)))
        }
        (new SortKey(group, orderIdx.map(r.getField), part, seq.toLong), r)
      }
    }
    val grouped = groupIdx.forall(_.nonEmpty)
    val groupOrdering = new GroupOrdering(groupDesc)
    val range = if (grouped && jobInfo.getReducersnumber > 1)
      Some(new RangePartitioner[Array[DataVal], Null](jobInfo.getReducersnumber, pairs.map(p => (p._1.group, null)))(groupOrdering, ClassTag(classOf[Array[DataVal]])))
    else None
    val partitioner = new GroupPartitioner(range)
    log.info("Job " + jobInfo.getJobName + ": map output to " + partitioner.numPartitions + " reducers" + (if (grouped) ", by group" else ""))
    val sorted = new OrderedRDDFunctions[SortKey, EagerRecord, (SortKey, EagerRecord)](pairs)(
      new SortKeyOrdering(groupDesc, groupInOrder, orderDesc), ClassTag(classOf[SortKey]), ClassTag(classOf[EagerRecord]), ClassTag(classOf[(SortKey, EagerRecord)]))
      .repartitionAndSortWithinPartitions(partitioner)
    sorted.mapPartitions(_.map(_._2), preservesPartitioning = true)
  }

  /**
   * Map stage over input (None: tasks of their own, taskInputs of them), then, with a reduce
   * stream, the reduce stage over the shuffled map output (a map stream whose only record output
   * is side channels feeds those to the reducers). Results: the map stage's side channels and
   * containers, then the last stage's data, side channels and containers.
   */
  def mapReduce(mapStream: ExecutionStream, reduceStream: ExecutionStream, input: RDD[EagerRecord],
                inputDef: Option[(String, DataModel)], perTask: Map[Int, List[(String, String, Array[Byte])]]): DirectorExecutionResults = {
    val blocks = input.getNumPartitions
    val mapDef = stageDef("map", mapStream, inputDef, blocks, sideChannelsFeedOn = reduceStream != null)
    val mapOut = runStage("map", input, mapDef, mapperShared(mapStream), perTask)
    if (reduceStream == null) {
      results(dataResults("map", mapOut) ::: sideResults("map"))
    } else {
      val mapSide = sideResults("map")
      val (mapName, mapModel) = firstDataModel("map").getOrElse(("map", new DataModel()))
      val reduceInput = shuffle(mapOut, mapModel)
      val reduceDef = stageDef("reduce", reduceStream, Some((mapName, mapModel)), reduceInput.getNumPartitions)
      val reduceOut = runStage("reduce", reduceInput, reduceDef, reducerShared(reduceStream), Map.empty,
        skipEmpty = reduceInput.getNumPartitions > 1)
      results(mapSide ::: dataResults("reduce", reduceOut) ::: sideResults("reduce"))
    }
  }
}

private[jobs] object SparkJob {
  val nextId = new AtomicInteger(0)

  def bytes(in: InputStream): Array[Byte] = IOUtils.toRawBytes(in)

  /** The stream id of the component named by module and component id, or null. */
  def streamId(stream: ExecutionStream, target: ComponentId): String = {
    if (target == null || stream == null || stream.getComponents == null) null
    else stream.getComponents.find(c => target.getModuleId == c.getModuleId && target.getComponentId == c.getComponentId)
      .map(_.getId).orNull
  }

  /**
   * The component that reads the stream's input: its first start node, or its first component
   * when it has no data connections.
   */
  def startNode(stream: ExecutionStream): String = {
    if (stream == null) null
    else if (stream.getDataConnections != null && !stream.getDataConnections.getStartNodes.isEmpty)
      stream.getDataConnections.getStartNodes.iterator.next
    else if (stream.getComponents != null && stream.getComponents.iterator.hasNext)
      stream.getComponents.iterator.next.getId
    else null
  }

  /** Positions of the named fields in model, with whether each is descending. */
  def fieldIndexes(model: DataModel, fields: java.util.Set[QTuple2[String, SortSpec.Direction]]): Array[(Int, Boolean)] =
    if (fields == null) Array.empty
    else fields.toArray(new Array[QTuple2[String, SortSpec.Direction]](0)).map { f =>
      val pos = model.getFields.getFieldPos(f._1)
      if (pos == null) throw new ComponentException(new LocMsg(Messages.AEQAF0101E, f._1))
      (pos.intValue, f._2 == SortSpec.Direction.DESC)
    }
}

/**
 * Records of one output channel of a kept stage output; each pass reads them from the first
 * partition on.
 */
private[jobs] class RddRecordChannel(out: RDD[(String, EagerRecord)], name: String, dm: DataModel) extends RecordChannel {

  override def getName: String = name

  override def getDataModel: DataModel = dm

  override def getRecordIterator: RecordIterator = {
    val channel = name
    val it = out.filter(_._1 == channel).map(_._2).toLocalIterator
    new RecordIterator {
      override def hasNext: Boolean = it.hasNext

      override def next(): Record = it.next().toRecord

      override def getProgress: Float = if (it.hasNext) 0f else 1f
    }
  }
}
