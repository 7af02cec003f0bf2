/*
 * Connects job code that runs on Hadoop and Spark with the analytic framework's channel and
 * container types. It wraps Scala record iterators as record channels, and it gathers zipped
 * containers and Java-serialized record sets from directories in the file system. It also turns an
 * execution stream's application inputs into tuples or containers, and reads an output data model
 * stored as XML. The object has no shared mutable state apart from the logger.
 * customOutputChannels deletes its directory when it finishes, so each path can be read only once.
 */
package com.ibm.spss.afdirectors.jobs

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.util.Locale

import scala.collection.JavaConversions._

import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.LocatedFileStatus
import org.apache.hadoop.fs.Path
import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext

import com.ibm.spss.container.FileZipContainer
import com.ibm.spss.dataframe.Constants
import com.ibm.spss.datarecord.rec.EagerRecord
import com.ibm.spss.datarecord.rec.MultiSrsRecordChannel
import com.ibm.spss.datarecord.rec.SerializableRecordSet
import com.ibm.spss.ml.common.Container
import com.ibm.spss.ml.common.SPSSComponentsProvider
import com.ibm.spss.utils.ExecutionUtils
import com.ibm.spss.utils.Props
import com.ibm.spss.utils.TraversableImplicits._
import com.qualara.analyticframework.api.IdMapping
import com.qualara.analyticframework.api.container.ReadableContainer
import com.qualara.analyticframework.api.pull.CacheableRecordChannelWrapper
import com.qualara.analyticframework.api.pull.ContainerChannel
import com.qualara.analyticframework.api.pull.RecordChannel
import com.qualara.analyticframework.api.pull.RecordIterator
import com.qualara.analyticframework.api.stream.ExecutionStream
import com.qualara.analyticframework.directorapi.ContainersResult
import com.qualara.analyticframework.directorrunner.PluginProvider
import com.qualara.analyticframework.directorrunner.state.DirectorWork
import com.qualara.datamodel.DataModel
import com.qualara.datarecord.Record
import com.qualara.utilities.io.IOUtils

/**
 * Assorted static helper methods for jobs
 */
object JobHelpers {

  /**
   * Return the class logger
   */
  val log = Logger.getLogger(JobHelpers.getClass)

  /**
   * Return basic properties that every task needs
   */
  def getBasicProperties(directorWork: DirectorWork): Props = {
      // The locale comes from the default of the running JVM, and the context path is written as
      // its string form; the value of the chained setString calls is what the method returns.
      val props = new Props()
      props.setString(Constants.LOCALE, Locale.getDefault().toString)
           .setString(Constants.CONTEXT_PATH, directorWork.getContextPath.asString)
  }

  /**
   * Make a data channel containing records
   * @param input	the record iterator
   * @param inputDataModel	the data model
   * @param channelName	the name of the channel
   * @param useCache	true if cache should be used
   */
  def makeDataChannel(input: Iterator[Record], inputDataModel: DataModel, channelName: String, useCache: Boolean): RecordChannel = {
    // A null data model only skips this debug line, and the channel is still built with a null
    // model.
    if(inputDataModel != null) {
      log.debug("Make RecordChannel " + channelName + " with DataModel: " + inputDataModel.toXmlString)
    }
    val actualInput = new RecordChannel() {
      def getDataModel(): DataModel = inputDataModel
      def getName(): String = channelName
      // Every call wraps the same Scala iterator, so records can be read only once; a second
      // iterator carries on from where the first one stopped.
      def getRecordIterator(): RecordIterator = makeRecordIterator(input)
    }
    if(useCache) new CacheableRecordChannelWrapper(actualInput) else actualInput
  }

    /**
   * Construct results for output connections
   * TODO - This is convenient but inefficient in that it accumulates all the output
   */
  def getContainersResults(fs: FileSystem, containerPath: Path): List[ContainersResult] = {
    // Maps a container name, taken from the parent directory name, to the containers found under
    // it.
    val containers = new scala.collection.mutable.HashMap[String, List[ReadableContainer]]
    if(fs.exists(containerPath)) {
      // The listing is recursive, so files at any depth below containerPath are included.
      val fileList = fs.listFiles(containerPath, true)
      while(fileList.hasNext()) {
        val containerFile = fileList.next().asInstanceOf[LocatedFileStatus]
        // Skips directories and the .crc checksum files that Hadoop writes next to data files.
        if(containerFile.isFile() && !containerFile.getPath().getName().endsWith(".crc")) {
          // Files are grouped by the name of their immediate parent only: a/out/part-0 and
          // b/out/part-1 both end up under "out".
          val containerName = containerFile.getPath().getParent().getName()
          log.debug("we have a container " + containerName)
          if(!containers.contains(containerName)) {
            containers.put(containerName, Nil)
          }
          val contList = containers.get(containerName).get
          // Each new container is prepended, so every list runs in the reverse of the listing
          // order.
          containers += (containerName -> (new FileZipContainer(containerFile.getPath, fs) :: contList))
        }
      }
    }
    // Gives one result per container name, in HashMap order, and an empty list if containerPath
    // does not exist.
    containers.map(f => new ContainersResult(f._1, f._2)).toList
  }

  /**
   * Read connection records persisted in the file system
   * @param fs	target file system manager
   * @param chlsPath path where custom output channels are located
   * @return	list of RecordChannel objects per each done connection
   */
  def customOutputChannels(fs: FileSystem, chlsPath: Path): List[RecordChannel] = {
    var ret: List[RecordChannel] = Nil
    try {
      if(fs.exists(chlsPath)) {
        val chlsStatus = fs.getFileStatus(chlsPath)
        if(chlsStatus.isDirectory) {
          val chlsFldContent = fs.listStatus(chlsPath)
          if(null != chlsFldContent && chlsFldContent.size > 0){
            chlsFldContent.foreach { chnlItem =>
              // Only subdirectories become channels, and plain files directly under chlsPath are
              // ignored.
              if(chnlItem.isDirectory) {
                val chnlItemsPath = chnlItem.getPath
                val chlName = chnlItemsPath.getName
                // Reads only the files directly in the channel directory, without recursion.
                val chnlFilesIt = fs.listFiles(chnlItemsPath, false)
                var srsList: List[SerializableRecordSet] = List()
                while(chnlFilesIt.hasNext) {
                  var is: ObjectInputStream = null;
                  try {
                    val chFile = chnlFilesIt.next.getPath
                    log.debug("Read custom record set from: " + chFile)
                    // Each file must hold exactly one Java-serialized SerializableRecordSet, and
                    // only the first object in it is read.
                    is = new ObjectInputStream(new BufferedInputStream(fs.open(chFile)))
                    srsList = srsList ++ List(is.readObject.asInstanceOf[SerializableRecordSet])
                  }
                  finally {
                    // The stream is closed for every file, even when reading or casting the object
                    // throws.
                    IOUtils.close(is)
                  }
                }
                // Adds one channel per subdirectory, named after that directory, even when it held
                // no files.
                ret = ret ++ List(new MultiSrsRecordChannel(srsList, chlName))
              }
            }
          }
        }
      }
      ret
    }
    catch {
      case ex: Exception => {
        log.error("Unable to compute custom output channels ", ex)
        // The error is logged and then rethrown, so the caller still sees the failure.
        throw ex
      }
    }
    finally {
      // Deletes the whole directory tree whether reading succeeded or failed, so a second call
      // finds nothing and returns Nil.
      fs.delete(chlsPath, true)
    }
  }

  /**
   * Make a record iterator for the input iterator
   * @param input	the record iterator
   * @return	a record iterator
   */
  def makeRecordIterator(input: Iterator[Record]):RecordIterator = {
    val recordIter = new RecordIterator() {
      // No real progress is reported; the value is always 0.
      def getProgress(): Float = 0.0f
      // Both methods delegate straight to the Scala iterator, so it is consumed as records are
      // pulled.
      def hasNext(): Boolean = input.hasNext
      def next(): Record = input.next
    }
    recordIter
  }

  /**
   * Return true if the execution stream is multi-pass
   * @param stream	the execution stream
   */
  def isMultiPassStream(stream: ExecutionStream)(implicit pluginProvider: PluginProvider): Boolean = {
    stream match {
      // A null stream counts as single-pass.
      case null => false
      case _ => {
        val multiPass = stream.getMultiDataPassIds(pluginProvider)
        // The stream is multi-pass when it reports at least one multi-data-pass id.
        !multiPass.isEmpty
      }
    }
  }

  /**
   * Gives the component provider that callers can pass as the implicit PluginProvider.
   */
  def getPluginProvider: PluginProvider = SPSSComponentsProvider

  def getSharedChannelRecordSet(execStream: ExecutionStream): Option[List[(String, String, SerializableRecordSet)]] = {
    execStream match {
      // A null stream does not match the typed pattern and falls through to the null case.
      case es: ExecutionStream => {
        val sharedDatas = es.getApplicationInputData
        sharedDatas match {
          // Because of type erasure, the type argument is not checked at run time; only the
          // IdMapping class is tested.
          case sc: IdMapping[com.qualara.analyticframework.api.TraversableBuilder[_]] => {
            var output: List[(String, String, SerializableRecordSet)] = List()
		        sc.getIdsSet.foreach { id =>
              val recordChannels = sc.getItem(id).build()
              // Only the first channel that each builder yields is used, and ids whose builder
              // yields nothing are skipped.
              if(recordChannels.hasNext()) {
                val recordChannel = recordChannels.next().asInstanceOf[RecordChannel]
                val dataModel = recordChannel.getDataModel
                var recordsList: List[EagerRecord] = Nil
                val recIterator = recordChannel.getRecordIterator
                // Records are prepended, so the record set holds them in the reverse of the
                // iterator's order.
                recIterator.toIterator().foreach{ rec => recordsList = EagerRecord(rec)::recordsList}
                // Each tuple is (id, channel name, record set carrying the model's XML), and
                // tuples are prepended, so ids come out reversed.
                output = (id, recordChannel.getName, new SerializableRecordSet(recordsList.toArray, dataModel.toXmlString))::output
              }
            }
            Some(output)
          }
          case null => None
        }
      }
      case null => None
    }
  }

  def getApplicationInputContainersListAsRow(stream: ExecutionStream):Option[List[(String, String, List[Array[Byte]])]] = {
    stream match {
      case stream: ExecutionStream => {
        val inputContainers = stream.getApplicationInputContainers
        inputContainers match {
          case conts: IdMapping[ContainerChannel] => {
            var listElem: List[(String, String, List[Array[Byte]])] = List()
            conts.getIdsSet.foreach { id =>
              val cc = conts.getItem(id).asInstanceOf[ContainerChannel]
              // The pair's first element becomes the tuple's middle value, and its second is the
              // list of raw byte arrays.
              val ccToR = ExecutionUtils.containerChannelToRaw(cc)
              // Prepending reverses the order of the ids.
              listElem = (id, ccToR._1, ccToR._2)::listElem
            }
            Some(listElem)
          }
          // Input that is not an IdMapping, null included, yields None rather than an empty list.
          case _ => None
        }
      }
      case _ => None
    }
  }

  def getApplicationInputContainers(stream: ExecutionStream):Option[Seq[Container]] = {
    stream match {
      case stream: ExecutionStream => {
        val inputContainers = stream.getApplicationInputContainers
        inputContainers match {
          case conts: IdMapping[ContainerChannel] => {
            val ids = conts.getIdsSet
            var elems: List[Container] = List()
		        ids.foreach { id =>
              val cc = conts.getItem(id).asInstanceOf[ContainerChannel]
              val ccToR = ExecutionUtils.containerChannelToContainers(cc)
              // Appending keeps the containers in the order of the ids and of each channel's own
              // output.
              elems = elems ++ ccToR
            }
            Some(elems)
          }
          case _ => None
        }
      }
      case _ => None
    }
  }

  /**
   * Reads the data model from contextPath/OUTPUT_DATA_MODEL_NAME/channel/file and returns it
   * paired with the channel directory's name.
   */
  def computeOutputDataModel(context: SQLContext,
                             contextPath: com.qualara.utilities.path.Path):Option[(String, DataModel)] = {
    var is: InputStream = null
    try {
      val fs = FileSystem.get(context.sparkContext.hadoopConfiguration)
      val outputDMPath = contextPath.appendPart(Constants.OUTPUT_DATA_MODEL_NAME)
      val hadoopPath: Path = new Path(outputDMPath.asString)
      // Each step that is missing or of the wrong kind returns None instead of failing.
      if(!fs.exists(hadoopPath)) None
      else {
        val fStatus = fs.getFileStatus(hadoopPath)
        if(!fStatus.isDirectory) None
        else {
          val dmFolderContent = fs.listStatus(hadoopPath)
          if(null == dmFolderContent || dmFolderContent.size <= 0) None
          else {
            // Uses whichever entry listStatus returns first; any other channel directories are
            // ignored.
            val firstChannelPathStatus = dmFolderContent(0)
            if(!firstChannelPathStatus.isDirectory) None
            else {
              val fistChannelPP = firstChannelPathStatus.getPath
              val channelFolderContent = fs.listStatus(fistChannelPP)
              if(null == channelFolderContent || channelFolderContent.size <= 0) None
              else {
                // The first entry is opened as a file, and its content must be data model XML.
                val firstTaskIdPath = channelFolderContent(0)
                is = fs.open(firstTaskIdPath.getPath)
                val dm = new DataModel()
                dm.fromXMLString(IOUtils.stringify(is))
                Some((firstChannelPathStatus.getPath.getName, dm))
              }
            }
          }
        }
      }
    } catch {
      case ex: Exception => {
        // Any failure, including bad XML, is logged and turned into None, so callers cannot tell
        // it apart from a missing model.
        log.error("ERROR", ex)
        None // TODO. Should we really return None and do not bother throwing an exception?
      }
    } finally { IOUtils.close(is) }
  }
}
