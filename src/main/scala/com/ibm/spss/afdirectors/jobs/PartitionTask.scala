/*
 * Runs an analytic execution stream inside one Spark partition. The partition's records feed the
 * stream's first start node, which may also receive shared record sets, shared data or input
 * containers. A StreamExecutor then runs the stream, and drain returns one flat iterator over its
 * output record channels. Each channel's data model is written as XML under contextPath, and
 * container output goes through onContainer. Work that must wait until the records are read is
 * queued in callbackList: container serialization, channel callbacks and executor.terminate. init
 * should run first so Config is loaded and contextSeed is set, and the implementing class supplies
 * fs and getProps.
 */
package com.ibm.spss.afdirectors.jobs

import com.ibm.spss.afdirectors.jobs.JobHelpers._
import java.io.{BufferedOutputStream, OutputStream, ObjectOutputStream}
import java.util.{ArrayList => JArrayList}
import java.util.Locale
import com.ibm.spss.dataframe.Constants
import com.ibm.spss.datarecord.rec.{SerializableRecordSet, EagerRecord}
import com.ibm.spss.utils.{EmptyRecordChannel, ExecutionUtils, Randomizer}
import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.commons.TraversableOperations
import com.qualara.analyticframework.directorrunner.{RunExecutionContext, AfExecutionConfig}
import com.ibm.spss.utils.Props
import com.qualara.datamodel.{Role, Storage, Measure, Field, Fields, DataModel}
import org.apache.spark.TaskContext
import org.apache.spark.sql.Row
import com.qualara.analyticframework.api.{TraversableBuilder, ComponentOutput, IdMapping, StreamExecutor}
import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.api.pull.{ContainerChannel, CustomRecordChannel, RecordChannel}
import com.qualara.analyticframework.api.stream.{DataConnections, ExecutionStream}
import com.qualara.datarecord.Record
import com.qualara.utilities.config.Config
import com.qualara.utilities.io.IOUtils
import com.qualara.analyticframework.commons.AFUtils
import com.qualara.utilities.path.Path
import org.apache.hadoop.fs.FileSystem
import org.apache.log4j.Logger
import scala.collection.JavaConversions._

trait PartitionTask {

  val log: Logger = Logger.getLogger(getClass)
  /**
   * Lazy, so the LOCALE property is read on first use and falls back to "en".
   */
  lazy val locale = new Locale(getProps.getString(Constants.LOCALE).getOrElse("en"))
  var contextSeed = 0
  /**
   * Evaluated when the object is built. TaskContext.get is only set on a thread running a Spark
   * task, so this trait must be created inside a task.
   */
  val taskId = TaskContext.get.partitionId

  /**
   * A def, so it is rebuilt from the CONTEXT_PATH property on each call and defaults to "/tmp".
   */
  def contextPath: Path = new Path(getProps.getString(Constants.CONTEXT_PATH).getOrElse("/tmp"))
  var fs: FileSystem
  /**
   * Replaced wholesale by drain and run in list order by triggerEndDataReadCallbacks.
   */
  var callbackList: List[() => Unit] = List()

  /**
   * Gives each partition its own seed that repeats for a given RANDOM_SEED. The global seed yields
   * taskSeed, and a second Randomizer built from it is drawn taskId + 1 times (0 to taskId
   * inclusive). Partition 2 therefore keeps the third draw.
   */
  def init {
    Config.load(Props.toProperties(getProps))
    val r = new Randomizer(getProps.getInt(Constants.RANDOM_SEED).getOrElse(0))
    val taskSeed = r.nextIntSeed
    val newR = new Randomizer(taskSeed)
    for (i <- 0 to taskId) {
      contextSeed = newR.nextIntSeed
    }
  }

  def getProps: Props

  def getSharedRecordsSet: Option[List[(String, String, SerializableRecordSet)]] = None

  def getApplicationInputContainer: Option[List[(String, String, List[Array[Byte]])]] = None

  def getAFExecutor(execStream: ExecutionStream): StreamExecutor = {
    // An anonymous RunExecutionContext copies only TOTAL_BLOCKS, MAX_MAP_PARALLEL_TASKS and
    // MAX_REDUCE_PARALLEL_TASKS into its props, and skips any key that is absent.
    StreamExecutor.newExecutor(execStream, new RunExecutionContext(taskId) {
      val p: Props = getProps
      val tb = Props.toProperties(p).get(Constants.TOTAL_BLOCKS)
      if (tb != null)
        props.put(Constants.TOTAL_BLOCKS, tb)
      val mpt = Props.toProperties(p).get(Constants.MAX_MAP_PARALLEL_TASKS)
      if (mpt != null)
        props.put(Constants.MAX_MAP_PARALLEL_TASKS, mpt)
      val mrt = Props.toProperties(p).get(Constants.MAX_REDUCE_PARALLEL_TASKS)
      if (mrt != null)
        props.put(Constants.MAX_REDUCE_PARALLEL_TASKS, mrt)
    }, new AfExecutionConfig())
  }

  // get only DataRecordChannel, for the CustomRecordChannel, we serialie them to disk
  def filterCustomChannels(dataChannels: List[RecordChannel]): (List[RecordChannel], List[() => Unit]) = {
    // Collects one deferred write per custom channel. Entries are prepended, so they end up in the
    // reverse of channel order.
    var endDataCallback: List[() => Unit] = List()
    val filteredDataChannels = dataChannels.filter(dataChannel => {
      // Target is contextPath/channels/<channel name>/<taskId>, so each partition writes its own
      // file per channel.
      val outputChPath = new org.apache.hadoop.fs.Path(contextPath.appendPart("channels").appendPart(dataChannel.getName).appendPart(taskId.toString()).asString)
      dataChannel match {
        case customRc: CustomRecordChannel => {
          // A data model with zero fields is replaced by one holding a single placeholder field,
          // the same substitution persistDataModel makes.
          val dm = if (customRc.getDataModel().getFields().getNumberOfFields() == 0) {
            new DataModel.Builder().setFields(new Fields.Builder()
              .addField(new Field("DUMMY_NAME", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT)).build()).build();
          } else customRc.getDataModel();
          log.debug(s"We have a custom RC ${customRc.getName()}")
          val channel: RecordChannel = new CustomRecordChannel() {
            def getDataModel = { dm }
            def getName = { customRc.getName() }
            def getRecordIterator =  { customRc.getRecordIterator() }
          }
          // Partial application of the empty second parameter list only builds the writer; nothing
          // is written until the callback is invoked.
          val k: () => Unit =  serailizeRC(fs, outputChPath, channel)
          endDataCallback ::= k
          // Returning false drops custom channels from the returned list; any other RecordChannel
          // is kept.
          false
        }
        case standardRc: RecordChannel => {
          log.debug(s"We have a data RC ${standardRc.getName()}")
          true
        }
      }
    })
    (filteredDataChannels, endDataCallback)
  }

  /**
   * The empty second parameter list lets serailizeRC(fs, path, ch) be taken as a deferred () =>
   * Unit. When it runs, every record is copied into an in-memory array before writing. Failures
   * are logged and rethrown.
   */
  def serailizeRC(fs: FileSystem, path: org.apache.hadoop.fs.Path, ch: RecordChannel)(): Unit = {
    var os: ObjectOutputStream = null
    try {
      log.debug(s"Serialize Ch ${ch.getName()} on path ${path}")
      // The second argument to create is overwrite = true, so a file left by an earlier attempt of
      // the same task is replaced.
      os = new ObjectOutputStream(new BufferedOutputStream(fs.create(path, true)))
      os.writeObject(new SerializableRecordSet(ch.getRecordIterator().toIterator().map(new EagerRecord(_)).toArray, ch.getDataModel().toXmlString))
    } catch {
      case ex: Exception => {
        log.error("ERROR", ex)
        throw ex
      }
    } finally {
      IOUtils.close(os)
    }
  }

  /**
   * Each tuple is (input id, channel name, record set), and the channel with that name is taken
   * from the set.
   */
  def withExtendedSharedData(exec: ExecutionStream): ExecutionStream = {
    getSharedRecordsSet match {
      // Only a non-empty list rebuilds the stream; an empty list or None returns exec unchanged.
      case Some(sharedRecordsSets @ _ :: _) => {
        val dc = new DataConnections(exec.getDataConnections())
        val streamBuilder = new ExecutionStream.Builder(exec)
        streamBuilder.setApplicationInputData(new IdMapping[TraversableBuilder[RecordChannel]](exec.getApplicationInputData()) {
          for(tpl <- sharedRecordsSets) {
            val item = getItem(tpl._1)
            // If the id already has input, the shared channel is composed ahead of it. With
            // duplicate ids, each later tuple composes onto the mapping built by the earlier one.
            if (item == null) {
              mapId(tpl._1, AFUtils.toTraversableBuilder(tpl._3.getRecordChannel(tpl._2)))
            } else {
              val l = new JArrayList[TraversableBuilder[RecordChannel]]()
              l.add(AFUtils.toTraversableBuilder(tpl._3.getRecordChannel(tpl._2)))
              l.add(item)
              mapId(tpl._1, TraversableOperations.composeTraversableBuilders(l))
            }
          }
        })
        streamBuilder.build()
      }
      case Some(_) => exec
      case None => exec
    }
  }

  def dataChannelsToIterator(dataChannels: List[RecordChannel], endIterationCallback: () => Unit): Iterator[Record] = {
    // Channels are read one after another, and the same end callback is handed to every channel's
    // iterator.
    dataChannels.map(_.getRecordIterator().toIterator(endIterationCallback)).iterator.flatten
  }

  def withSharedData(execStream: ExecutionStream, shareName: Option[String], shareData: Option[Array[Byte]], componentName: Option[String]): ExecutionStream = {
    (shareName, shareData, componentName) match {
      // Shared data is attached only when name, bytes and target component are all present.
      case (Some(name), Some(value), Some(component)) => {
        val sharedChannel = ExecutionUtils.makeSharedDataChannel(name, value)
        new ExecutionStream(ExecutionUtils.augmentStreamWithSharedDataChannel(execStream, sharedChannel, component))
      }
      case _ => execStream
    }
  }

  def withInputContainers(execStream: ExecutionStream): ExecutionStream = {
    getApplicationInputContainer match {
      case None => execStream
      case Some(inputContainers) => {
        // makeApplicationInputContainers returns null for an empty list, and that null is what
        // gets set here.
        new ExecutionStream.Builder(execStream).setApplicationInputContainers(makeApplicationInputContainers(inputContainers)).build()
      }
    }
  }

  private def makeApplicationInputContainers(inputContainers: List[(String, String, List[Array[Byte]])]): IdMapping[ContainerChannel] = {
    // toMap keeps the last entry when two tuples share an id.
    val map: Map[String, ContainerChannel] = inputContainers.map { case (id, name, cont) =>
      (id, ExecutionUtils.rawToContainerChannel((name, cont)))
    }.toMap

    if (mapAsJavaMap(map).isEmpty) null else new IdMapping[ContainerChannel](mapAsJavaMap(map))
  }

  def getInitExecutionStream(stream: ExecutionStream, input: Iterator[Record], inputDataModel: DataModel, channelName: String): ExecutionStream = {
    val dataChannel = makeDataChannel(input, inputDataModel, channelName, isMultiPassStream(stream)(getPluginProvider))
    val augmentedStream = ExecutionUtils.augmetExercutionStreamConnections(stream)

    new ExecutionStream(augmentedStream) {
      // Only the first start node gets the partition's records. A stream with no start nodes makes
      // next throw NoSuchElementException.
      val dataId = getDataConnections.getStartNodes.iterator.next
      // As in withExtendedSharedData, the partition channel is composed in front of any input
      // already mapped to that id.
      applicationInputData = new IdMapping[TraversableBuilder[RecordChannel]](applicationInputData) {
        val item = getItem(dataId)
        if (item == null) {
          mapId(dataId, AFUtils.toTraversableBuilder(dataChannel))
        } else {
          val l = new JArrayList[TraversableBuilder[RecordChannel]]
          l.add(AFUtils.toTraversableBuilder(dataChannel))
          l.add(item)
          mapId(dataId, TraversableOperations.composeTraversableBuilders(l))
        }
      }
    }
  }

  def drain(executionStream: ExecutionStream, recordIter: Iterator[Record], inputDataModel: DataModel, name: String): Iterator[Record] = {
    // getInitExecutionStream runs first, so shared record sets are composed ahead of the partition
    // input on that same id.
    val runStream = withExtendedSharedData(getInitExecutionStream(executionStream, recordIter, inputDataModel, name))
    val executor = getAFExecutor(runStream)
    val out = executor.getOutputs
    var dataChannels: List[RecordChannel] = List()
    var containerChannels: List[(String, ContainerChannel)] = List()
    // For each component output, record and container channels are collected by prepending, and an
    // empty channel is computed right away rather than deferred.
    for (id <- out.getIdsSet) {
      val co = out.getItem(id).asInstanceOf[ComponentOutput]
      val recordChannels = co.getRecordChannels
      if (recordChannels != null) {
        while (recordChannels.hasNext) {
          val ch = recordChannels.next.asInstanceOf[RecordChannel];
          dataChannels ::= ch
          log.debug(s"Add data channel to final channel list ${ch.getName} as record channel ${ch}")
        }
      }
      val containerChannel = co.getContainerChannel
      if (containerChannel != null) {
        containerChannels ::= ((id, containerChannel))
      }
      val emptyChannel = co.getEmptyChannel
      if (emptyChannel != null) {
        emptyChannel.compute
      }
    }

    // Data models are written here, before any record is pulled, so even partitions with no data
    // leave one per channel.
    val dataChannelAndCallbacksTpl = preprocessDataChannel(dataChannels)
    dataChannels = dataChannelAndCallbacksTpl._1
    // Callback order: containers are serialized first, then channel callbacks (none by default),
    // and executor.terminate runs last.
    callbackList = triggerContainerChannelSerializationCallback(containerChannels) _ :: (dataChannelAndCallbacksTpl._2 ::: List(executor.terminate _))

    if (dataChannels.isEmpty) {
      // Substituting EmptyRecordChannel keeps at least one iterator carrying the end callback when
      // the executor exposes no record channels.
      dataChannels = List(EmptyRecordChannel)
    }
    dataChannelsToIterator(dataChannels, triggerEndDataReadCallbacks _)
  }

  /**
   * The empty second parameter list lets drain queue this as a deferred () => Unit. Each container
   * of each channel is passed to onContainer with its output id.
   */
  def triggerContainerChannelSerializationCallback(containerChannels: List[(String,ContainerChannel)])(): Unit = {
    containerChannels.foreach(tpl => {
      val (id, containerChannel) = tpl
      val cit = containerChannel.getContainerIterator
      while (cit.hasNext) {
        val container = cit.next
        onContainer(id, containerChannel.getName, container)
      }
    })
  }

  def triggerEndDataReadCallbacks(): Unit = {
    // Runs in list order, so an exception from one callback stops the ones after it.
    callbackList.map(f => f())
  }

  /**
   * The default throws scala.NotImplementedError, so implementations that produce container
   * channels must override it.
   */
  def onContainer(id: String, containerChannelName: String, container: ReadableContainer) : Unit = ???

  /**
    * When there is no data, we cannot rely on the data channels list to be populated, so we need to
    * output the data model for each channel on every partition
    * */
  def preprocessDataChannel(dataChannels: List[RecordChannel], endDataCallbackd: List[() => Unit] = List()): (List[RecordChannel], List[() => Unit]) = {
    // map is used only for its side effect; the input list and callbacks are returned unchanged.
    dataChannels.map(persistDataModel)
    (dataChannels, endDataCallbackd)
  }

  def persistDataModel(dataChannel: RecordChannel): Unit = {
    dataChannel match {
      // Only a custom channel whose model has zero fields gets the placeholder model. Custom
      // channels with fields fall to the next case.
      case customRc: CustomRecordChannel if customRc.getDataModel().getFields().getNumberOfFields() == 0 => {
        val dm = new DataModel.Builder()
          .setFields(new Fields.Builder()
            .addField(new Field("DUMMY_NAME", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT))
            .build()
          ).build();
        writeDataModel(dm, dataChannel.getName, fs)
      }
      case standardRc: RecordChannel => writeDataModel(dataChannel.getDataModel, dataChannel.getName, fs)
    }
  }

  def writeDataModel(dm: DataModel, channelName: String, fs: FileSystem): Unit = {
    var os: OutputStream = null
    try {
      // Written to contextPath/<OUTPUT_DATA_MODEL_NAME>/<channel name>/<taskId> as UTF-8 XML,
      // overwriting any existing file.
      val outputDmPath = new org.apache.hadoop.fs.Path(contextPath.appendPart(Constants.OUTPUT_DATA_MODEL_NAME).appendPart(channelName).appendPart(taskId.toString()).asString)
      log.debug(s"Output Data Model path ${outputDmPath}")
      os = fs.create(outputDmPath, true)
      os.write(dm.toXmlString.getBytes("UTF-8"))
    } catch {
      case ex: Exception => {
        log.error("ERROR", ex)
        throw ex
      }
    } finally {
      IOUtils.close(os)
    }
  }

  def emptyRecordIterator: Iterator[Record] = new Iterator[Record] {
    def hasNext(): Boolean = false
    // next returns null instead of throwing, so callers must check hasNext.
    def next(): Record = null
  }

  def emptyRowIterator: Iterator[Row] = new Iterator[Row] {
    def hasNext(): Boolean = false
    def next(): Row = null
  }

  def serializeMRContainer(path: Path, id: String, channelName: String, container: ReadableContainer): Unit = {
    var os: OutputStream = null;
    try {
      // Layout is path/<id>/<channelName>/part-<taskId>, which gives one file per partition in a
      // shared folder.
      val outputContainerFolderPath = path.appendPart(id).appendPart(channelName)
      val outputContainerPath = outputContainerFolderPath.appendPart("part-" + taskId)
      log.debug(s"Output container path ${outputContainerPath.asString}")
      val containersFolder = new org.apache.hadoop.fs.Path(outputContainerFolderPath.asString)
      if (!fs.exists(containersFolder)) {
        fs.mkdirs(containersFolder)
      }
      val containerPath = new org.apache.hadoop.fs.Path(outputContainerPath.asString)
      if (fs.exists(containerPath)) {
        // Any existing part file is removed before create, so a rerun of the partition replaces it
        // instead of appending.
        fs.delete(containerPath, true)
      }
      os = fs.create(containerPath, true)
      IOUtils.copyStream(container.asInputStream(), os, 1024, true)
    } catch {
      case ex: Exception => {
        log.error("ERROR", ex)
        throw ex
      }
    } finally {
      IOUtils.close(os)
    }
  }

  def fileSystem(p: Props) = {
    val c: org.apache.hadoop.conf.Configuration = new org.apache.hadoop.conf.Configuration();
    // Every string property becomes a Hadoop configuration entry, so keys such as fs.defaultFS
    // choose which file system FileSystem.get returns.
    for ((k, v) <- p.stringProps) c.set(k, v)
    FileSystem.get(c)
  }
}
